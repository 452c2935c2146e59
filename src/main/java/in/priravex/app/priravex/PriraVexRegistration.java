package in.priravex.app.priravex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import in.priravex.app.R;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

/**
 * Sign-up form: name, country code and number. A 4-digit PIN goes to the number by SMS and
 * PriravexVerification checks it; its "change number" link comes back here.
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
    private int authKeyResponse;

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
     * Sends the PIN the way Settings.ChangeNumberTask does for a new number (that task is private
     * to Settings), then opens the verification with the PIN as its auth key. As there, a failed
     * SMS is only logged; the verification screen still opens.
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
            try {
                SecureRandom random = new SecureRandom();
                authKeyResponse = random.nextInt(9000) + 1000;
                String url_now = getResources().getString(R.string.nexmo_url_json);
                url_now = url_now + "api_key=" + getResources().getString(R.string.nexmo_api_key);
                url_now = url_now + "&api_secret=" + getResources().getString(R.string.nexmo_sceret_key);
                url_now = url_now + "&from=GC-VRFY";
                url_now = url_now + "&to=" + code + number;
                url_now = url_now + "&text=Priravex+PIN:+" + authKeyResponse;
                url_now = url_now + ".+Keep+it+safe.";
                URL url = new URL(url_now);
                // HttpURLConnection serves both an https gateway and a plain http one.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                InputStream conn_is = connection.getInputStream();

                BufferedReader conn_rd = new BufferedReader(new InputStreamReader(conn_is));
                StringBuffer response = new StringBuffer();
                String str_line;

                while ((str_line = conn_rd.readLine()) != null) {
                    response.append(str_line);
                    response.append('\r');
                }
                conn_rd.close();
                Log.v("Response:", response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            Intent intent = new Intent(context, PriravexVerification.class);
            intent.putExtra(Constants.FULL_NAME, fullName);
            intent.putExtra(Constants.COUNTRY_CODE, code);
            intent.putExtra(Constants.ONLY_NUMBER, number);
            intent.putExtra(Constants.IS_CHANGE_NUMBER, false);
            Integer authKey = authKeyResponse;
            intent.putExtra(Constants.NEXMO_AUTH_KEY, authKey.toString());
            // The verification's "change number" opens a new form, so this one closes here.
            finish();
            startActivity(intent);
        }
    }
}
