package in.priravex.app.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;

import in.priravex.app.R;
import in.priravex.app.inbox.InboxMessageActivity;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.listen.ListenChannelView;
import in.priravex.app.listen.models.SubsChannel;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.GoogleAnalyticsTracker;

import java.util.Date;
import java.util.List;

public class PushReceiver extends ParsePushBroadcastReceiver {

    public static String IS_FROM_PUSH = "from_push";
    public static String DATA = "push_data";
    public static String IS_NOTIFICATION = "is_notification";
    public static boolean IS_PUSH = false;
    private String tag = "PushReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {

        String strPushData = intent.getStringExtra("com.parse.Data");

        Gson gson = new Gson();
        PushData pushData = gson.fromJson(strPushData, PushData.class);
        saveString("CustomNotification", "1", context);

        switch (pushData.getType()) {
            case PushData.CHANNEL_SUBSCRIBE:case PushData.INVITE_AUTHOR:
                // Generate Notification
                Intent i = new Intent(context, InboxMessageActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra(IS_NOTIFICATION,true);
                i.putExtra(IS_FROM_PUSH,true);
                setupPendingIntent(i, context);
                IS_PUSH =true;
                break;
            case PushData.NOTIFY_MESSAGE:
                Intent activityLaunch;
                String channelID = pushData.getPayload();
                // Check if notification is from the current channel.
                if(getSavedBoolean(Constants.IS_LIST_OPEN, context)  && channelID.equals(getSavedString(Constants.OPEN_CHANNEL_ID, context))){
                    ((ListenChannelView)Constants.OPENED_ACTIVITY).refreshTheListView();
                    updateChannelStatus(pushData, context, true);
                    break;
                }

                // Get number of channels and count stored already
                String savedChannels = getSavedString("channelsString", context);
                int numberOfChannels = getSavedInt("numberOfChannels", 0, context);

                if(! ("," + savedChannels.toLowerCase()).contains("," + channelID.toLowerCase() + ",")){
                    // if this is a new entry
                    numberOfChannels++;
                    savedChannels += channelID + ",";
                }

                saveInt("numberOfChannels", numberOfChannels, context);
                saveString("channelsString", savedChannels, context);

                String channelName = "";
                String channelImage = null;

                ParseQuery<SubsChannel> channelParseQuery = new ParseQuery<>(SubsChannel.class);
                channelParseQuery.whereEqualTo("subs_channelID", channelID);
                channelParseQuery.fromLocalDatastore();
                try {
                    List<SubsChannel> subsChannels = channelParseQuery.find();
                    if(! subsChannels.isEmpty()) {
                        channelName = subsChannels.get(0).getChannelName();
                        channelImage = subsChannels.get(0).getPhoto().getUrl();

                        subsChannels.get(0).setUpdateFlag(new Date());
                        subsChannels.get(0).saveInBackground();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int numberOfMessage = getSavedInt("messages", 0,context) + 1;

                GoogleAnalyticsTracker.pushReceived(channelID, numberOfMessage);

                String title = pushData.getTitle();
                String message = pushData.getAlert();

                if(numberOfMessage > 1) {
                    if(numberOfChannels > 1) {
                        title = "Priravex";
                        message = numberOfMessage + " new messages from " + numberOfChannels +  " channels";
                    } else {
                        message = numberOfMessage + " new messages ";
                    }
                }
                if(numberOfChannels > 1){
                    activityLaunch = new Intent(context, ListenChannelList.class);
                } else {
                    activityLaunch = new Intent(context, ListenChannelView.class);
                    activityLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityLaunch.putExtra(DATA, channelID);
                    activityLaunch.putExtra(ListenChannelList.OBJECT_ID, channelID);
                    activityLaunch.putExtra(ListenChannelList.CHANNEL_NAME, channelName);
                    activityLaunch.putExtra(ListenChannelList.CHANNEL_IMAGE, channelImage);
                    IS_PUSH = true;
                }
                activityLaunch.putExtra(IS_FROM_PUSH, true);
                saveInt("messages", numberOfMessage, context);
                updateChannelStatus(pushData, context, false);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        activityLaunch, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(title)
                        .setContentText(message);
                builder.setColor(context.getResources().getColor(R.color.colorPrimary));
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);
                builder.setVibrate(new long[]{0L});
                notificationManager.notify(0, builder.build());
                break;
        }

    }

    private void setupPendingIntent(Intent i, Context context) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                i, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("Priravex")
                        .setContentText("Inbox message");

        builder.setColor(context.getResources().getColor(R.color.colorPrimary));
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setVibrate(new long[]{0L});
        notificationManager.notify(0, builder.build());
    }

    private void updateChannelStatus(PushData pushData, Context context, boolean refreshed){

        String originalId = pushData.getPayload();
        String countKey = "N_" + originalId;

        if(! refreshed) {
            int chNotificationCount = getSavedInt(countKey, 0, context);
            chNotificationCount += 1;
            Log.v("PushReceiver:uCS", countKey + ":" + chNotificationCount);
            saveInt(countKey, chNotificationCount, context);
        }
        saveLong("D_" + originalId, new Date().getTime(), context);
        ParseQuery<SubsChannel> channelParseQuery = new ParseQuery<>(SubsChannel.class);
        channelParseQuery.whereEqualTo("subs_channelID", originalId);
        channelParseQuery.fromLocalDatastore();
        channelParseQuery.findInBackground(new FindCallback<SubsChannel>() {
            @Override
            public void done(List<SubsChannel> subsChannels, ParseException e) {
                if(subsChannels != null && ! subsChannels.isEmpty()) {
                    subsChannels.get(0).setUpdateFlag(new Date());
                    subsChannels.get(0).saveInBackground();
                }
            }
        });
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);

        Log.v(tag, "onPushOpen");
        Intent i = new Intent();
        i.putExtra(IS_FROM_PUSH, true);
        String strPushData = intent.getStringExtra("com.parse.Data");
        Gson gson = new Gson();
        PushData pushData = gson.fromJson(strPushData, PushData.class);
        IS_PUSH = true;

        switch (pushData.getType()) {
            case PushData.CHANNEL_SUBSCRIBE:case PushData.INVITE_AUTHOR:
                i.setClass(context, ListenChannelList.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(IS_NOTIFICATION, true);
                context.startActivity(i);
                break;
            case PushData.NOTIFY_MESSAGE:
                i.setClass(context, ListenChannelList.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(DATA, pushData.getPayload());
                context.startActivity(i);
                break;
        }
    }

    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return super.getActivity(context, intent);
    }

    public void saveLong(String name, long value, Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    public void saveInt(String name, int value, Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public String getSavedString(String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return prefs.getString(name, "");
    }

    public boolean getSavedBoolean(String name, Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(name, false);

    }

    public int getSavedInt(String name, int defVal, Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return sharedpreferences.getInt(name, defVal);
    }

    public void saveString(String name, String value, Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(name, value);
        editor.commit();
    }

}
