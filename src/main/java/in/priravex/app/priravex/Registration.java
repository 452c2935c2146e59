/*
 * Signs a user up with a name and a phone number confirmed through a Digits button, storing the
 * user in the Priravex_User class on Parse. After Digits succeeds, the number is checked against
 * rows from other devices. Then registerUser creates a row for this device unless one exists, and
 * registerInstallationUser tags the Parse installation with the number. Only when that save
 * succeeds is IS_LOGGED_IN set and Landing opened, and a set flag makes later launches skip
 * straight to Landing. String preferences for this activity go to the private "PriravexPrefs"
 * file.
 */
package in.priravex.app.priravex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import in.priravex.app.R;
import in.priravex.app.utils.BaseActionBarActivity;

import java.util.List;

public class Registration extends BaseActionBarActivity {

    private DigitsAuthButton digitButton;

    private EditText edtName;
    private LinearLayout llSkip;
    public static String COUNTRY_CODE = "country_Code";
    public static String PHONE_NUMBER = "phone_Number";
    /**
     * Trimmed name from the last text change; only the length check uses it.
     */
    private String strName;
    private TextView logoTextView;
    private TextView nameText;
    /**
     * How many other devices may already hold the number before registration is refused; at 1, any
     * other device blocks it.
     */
    private int DEVICE_LIMIT = 1;
    private TextView txtSkip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("LandingActivit111y:", "111");
        // Users who already finished registration go straight to Landing without inflating this
        // layout.
        if (getSavedBoolean(IS_LOGGED_IN)) {
            finish();
            startActivity(Landing.class);
        } else {
            setContentView(R.layout.activity_registration);
            edtName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    strName = edtName.getText().toString().trim();
                    // More than two characters after trimming are needed: "Ann" enables the
                    // button, while " Al " keeps it disabled.
                    if (strName.length() > 2) {
                        digitButton.setEnabled(true);
                    } else {
                        digitButton.setEnabled(false);
                    }
                }
            });

            digitButton.setCallback(new AuthCallback() {
                @Override
                public void success(DigitsSession digitsSession, final String phoneNumber) {
                    Log.e("LandingActivit111y:", "phoneNumber" + phoneNumber);
                    loadProgressDialog("", "Please wait... ");
                    // Looks for Priravex_User rows with this number whose device id differs from
                    // this one.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Priravex_User");
                    query.whereEqualTo("number", phoneNumber);
                    query.whereNotEqualTo("uniqueId", getDeviceID());
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> parseObjects, ParseException e) {
                            if (e != null) {
                                dismissProgressDialog();
                                alert(e.getLocalizedMessage() + "\n please try again later");
                            } else if (parseObjects.size() >= DEVICE_LIMIT) {
                                dismissProgressDialog();
                                alert("You have reached device limit, please contact your Admin");
                            } else {
                                // The progress dialog stays up until registerUser or its follow-up
                                // call dismisses it.
                                registerUser(phoneNumber);
                            }
                        }
                    });
                }

                @Override
                public void failure(DigitsException e) {
                    // A Digits failure is only logged; no dialog was opened on this path, so
                    // nothing needs dismissing.
                    Log.v(tag, "Errorcode:" + e.getErrorCode());
                    e.printStackTrace();
                }
            });
            // Skipping opens Landing without setting IS_LOGGED_IN, so this screen shows again on
            // the next launch.
            llSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    startActivity(Landing.class);
                }
            });
        }
    }

    @Override
    protected void onLayout() {
        digitButton = (DigitsAuthButton) findViewById(R.id.auth_button);
        digitButton.setText("Register1");
        digitButton.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
        digitButton.setTypeface(robotoreg, Typeface.NORMAL);
        digitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        digitButton.setAuthTheme(R.style.DigitsTheme);
        edtName = (EditText) findViewById(R.id.edtName);
        edtName.setTypeface(robotoreg);
        llSkip = (LinearLayout) findViewById(R.id.llSkip);
        logoTextView = (TextView) findViewById(R.id.logoTextView);
        logoTextView.setTypeface(robotoreg);
        nameText = (TextView) findViewById(R.id.nameText);
        nameText.setTypeface(robotoreg);
        txtSkip = (TextView) findViewById(R.id.txtSkip);
        txtSkip.setTypeface(robotoreg);
    }

    /**
     * Looks for a row matching both this device and the number. An empty result creates one with
     * name, number, os and device id; either way the flow continues to registerInstallationUser.
     */
    public void registerUser(final String phoneNumber) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Priravex_User");
        query.whereEqualTo("uniqueId", getDeviceID());
        query.whereEqualTo("number", phoneNumber);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                // Guards the log against a null list, which can come with an error.
                Log.v(tag, "Parse" + (parseObjects != null ? parseObjects.size() : 0));
                if (e != null) {
                    dismissProgressDialog();
                    alert(e.getLocalizedMessage() + "\n please try again later");
                } else if (parseObjects.isEmpty()) {
                    ParseObject godUser = ParseObject.create("Priravex_User");
                    // The name is read again from the field at save time rather than taken from
                    // strName.
                    godUser.put("name", edtName.getText().toString().trim());
                    godUser.put("number", phoneNumber);
                    godUser.put("os", "Android " + Build.VERSION.SDK_INT);
                    godUser.put("uniqueId", getDeviceID());
                    godUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                dismissProgressDialog();
                                alert(e.getLocalizedMessage() + "\n please try again later");
                            } else {
                                registerInstallationUser(phoneNumber);
                            }
                        }
                    });
                } else {
                    Log.v(tag, "parseObjects not empty");
                    registerInstallationUser(phoneNumber);
                }
            }
        });
    }

    /**
     * Writes the number and device id onto the current Parse installation; the callback dismisses
     * the dialog first, so both outcomes clear it.
     */
    public void registerInstallationUser(final String number) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("number", number);
        installation.put("uniqueId", getDeviceID());
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dismissProgressDialog();
                if (e != null) {
                    alert(e.getLocalizedMessage() + "\n please try again later");
                } else {
                    // This flag is what onCreate checks to skip registration next time.
                    saveBoolean(IS_LOGGED_IN, true);
                    finish();
                    startActivity(Landing.class);
                }
            }
        });
    }

    @Override
    public void saveString(String name, String value) {
        SharedPreferences sharedpreferences = getSharedPreferences("PriravexPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(name, value);
        editor.commit();
    }

    @Override
    public String getSavedString(String name) {
        SharedPreferences sharedpreferences = getSharedPreferences("PriravexPrefs", Context.MODE_PRIVATE);
        return sharedpreferences.getString(name, "");
    }
}
