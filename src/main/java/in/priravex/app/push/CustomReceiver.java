package in.priravex.app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import in.priravex.app.R;
import in.priravex.app.listen.ListenChannelList;

public class CustomReceiver extends BroadcastReceiver {

    public static String IS_FROM_PUSH = "from_push";
    public static String DATA = "push_data";
    public static String IS_NOTIFICATION = "is_notification";
    public static boolean IS_PUSH = false;

    private Context context;
    private String tag = "CustomReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            String strPushData = intent.getStringExtra("com.parse.Data");
            Gson gson = new Gson();
            PushData pushData = gson.fromJson(strPushData, PushData.class);

            Log.e("Push", "Data - " + strPushData);

            if (action.equalsIgnoreCase("My.app.package")) {

                String message = pushData.getAlert();
                // Generate Notification
                generateNotification(context, message);
            }

        } catch (Exception e) {
            Log.d("Error", "JSONException: " + e.getMessage());
        }
    }

    private void generateNotification(Context context, String message) {

        Intent i = new Intent(context, ListenChannelList.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                i, 0);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.gclogo).setContentTitle(message)
                .setContentText(message)
                .addAction(0, "Press to open", pendingIntent)
                .setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(1, builder.build());
    }
}
