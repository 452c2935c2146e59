/*
 * Provides account-settings actions for an activity: dialogs to remove the account, change the
 * phone number and set do-not-disturb, plus shared helpers for alerts, preferences, connectivity
 * and sending a verification PIN. Each dialog is stretched to the screen width. Network work runs
 * through Parse background callbacks or an AsyncTask, and failures are reported through alert. The
 * server profile is found by the complete mobile number saved in the "Prefs" preferences. The
 * do-not-disturb save needs dndQuery to have filled profileObject first, and the number change
 * leaves code and newNumber in fields that ChangeNumberTask reads on a worker thread.
 */
package in.priravex.app.listen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import in.priravex.app.R;
import in.priravex.app.priravex.PriravexVerification;
import in.priravex.app.priravex.SplashActivity;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.utils.Constants;

import java.util.Collections;
import java.util.HashMap;

public class Settings implements ImageChooserListener{
    private Context context;
    private Activity activity;
    private Typeface robotoreg;
    private ProgressDialog progressDialog;
    /**
     * Last value chosen in the DND spinner: position 0 gives false and position 1 gives true.
     */
    private boolean dnd = false;
    private Spinner contentSpinner;
    private String prefs = "Prefs";
    /**
     * Set only by a successful dndQuery and kept across dialogs; the DND submit refuses to save
     * while it is null.
     */
    private ParseObject profileObject;

    //Nexmo Variables
    private boolean pinSent;
    /**
     * Written on the main thread by the number-change submit just before ChangeNumberTask starts,
     * then read by its doInBackground; pinSent carries the PIN result back to onPostExecute.
     */
    private String code,newNumber;

    /**
     * The spinner maps positions to booleans by index, so "Off" must stay at 0 and "On" at 1.
     */
    private String dndStatus[] = {"Off","On"};

    public Settings(Context context,Activity activity, Typeface robotoreg){
        this.context = context;
        this.activity = activity;
        this.robotoreg = robotoreg;
    }

    /**
     * Asks for a removal reason. On Remove, when online, it fetches the first Profile row whose
     * number equals the saved complete mobile number, marks it removed with the trimmed reason,
     * and saves it. On success it clears local preferences and returns to the splash screen.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void removeDialog(final Context context)
    {
        final Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.channel_dialog);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = 0;
        int height = 0;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        // Copies the dialog's current attributes, then sets the width to the display width while
        // keeping the dialog's own height, so only the width fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams ();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes (lp);

        TextView txtDeactive = (TextView)dialog.findViewById(R.id.txtDeactive);
        txtDeactive.setText("Remove Account");

        TextView txtInactive = (TextView)dialog.findViewById(R.id.txtInactive);
        txtInactive.setText("Reason for removing account");

        final EditText edtInactive = (EditText)dialog.findViewById(R.id.edtInactive);

        Button btnRemove = (Button)dialog.findViewById(R.id.btnInactive);
        btnRemove.setText("Remove");
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isConnected()) {
                    alert(context.getResources().getString(R.string.connectivity_error));
                } else {
                    progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");
                    ParseQuery<ParseObject> profile = ParseQuery.getQuery("Profile");
                    profile.whereEqualTo(Profile.NUMBER,getSavedString(PriravexVerification.COMPLETE_MOBILE_NO));
                    profile.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject parseObject, ParseException e) {
                            // Dismissed before any branch runs, so neither the error path nor the
                            // success path leaves the spinner showing.
                            progressDialog.dismiss();
                            if (e != null) {
                                try {
                                    int errorCode = e.getCode();
                                    // Only these two codes get the generic connectivity text and
                                    // return. Any other code, or an exception while reading it,
                                    // falls through to the exception's own message.
                                    if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                        alert(context.getResources().getString(R.string.connectivity_error));
                                        return;
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                alert(e.getMessage());

                            } else {
                                parseObject.put(Profile.REMOVE_ACCOUNT,true);
                                // The text is trimmed, so a reason of only spaces is saved as an
                                // empty string.
                                parseObject.put(Profile.REASON_REMOVE,edtInactive.getText().toString().trim());
                                parseObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            alert(e.getMessage());
                                        } else {
                                            // Preferences are cleared and the splash screen
                                            // started before the dialog closes; the toast takes
                                            // the name from the fetched row, not from local
                                            // storage.
                                            endApplication();
                                            dialog.dismiss();
                                            Toast.makeText(context,parseObject.getString("name") + " your account has been removed,please register for new account",Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        dialog.show();
        // The close icon only dismisses the dialog and sends nothing to the server.
        ImageView imageViewClose = (ImageView)dialog.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Both country-code labels show the saved country code, and the submit uses that label rather
     * than any typed code. The typed old number must confirm the current one before a PIN is sent
     * to the new number.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void numberChangeDialog(final Context context)
    {
        final Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_number_dialog);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = 0;
        int height = 0;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams ();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes (lp);

        Button btnSubmit = (Button)dialog.findViewById(R.id.btnSubmit);
        final EditText edtOldNumber = (EditText)dialog.findViewById(R.id.edtOldNumber);
        final EditText edtNewNumber = (EditText)dialog.findViewById(R.id.edtNewNumber);
        final TextView txtCode1 = (TextView)dialog.findViewById(R.id.txtCode1);
        final TextView txtCode2 = (TextView)dialog.findViewById(R.id.txtCode2);
        txtCode1.setText(getSavedString(PriravexVerification.COUNTRY_CODE));
        txtCode2.setText(getSavedString(PriravexVerification.COUNTRY_CODE));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isConnected()){
                    alert(context.getResources().getString(R.string.connectivity_error));
                }
                else {
                    String oldNumber = edtOldNumber.getText().toString().trim();
                    // Stored in fields rather than locals because ChangeNumberTask.doInBackground
                    // reads code and newNumber from there.
                    newNumber = edtNewNumber.getText().toString().trim();
                    code = txtCode1.getText().toString().trim();

                    // The code and old number are joined with no separator and compared exactly;
                    // for example, code "44" with old number "12345" must equal a stored
                    // "4412345".
                    if (!(code + oldNumber).equals(getSavedString(PriravexVerification.COMPLETE_MOBILE_NO))) {
                        alert("please enter your valid current number");
                    } else {
                        // The dialog closes at once; the task shows its own progress dialog and
                        // then opens verification.
                        new ChangeNumberTask(activity).execute();
                        dialog.dismiss();
                    }
                }
            }
        });

        dialog.show();
        ImageView imageViewClose = (ImageView)dialog.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the On/Off spinner, shows the dialog, then calls dndQuery to load the profile and
     * select its stored state. Submit maps the spinner position to dnd and saves it on the loaded
     * profile, reporting failures through alert.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void dndDialog(final Context context)
    {
        final Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dnd_dialog);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = 0;
        int height = 0;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams ();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes (lp);
        // Kept in a field because the dndQuery callback sets its selection after the fetch
        // returns.
        contentSpinner = (Spinner) dialog.findViewById(R.id.contentSpinner);
        ArrayAdapter<String> contentAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,dndStatus);
        contentAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        contentSpinner.setAdapter(contentAdapter);

        Button btnSubmit = (Button)dialog.findViewById(R.id.btnSubmit);
        btnSubmit.setTypeface(robotoreg);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any other position, such as AdapterView.INVALID_POSITION (-1), leaves dnd at its
                // previous value.
                int position = contentSpinner.getSelectedItemPosition();
                if (position == 0) {
                    dnd = false;
                } else if (position == 1) {
                    dnd = true;
                }
                // The profile lookup has not answered, or it failed (offline too).
                if (profileObject == null) {
                    alert("Please try in some time");
                    return;
                }
                progressDialog = ProgressDialog.show(context,"PRIRAVEX","Please wait... ");
                // Only the DND column is changed, but saveInBackground sends every unsaved change
                // on the shared profileObject.
                profileObject.put(Profile.DND_STATUS,dnd);
                profileObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        progressDialog.dismiss();
                        if (e != null) {
                            try {
                                int errorCode = e.getCode();
                                if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                    alert(context.getResources().getString(R.string.connectivity_error));
                                    return;
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            alert(e.getMessage());

                        } else {
                            // dnd is joined as text, so the toast ends in "true" or "false".
                            Toast.makeText(context," DND promotion " + dnd,Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
        // Called after show(); until its callback arrives the spinner shows position 0, and
        // profileObject may still hold the row from an earlier call, which submit would save.
        dndQuery();
        ImageView imageViewClose = (ImageView)dialog.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Needs contentSpinner to be assigned, as dndDialog does before calling it. When offline it
     * only alerts and leaves profileObject unchanged. When online it fetches the first Profile row
     * matching the saved number, stores it, and selects 1 for a true DND flag and 0 otherwise. On
     * error it keeps the connectivity-code handling of the other lookups.
     */
    public void dndQuery(){
        if(!isConnected()){
            alert(context.getResources().getString(R.string.connectivity_error));
        }
        else {
            progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");
            ParseQuery<ParseObject> profile = ParseQuery.getQuery("Profile");
            profile.whereEqualTo(Profile.NUMBER, getSavedString(PriravexVerification.COMPLETE_MOBILE_NO));
            profile.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    progressDialog.dismiss();
                    if (e != null) {
                        try {
                            int errorCode = e.getCode();
                            if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                alert(context.getResources().getString(R.string.connectivity_error));
                                return;
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        alert(e.getMessage());

                    } else {
                        profileObject = parseObject;
                        if (profileObject.getBoolean(Profile.DND_STATUS)) {
                            contentSpinner.setSelection(1);
                        } else {
                            contentSpinner.setSelection(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a modal with one Ok button that only closes it. It always uses the constructor's
     * context, not the context passed to the dialog methods.
     */
    protected void alert(String msg)
    {
        new AlertDialog.Builder(context)
                .setTitle("PRIRAVEX")
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Returns the text with one foreground span in the background color covering its full length,
     * from 0 to error.length(), with no span flags.
     */
    protected SpannableStringBuilder getError(String error)
    {
        ForegroundColorSpan fgcSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.background));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(error);
        ssBuilder.setSpan(
                fgcSpan,
                0,
                error.length(),
                0
        );
        return ssBuilder;
    }


    public void saveString(String Name,String Value)
    {
        // Same "Prefs" file that getSavedString reads and endApplication clears; commit blocks
        // until the write is stored.
        SharedPreferences sharedpreferences =context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(Name, Value);
        editor.commit();
    }

    public String getSavedString(String Name)
    {
        // Returns "" when the key is absent, so lookups by number then compare against an empty
        // value.
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        return sharedPreferences.getString(Name, "");
    }
    /**
     * End Application
     */
    protected void endApplication()
    {
        // Clears every key in "Prefs", including the saved mobile number and country code. apply
        // writes asynchronously, while the in-memory preferences are cleared at once for later
        // reads.
        SharedPreferences deletePrefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        deletePrefs.edit().clear().apply();

        Intent intent = new Intent(context, SplashActivity.class);
        // If SplashActivity is already in the task, CLEAR_TOP finishes the activities above it
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
    }

    /**
     * Both ImageChooserListener callbacks have empty bodies, so chooser errors and chosen images
     * have no effect here.
     */
    @Override
    public void onError(String s) {

    }

    @Override
    public void onImageChosen(ChosenImage chosenImage) {

    }

    /**
     * Returns true at the first network whose state is CONNECTED. It returns false when the
     * connectivity service or its network array is null, or when no entry is connected.
     */
    protected boolean isConnected(){
        boolean isConnected = false;
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        return true;
                    }
                }
            }
        }
        return isConnected;
    }

    /**
     * Has the server send a new 4-digit PIN by SMS to the number (country code first); the server
     * keeps it and checks the one typed in the verification. Returns whether the SMS went. The
     * change-number dialog and the sign-up form both send it.
     */
    public static boolean sendPin(String code, String newNumber)
    {
        try {
            // callFunction blocks until the server answers, so it must run off the main thread, as
            // ChangeNumberTask.doInBackground does.
            HashMap<String, Object> response = ParseCloud.callFunction(Constants.CLOUD_SEND_PIN, Collections.singletonMap("number", code + newNumber));
            // equals(true) boxes to Boolean.TRUE, so only a Boolean true counts. A missing
            // response key throws NullPointerException, which the catch turns into false.
            return response.get(Constants.CLOUD_RESPONSE).equals(true);
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * ChangeNumber Code
     */
    private class ChangeNumberTask extends AsyncTask<String, Void, Void> {
        /**
         * Shadows the outer progressDialog. The instance built in the constructor is replaced in
         * onPreExecute by one that ProgressDialog.show has already displayed.
         */
        private  ProgressDialog progressDialog;
        private Activity activity;

        public ChangeNumberTask(Activity activity) {
            this.progressDialog = new ProgressDialog(activity);
            this.activity = activity;
        }

        @Override
        protected void onPreExecute(){
            progressDialog = ProgressDialog.show(context,"PRIRAVEX","Please wait... ");
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread and leaves its result in the outer pinSent field, which
         * onPostExecute reads on the main thread after this returns.
         */
        protected Void doInBackground(String... params)
        {
            pinSent = sendPin(code, newNumber);
            return null;
        }

        /**
         * Every failed send, whether an exception or a reply other than true, shows the same
         * connectivity text and stops. On success it opens verification in change-number mode with
         * the saved full name, the code and the new number.
         */
        protected void onPostExecute(Void result)
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            if (!pinSent) {
                alert(context.getResources().getString(R.string.connectivity_error));
                return;
            }

            Intent intent = new Intent();
            intent.setClass(context, PriravexVerification.class);
            // The name is read from preferences under PriravexVerification.FULL_NAME but passed on
            // under Constants.FULL_NAME, which the verification screen reads.
            intent.putExtra(Constants.FULL_NAME, getSavedString(PriravexVerification.FULL_NAME));
            intent.putExtra(Constants.COUNTRY_CODE, code);
            intent.putExtra(Constants.ONLY_NUMBER, newNumber);
            intent.putExtra(Constants.IS_CHANGE_NUMBER, true);

            Toast.makeText(context,"Please verify your new number", Toast.LENGTH_LONG).show();
            context.startActivity(intent);
        }
    }
}
