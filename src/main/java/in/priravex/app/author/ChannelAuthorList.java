/*
 * Shows the authors of one channel, whose id and name come from the launching Intent, and lets the
 * user invite a new author by phone number. onCreate closes the screen when offline; otherwise
 * authorList calls a cloud function with the channel id. On success it sets an adapter over the
 * returned maps; on an empty result it shows an empty layout whose button opens the invite dialog.
 * inviteDialog builds a full number from a country spinner and the typed digits, calls the
 * inviteAuthor cloud function and maps the result code to a message. Picking a contact closes the
 * dialog and starts a contact picker, and onActivityResult stores the number in SelectedNumber and
 * reopens the dialog prefilled.
 */
package in.priravex.app.author;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.CountryListSpinner;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import in.priravex.app.R;
import in.priravex.app.author.adapters.AuthorAdapter;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChannelAuthorList extends BaseActionBarActivity {

    private ListView listViewAuthors;
    /**
     * Starts empty and only backs the first adapter; loaded results go to a new adapter over the
     * server's own list.
     */
    private ArrayList<HashMap<String, Object>> authors = new ArrayList<HashMap<String, Object>>();
    private TextView txtDescp;
    EditText edtNumber;
    /**
     * Number carried from the contact picker into the next inviteDialog; it is reset to empty when
     * the dialog is closed or an invite gets a response.
     */
    String SelectedNumber = "";
    private AuthorAdapter authorAdapter;
    /**
     * This activity, kept so adapters built inside callbacks can receive it, since this there is
     * the callback object.
     */
    private ChannelAuthorList thisList;
    /**
     * Channel id from the launching Intent; it is sent with both the author-list call and the
     * invite call.
     */
    private String object_id;
    private String mobileNumber, channelName;
    private final String PARSE_CLOUD_PUSH = "sendpush";
    private String[] content = new String[] {  "user", "admin"};
    private boolean is_admin;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_author);
        btnArrow.setVisibility(View.VISIBLE);


        thisList = this;

        authorAdapter = new AuthorAdapter(authors, robotoreg, thisList);

        Intent i = getIntent();
        // Read under BroadcastChannelList's keys, so the launching screen must use those same
        // extras.
        object_id = i.getStringExtra(BroadcastChannelList.OBJECT_ID);
        channelName = i.getStringExtra(BroadcastChannelList.CHANNEL_NAME);

        // When offline the screen closes without loading anything.
        if (!isConnected()){
            finish();

        }else {

            authorList();

            listViewAuthors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });

        }


    }

    @Override
    protected void onLayout() {
        // Binds the list that authorList fills or gives an empty view.
        listViewAuthors = (ListView) findViewById(R.id.listViewAuthors);
    }

    /**
     * Posts notifyDataSetChanged to the UI thread, so callers on any thread can use it.
     */
    public void updateList() {
        runOnUiThread(new Runnable() {
            public void run() {
                authorAdapter.notifyDataSetChanged();
            }
        });
    }

    private void authorList() {

        Map<String, String> params = new HashMap<String, String>();
        // The cloud function gets only the channel id, under the channel-id constant; the profile
        // id is logged but not sent.
        params.put(Constants.CLOUDF_SUBS_CHANNEL_CHANNEL_ID, object_id);
        Log.v(tag , "profile id "+ getSavedString(Constants.PROFILE_ID));
        Log.v(tag , "channelId "+ object_id);
        // Dismissed at the start of the callback for every outcome.
        loadProgressDialog("", "Please wait... ");

        ParseCloud.callFunctionInBackground(Constants.CLOUDF_AUTHOR_LIST, params, new FunctionCallback<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void done(ArrayList<HashMap<String,Object>> profileArrayList, ParseException e) {
                dismissProgressDialog();

                if (e != null) {
                    try {
                        int errorCode = e.getCode();
                        // Connection and cloud script failures show the connectivity toast and
                        // return; any other code falls through to the server's message.
                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                            Toast.makeText(context, getResources().getString(R.string.connectivity_error), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            Log.v(tag, String.valueOf(errorCode));
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }


                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                } else {

                    // An empty result adds the empty layout beside the list, with an invite button
                    // that opens the same dialog as the menu item.
                    if (profileArrayList.isEmpty()) {

                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        View emptyView = layoutInflater.inflate(R.layout.author_empty, listViewAuthors, false);
                        txtDescp = (TextView) emptyView.findViewById(R.id.txtDescp);
                        txtDescp.setTypeface(robotoreg, Typeface.ITALIC);

                        ViewGroup vg = (ViewGroup) listViewAuthors.getParent();
                        vg.addView(emptyView);

                        Button btnInvite = (Button) emptyView.findViewById(R.id.btnInvite);
                        btnInvite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                inviteDialog();
                            }
                        });


                        listViewAuthors.setEmptyView(emptyView);

                    } else {
                        // Results go to a new adapter over the returned list, then a refresh is
                        // posted.
                        listViewAuthors.setAdapter(new AuthorAdapter(profileArrayList, robotoreg, thisList) );
                        updateList();

                    }

                }
            }


        });

    }

    /**
     * Builds and shows the invite dialog; the number field is prefilled from SelectedNumber, so
     * returning from the contact picker lands here with the picked number.
     */
    private void inviteDialog (){
        final Dialog dialog = new Dialog(context);

        int width;
        int height;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.author_dialog);
        android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Above Froyo the size comes from the display's width and height getters, otherwise from
        // getSize.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
        }
        else{
            Point size = new Point();

            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Only the width is applied: the dialog spans the display width and keeps its own height.
        lp.width = width ;
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes(lp);

        final CountryListSpinner countryListSpinner = (CountryListSpinner)dialog.findViewById(R.id.countrySelection);
        // The invite later splits this text on "+" to get the dialing code, so the text needs a
        // "+" and digits after it.
        countryListSpinner.setText("India +91");

        edtNumber = (EditText) dialog.findViewById(R.id.edtNumber);
        Log.e("ChannelAuthorsList ", "inviteDialog : Picked " + SelectedNumber);
        edtNumber.setText(SelectedNumber);
        Button btnInvite = (Button) dialog.findViewById(R.id.btnInactive);
        Button button_selectContact = (Button) dialog.findViewById(R.id.button_selectContact);

        // Closing this dialog and starting a picker with request code 1 hands off to
        // onActivityResult, which reopens the dialog.
        button_selectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                        Uri.parse("content://contacts"));
                pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
                startActivityForResult(pickContactIntent, 1);
            }
        });

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input that is empty after trimming asks for a number and sends nothing.
                mobileNumber = edtNumber.getText().toString().trim();
                if(mobileNumber.length() == 0){
                    alert("Please enter number");
                }else {
                    // Example: "India +91" splits into "India " and "91". With input "12345", the
                    // number becomes "+9112345". A number that starts with "+" has its code already.
                    String[] countryParts = countryListSpinner.getText().toString().trim().split("\\+");
                    mobileNumber = (mobileNumber.startsWith("+") ? "" : "+"+countryParts[1].trim())+mobileNumber;
                    Map<String, String> params = new HashMap<String, String>();
                    // Sends the full number together with the channel name and id, the saved
                    // profile id and the owner's saved full name.
                    params.put("number", mobileNumber);
                    params.put("channelName", channelName);
                    params.put("channelId", object_id);
                    params.put("profileId", getSavedString(Constants.PROFILE_ID));
                    params.put("ownerName", getSavedString(Constants.FULL_NAME));

                    loadProgressDialog("", "Please wait... ");

                    ParseCloud.callFunctionInBackground("inviteAuthor", params, new FunctionCallback<HashMap<String,Object>>() {
                        @Override
                        public void done(HashMap<String, Object> authorResponse, ParseException e) {

                            dismissProgressDialog();

                            if (e != null) {
                                try {
                                    int errorCode = e.getCode();

                                    // Connection and script failures show the connectivity text
                                    // and return; any other error shows the server message, and
                                    // the dialog stays open.
                                    if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                        alert(getResources().getString(R.string.connectivity_error));
                                        return;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();

                                }
                                alert(e.getLocalizedMessage());
                            } else {

                                // The integer under the response's code key chooses the message.
                                int code = (Integer) authorResponse.get(Constants.CLOUDR_CODE);



                                // Codes 101 and 104 share the not-on-Priravex alert, 102 shows a
                                // confirming toast, 103 reports a pending invite and 105 an
                                // existing author; any other code shows nothing.
                                switch (code) {


                                    case 101:
                                    case 104:
                                        alert("The number you are trying to invite is not on Priravex.");
                                        break;

                                    case 102:
                                        Toast.makeText(context, mobileNumber + " Sending Authoring invite on " + channelName + " channel", Toast.LENGTH_LONG).show();
                                        break;

                                    case 103:
                                        alert("Author invitation already sent for this number, acceptance pending");
                                        break;

                                    case 105:
                                        alert("The Author is already present in your channel");
                                        break;


                                }
                                // After any response code the picked number is cleared and the
                                // dialog closes; only the error path leaves it open.
                                SelectedNumber = "";
                                dialog.dismiss();


                            }
                        }
                    });


                }

            }
        });
        dialog.show();


        // Wired after show; the close icon clears the picked number the same way a finished invite
        // does.
        ImageView imageViewClose = (ImageView) dialog.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectedNumber = "";
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Only request 1 with an OK result is handled; a cancelled pick leaves the dialog closed,
        // since the picker button already cancelled it.
        if (requestCode == 1 && resultCode==RESULT_OK) {
            Uri contactData = data.getData();
            String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER };

            // Queries only the number column of the picked contact row.
            Cursor c = getContentResolver().query(contactData, projection, null, null, null);
            c.moveToFirst();

            int column = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = c.getString(column);
            c.close();
            SelectedNumber = number;
            // Brackets or dashes reduce the number to digits and its "+": "(555) 123-4567" becomes
            // "5551234567", "+91 98765-43210" becomes "+919876543210".
            if (number.contains("(") || number.contains(")") || number.contains("-"))
                SelectedNumber = number.replaceAll("[^0-9+]", "");
            // The dialog's own code, "+91", is dropped: "+911234567" becomes "1234567". Any other
            // code stays with the number, which the invite then sends as it is.
            if (SelectedNumber.startsWith("+91"))
                SelectedNumber = SelectedNumber.substring(3);
            // Reopening the dialog prefills its field from SelectedNumber.
            inviteDialog();
        }
    }



    /**
     * Sends one text through the default SmsManager with no sent or delivery intents; the outcome
     * is reported by toast, and any exception is caught.
     */
    private void sendSms (String mobileNumber, String inviteMessage)  {

        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(mobileNumber, null, inviteMessage, null, null);
            Log.v(tag, mobileNumber + " This is the number" );
            Toast.makeText(getApplicationContext(), "SMS sent.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "SMS failed, please try again.", Toast.LENGTH_LONG).show();
            Log.v(tag , e.getLocalizedMessage());
            e.printStackTrace();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_channel_author, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // The item with id action_settings opens the invite dialog; other items go to the base
            // class.
            inviteDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
