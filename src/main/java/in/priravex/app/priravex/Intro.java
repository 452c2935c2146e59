/*
 * Acts as the launch screen: it hides all window chrome, then either sends a returning user
 * straight to ListenChannelList or creates an anonymous profile for a new one. For a new user,
 * skipSignUp saves a Profile named "UnregisteredUser", stores its object id and the first-time
 * flag, and hands the id to registerInstallationUser. That method asks a Parse cloud function to
 * register the device for push. When the function reports no success, parseInstallation writes the
 * ids onto the current Parse installation instead. Each successful path closes this screen and
 * opens the channel list, and each failed cloud or installation call shows an alert.
 */
package in.priravex.app.priravex;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import in.priravex.app.R;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

import java.util.HashMap;

public class Intro extends BaseActionBarActivity {

    private TextView txtDesc;
    private TextView txtTitle1;
    private TextView txtTitle;
    private int waitTime = 1000;
    private Button btnContinue;
    /**
     * Shared by skipSignUp and both callbacks; it is only shown in skipSignUp, so the callbacks
     * rely on it having been set there first.
     */
    private ProgressDialog progressDialog;
    /**
     * Preference key for the launch counter that Landing advances; this screen only logs it.
     */
    public static String START_COUNT = "start_count";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this and the fullscreen
        // flag come ahead of super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // The base activity's toolbar, spacer view and action bar are all hidden so the intro
        // fills the screen.
        toolbar.setVisibility(View.GONE);
        viewDummy.setVisibility(View.GONE);
        actionBar.hide();
        Log.v(tag, "Count:" + getSavedInt(START_COUNT,0));
        // A saved flag other than "0" or empty marks a device that has already been through
        // skipSignUp, so the intro is skipped; for example a stored "1" goes straight to the
        // channel list.
        if(! getSavedString(Constants.isFirstTime).equals("0") &&  ! getSavedString(Constants.isFirstTime).equals("") && getSavedString(Constants.isFirstTime) != null){
            startActivity(ListenChannelList.class);
            finish();
        }
        else{
            // Reached both when the flag is missing and when it is "0".
            skipSignUp();
        }

    }

    @Override
    protected void onLayout() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(gothic);
    }



    /**
     * Only acts when no profile id is stored; with one present it does nothing, and this screen
     * stays up.
     */
    private void skipSignUp() {
        Log.e("isFirstTime","skipcalled:"+getSavedString(Constants.isFirstTime));
        String id = getSavedString(Constants.PROFILE_ID);
        //Loading only when state is unregistered
        if (id.isEmpty() || id.equals(null)) {
            progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");
            final Profile unregisteredUserProfile = new Profile();
            unregisteredUserProfile.setName("UnregisteredUser");
            try {
                // The first-time flag is written only when save returns without throwing, so a
                // failed save leaves the next launch on this same path.
                unregisteredUserProfile.save();
                //Already skipped/registered, flag this now to avoid loading always.
                saveString(Constants.isFirstTime,"1");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The id stored here is what later calls test to decide whether an anonymous profile
            // already exists.
            saveString(Constants.PROFILE_ID, unregisteredUserProfile.getObjectId());
            registerInstallationUser(unregisteredUserProfile.getObjectId());
            Log.v(tag, "unregistered user id" + unregisteredUserProfile.getObjectId());
            // Dismissed as soon as the background call has been started, before its callback runs.
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the profile id and device id to the push-registration cloud function. A "success" of
     * true closes this screen, false falls back to parseInstallation, and an error dismisses the
     * dialog and alerts.
     */
    public void registerInstallationUser(String profileId) {
        HashMap<String, String> registerUser = new HashMap<>();
        registerUser.put(Constants.PROFILE_ID, profileId);
        registerUser.put("uniqueId", getDeviceID());
        ParseCloud.callFunctionInBackground(Constants.CLOUDF_REGISTER_PUSH, registerUser, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException e) {
                if (e != null) {
                    progressDialog.dismiss();
                    try {
                        int errorCode = e.getCode();
                        // Connection failures and cloud-script errors get the connectivity message
                        // and return early; any other code falls through to the generic alert
                        // below.
                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                            alert(getResources().getString(R.string.connectivity_error));
                            return;
                        }
                    } catch (Exception err) {
                        // If reading the code throws, the generic alert below still runs.
                        err.printStackTrace();
                    }
                    alert(e.getCode() + "\n please try again later");
                } else if (response.get("success").equals(true)) {
                    progressDialog.dismiss();
                    finish();
                    startActivity(ListenChannelList.class);
                } else if (response.get("success").equals(false)) {
                    // The cloud function declined, so the device ids are written onto the
                    // installation directly.
                    parseInstallation(profileId);
                }
            }

        });
    }

    /**
     * Stores the profile and device ids on this device's Parse installation and saves it in the
     * background; the callback dismisses the dialog before it branches.
     */
    private void parseInstallation(String profileId) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("profileId", profileId);
        installation.put("uniqueId", getDeviceID());
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Log.v(tag, "profileId" + getSavedString(Constants.PROFILE_ID));
                progressDialog.dismiss();
                if (e != null) {
                    Log.v(tag, "installation error here " + e.getLocalizedMessage());
                    try {
                        int errorCode = e.getCode();
                        Log.v(tag, " verify error 1" + e.getCode());
                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                            alert(getResources().getString(R.string.connectivity_error));
                            return;
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    alert(e.getCode() + "\n please try again later");
                } else {

                    finish();
                    startActivity(ListenChannelList.class);
                }
            }
        });
        // Runs right after the save is queued, before its callback fires.
        Log.v("Comment:", "Exiting from registerInstallationUser call.");
    }

}
