/*
 * Shows the user's subscribed channels, and also handles channel deep links, the options menu,
 * profile refresh and a profile-edit dialog with photo picking. On start, the list is first filled
 * from the Parse local datastore so it shows at once. When online, it is then refetched in the
 * background, reordered newest first, pinned back to the datastore, and swapped into the adapter's
 * list on the UI thread. `channels` is the adapter's backing list, shared by the cache load and
 * the fetch, and loadContent decides after each load whether to show the list, the empty layout,
 * or jump to the search screen. Image chooser state (type and path) is saved across recreation so
 * a pending pick or capture result can still be delivered.
 */
package in.priravex.app.listen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import in.priravex.app.parse.ApiCalls;
import in.priravex.app.parse.LoadFromCache;
import in.priravex.app.push.PushReceiver;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.GoogleAnalyticsTracker;
import in.priravex.app.utils.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists subscribed channels and hosts the profile dialog; the image chooser reports its picked or
 * captured photo back here through the ImageChooserListener callbacks.
 */
public class ListenChannelList extends BaseActionBarActivity implements ImageChooserListener {

    /**
     * Photo view in the layout, repointed by updateProfile to the dialog's photo view, which
     * onImageChosen and updateProfileQuery then write into.
     */
    private Button subscriptionBtn;
    private ListenChannelAdapter listenChannelAdapter;
    private CircleImageView photoButton;
    private TextView txtDescp;
    private String strChannel;
    private LinearLayout linlaHeaderProgress;
    private ListView listViewChannel;
    private LinearLayout linearLayout_search_when_no_subscriber;
    private ImageLoader imageLoader;
    private ImageView imageView_no_subscriber_channel_list;
    private ParseObject profileObject;
    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String filePath;
    private LinearLayout linear_layout_no_subscribe_channel_found;
    private TextView txtEmpty;
    private EditText edtName, edtSearch;
    private LinearLayout listLayout;
    /**
     * Milliseconds that must pass after the exit warning before another Back press closes the
     * activity.
     */
    private static final int TIME_INTERVAL = 100;
    private long mBackPressed;
    private boolean moveToSearchTab = true;
    /**
     * Intent extra key for the channel object id passed to ListenChannelView.
     */
    public static String OBJECT_ID = "object_id";
    public static String CHANNEL_NAME = "channel_name";
    public static String CHANNEL_IMAGE = "channel_image";
    /**
     * Request code that, with RESULT_OK, makes onActivityResult refetch the list.
     */
    public static int REQUEST_CODE = 120;
    /**
     * Number of launches counted in Intro.START_COUNT before the counter wraps back to zero.
     */
    private int LIMIT = 2;
    /**
     * Local datastore pin label that holds the cached subscription list.
     */
    public static String SUBSCRIBED_CHANNEL = "subscribedChannels";
    public static String PREMIUM_CHANNEL = "premiumChannels";
    /**
     * Saved-string keys read by refreshProfile to build the user's name and full number.
     */
    public static String ONLY_MOBILE_NO = "mobileNo";
    public static String FULL_NAME = "fullName";
    public static String COUNTRY_CODE = "countryCode";
    /**
     * Set by the first Back press; a later press more than TIME_INTERVAL after it exits.
     */
    private boolean bExitWarned = false;
    /**
     * Backing list of listenChannelAdapter; it is replaced wholesale by listDataFromCache and
     * fetchList and must change only together with an adapter notify.
     */
    public ArrayList<Channel> channels = new ArrayList<Channel>();
    private String tag = "ListenChannelList";
    /**
     * Subscriptions from the last fetch, kept in the same order as `channels` and pinned as the
     * cache.
     */
    private ArrayList<SubsChannel> subsChannels;
    /**
     * True only between onCreate and the first onResume, so that resume skips a refresh the
     * start-up load already covers.
     */
    private boolean fromOnCreate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_listen_channel);
        // Launch counter cycles with LIMIT 2: a saved 0 becomes 1, 1 becomes 2, and 2 resets to 0,
        // so it wraps every third launch.
        int startCount = getSavedInt(Intro.START_COUNT, 0);
        if (startCount != LIMIT) {
            startCount = startCount + 1;
            saveInt(Intro.START_COUNT, startCount);
        } else {
            saveInt(Intro.START_COUNT, 0);
        }
        // A launch by deep link opens the linked channel on top of this list.
        checkDeepLink();
        clearPushNotifications();
        // The adapter keeps a reference to `channels`, so later loads fill that same list rather
        // than replacing the object.
        listenChannelAdapter = new ListenChannelAdapter(channels, context, robotoreg, false);
        // listViewChannel and the other views used here are looked up in onLayout, so that lookup
        // must have run before this point.
        listViewChannel.setAdapter(listenChannelAdapter);
        linearLayout_search_when_no_subscriber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(SearchChannelList.class);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        fromOnCreate = true;
    }

    /**
     * Reads the current intent, called from onCreate and from onNewIntent after setIntent. For a
     * query "id=abc&x=y" it keeps "id=abc", the first pair, and opens channel "abc". Any failure,
     * such as an intent with an action but no data, is caught and only printed.
     */
    private void checkDeepLink() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action != null) {
                Uri data = intent.getData();
                String query = data.getEncodedQuery();
                String channelDetails;
                if (query.contains("&")) {
                    channelDetails = query.split("&")[0];
                } else
                    channelDetails = query;
                // Matches any first pair whose text contains "id"; the id is whatever follows the
                // first '='.
                if (channelDetails.contains("id")) {
                    String channelId = channelDetails.split("=")[1];
                    loadDeepLink(channelId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a channel view, looking first for the subscription in the local datastore and falling
     * back to a network lookup of the Channel by objectId. Both paths pass the name and photo URL
     * that ListenChannelView needs and reset that channel's "N_" counter.
     */
    private void goToChannelPage(final String channelID) {

        ParseQuery<SubsChannel> subsChannelParseQuery = ParseQuery.getQuery(SubsChannel.class);
        subsChannelParseQuery.whereEqualTo("subs_channelID", channelID);
        subsChannelParseQuery.fromLocalDatastore();

        try {
            // getFirst throws ParseException when nothing matches, which is what sends an
            // unsubscribed channel to the network branch below.
            SubsChannel subsChannel = subsChannelParseQuery.getFirst();
            Intent i = new Intent(context, ListenChannelView.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(OBJECT_ID, channelID);
            i.putExtra(CHANNEL_NAME, subsChannel.getChannelName());
            i.putExtra(CHANNEL_IMAGE, subsChannel.getPhoto().getUrl());
            saveInt("N_" + channelID, 0);
            startActivity(i);
        } catch (ParseException e) {
            ParseQuery<Channel> channelParseQuery = ParseQuery.getQuery(Channel.class);
            channelParseQuery.whereEqualTo("objectId", channelID);
            try {
                channelParseQuery.getFirstInBackground(new GetCallback<Channel>() {
                    @Override
                    public void done(final Channel object, ParseException e) {
                        if (e == null) {
                            Intent i = new Intent(context, ListenChannelView.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra(OBJECT_ID, channelID);
                            i.putExtra(CHANNEL_NAME, object.getChannelName());
                            i.putExtra(CHANNEL_IMAGE, object.getPhoto().getUrl());
                            saveInt("N_" + channelID, 0);
                            startActivity(i);
                        } else {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Failed to load channel", Toast.LENGTH_SHORT).show();
                            // Connection and cloud-script failures get the extra connectivity
                            // alert on top of the toast.
                            if (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.SCRIPT_ERROR) {
                                alert(getResources().getString(R.string.connectivity_error));
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resolves the name and photo URL for a deep-linked channel, from cached subscriptions first
     * and otherwise from ApiCalls.getChannel. If neither finds it, a toast is shown and no
     * activity is started. On success, the channel's "N_" counter and the "messages" and
     * "numberOfChannels" counters are all reset to zero before the channel view opens.
     */
    private void loadDeepLink(String channelId) {
        Intent i = new Intent(context, ListenChannelView.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String channelName;
        String channelPhotoURL;

        // Channel name and url will be required for loading into ListenChannelView
        SubsChannel subsChannel = LoadFromCache.getChannelFromSubscriptions(channelId);

        if (subsChannel != null) {
            // found subscriptions channel
            channelName = subsChannel.getChannelName();
            channelPhotoURL = subsChannel.getPhoto().getUrl();
        } else {
            // Channel not subscribed but maybe promoted channel
            Channel promotedChannel = ApiCalls.getChannel(channelId);
            if (promotedChannel == null) {
                Toast.makeText(getApplicationContext(), "Failed to load channel",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            channelName = promotedChannel.getChannelName();
            channelPhotoURL = promotedChannel.getPhoto().getUrl();
        }
        i.putExtra(OBJECT_ID, channelId);
        i.putExtra(CHANNEL_NAME, channelName);
        i.putExtra(CHANNEL_IMAGE, channelPhotoURL);
        // Counter key is "N_" plus the channel id, e.g. "N_abc".
        saveInt("N_" + channelId, 0);
        saveInt("messages", 0);
        saveInt("numberOfChannels", 0);
        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("LCV", "onstart");
        // Cache load runs on the UI thread first so the list appears before the network fetch
        // finishes.
        listDataFromCache();
        if (isConnected()) asyncLoadAtStart();
    }

    private void asyncLoadAtStart() {
        // fetchList performs blocking network and datastore calls, so it runs on a worker thread
        // and touches the views only through runOnUiThread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // true suppresses the progress dialog during this start-up refresh.
                fetchList(true);
                return null;
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("LCV", "onResume");

        // Clears the flag PushReceiver shares with the app while this screen is in front.
        PushReceiver.IS_PUSH = false;
        // Skip the refresh on the first resume right after onCreate
        if (!fromOnCreate) updateListStatus();
        // Cleared after the check so every later resume refreshes the list.
        fromOnCreate = false;
    }

    /**
     * Posts to the UI thread, so it can be called from worker threads; it redraws the list and
     * hides the header spinner.
     */
    public void updateListStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listenChannelAdapter.notifyDataSetInvalidated();
                linlaHeaderProgress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Runs network and datastore calls on the calling thread. onStart calls it through an
     * AsyncTask, and the list and views change only on the UI thread. When silent is false it
     * also shows and dismisses a progress dialog.
     */
    public void fetchList(boolean silent) {
        Map<String, String> profile = new HashMap<String, String>();
        // `profile` is built but never passed on; the fetch uses the saved profile id directly.
        profile.put("profileId", getSavedString(Constants.PROFILE_ID));
        if (!silent) loadProgressDialog("PRIRAVEX", "Please wait... ");
        List<Channel> subObjects =
                ApiCalls.fetchSubscribedChannels(getSavedString(Constants.PROFILE_ID));
        // A null result from ApiCalls.fetchSubscribedChannels is taken as a failed fetch.
        if (subObjects == null) {
            // The fetch failed: the list and the cache stay as they are.
            dismissProgressDialog();
            return;
        }

        final ArrayList<Channel> fetched = new ArrayList<>();
        subsChannels = new ArrayList<>();
        subsChannels.clear();
        for (Channel subsObject : subObjects) {
            SubsChannel subsChannel = new SubsChannel(subsObject, context);
            /*
             *   Insert each subscription before the first entry with an older
             *   update flag, so the list stays ordered newest first without
             *   any database sorting
             */
            int pos = subsChannels.size();
            // With update flags [t3, t1] already placed and a new t2, t3 is not before t2 but t1
            // is, so pos becomes 1 and the result is [t3, t2, t1]. Because `before` is strict, a
            // tie lands after the existing equal entries, keeping fetch order.
            for (int i = 0; i < subsChannels.size(); i++) {
                SubsChannel entryInCache = subsChannels.get(i);
                if (entryInCache.getUpdateFlag().before(subsChannel.getUpdateFlag())) {
                    pos = i;
                    break;
                }
            }
            subsChannels.add(pos, subsChannel);
            // Inserting at the same index in both lists keeps `fetched` and `subsChannels`
            // parallel.
            fetched.add(pos, subsObject);
        }
        // The list is the adapter's, so it changes on the UI thread, together with the notify.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channels.clear();
                channels.addAll(fetched);
                listenChannelAdapter.notifyDataSetChanged();
            }
        });
        try {
            // Unpinning the label first means the cache holds exactly this fetch; any
            // ParseException from either call is ignored and the method goes on.
            ParseObject.unpinAll(SUBSCRIBED_CHANNEL);
            ParseObject.pinAll(SUBSCRIBED_CHANNEL, subsChannels);
        } catch (ParseException e) {
        }
        dismissProgressDialog();
        // Runs after the list swap is posted, so the empty check sees the fetched list.
        loadContent();
    }

    /**
     * Chooses between the list and the empty layout on the UI thread, based on whether `channels`
     * is empty.
     */
    private void loadContent() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linlaHeaderProgress.setVisibility(View.GONE);
                if (channels.isEmpty()) {
                    linear_layout_no_subscribe_channel_found.setVisibility(View.VISIBLE);

                    listLayout.setVisibility(View.GONE);
                    // The flag defaults to 1, so the first empty result leads straight to the
                    // search screen. The flag is then set to 0, so later empty results just show
                    // the empty layout.
                    int directlyLoadedFromAppLaunchMoveToSeach = getSavedInt(Constants.directlyLoadedFromAppLaunchMoveToSeach, 1);
                    if (directlyLoadedFromAppLaunchMoveToSeach == 1) {
                        startActivity(SearchChannelList.class);
                        finish();
                        overridePendingTransition(0, 0);
                        saveInt(Constants.directlyLoadedFromAppLaunchMoveToSeach, 0);
                    }
                } else {

                    linear_layout_no_subscribe_channel_found.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                    updateListStatus();
                    Log.v("LCV:fetchList", "subscriptions = " + channels.size());
                }
            }
        });
    }

    /**
     * Fills `channels` from the datastore, ordered by update_flag descending to match the order
     * fetchList pins. It returns 0 when the query fails or yields null, and 1 otherwise, including
     * for an empty cache, which still goes through loadContent.
     */
    public int listDataFromCache() {
        ParseQuery<SubsChannel> channelQuery = ParseQuery.getQuery(SubsChannel.class);
        channelQuery.fromLocalDatastore();
        channelQuery.addDescendingOrder("update_flag");
        List<SubsChannel> subsChannels;
        try {
            subsChannels = channelQuery.find();
            if (subsChannels == null) {
                return 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        // Clears and refills on the calling thread, which is the UI thread from onStart, so the
        // adapter's list is not changed from elsewhere here.
        channels.clear();
        for (SubsChannel subsChannel : subsChannels) {
            channels.add(new Channel(subsChannel));
        }
        loadContent();
        return 1;
    }

    @Override
    protected void onLayout() {
        listViewChannel = (ListView) findViewById(R.id.listViewChannel);
        edtName = (EditText) findViewById(R.id.edtName);
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        txtEmpty = (TextView) findViewById(android.R.id.empty);
        // The list shows txtEmpty when the adapter reports no items.
        listViewChannel.setEmptyView(txtEmpty);
        photoButton = (CircleImageView) findViewById(R.id.photoButton);
        linlaHeaderProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
        imageView_no_subscriber_channel_list = (ImageView) findViewById(R.id.imageView_no_subscriber_channel_list);
        linear_layout_no_subscribe_channel_found = (LinearLayout) findViewById(R.id.linear_layout_no_subscribe_channel_found);
        listLayout = (LinearLayout) findViewById(R.id.ll);
        linearLayout_search_when_no_subscriber = (LinearLayout) findViewById(R.id.linearLayout_search_when_no_subscriber);
        edtSearch.setVisibility(View.GONE);
        listViewChannel.setPadding(0, 0, 0, 0);
    }

    /**
     * Picks one of three menus: not logged in, logged in with CAN_BROADCAST saved as the string
     * "true", or logged in without it. refreshProfile calls invalidateOptionsMenu so the choice is
     * made again after the flag is updated.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.v(tag + ":onCreateOptionsMenu", "Login = " + getSavedBoolean(IS_LOGGED_IN));
        if (!getSavedBoolean(IS_LOGGED_IN)) {
            getMenuInflater().inflate(R.menu.menu_listen_channel_not_logged_in, menu);
        } else {
            String broadcast = getSavedString(Constants.CAN_BROADCAST);
            if (broadcast.equals("true")) {
                getMenuInflater().inflate(R.menu.menu_listen_channel, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_listen_channel_non_broadcast, menu);
            }
        }
        return true;
    }

    /**
     * Each tab item finishes this activity with no transition, so only one tab screen stays on the
     * back stack. The result is true unless search is picked while offline, or the item falls
     * through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Settings settings = new Settings(context, activity, robotoreg);
        int id = item.getItemId();
        // This check stands apart from the chain below, so after starting registration the id also
        // reaches the final else and the superclass decides the result.
        if (id == R.id.menu_not_logged_in) {
            GoogleAnalyticsTracker.loginClicked();
            startActivity(PriraVexRegistration.class);
        }
        if (id == R.id.broadcast_channel) {
            GoogleAnalyticsTracker.broadcastTabClicked();
            startActivity(BroadcastChannelList.class);
            finish();
            overridePendingTransition(0, 0);
        } else if (id == R.id.search_channel) {
            if (isConnected()) {
                GoogleAnalyticsTracker.searchTabClicked();
                startActivity(SearchChannelList.class);
                finish();
                overridePendingTransition(0, 0);
            } else {
                handled = false;
            }
        } else if (id == R.id.update_profile) {
            updateProfile(context);

        } else if (id == R.id.change_number) {
            settings.numberChangeDialog(context);
        } else if (id == R.id.remove_account) {
            settings.removeDialog(context);
        } else if (id == R.id.inbox) {
            startActivity(InboxMessageActivity.class);
        } else if (id == R.id.invitation) {
            // consumed without any action
        } else if (id == R.id.dnd_promotion) {
            settings.dndDialog(context);
        } else if (id == R.id.authored_channels) {
            GoogleAnalyticsTracker.authorTabClicked();
            startActivity(AuthorChannelActivity.class);
        } else {
            // refresh_profile starts the refresh and still passes the item to the superclass.
            if (id == R.id.refresh_profile) {
                refreshProfile();
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sends the saved name, country code plus mobile number, an os string such as "Android 21" on
     * SDK 21, and the device id to the verify cloud function. A Boolean true response saves the
     * new profile id and broadcast flag, then rebuilds the menu. Errors only raise alerts and
     * leave the saved values unchanged.
     */
    private void refreshProfile() {
        try {
            Map<String, String> user = new HashMap<>();
            user.put("name", getSavedString(FULL_NAME));
            // Concatenation with no separator, e.g. "91" and "9876543210" give "919876543210".
            String fullNumber = getSavedString(COUNTRY_CODE) + getSavedString(ONLY_MOBILE_NO);
            user.put("number", fullNumber);
            user.put("os", "Android " + Build.VERSION.SDK_INT);
            user.put("uniqueId", getDeviceID());
            loadProgressDialog("", "Please wait... ");
            ParseCloud.callFunctionInBackground(Constants.CLOUD_VERIFY_USER,
                    user, new FunctionCallback<HashMap<String, Object>>() {
                        @Override
                        public void done(HashMap<String, Object> userObject, ParseException e) {
                            if (e != null) {
                                dismissProgressDialog();
                                Log.v(tag, "Verify error is " + e.getCode());
                                try {
                                    int code = e.getCode();
                                    if (code == ParseException.CONNECTION_FAILED
                                            || code == ParseException.SCRIPT_ERROR) {
                                        e.printStackTrace();
                                        alert(getResources().getString(R.string.connectivity_error));
                                        return;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Reached for every error other than connection or script
                                // failures, and for those too if reading the code threw.
                                alert(e.getCode() + "Alert code");
                            } else {
                                // Only a Boolean true response is acted on. Any other answer
                                // closes the dialog, asks to try again and changes nothing.
                                if (!Boolean.TRUE.equals(userObject.get(Constants.CLOUD_RESPONSE))) {
                                    dismissProgressDialog();
                                    alert("Please try in some time");
                                } else if (userObject.get(Constants.CLOUD_RESPONSE).equals(true)) {
                                    // Both values are stored as strings via toString, so
                                    // CAN_BROADCAST compares as "true" in onCreateOptionsMenu.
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
        // Press Back again to Exit
        if (bExitWarned && mBackPressed + TIME_INTERVAL < System.currentTimeMillis()) {
            super.onBackPressed();
            finish();
        } else if (!bExitWarned) {
            mBackPressed = System.currentTimeMillis();
            bExitWarned = true;
            Toast.makeText(getBaseContext(), "Press back button again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds and shows the profile-edit dialog, then starts updateProfileQuery to load the stored
     * profile into it. Submitting needs a connection, a non-empty name and a loaded profileObject.
     * It saves name, photo and number in the background and closes the dialog only on success.
     */
    public void updateProfile(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.profile_update_dialog);
        int width;
        int height;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
        } else {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Dialog spans the display width but keeps its own height.
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes(lp);
        // Repoints the activity's edtName and photoButton fields to the dialog's views, so chosen
        // images and loaded profile data go into the dialog.
        edtName = (EditText) dialog.findViewById(R.id.edtName);
        photoButton = (CircleImageView) dialog.findViewById(R.id.photoButton);
        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering on each tap lets the long-press style context menu open from a plain
                // click.
                registerForContextMenu(photoButton);
                openContextMenu(photoButton);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offline, submit just closes the dialog without saving.
                if (!isConnected()) {
                    dialog.dismiss();
                } else {
                    String newName = edtName.getText().toString().trim();
                    if (edtName.length() == 0) {
                        edtName.setError(getError("Please enter a name"));
                        return;
                    } else if (profileObject == null) {
                        // The profile lookup has not answered, or it failed.
                        alert("Please try in some time");
                    } else {
                        // Assumes the photo view holds a BitmapDrawable, as set by the image
                        // loader or setImageURI.
                        Bitmap bitmap = ((BitmapDrawable) photoButton.getDrawable()).getBitmap();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 40 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 40, stream);
                        byte[] image = stream.toByteArray();
                        ParseFile file = new ParseFile("profile_pic.png", image);
                        loadProgressDialog("", "Please wait... ");
                        // profileObject is set only by updateProfileQuery's callback.
                        profileObject.put("name", newName);
                        profileObject.put("profile_Photo", file);
                        profileObject.put("number", getSavedString(PriravexVerification.COMPLETE_MOBILE_NO));
                        profileObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                dismissProgressDialog();
                                if (e != null) {
                                    alert(e.getMessage());
                                } else {
                                    Toast.makeText(context, profileObject.getString("name")
                                            + " " + "your profile has been successfully updated", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            }
                        });
                    }

                }
            }
        });
        dialog.show();
        // The query runs after show so the progress dialog appears over the edit dialog.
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
     * Looks up the Profile whose number matches the saved complete mobile number and fills the
     * dialog's name and photo. Nothing happens offline, and profileObject stays as it was.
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
                        // Only assignment of profileObject, which unlocks the save path in the
                        // submit handler.
                        profileObject = parseObject;
                        String imagePath = null;
                        try {
                            // A profile with no photo file throws here, and imagePath stays null
                            // for the loader.
                            imagePath = profileObject.getParseFile("profile_Photo").getUrl();
                        } catch (Exception ex) {
                            ex.printStackTrace();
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
        Log.v(tag, "choose image here");
        menu.add(0, 1, 0, "Take Picture");
        menu.add(0, 2, 0, "Choose from Gallery");
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                onContextItemSelected(item);
                return true;
            }
        };

        // Each item's listener calls onContextItemSelected directly, so the choice is handled
        // however the menu reports clicks.
        for (int i = 0, n = menu.size(); i < n; i++)
            menu.getItem(i).setOnMenuItemClickListener(listener);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(tag, "id: " + item.getItemId());
        switch (item.getItemId()) {
            case 1:
                takePicture();
                break;
            case 2:
                chooseImage();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores chooserType and the returned filePath so reinitializeImageChooser can rebuild the
     * chooser if the activity is recreated before the result arrives.
     */
    private void chooseImage() {
        Log.v(tag, "please take picture");
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE, Constants.tempFolder, true);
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
     * Same as chooseImage but for the camera; the path returned here is where the capture is
     * expected.
     */
    private void takePicture() {
        chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, Constants.tempFolder, true);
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
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (image != null) {
                    Uri uri = Uri.parse(new File(image.getFileThumbnailSmall()).toString());
                    photoButton.setImageURI(uri);
                }
            }
        });
    }

    @Override
    public void onError(String s) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful pick or capture results are handled; everything else is ignored.
        if (resultCode == RESULT_OK && (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {

            if ((requestCode == REQUEST_CODE) && (resultCode == RESULT_OK)) {
                fetchList(false);
            }
            // A null manager means the activity was recreated, so it is rebuilt from the saved
            // type and path before submitting.
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            // submit processes the returned data and reports through onImageChosen or onError.
            imageChooserManager.submit(requestCode, data);
        }
    }

    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, Constants.tempFolder, true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onRestoreInstanceState can restore what reinitializeImageChooser needs.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each key is read only if present, so the existing defaults stay when the bundle lacks
        // them.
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

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // checkDeepLink reads getIntent, so the new intent must be set first for a link received
        // while this activity is running.
        setIntent(intent);
        try{
            checkDeepLink();
            // Rebuilds the menu so it reflects the currently saved login and broadcast flags.
            invalidateOptionsMenu();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
