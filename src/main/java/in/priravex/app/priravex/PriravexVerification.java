/*
 * Handles the SMS PIN step, either for registration or for a number change, using the name,
 * country code, number and change flag passed in the intent. onCreate builds the full number from
 * the country code, and the verify button sends it with the entered PIN to updateNumber or
 * verifyUser. A successful verifyUser saves the profile id and broadcast permission. Then
 * registerInstallationUser, and if needed parseInstallation, link the device to that profile
 * before marking the user logged in and opening the channel list. The progress dialog is shared
 * across this chain, and each error or final step dismisses it.
 */
package in.priravex.app.priravex;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import in.priravex.app.R;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriravexVerification extends BaseActionBarActivity {

    /**
     * The PIN typed by the user, read again on each verify click.
     */
    private String responseText;
    /**
     * Starts as the bare number from the intent and becomes the country-code-prefixed number in
     * onCreate.
     */
    private String mobileNumber;
    private Button verifyButton;
    private EditText responseVerification;
    private String fullName;
    private String countryCode;
    /**
     * Preference keys under which this screen keeps its data; they differ from the Constants keys
     * used for the intent extras.
     */
    public static String COUNTRY_CODE = "countryCode";
    public static String ONLY_MOBILE_NO = "mobileNo";
    public static String COMPLETE_MOBILE_NO = "completeNumber";
    public static String FULL_NAME = "fullName";
    private TextView txtChangeNumber;
    private TextView txtVerifyInfo;
    private ProgressDialog progressDialog;
    private LinearLayout layOutSkip;
    /**
     * Stays false when the intent carries no change-number extra.
     */
    private boolean isChangeNumber = false;
    private String profileId;
    private String newNumber;
    private int DEVICE_LIMIT = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_godacast_sms_verification);
        fullName = getIntent().getStringExtra(Constants.FULL_NAME);
        countryCode = getIntent().getStringExtra(Constants.COUNTRY_CODE);
        mobileNumber = getIntent().getStringExtra(Constants.ONLY_NUMBER);
        isChangeNumber = getIntent().getBooleanExtra(Constants.IS_CHANGE_NUMBER, false);
        // The bare number is saved before prefixing, so ONLY_MOBILE_NO never holds the country
        // code.
        saveString(FULL_NAME, fullName);
        saveString(ONLY_MOBILE_NO, mobileNumber);
        // Takes the first plus sign followed by digits in the country code text: "United States
        // (+1)" gives "+1" and turns "5550100" into "+15550100". With no match the number stays
        // bare and no country code is saved. The extra must be present, since matching against a
        // null string throws.
        Matcher matcher = Pattern.compile("\\+[0-9]+").matcher(countryCode);
        if (matcher.find()) {
            mobileNumber = matcher.group(0) + mobileNumber;
            saveString(COUNTRY_CODE, matcher.group(0));
        }
        // txtVerifyInfo and the other views come from onLayout, so they must already be bound once
        // setContentView has returned.
        txtVerifyInfo.setText("Priravex has sent a verification code \n by SMS to your mobile number\n\"" + mobileNumber
                + "\" \n You need to verify your mobile \n number to register.");
        Log.v("Data:", mobileNumber);
        // Skipping leaves without saving a profile id or the login flag.
        layOutSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                startActivity(ListenChannelList.class);
            }
        });
        // Returns to PriraVexRegistration so a different number can be entered.
        txtChangeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                startActivity(PriraVexRegistration.class);
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection the click does nothing.
                if (isConnected()) {
                    responseText = responseVerification.getText().toString();
                    // The server checks the PIN it sent (verifyUser, updateNumber)
                    if (isChangeNumber) {
                        updateNumber();
                    } else {
                        // Saved before the call so that a later number change can send it as the
                        // old number.
                        saveString(COMPLETE_MOBILE_NO, mobileNumber);
                        verifyUser();
                    }
                }
            }
        });
    }


    /**
     * Asks the update-number cloud function to move the account from the saved complete number to
     * the new one, sending the device id and the PIN for the server to check.
     */
    private void updateNumber() {
        Map<String, String> params = new HashMap<>();
        params.put(Constants.OLD_NUMBER, getSavedString(COMPLETE_MOBILE_NO));
        params.put(Constants.NEW_NUMBER, mobileNumber);
        params.put("uniqueId", getDeviceID());
        params.put(Constants.NEXMO_AUTH_KEY, responseText);
        progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");
        ParseCloud.callFunctionInBackground(Constants.CLOUD_UPDATE_NUMBER, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException e) {
                progressDialog.dismiss();
                if (e != null) {
                    try {
                        int errorCode = e.getCode();
                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                            alert(getResources().getString(R.string.connectivity_error));
                            return;
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    alert(e.getLocalizedMessage() + "\n Please try again");
                } else if (response.get(Constants.CLOUD_RESPONSE).equals(true)) {
                    Toast.makeText(context, " Your number has been successfully updated", Toast.LENGTH_LONG).show();
                    // The new number becomes the stored one, so the next change sends it as the
                    // old number.
                    saveString(COMPLETE_MOBILE_NO, mobileNumber);
                    // Only closes this screen; no other screen is opened.
                    finish();
                } else if (response.get(Constants.CLOUD_RESPONSE).equals(false)) {
                    // Boolean.FALSE.equals is null-safe: only an explicit false under the PIN key
                    // means a wrong PIN, while a missing key gives the generic error.
                    Toast.makeText(context, Boolean.FALSE.equals(response.get(Constants.NEXMO_AUTH_KEY))
                            ? "Please try again with valid Pin!" : " Error changing number", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    private void verifyUser() {
        // The try covers only building and starting the request; the callback runs later, outside
        // it.
        try {
            Map<String, String> user = new HashMap<>();
            user.put("name", fullName);
            user.put("number", mobileNumber);
            // Reports the platform as "Android " plus the SDK level, for example "Android 23".
            user.put("os", "Android " + Build.VERSION.SDK_INT);
            user.put("uniqueId", getDeviceID());
            user.put(Constants.NEXMO_AUTH_KEY, responseText);
            Log.v(tag, "Number in installation is " + mobileNumber);
            progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");
            ParseCloud.callFunctionInBackground(Constants.CLOUD_VERIFY_USER, user, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> userObject, ParseException e) {
                    if (e != null) {
                        progressDialog.dismiss();
                        Log.v(tag, "Verify error is " + e.getCode());
                        try {
                            int errorCode = e.getCode();
                            if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                alert(getResources().getString(R.string.connectivity_error));
                                return;
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        alert(e.getCode() + "Alert code");
                    } else if (userObject.get(Constants.CLOUD_RESPONSE).equals(false)) {
                        progressDialog.dismiss();
                        // Same null-safe test as in updateNumber: only an explicit false under the
                        // PIN key blames the PIN.
                        alert(Boolean.FALSE.equals(userObject.get(Constants.NEXMO_AUTH_KEY)) ? "Please try again with valid Pin!" : "Please try in some time");
                    } else if (userObject.get(Constants.CLOUD_RESPONSE).equals(true)) {
                        Toast.makeText(getApplicationContext(), "Authentication Success", Toast.LENGTH_LONG).show();
                        // The returned profile id becomes the saved PROFILE_ID and is passed on to
                        // push registration below.
                        saveString(Constants.PROFILE_ID, userObject.get("profileId").toString());
                        // A missing broadcast flag is stored as the string "undefined", so the key
                        // always exists after verification.
                        if(userObject.get(Constants.CAN_BROADCAST) != null) {
                            saveString(Constants.CAN_BROADCAST, userObject.get(Constants.CAN_BROADCAST).toString());
                        }
                        else{
                            saveString(Constants.CAN_BROADCAST,"undefined");
                        }
                        // The dialog is left showing; registerInstallationUser or
                        // parseInstallation dismisses it.
                        registerInstallationUser(userObject.get("profileId").toString());
                    }
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Same flow as the push registration in Intro, except that each success also sets IS_LOGGED_IN
     * before opening the channel list.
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
                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                            alert(getResources().getString(R.string.connectivity_error));
                            return;
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    alert(e.getCode() + "\n please try again later");
                } else if (response.get("success").equals(true)) {
                    progressDialog.dismiss();
                    Log.e("Saving", "Boolean");
                    // Set before leaving so Registration sends later launches straight to Landing.
                    saveBoolean(IS_LOGGED_IN, true);
                    finish();
                    startActivity(ListenChannelList.class);
                } else if (response.get("success").equals(false)) {
                    parseInstallation(profileId);
                }
            }

        });
    }

    /**
     * Fallback when the cloud function reports no success: writes the profile and device ids onto
     * the current installation, and only a successful save marks the user logged in.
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
                    Log.e("Saving", "Boolean");
                    saveBoolean(IS_LOGGED_IN, true);
                    finish();
                    startActivity(ListenChannelList.class);
                }
            }
        });
        // Runs right after the save is queued, before its callback fires.
        Log.v("Comment:", "Exiting from registerInstallationUser call.");
    }

    @Override
    protected void onLayout() {
        // Binds the views that onCreate uses; the verify, change-number and skip listeners depend
        // on these being set.
        verifyButton = (Button) findViewById(R.id.verifyButton);
        responseVerification = (EditText) findViewById(R.id.editTextVerificationResponse);
        txtChangeNumber = (TextView) findViewById(R.id.changeMobileNumber);
        layOutSkip = (LinearLayout) findViewById(R.id.LayoutSkipReg);
        txtVerifyInfo = (TextView) findViewById(R.id.txtVerifyInfo);
    }
}
