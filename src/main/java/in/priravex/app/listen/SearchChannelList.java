/*
 * An Android screen that lists channels and searches them. At start it shows premium channels from
 * the local cache, then refreshes them from the server on a background task. Typing three or more
 * characters runs a server query by name or id that replaces the list, and shorter text brings
 * back the cached premium list. The `channels` list is the adapter's own backing list, so each
 * change is followed by a notify call posted to the UI thread. The options menu leads to other
 * screens and profile actions. The profile dialog loads the user's Profile, takes a new photo
 * through ImageChooserManager and saves it, with the chooser state kept across activity
 * recreation.
 */
package in.priravex.app.listen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.author.AuthorChannelActivity;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.priravex.PriraVexRegistration;
import in.priravex.app.priravex.PriravexVerification;
import in.priravex.app.priravex.Intro;
import in.priravex.app.inbox.InboxMessageActivity;
import in.priravex.app.listen.adapters.ListenChannelAdapter;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.SubsChannel;
import in.priravex.app.listen.models.Subscription;
import in.priravex.app.parse.ApiCalls;
import in.priravex.app.parse.LoadFromCache;
import in.priravex.app.push.PushReceiver;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.GoogleAnalyticsTracker;
import in.priravex.app.utils.ImageLoader;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchChannelList extends BaseActionBarActivity implements ImageChooserListener {

    public static String OBJECT_ID = "object_id",CHANNEL_NAME="channel_name", CHANNEL_IMAGE="channel_image";
    public static int REQUEST_CODE = 120;
    /**
     * Local datastore pin label for subscriptions; updateSubs unpins the whole group before
     * pinning the fresh list, so old entries never mix with new ones.
     */
    public static String SUBSCRIBED_CHANNEL = "subscribedChannels";
    public static String PREMIUM_CHANNEL = "premiumChannels";
    /**
     * Pin label for the latest search results, replaced as a group on each successful search.
     */
    public static String SEARCH_CHANNEL = "searchChannels";
    /**
     * Saved-preference keys read by refreshProfile; the country code and the mobile number are
     * joined with no separator to form the number sent to the server.
     */
    public static String ONLY_MOBILE_NO = "mobileNo";
    public static String FULL_NAME = "fullName";
    public static String COUNTRY_CODE = "countryCode";
    /**
     * Milliseconds that must pass after the warning press before a second back press exits.
     */
    private static final int TIME_INTERVAL = 100;
    private ListView listViewChannel;
    private ImageLoader imageLoader;
    private EditText edtName, edtSearch;
    private String strChannel;
    private ParseObject profileObject;
    private CircleImageView photoButton;
    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String filePath;
    private TextView txtEmpty;
    private long mBackPressed;
    /**
     * START_COUNT cycles 0, 1, 2, 0: a saved 0 becomes 1, 1 becomes 2, and 2 equals LIMIT so it
     * resets to 0.
     */
    private int LIMIT=2;
    /**
     * Set by the first back press and cleared in onResume, so the exit warning starts over each
     * time the screen returns.
     */
    private boolean bExitWarned = false;
    private ListenChannelAdapter listenChannelAdapter;
    private Button subscriptionBtn;
    private LinearLayout linlaHeaderProgress;
    private TextView txtDescp;
    /**
     * The adapter holds this same list object, so the cache load, the premium fetch and search all
     * clear and refill it in place instead of replacing it.
     */
    public ArrayList<Channel> channels = new ArrayList<Channel>();
    private ArrayList<SubsChannel> subsChannels;
    private Channel channel;
    private Subscription subs;
    private String tag="SearchChannelList";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(tag ,"Search Channel list ");
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_listen_channel);
        int startCount = getSavedInt(Intro.START_COUNT,0);
        if(startCount != LIMIT) {
            startCount++ ;
            saveInt(Intro.START_COUNT,startCount);
        }
        else {
            saveInt(Intro.START_COUNT,0);
        }
        // The adapter is built on `channels` itself, so later clear/addAll calls show up after a
        // notify. listViewChannel is assigned in onLayout, which must have run by this point.
        listenChannelAdapter = new ListenChannelAdapter(channels, context, robotoreg,true);
        listViewChannel.setAdapter(listenChannelAdapter);
        setUpSearch();
        // The cached list is shown first so the screen is filled at once; the network refresh then
        // overwrites it if it succeeds.
        listPremiumDataFromCache();
        loadInBackground();
    }

    /**
     * Connectivity is checked in onPreExecute on the UI thread, and the blocking fetch runs in
     * doInBackground. When offline nothing is fetched and the cached list stays.
     */
    private void loadInBackground() {
        new AsyncTask<Void,Void,String>() {
            boolean isOnline=false;
            @Override
            protected void onPreExecute(){
                isOnline = isConnected();
            }
            @Override
            protected String doInBackground(Void... voids) {
                if(isOnline) {
                    loadPremiumChannels();
                    return "";
                }
                else return null;
            }
            @Override
            protected void onPostExecute(String result) {
            }
        }.execute();
    }

    /**
     * Sets the window's soft-input mode rather than toggling the keyboard directly, so it takes
     * effect on the window's next input state change.
     */
    public static void showKeyboard(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    protected void onResume() {
        // Invalidating the adapter forces every row to be rebuilt, so row status changed on
        // another screen shows on return.
        super.onResume();
        bExitWarned = false;
        updateListStatus();
    }

    private void setUpSearch() {

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("SCL:searchTxt","changed  ");
                // Below three characters the premium cache comes back: "ab" shows premium
                // channels, "abc" starts a server search. Every further keystroke from three
                // characters on starts another query.
                if ( TextUtils.isEmpty(s) || s.toString().length()<3)
                {
                    listPremiumDataFromCache();
                    updateList();
                }
                else
                    searchChannels();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void searchChannels() {

        // The text is trimmed here but not in the length check. "  ab" passes the three-character
        // test yet searches for "ab", and "   " trims to empty and falls back to the premium list.
        strChannel = edtSearch.getText().toString().trim();
        if (strChannel.isEmpty()){
            linlaHeaderProgress.setVisibility(View.GONE);
            listPremiumDataFromCache();
            updateList();
        }
        else if (isConnected()) {
            GoogleAnalyticsTracker.channelSearched(strChannel);

            ParseQuery<Channel> channelNameQuery = new ParseQuery<Channel>(Channel.class);
            // whereMatches treats the typed text as a case-insensitive regular expression, so
            // regex characters such as "." or "*" in the input act as patterns.
            channelNameQuery.whereMatches("Channel_Name", strChannel, "i");
            // Only searchable channels
            channelNameQuery.whereNotEqualTo("IS_SEARCHABLE",false);

            // The id query has no IS_SEARCHABLE filter, so an exact channel id finds a channel
            // even when it is hidden from name search.
            ParseQuery<Channel> channelIdQuery = new ParseQuery<Channel>(Channel.class);
            channelIdQuery.whereEqualTo("Channel_Id",strChannel);

            List<ParseQuery<Channel>> queries = new ArrayList<ParseQuery<Channel>>();
            queries.add(channelNameQuery);
            queries.add(channelIdQuery);

            ParseQuery<Channel> nameOrIdQuery = ParseQuery.or(queries);
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            // Captured so the callback can compare it with the box's current text and drop answers
            // to text that has since changed.
            final String searchedText = strChannel;
            nameOrIdQuery.findInBackground(new FindCallback<Channel>() {
                @Override
                public void done(final List<Channel> searchedChannels, ParseException e) {
                    linlaHeaderProgress.setVisibility(View.GONE);
                    // An answer to text that has changed since is dropped: a later search, or the
                    // premium list for a shorter text, holds the list now.
                    if (!searchedText.equals(edtSearch.getText().toString().trim())) return;
                    if (e != null) {
                        int code;
                        // Connection and script failures get a generic connectivity message; any
                        // other error, or a failure reading the code, falls through to the raw
                        // server message.
                        try {
                            code = e.getCode();
                            if (code == ParseException.CONNECTION_FAILED || code == ParseException.SCRIPT_ERROR) {
                                alert(getResources().getString(R.string.connectivity_error));
                                return;
                            }
                        }
                        catch(Exception ee){ee.printStackTrace(); }
                        alert(e.getMessage());
                    }
                    else {

                        // An empty result still goes on to clear the list, so the empty view
                        // replaces the earlier rows.
                        if(searchedChannels.isEmpty()) Toast.makeText(context,"No match found ",Toast.LENGTH_SHORT).show();
                        try {
                            // The list is cleared and the old pinned search group removed before
                            // the new results are pinned and added, so the cache and the screen
                            // hold the same set.
                            channels.clear();
                            ParseObject.unpinAll(SEARCH_CHANNEL);
                            ParseObject.pinAll(SEARCH_CHANNEL, searchedChannels);
                            channels.addAll(searchedChannels);
                            Log.v("searchedChannels"," : "+channels.size());
                            updateList();
                        } catch (Exception e1) {
                            Log.e("Error","Error in pinning search Channels");
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted through runOnUiThread so it can be called from background callbacks.
     * notifyDataSetChanged keeps the list's scroll position, while updateListStatus invalidates
     * the data and redraws the rows.
     */
    public void updateList(){
        SearchChannelList.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.v("SCL:updateList", "attempting for " + channels.size());
                SearchChannelList.this.listenChannelAdapter.notifyDataSetChanged();
            }
        });
    }

    public void updateListStatus(){
        Log.v("SCL:UpdateListStatus", "Refreshing status for "+ channels.size());
        SearchChannelList.this.runOnUiThread(new Runnable() {
            public void run() {
                SearchChannelList.this.listenChannelAdapter.notifyDataSetInvalidated();
            }
        });
    }

    /**
     * ParseCloud.callFunction blocks until the server answers, so the caller waits. The profile id
     * sent is the one stored by refreshProfile.
     */
    public void updateSubs(){
        hideKeyboard(SearchChannelList.this);

        Map<String, String> details = new HashMap<String, String>();
        details.put("profileId", getSavedString(Constants.PROFILE_ID));
        Log.d("UpdateSubs", "Profile = "+ getSavedString(Constants.PROFILE_ID));
        ArrayList<Channel> subObjects;
        linlaHeaderProgress.setVisibility(View.VISIBLE);
        try {
            // The cloud function's answer is cast to a list of Channel objects, and each is
            // wrapped in a SubsChannel below before pinning.
            subObjects = (ArrayList) ParseCloud.callFunction("channelSubscription", details);
        } catch (ParseException e) {
            Log.e(tag+":updateSubs ","Error "+e);
            return;
        }

        subsChannels = new ArrayList<SubsChannel>();
        subsChannels.clear();
        for (Channel subsObject : subObjects){
            SubsChannel subsChannel = new SubsChannel(subsObject, context);
            subsChannels.add(subsChannel);
        }
        try {
                ParseObject.unpinAll(SUBSCRIBED_CHANNEL);
                ParseObject.pinAll(SUBSCRIBED_CHANNEL, subsChannels);
            }
            catch (ParseException e) {
                Log.e("SCL:updateSubs", "Repinning Subs failed", e);
            }
        linlaHeaderProgress.setVisibility(View.GONE);
        Log.v("SCL:updateSubs","repinned subscriptions");
        updateListStatus();
    }

    /**
     * Hides the keyboard and then does the blocking subscription refresh.
     */
    public void updateChannels(){
            hideKeyboard(SearchChannelList.this);

        updateSubs();

    }

    /**
     * ApiCalls.fetchPremiumChannels is called synchronously. On a ParseException the current list
     * is left as it is, but a null or empty response clears it so the empty view shows. The list
     * is the adapter's, so it changes on the UI thread.
     */
    private void loadPremiumChannels() {
        final List<Channel> premium;
        try{
            // Runs on the background thread of loadInBackground; only the list change below is
            // moved to the UI thread.
            premium = ApiCalls.fetchPremiumChannels();
        }
        catch (ParseException e){
            Log.e(tag+":loadPremiumChannels","Parse error. Ignoring response",e);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channels.clear();
                if(premium==null || premium.isEmpty())
                    Log.v(tag+":loadPremiumChannels","Empty response");
                else channels.addAll(premium);
                updateListStatus();
            }
        });
    }

    /**
     * Reads the cache synchronously on the calling thread; its callers are onCreate and the text
     * watcher, both on the UI thread. An empty or missing cache leaves the list empty so txtEmpty
     * shows.
     */
    private void listPremiumDataFromCache() {
        List<Channel> premiumChannels = LoadFromCache.fetchPremiumChannels();
        channels.clear();
        if(premiumChannels==null || premiumChannels.isEmpty())
            Log.v(tag+":PremiumDataFromCache","Is empty");
        else channels.addAll(premiumChannels);
        updateListStatus();
    }


    @Override
    protected void onLayout() {

        // setEmptyView makes the list show txtEmpty whenever the adapter has no rows. edtName and
        // photoButton are later pointed at the profile dialog's views by updateProfile.
        listViewChannel = (ListView) findViewById(R.id.listViewChannel);
        edtName = (EditText) findViewById(R.id.edtName);
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        txtEmpty = (TextView) findViewById(android.R.id.empty);
        listViewChannel.setEmptyView(txtEmpty);
        photoButton = (CircleImageView) findViewById(R.id.photoButton);
        linlaHeaderProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Three menus: one when logged out, and for logged-in users one chosen by whether the
        // saved CAN_BROADCAST string is exactly "true". refreshProfile calls invalidateOptionsMenu
        // so a changed flag picks the other menu.
        if(!getSavedBoolean(IS_LOGGED_IN))
            getMenuInflater().inflate(R.menu.menu_search_channel_not_logged_in, menu);
        else
        {
            if(getSavedString(Constants.CAN_BROADCAST).equals("true"))
                getMenuInflater().inflate(R.menu.menu_search_channel, menu);
            else
                getMenuInflater().inflate(R.menu.menu_search_channel_non_broadcast, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        // A fresh Settings helper is built on every item click to serve the change-number,
        // remove-account and DND dialogs.
        Settings settings = new Settings(context, activity, robotoreg);
        int id = item.getItemId();

        // Tested on its own before the else-if chain, so the login id is also passed on to the
        // final else and to super.
        if(id == R.id.search_channel_list_login) {
            GoogleAnalyticsTracker.loginClicked();
            startActivity(PriraVexRegistration.class);
        }

        if (id == R.id.listen_channel) {
            GoogleAnalyticsTracker.listenTabClicked();
            startActivity(ListenChannelList.class);
            // The tab items finish this screen and turn off the transition animation, so moving
            // between tabs looks like a tab switch rather than a new screen.
            finish();
            overridePendingTransition(0, 0);
        }
        else if (id == R.id.broadcast_channel) {
            GoogleAnalyticsTracker.broadcastTabClicked();
            startActivity(BroadcastChannelList.class);
            finish();
            overridePendingTransition(0, 0);
        }
        else if(id == R.id.update_profile) {
            updateProfile(context);
        }
        else if(id == R.id.change_number){
            settings.numberChangeDialog(context);
        }
        else if(id == R.id.remove_account)
        {
           settings.removeDialog(context);
        }
        else if(id == R.id.inbox){
            startActivity(InboxMessageActivity.class);
        }
        else if(id == R.id.invitation){
            // Consumed without any action
        }
        else if(id == R.id.dnd_promotion){
            settings.dndDialog(context);
        }
        else if(id == R.id.authored_channels){
            GoogleAnalyticsTracker.authorTabClicked();
            startActivity(AuthorChannelActivity.class);
        }
        else  if(id == R.id.refresh_profile){
            // The refresh starts in the background, and the item is also handed to the superclass,
            // whose return value is used.
            refreshProfile();
            consumed = super.onOptionsItemSelected(item);
        }
        else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private void refreshProfile() {
try {

            Map<String, String> user = new HashMap<>();
            user.put("name", getSavedString(FULL_NAME));
            // The number is the country code followed directly by the mobile number, and "os"
            // reads like "Android 23", with the platform's SDK level.
            String fullNumber = getSavedString(COUNTRY_CODE) + getSavedString(ONLY_MOBILE_NO);
            user.put("number", fullNumber);
            user.put("os", "Android " + Build.VERSION.SDK_INT);
            user.put("uniqueId", getDeviceID());
            loadProgressDialog("", "Please wait... ");
            ParseCloud.callFunctionInBackground(Constants.CLOUD_VERIFY_USER, user, new FunctionCallback<HashMap<String, Object>>() {
                public void done(final HashMap<String, Object> userObject, ParseException e) {
                    if (e != null) {
                        int code;
                        dismissProgressDialog();
                        // Something went wrong.
                        Log.v(tag, "Verify error is " + e.getCode());
                        try {
                            code = e.getCode();
                            if (code == ParseException.CONNECTION_FAILED || code == ParseException.SCRIPT_ERROR) {
                                e.printStackTrace();
                                alert(getResources().getString(R.string.connectivity_error));
                                return;
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }

                        // Errors other than connection or script failures show only the numeric
                        // code followed by "Alert code".
                        alert(e.getCode() + "Alert code");

                    } else {
                        // Only a Boolean true CLOUD_RESPONSE saves the profile id and broadcast
                        // flag; any other answer closes the dialog and asks to try again.
                        if (!Boolean.TRUE.equals(userObject.get(Constants.CLOUD_RESPONSE))) {
                            dismissProgressDialog();
                            alert("Please try in some time");

                        } else if (userObject.get(Constants.CLOUD_RESPONSE).equals(true)) {

                            // The stored profile id is what updateSubs sends to the cloud, and the
                            // stored CAN_BROADCAST picks the menu when it is rebuilt.
                            saveString(Constants.PROFILE_ID, userObject.get("profileId").toString());
                            saveString(Constants.CAN_BROADCAST, userObject.get(Constants.CAN_BROADCAST).toString());
                            invalidateOptionsMenu();
                            dismissProgressDialog();
                        }
                    }
                }
            });
        } catch (Exception e) {
    e.printStackTrace();
}
    }

    @Override
    public void onBackPressed() {
        PushReceiver.IS_PUSH = false;
        // A second press exits only after more than TIME_INTERVAL ms. A warning at t=1000 and a
        // press at 1050 give 1100 < 1050 false, so the press is ignored; a press at 1200 exits.
        // IS_PUSH is cleared on every press.
        if(bExitWarned && ( (mBackPressed+TIME_INTERVAL) < System.currentTimeMillis() )){
            super.onBackPressed();
            finish();
            return;
        } else if(!bExitWarned) {

            mBackPressed = System.currentTimeMillis();
            bExitWarned = true;
            Toast.makeText(getBaseContext(), "Press back button again to exit", Toast.LENGTH_SHORT).show();

        }


    }
    /**
     * Builds the profile dialog, stretches it to the display width and fills it through
     * updateProfileQuery, which sets the profileObject that Submit requires.
     */
    public void updateProfile(Context context){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.profile_update_dialog);
        int width=-1;
        int height=-1;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
        }
        else
        {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        // The height is copied from the dialog's own attributes, so only the width is changed to
        // the display's.
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes(lp);

        // These assignments point the activity fields at the dialog's views, so updateProfileQuery
        // and onImageChosen write into the dialog instead of the activity layout.
        edtName = (EditText) dialog.findViewById(R.id.edtName);
        photoButton = (CircleImageView) dialog.findViewById(R.id.photoButton);
        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the photo opens the context menu built in onCreateContextMenu, which
                // offers the camera or the gallery.
                registerForContextMenu(photoButton);
                openContextMenu(photoButton);
            }

        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, Submit closes the dialog without saving or showing a message.
                if(!isConnected()) {
                    dialog.dismiss();
                }
                else {
                    final String newName = edtName.getText().toString().trim();
                    if (edtName.length() == 0) {
                        edtName.setError(getError("Please enter a name"));
                    } else if (profileObject == null) {
                        // The profile lookup has not answered, or it failed.
                        alert("Please try in some time");
                    } else {
                        // The photo is read back from the view's current drawable, so it is the
                        // loaded photo or the newly chosen thumbnail. PNG is lossless, so Android
                        // ignores the quality value 40.
                        Bitmap bitmap = ((BitmapDrawable) photoButton.getDrawable()).getBitmap();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 40, stream);
                        byte[] image = stream.toByteArray();
                        ParseFile file = new ParseFile("profile_pic.png", image);

                        loadProgressDialog("", "Please wait... ");
                        // profileObject is only set when updateProfileQuery's callback succeeds.
                        profileObject.put("name", newName);
                        profileObject.put("profile_Photo", file);
                        // The number is the same saved value updateProfileQuery used to find this
                        // Profile.
                        profileObject.put("number", getSavedString(PriravexVerification.COMPLETE_MOBILE_NO));
                        profileObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                dismissProgressDialog();
                                if (e != null)
                                    alert(e.getMessage());
                                else {
                                    Toast.makeText(context, profileObject.getString("name") + " your profile has been successfully updated", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        });
        dialog.show();
        // The dialog is shown before the lookup starts; its name and photo fill in when the query
        // answers.
        updateProfileQuery();
        ImageView imageViewClose = (ImageView) dialog.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Finds the first Profile whose number equals the saved full number. getFirst reports no match
     * as an error, so the alert shows and profileObject keeps its earlier value. When offline
     * nothing runs.
     */
    public void updateProfileQuery() {
        if (isConnected()) {
            loadProgressDialog("", "Please wait... ");

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
            query.whereEqualTo("number", getSavedString(PriravexVerification.COMPLETE_MOBILE_NO));
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    dismissProgressDialog();
                    if (e != null) {
                        alert(e.getMessage());
                    } else {

                        profileObject = parseObject;
                        String imagePath = null;
                        try {
                            // A profile without a photo makes getParseFile return null; the
                            // exception is caught and a null path is passed to the image loader.
                            imagePath = profileObject.getParseFile("profile_Photo").getUrl();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        imageLoader = new ImageLoader(context);
                        imageLoader.DisplayImage(imagePath, photoButton);
                        edtName.setText(profileObject.getString("name"));

                    }
                }
            });
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select Image Source");
        // Item ids 1 and 2 are the ones onContextItemSelected switches on, so they must stay in
        // step.
        menu.add(0, 1, 0, "Take Picture");
        menu.add(0, 2, 0, "Choose from Gallery");
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each item's click is routed straight to onContextItemSelected, and true marks it
                // handled.
                onContextItemSelected(item);
                return true;
            }
        };

        for (int i = 0, n = menu.size(); i < n; i++)
            menu.getItem(i).setOnMenuItemClickListener(listener);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(tag, "id: " + item.getItemId());
        switch (item.getItemId()) {
            // Take a photo
            case 1:
                takePicture();
                break;
            case 2:
                chooseImage();
                break;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Launch File Chooser
     */
    private void chooseImage() {
        // chooserType and filePath are kept in fields and saved in onSaveInstanceState so the
        // manager can be rebuilt if the activity is recreated while the gallery is open. The
        // picked image comes back through onActivityResult, submit and then onImageChosen.
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        imageChooserManager = new ImageChooserManager(this,
                ChooserType.REQUEST_PICK_PICTURE, Constants.tempFolder, true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
            Log.v(tag, "File Path:" + filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Launch Camera
     */
    private void takePicture() {
        // Same flow as chooseImage for the camera; the returned filePath is where the capture is
        // written, and reinitialize needs it after recreation.
        chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        imageChooserManager = new ImageChooserManager(this,
                ChooserType.REQUEST_CAPTURE_PICTURE, Constants.tempFolder, true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
            Log.v(tag, "File Path:" + filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onImageChosen(final ChosenImage image) {
        // The chooser listener may be called off the UI thread, so the view update is posted. The
        // small thumbnail is set last and is the one that stays shown.
        SearchChannelList.this.runOnUiThread(new Runnable() {
            public void run() {
                if(image!=null)
                {
                    photoButton.setImageURI(Uri.parse(new File(image.getFileThumbnail()).toString()));
                    photoButton.setImageURI(Uri.parse(new File(image.getFileThumbnailSmall()).toString()));
                }
            }
        });
    }

    @Override
    public void onError(String reason) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picker or camera results reach the chooser. A manager lost to recreation
        // is rebuilt from the restored chooserType and filePath before submit.
        if (resultCode == RESULT_OK) {
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                if(requestCode == REQUEST_CODE && resultCode == RESULT_OK)
                {
                    loadPremiumChannels();
                }
                if (imageChooserManager == null) {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
            }
        }
    }
    /**
     * reinitialize hands the saved path back to the new manager so a pending camera result can
     * still be read.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, Constants.tempFolder,
                true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                filePath = savedInstanceState.getString("media_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

}
