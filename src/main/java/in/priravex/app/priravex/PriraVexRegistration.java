package in.priravex.app.priravex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import in.priravex.app.R;
import in.priravex.app.listen.Settings;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

/**
 * Sign-up form: name, country code and number. The server sends a 4-digit PIN to the number by SMS
 * and checks the one typed in PriravexVerification; its "change number" link comes back here.
 */
public class PriraVexRegistration extends BaseActionBarActivity {

    private static final String REQUIRED_MSG = "Required";
    private static final String ERROR_CODE_MSG = "Country code as +<digits>";
    private static final String ERROR_NUMBER_MSG = "Digits only";

    private EditText edtName;
    private EditText edtCountryCode;
    private EditText edtNumber;
    private Button btnSend;

    private String fullName, code, number;
    private boolean pinSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priravex_registration);
        btnArrow.setVisibility(View.VISIBLE);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullName = edtName.getText().toString().trim();
                code = edtCountryCode.getText().toString().trim();
                number = edtNumber.getText().toString().trim();

                edtName.setError(null);
                edtCountryCode.setError(null);
                edtNumber.setError(null);
                // PriravexVerification reads the code with the pattern \+[0-9]+, so the form only
                // lets through a code of exactly that shape, e.g. "+91".
                if (fullName.isEmpty()) {
                    edtName.setError(getError(REQUIRED_MSG));
                } else if (!code.matches("\\+[0-9]+")) {
                    edtCountryCode.setError(getError(ERROR_CODE_MSG));
                } else if (!number.matches("[0-9]+")) {
                    edtNumber.setError(getError(number.isEmpty() ? REQUIRED_MSG : ERROR_NUMBER_MSG));
                } else if (isConnected()) {
                    new SendPinTask(activity).execute();
                }
            }
        });
    }

    @Override
    protected void onLayout() {
        edtName = (EditText) findViewById(R.id.edtName);
        edtName.setTypeface(robotoreg);
        edtCountryCode = (EditText) findViewById(R.id.edtCountryCode);
        edtCountryCode.setTypeface(robotoreg);
        edtNumber = (EditText) findViewById(R.id.edtNumber);
        edtNumber.setTypeface(robotoreg);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setTypeface(robotoreg);
    }

    /**
     * Sends the PIN as the change-number dialog does, then opens the verification. When the SMS
     * could not be sent the form stays, with an error.
     */
    private class SendPinTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;
        private Activity activity;

        public SendPinTask(Activity activity) {
            this.progressDialog = new ProgressDialog(activity);
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity, "PRIRAVEX", "Please wait... ");
            super.onPreExecute();
        }

        protected Void doInBackground(String... urls) {
            pinSent = Settings.sendPin(code, number);
            return null;
        }

        protected void onPostExecute(Void result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (!pinSent) {
                alert(getResources().getString(R.string.connectivity_error));
                return;
            }

            Intent intent = new Intent(context, PriravexVerification.class);
            intent.putExtra(Constants.FULL_NAME, fullName);
            intent.putExtra(Constants.COUNTRY_CODE, code);
            intent.putExtra(Constants.ONLY_NUMBER, number);
            intent.putExtra(Constants.IS_CHANGE_NUMBER, false);
            // The verification's "change number" opens a new form, so this one closes here.
            finish();
            startActivity(intent);
        }
    }
}
