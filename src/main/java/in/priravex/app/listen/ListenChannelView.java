/*
 * Shows one channel's message feed and lets the user follow, share, invite to and rebroadcast from
 * it. onCreate reads the channel from the launching intent, fills the list from messages pinned in
 * the Parse local datastore, and onResume then fetches newer approved messages from the server on
 * an AsyncTask. Scrolling to the end asks for five older messages at a time. The list, the newest
 * and oldest loaded dates, and the reachedBottom and currentlyLoading flags are shared across the
 * UI thread, the background task and the scroll listener. Each fetched message has its media and
 * the user's mood pinned locally before it is wrapped and added to the adapter's list on the UI
 * thread.
 */
package in.priravex.app.listen;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import in.priravex.app.R;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.broadcast.ViewContent;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.listen.adapters.ChannelViewAdapter;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.MessageListen;
import in.priravex.app.listen.models.PulseMood;
import in.priravex.app.listen.models.PulseRebroadcast;
import in.priravex.app.listen.models.SubsChannel;
import in.priravex.app.message.MessageActivity;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.message.models.ChannelMessageModel;
import in.priravex.app.parse.ApiCalls;
import in.priravex.app.parse.CloudFunctions;
import in.priravex.app.parse.LoadFromCache;
import in.priravex.app.parse.ParseResponseCallback;
import in.priravex.app.push.PushReceiver;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.EndlessScrollListener;
import in.priravex.app.utils.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ParseResponseCallback, and the follow button also calls onSuccessBack directly once a
 * subscription succeeds.
 */
public class ListenChannelView extends BaseActionBarActivity implements ParseResponseCallback{
    /**
     * Request code for the compose screen opened by the create-message button.
     */
    public final static int MESSAGE_REQUEST = 20001;
    /**
     * Request code whose result carries a message position and a destination channel for
     * rebroadcast.
     */
    public final static int SELECT_CHANNEL = 20002;
    /**
     * Request code for the phone contact picker used to invite someone to the channel.
     */
    public final static int SELECT_CONTACT = 20003;
    private ListView feedListView;
    /**
     * Bounds of the messages loaded so far. They serve as query cursors: newer messages are
     * fetched after newestFeedDate, and older pages are fetched before oldestFeedDate.
     */
    private Date newestFeedDate, oldestFeedDate;
    private String channelName, channelPhotoURL;
    public String channelId;
    private ChannelViewAdapter channelViewAdapter;
    /**
     * Backing list shared with channelViewAdapter, so it must be changed only on the UI thread,
     * together with a notify.
     */
    private ArrayList<ChannelMessageModel> channelMessageModels = new ArrayList<>();
    /**
     * Set once an endless-scroll fetch returns no rows. After that, onLoadMore stops requesting
     * older pages.
     */
    private boolean reachedBottom = false;
    /**
     * True while a server fetch is running, so the scroll listener does not start a second one.
     */
    private boolean currentlyLoading = false;
    private View footerView;
    private TextView txtEmpty;
    private ImageView btnCreateMessage;
    private ChannelViewAdapter.AdapterClick adapterClick;
    private FrameLayout subscribePromote;
    private ESListener esListener;
    private ListenChannelView channelView;
    /**
     * Starts false in onCreate and becomes true only when the local datastore holds this channel
     * under the user's profile id.
     */
    private Boolean isAuthor;
    private String tag = "ListenChannelView";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listenchannel_view);
        // btnArrow, title and imgProfile are not declared here and are used as inherited views.
        btnArrow.setVisibility(View.VISIBLE);

        // The channel id, name and photo come from the intent extras, so all later queries depend
        // on them being present.
        channelName = getIntent().getStringExtra(ListenChannelList.CHANNEL_NAME);
        title.setText(channelName);
        channelId = getIntent().getStringExtra(ListenChannelList.OBJECT_ID);
        channelPhotoURL = getIntent().getStringExtra(ListenChannelList.CHANNEL_IMAGE);

        // Resets the per-channel integer stored under "N_" plus the channel id to zero each time
        // the feed is created.
        saveInt("N_" + channelId, 0);

        esListener = new ESListener();
        // The feed view is assigned in onLayout, which must have run by this point or this call
        // would fail.
        feedListView.setOnScrollListener(esListener);

        btnCreateMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessageActivity.class);
                intent.putExtra(BroadcastChannelList.OBJECT_ID, channelId);
                intent.putExtra(BroadcastChannelList.CHANNEL_IMAGE, channelPhotoURL);
                intent.putExtra(BroadcastChannelList.CHANNEL_NAME, channelName);
                startActivityForResult(intent, MESSAGE_REQUEST);
            }
        });


        // A tap opens the full-content screen only when the message has media or more than 200
        // characters. For example, a 150-character text with no media stays inline.
        adapterClick = new ChannelViewAdapter.AdapterClick() {
            @Override
            public void onClickItem(int position) {
                GoogleAnalyticsTracker.messageClicked(channelId, position);
                // Reads the model at the adapter's position, so that position must index
                // channelMessageModels directly.
                if( (channelMessageModels.get(position).getMedias().size() != 0) || (channelMessageModels.get(position).getMessage() != null && channelMessageModels.get(position).getMessage().length() > 200)) {
                    Log.d("LCV:adapterClick" , "Position = " + String.valueOf(position) );
                    Intent intent = new Intent(context, ViewContent.class);
                    intent.putExtra("media_content", channelMessageModels.get(position));
                    intent.putExtra(BroadcastChannelList.CHANNEL_IMAGE, channelPhotoURL);
                    intent.putExtra(BroadcastChannelList.CHANNEL_NAME, channelName);
                    startActivity(intent);
                }
            }
        };

        channelViewAdapter = new ChannelViewAdapter(channelMessageModels, adapterClick, this);
        feedListView.setAdapter(channelViewAdapter);

        Picasso.with(context).load(channelPhotoURL).placeholder(getResources().getDrawable(R.drawable.ic_action_logo)).fit().centerInside().into(imgProfile);

        // Uses channelPhotoURL from the intent, so it must run after the extras are read.
        setupFollowPromote();

        isAuthor = false;

        // Must come before displayAuthorTools(true) below, because that call reads isAuthor to
        // decide whether the create button shows.
        checkIfAuthorForChannel();

        boolean isPush = getIntent().getBooleanExtra(PushReceiver.IS_FROM_PUSH, false);
        if (isPush){
            Log.v("LCV:oncreate", "Push notification clicked");

            clearPushNotifications();
        } else {
            Log.v("LCV:oncreate", "Normal flow");

        }
        displayAuthorTools(true);
        // Shows pinned messages at once and seeds the date cursors that the server fetch in
        // onResume uses.
        loadCachedChannelMessages();
    }

    /**
     * Parses a deep link by taking the query up to the first "&" and, if it mentions "id", the
     * text after the first "=". For example, "id=abc&x=1" becomes "id=abc", and the channel id
     * becomes "abc". Any parsing exception, such as a missing data URI, is logged and yields
     * false.
     */
    private boolean isDeepLink() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action != null) {
                Uri data = intent.getData();
                String query = data.getEncodedQuery();

                if (query.contains("&")) {
                    query = query.split("&")[0];
                }

                if (query.contains("id")) {
                    channelId = query.split("=")[1];

                    fetchAndLoadChannelDetails();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fills the channel name and photo from the cached subscriptions first, then from a server
     * lookup, and shows a toast when both fail.
     */
    private void fetchAndLoadChannelDetails() {

        SubsChannel subsChannel = LoadFromCache.getChannelFromSubscriptions(channelId);

        if (subsChannel != null) {
            channelName = subsChannel.getChannelName();
            channelPhotoURL = subsChannel.getPhoto().getUrl();

        } else {
            Channel promotedChannel = ApiCalls.getChannel(channelId);
            if (promotedChannel != null) {
                channelName = promotedChannel.getChannelName();
                channelPhotoURL = promotedChannel.getPhoto().getUrl();
            } else {
                Toast.makeText(getApplicationContext(), "Failed to load channel", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Hides the follow banner for subscribed channels. Otherwise it shows a blurred copy of the
     * channel photo and wires the follow button.
     */
    private void setupFollowPromote() {

        if (LoadFromCache.isSubscribedToChannel(channelId)) {

            subscribePromote.setVisibility(View.GONE);

        } else {
            subscribePromote.setVisibility(View.VISIBLE);
            ImageView profileBanner = (ImageView) findViewById(R.id.profile_banner);
            Picasso.with(context).load(channelPhotoURL).transform(new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    float BITMAP_SCALE = 0.1f;
                    float BLUR_RADIUS = 7.5f;

                    int width = Math.round(source.getWidth() * BITMAP_SCALE);
                    int height = Math.round(source.getHeight() * BITMAP_SCALE);

                    Bitmap inputBitmap = Bitmap.createScaledBitmap(source, width, height, false);
                    source.recycle();
                    // outputBitmap starts as a copy of the scaled input. On API levels below 17
                    // the blur is skipped, and the copy back returns the unblurred small image.
                    Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

                    RenderScript rs = RenderScript.create(context);
                    Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
                    Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                        theIntrinsic.setRadius(BLUR_RADIUS);
                        theIntrinsic.setInput(tmpIn);
                        theIntrinsic.forEach(tmpOut);
                    }
                    tmpOut.copyTo(outputBitmap);

                    inputBitmap.recycle();

                    return outputBitmap;
                }

                @Override
                public String key() {
                    return "";
                }
            }).fit().fit().into(profileBanner);
            Button followBtn = (Button) findViewById(R.id.subscribeBtn);
            followBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("LCV:followClick", "channel "+ channelId);

                    // The subscription call returns a success flag directly. Only on success is
                    // the banner hidden and the subscription list refreshed, while the analytics
                    // event is sent either way.
                    String profileId = getSavedString(Constants.PROFILE_ID);
                    boolean success = ApiCalls.subscribeToChannel(profileId, channelId);
                    if (success) {
                        onSuccessBack();
                    }
                    GoogleAnalyticsTracker.channelFollowedFromFeed(channelId, 0l);

                }
            });
        }
    }

    /**
     * Rebuilds the list from MessageListen rows pinned for this channel, newest first. Each row
     * widens the newest and oldest cursor dates. A failed or empty query leaves the list cleared.
     */
    private void loadCachedChannelMessages() {
        ParseQuery<MessageListen> channelMessageQuery = ParseQuery.getQuery(MessageListen.class);
        channelMessageQuery.whereEqualTo("channel_id", channelId);
        channelMessageQuery.orderByDescending("date_updated");
        channelMessageQuery.fromLocalDatastore();
        List<MessageListen> cachedMessages = null;
        try {
            cachedMessages = channelMessageQuery.find();
        } catch (ParseException e) {
            Log.e(tag + ":lCCM", " load failed ", e);
        }
        if (cachedMessages == null || cachedMessages.size() == 0) {
            Log.d("LCV : lCCM : ", "Cache Empty");
            channelMessageModels.clear();
            updateFeed();
        } else {
            // The stored broadcast permission is passed into every model built from the cache.
            String canBroadcast = getSavedString(Constants.CAN_BROADCAST);
            channelMessageModels.clear();

            for ( MessageListen feed : cachedMessages) {
                updateCachedDates(feed.getDateUpdated());
                channelMessageModels.add(new ChannelMessageModel(feed, channelName, canBroadcast));
            }
            Log.d("LCV : lCCM : ", " updated runtime cache. count = " + channelMessageModels.size());
            updateFeed();
        }
    }

    /**
     * Counts locally stored Channel rows that match both the user's profile id and this channel
     * id. Any match marks the user as author, and a query failure leaves isAuthor unchanged.
     */
    private void checkIfAuthorForChannel() {
        ParseQuery<Channel> query = new ParseQuery<Channel>(Channel.class);
        query.whereEqualTo("profileID", getSavedString(Constants.PROFILE_ID));
        query.whereEqualTo("objectId", channelId);
        query.addAscendingOrder("Channel_Name");
        query.fromLocalDatastore();
        try {
            int count = query.count();
            if (count > 0) {
                isAuthor = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one server refresh off the UI thread. Connectivity is checked in onPreExecute, so an
     * offline device skips the fetch, yet onPostExecute still clears the dialog and the loading
     * flags.
     */
    private void refreshChannelData(final boolean isEndlessScroll) {
        new AsyncTask<Void, Void, String>() {
            boolean isOnline = false;
            @Override
            protected void onPreExecute() {
                isOnline = isConnected();
            }

            @Override
            protected String doInBackground(Void... params) {
                if(isOnline) {
                    cacheProfileMood();
                    // Marks loading before the query starts, so scroll events during the fetch
                    // cannot start another one.
                    if (esListener != null) esListener.blockScroll();
                    fetchMoreMessages(isEndlessScroll);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                dismissProgressDialog();
                if(esListener != null) esListener.stopLoading();
                currentlyLoading = false;
            }
        }.execute();

    }

    private void fetchMoreMessages(boolean isEndlessScroll) {
        // Proceeds unless the device is offline and this is an endless-scroll request. The
        // non-short-circuit & means isConnected() is evaluated every time.
        if (!(!isConnected() & isEndlessScroll) ) {

            currentlyLoading = true;
            boolean displayAlerts = false;
            // The progress dialog and error alerts appear only for scroll paging or when nothing
            // is shown yet. Background refreshes of a filled list fail silently.
            if (isEndlessScroll || channelMessageModels.size() == 0 ) {
                displayAlerts = true;
                loadProgressDialog("", "Please wait..");
            }

            ParseQuery<BroadcastMessage> channelMessageQuery = new ParseQuery<BroadcastMessage>(BroadcastMessage.class);
            channelMessageQuery.whereEqualTo("channel_id", channelId);
            channelMessageQuery.whereEqualTo(BroadcastMessage.IS_APPROVED, true);
            channelMessageQuery.addDescendingOrder("updatedAt");

            // Three cases apply. Scroll paging takes five rows older than oldestFeedDate. A
            // refresh with a known newest date takes every row newer than it, with no explicit
            // limit. A first load with no dates takes the newest five.
            if (isEndlessScroll && oldestFeedDate != null) {
                channelMessageQuery.setLimit(5);
                Log.d(tag + ":fetchMoreMessages:", " Before " + oldestFeedDate.toString());
                channelMessageQuery.whereLessThan("updatedAt", oldestFeedDate);
            } else if (newestFeedDate != null) {
                Log.d(tag + ":fetchMoreMessages:", " After " + newestFeedDate.toString());
                channelMessageQuery.whereGreaterThan("updatedAt", newestFeedDate); // can do greater than or equal to
            } else {
                channelMessageQuery.setLimit(5);
            }

            List<BroadcastMessage> messages = null;
            try {
                messages = channelMessageQuery.find();
            } catch (ParseException error) {
                currentlyLoading = false;
                if (displayAlerts) {
                    int errorCode = error.getCode();
                    // Connection failures and cloud script errors get the connectivity message,
                    // and every other code gets the generic one.
                    if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                        Log.e(tag + ":fetchMoreMessages:", "  error code [" + error.getCode() + "]");
                        alert(getResources().getString(R.string.connectivity_error));
                    } else {
                        Log.e(tag + ":fetchMoreMessages:", " Unexpected error code [" + error.getCode() + "]");
                        alert(getResources().getString(R.string.unexpected_error));
                    }
                } else {
                    Log.e(tag + ":fetchMoreMessages:", " Unexpected error  [" + error.getMessage() + "]");
                }
                return;
            }
            if (messages != null && messages.size() > 0) {
                Log.d(tag + ":fetchMoreMessages:", "Response count = " + messages.size());
                setupMessages(messages);
            } else {
                currentlyLoading = false;
                Log.d(tag + ":fetchMoreMessages:", "Empty response");
                // An empty page on a normal refresh only means nothing is new. On scroll paging it
                // marks the end of the channel.
                if(isEndlessScroll) {
                    reachedBottom = true;
                }
            }
        }
    }

    /**
     * Media for the whole batch is pinned first, so the local media lookup in
     * createMessageWithMood finds it. If the batch raised the newest date, message i is inserted
     * at index i, so a batch m0, m1 lands above older items in the same order. Otherwise messages
     * are appended. The first ParseException stops the rest of the batch.
     */
    private void setupMessages(List<BroadcastMessage> messages) {
        int items = messages.size();
        if (items > 0) {
            boolean addAtTop = updateChannelDates(messages);
            cacheChannelMedia(messages);

            Log.v(tag + ":createMediaAsync", "About to create Message");
            for (int i = 0; i < items; i++) {
                try {
                    if (addAtTop) {
                        createMessageWithMood(messages.get(i), i);
                    } else {
                        createMessageWithMood(messages.get(i), -1);
                    }

                } catch (ParseException error) {
                    error.printStackTrace();
                    currentlyLoading = false;
                    return;
                }
            }
        } else {
            Log.v(tag + ":createMediaAsync", "no items in response");
        }
    }

    /**
     * Relies on the server's descending order: the first message is the newest and the last is the
     * oldest. Only the newest date is saved under "D_" plus the channel id. The return value says
     * whether the batch was newer than anything loaded.
     */
    private boolean updateChannelDates(List<BroadcastMessage> messages) {
        Date newestFeed = messages.get(0).getUpdatedAt();
        boolean freshFeed = false;
        if (newestFeed == null) {
            Log.e(tag + ":updateChannelDates", "unexpected newestFeed date ");
        } else if (newestFeedDate == null ||
                newestFeed.after(newestFeedDate)) {
            newestFeedDate = newestFeed;
            saveLong("D_" + channelId, newestFeed.getTime());
            Log.v(tag + ":updateChannelDates", "newest feed has changed " + newestFeedDate.toString());
            freshFeed = true;
        }

        Date oldestFeed = messages.get(messages.size() - 1).getUpdatedAt();
        if (oldestFeed == null) {
            Log.e(tag + ":updateChannelDates", "unexpected oldestFeedDate in last message");
        } else if (oldestFeedDate == null || oldestFeed.before(oldestFeedDate)) {
            oldestFeedDate = oldestFeed;
            Log.v(tag + ":updateChannelDates", "new oldest " + oldestFeedDate.toString());
        }
        return freshFeed;
    }

    /**
     * Wraps a server message as a pinned MessageListen, attaches its locally pinned media, and
     * sets the user's mood. With no local PulseMood row the mood is NONE; otherwise the first
     * row's true gives HAPPY and false gives SAD. Both local queries can throw ParseException back
     * to setupMessages.
     */
    private void createMessageWithMood(BroadcastMessage message, int position) throws ParseException {

        message.setDateUpdated(message.getUpdatedAt());
        final MessageListen feedItem = new MessageListen(message);

        Log.v(tag + "createMessageWithMood", "Processing [" + message.getMessageId() + "]");

        ParseQuery<Media> mediaParseQuery = new ParseQuery<Media>(Media.class);
        mediaParseQuery.whereEqualTo("message_id", message.getMessageId());
        mediaParseQuery.fromLocalDatastore();
        List<Media> medias = mediaParseQuery.find();

        List<ChannelMedia> channelMedias = new ArrayList();
        for (Media m : medias) {
            Log.v(tag + "createMessageWithMood", "[" + m.getMessageId() +"][" +m.getThumbnailUrl()+ "]");
            channelMedias.add(new ChannelMedia(m));
        }
        feedItem.setMedia(channelMedias);
        feedItem.setDateUpdated(message.getUpdatedAt());

        //  get message user's mood
        String profileId = getSavedString(Constants.PROFILE_ID);
        ParseQuery<PulseMood> moodParseQuery = new ParseQuery<PulseMood>(PulseMood.class);
        moodParseQuery.whereEqualTo(PulseMood.MESSAGE_ID, message.getMessageId());
        moodParseQuery.whereEqualTo(PulseMood.PROFILE_ID, profileId);
        moodParseQuery.fromLocalDatastore();
        List<PulseMood> pulseMoods = moodParseQuery.find();
        if (pulseMoods.isEmpty()) {
            feedItem.setMood(MessageListen.NONE);
        } else {
            boolean mood = pulseMoods.get(0).getMood();
            if (mood) {
                feedItem.setMood(MessageListen.HAPPY);
            } else {
                feedItem.setMood(MessageListen.SAD);
            }
        }

        // Pinning makes the message show up in loadCachedChannelMessages the next time the feed
        // opens.
        feedItem.pinInBackground();

        final ChannelMessageModel channelMessageModel = new ChannelMessageModel(feedItem, channelName, getSavedString(Constants.CAN_BROADCAST));
        // The list is the adapter's, so it changes on the UI thread, together with the notify.
        runOnUiThread(new Runnable() {
            public void run() {
        // Runnables are posted in the loop's order, so the insertions at index 0, 1, 2 run in
        // sequence and keep the batch order.
        if (position < 0) {
            channelMessageModels.add(channelMessageModel);
        } else
        {
            channelMessageModels.add(position, channelMessageModel);
        }
        updateFeed();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Records that this channel is open and which one, for code outside the activity that
        // reads these values. onPause clears the flag and the activity reference.
        saveBoolean(Constants.IS_LIST_OPEN, true);
        saveString(Constants.OPEN_CHANNEL_ID, channelId);
        Constants.OPENED_ACTIVITY = this;

        // Every return to the foreground fetches anything newer than newestFeedDate.
        refreshChannelData(false);

    }

    /**
     * Re-marks the channel as open, matching onResume.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        saveBoolean(Constants.IS_LIST_OPEN, true);
        saveString(Constants.OPEN_CHANNEL_ID, channelId);
        Constants.OPENED_ACTIVITY = this;
    }

    @Override
    public void onBackPressed() {
        // stopActivity from the base class runs before the normal back handling, and finish() then
        // closes the activity explicitly.
        stopActivity();
        super.onBackPressed();
        finish();
    }

    /**
     * Public entry that other code can call to run the same non-paging refresh as onResume.
     */
    public void refreshTheListView() {
        refreshChannelData(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveBoolean(Constants.IS_LIST_OPEN, false);
        Constants.OPENED_ACTIVITY = null;
    }

    /**
     * Widens the cursor range with one cached message's date. The newest value is saved under "D_"
     * plus the channel id, as in updateChannelDates.
     */
    private void updateCachedDates(Date feedDate) {
        if (newestFeedDate == null ||
                feedDate.after(newestFeedDate)) {
            newestFeedDate = feedDate;
            saveLong("D_" + channelId, newestFeedDate.getTime());
            Log.v(tag + ":updateCachedDates:", "newest : " + newestFeedDate.toString());
        }

        if (oldestFeedDate == null ||
                feedDate.before(oldestFeedDate)) {
            oldestFeedDate = feedDate;
            Log.v(tag + ":updateCachedDates:", "oldest : " + oldestFeedDate.toString());
        }
    }

    private void updateFeed() {
        // Callers may run on AsyncTask background threads, so the adapter is notified on the UI
        // thread. Once stopped, notifications are skipped, but the list itself still changes.
        if (!isActivityStopped) {

            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(tag + ":updateFeed : ", " refreshing adapter");
                    channelViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Starts an older-page fetch and takes the loading footer out of the list.
     */
    private void customLoadMoreDataFromApi(int page, EndlessScrollListener endlessScrollListener) {
        refreshChannelData(true);
        feedListView.removeFooterView(footerView);
    }

    /**
     * Binds the views that onCreate and the listeners rely on, so it has to run before any of them
     * use these fields.
     */
    @Override
    protected void onLayout()
    {
        feedListView = (ListView) findViewById(R.id.lstMessages);
        txtEmpty = (TextView) findViewById(android.R.id.empty);
        btnCreateMessage = (ImageView) findViewById(R.id.btnCreateMessage);
        feedListView.setEmptyView(txtEmpty);
        // The footer is inflated without a parent and is only removed here and shown from
        // onLoadMore.
        footerView =  LayoutInflater.from(context).inflate(R.layout.loading_view, null);
        channelView = this;
        subscribePromote = (FrameLayout) findViewById(R.id.subscribe);

    }

    /**
     * The push payload is the channel id. Failures are only logged. The owner feed sends its
     * rebroadcast pushes through it too.
     */
    public static void sendPush(BroadcastMessage broadcastMessage, String channelName) {
        HashMap<String, String> map = new HashMap<>();
        map.put(Constants.CLOUDF_NOTIFY_MESSAGE_CHANNELID, broadcastMessage.getChannelId());
        map.put(Constants.CLOUDF_NOTIFY_MESSAGE_CHANNEL_NAME, channelName);
        map.put(Constants.CLOUDF_NOTIFY_MESSAGE_PUSH_MESSAGE, broadcastMessage.getMessage());
        map.put(Constants.CLOUDF_NOTIFY_MESSAGE_PAYLOAD, broadcastMessage.getChannelId());
        // Runs in the background and returns at once, so callers never wait on the push.
        ParseCloud.callFunctionInBackground(Constants.CLOUDF_NOTIFY_MESSAGE, map, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(tag, "onActivityResult : ViewChannel");

        // Cancelled results are ignored, and only the two request codes below are handled.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case SELECT_CHANNEL:
                    Log.v(tag, "onActivityResult:SELECT_CHANNEL");
                    // The position defaults to -1 when the extra is missing, and rebroadcast uses
                    // it directly as a list index.
                    int messagePosition = data.getIntExtra(SelectChannel.MESSAGE_POSITION, -1);

                    // This local channelName shadows the field and holds the destination channel's
                    // name.
                    String channelID = data.getStringExtra(SelectChannel.CHANNEL_ID);
                    String channelName = data.getStringExtra(SelectChannel.CHANNEL_NAME);
                    rebroadcast(messagePosition, channelID, channelName);
                    break;
                case SELECT_CONTACT:
                    Log.v(tag, "onActivityResult:SELECT_CONTACT");

                    Uri contentUri = data.getData();

                    ContentResolver contentResolver = context.getContentResolver();
                    // Reads only the first row of the picked contact's data. The number's
                    // separators are stripped, so "(555) 123-4567" becomes "5551234567" before it
                    // is sent as the invite number.
                    Cursor cursor = contentResolver.query(contentUri, null, null, null, null);
                    cursor.moveToFirst();

                    String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    cursor.close();
                    Log.v(tag, "SELECT_CONTACT: " + PhoneNumberUtils.stripSeparators(number));
                    inviteAuthor(PhoneNumberUtils.stripSeparators(number));
                    break;
            }
        }
    }

    /**
     * Copies a listed message into another channel as a new approved BroadcastMessage that keeps
     * the same message id and text. It also records a PulseRebroadcast against the source channel.
     */
    private void rebroadcast(int position, String destinationChannelId, final String destinationChannelName) {

        loadProgressDialog("", "Please wait..");
        ChannelMessageModel messageModel = channelMessageModels.get(position);
        String messageId = messageModel.getMessageID();
        String originalChannelId = messageModel.getChannelID();

        final BroadcastMessage rebroadcastMessage = new BroadcastMessage();
        rebroadcastMessage.setChannelId(destinationChannelId);
        rebroadcastMessage.setMessageId(messageId);
        rebroadcastMessage.setMessage(messageModel.getMessage());
        rebroadcastMessage.setIsApproved(true);

        // The rebroadcast record is saved independently, and its failure is only logged and does
        // not stop the copy.
        PulseRebroadcast rebroadcastPulse = new PulseRebroadcast();
        rebroadcastPulse.setProfileID(getSavedString(Constants.PROFILE_ID));
        rebroadcastPulse.setChannelID(originalChannelId);
        rebroadcastPulse.setMessageID(messageId);
        rebroadcastPulse.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });

        // The push to the destination channel goes out only after the copy saves. A save error is
        // shown to the user instead.
        rebroadcastMessage.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dismissProgressDialog();
                if (e != null) {
                    alert(e.getMessage());
                } else {
                    sendPush(rebroadcastMessage, destinationChannelName);
                }
            }
        });
    }

    /**
     * Asks a cloud function to invite the given phone number to this channel. The request carries
     * the user's profile id, the user's full name and the channel name.
     */
    private void inviteAuthor(String number) {
        HashMap<String, String> map = new HashMap<>();
        Log.v(tag, "channel id in listen view: "+channelId);
        map.put(Constants.CLOUDF_UPDATE_MOOD_PROFILE_ID, getSavedString(Constants.PROFILE_ID));
        map.put(Constants.CLOUDF_SUBS_CHANNEL_CHANNEL_ID, channelId);
        map.put(Constants.CLOUDF_SUBS_CHANNEL_NUMBER, number);
        map.put(Constants.CLOUDF_SUBS_INVITEE_NAME, getSavedString(Constants.FULL_NAME));
        map.put(Constants.CLOUDF_SUBS_CHANNEL_CHANNEL_NAME, channelName);

        ParseCloud.callFunctionInBackground(Constants.CLOUDF_SUBS_CHANNEL, map, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    alert("Invite Failed due to " + e.getLocalizedMessage());
                } else {
                    // Codes 100, 103 and 104 show the server's own message, 101 and 102 show a
                    // fixed not-on-app message, and any other code shows nothing.
                    int code = (Integer) response.get(Constants.CLOUDR_CODE);
                    String message = (String) response.get(Constants.CLOUDR_MESSAGE);
                    Log.v(tag, "The error code is: " + code);
                    switch (code) {
                        case 100:
                            alert(message);

                            break;
                        case 101:
                        case 102:
                            alert("The number you are trying to invite is not on Priravex.");
                            break;
                        case 103:
                            alert(message);
                            break;
                        case 104:
                            alert(message);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_listen_channel_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        // Builds a share text with a deep link ending in "?id=" plus the channel id, the same form
        // that isDeepLink parses.
        if (id == R.id.invitation) {
            String messageToShare = "Check out the amazing " + channelName +
                    " channel on Priravex at " + getResources().getString(R.string.deeplink_scheme) + "://" +
                    getResources().getString(R.string.deeplink_host) + getResources().getString(R.string.deeplink_path_prefix) +
                    "?id=" + channelId;

            PackageManager pm = getPackageManager();
            try {
                // The share analytics event fires before the WhatsApp check, so it is sent even
                // when sharing then fails.
                GoogleAnalyticsTracker.channelSharedFromFeed(channelId);
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                // throws NameNotFoundException when WhatsApp is not installed
                pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                startActivity(Intent.createChooser(waIntent, "Share with"));

            } catch (PackageManager.NameNotFoundException e) {
                alert("You do not have Whatsapp installed.");
            }
            handled = true;
        } else if (id == R.id.invite_contact) {
            // Picks a phone-number row from contacts. The result comes back to onActivityResult
            // under SELECT_CONTACT.
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(pickContactIntent, SELECT_CONTACT);
            handled = true;
        }else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Shares the model at the given list position through the base class's shareSingle.
     */
    public void shareContent(int position, String shareTo) {
        shareSingle(channelMessageModels.get(position), shareTo);

    }


    /**
     * Ties list scrolling to paging and to the author's create button. It is an inner class
     * because it reads and sets the activity's loading flags.
     */
    class ESListener extends EndlessScrollListener {

        @Override
        public void onLoadMore(int page, EndlessScrollListener endlessScrollListener) {
            // The footer is shown on every load request, even when no fetch starts.
            footerView.setVisibility(View.VISIBLE);
            if (!reachedBottom && !currentlyLoading) {
                Log.d(tag + ":onLoadMore", "Requesting for more data from API");
                customLoadMoreDataFromApi(page, endlessScrollListener);
            }else if(!reachedBottom){
                loadProgressDialog("", "Please wait..");
            }
        }

        @Override
        public void upScrolling() {
            // Scrolling up reveals the create button for authors and scrolling down hides it, as
            // displayAuthorTools decides.
            displayAuthorTools(true);
        }

        @Override
        public void downScrolling() {
            displayAuthorTools(false);
        }

        @Override
        protected void updateInBackground() {
            Log.v("LCV:updateInBg", "test log here");

        }

        /**
         * Called from the background task so onLoadMore sees a fetch in progress.
         */
        public void blockScroll() {
            currentlyLoading = true;
        }
    }

    /**
     * Shows the create button only when both the user is the author and display is requested. Any
     * other case hides it.
     */
    private void displayAuthorTools(boolean doDisplay) {
        if (isAuthor && doDisplay) {
            btnCreateMessage.setVisibility(View.VISIBLE);
        } else {
            btnCreateMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches every PulseMood of the user from the server and pins them, so createMessageWithMood
     * can read moods locally. Both steps run in the background, and errors are only logged.
     */
    private void cacheProfileMood() {
        String profileId = getSavedString(Constants.PROFILE_ID);
        ParseQuery<PulseMood> moodParseQuery = new ParseQuery<PulseMood>(PulseMood.class);
        moodParseQuery.whereEqualTo(PulseMood.PROFILE_ID, profileId);
        moodParseQuery.findInBackground(new FindCallback<PulseMood>() {
            @Override
            public void done(List<PulseMood> list, ParseException e) {
                if (e != null) {
                    Log.e("LCV: cacheProfileMood", "error : " + e.getMessage());
                } else {
                    PulseMood.pinAllInBackground(list);
                }
            }
        });
    }

    /**
     * Synchronously fetches the media of every message in the batch in one query and pins it,
     * which is why it runs off the UI thread. If the query fails it returns without pinning
     * anything.
     */
    private void cacheChannelMedia(List<BroadcastMessage> messages) {
        List<String> messageIds = new ArrayList<String>();
        for(int i=0; i<messages.size(); i++)
            messageIds.add(messages.get(i).getMessageId());

        ParseQuery<Media> mediaParseQuery = new ParseQuery<Media>(Media.class);
        mediaParseQuery.whereContainedIn("message_id", messageIds);

        List<Media> medias;

        try {
            medias = mediaParseQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        if(medias.size() > 0) {
            for(int i=0; i<medias.size(); i++) {
                Log.v(tag+":cacheChannelMedia:", "["+medias.get(i).getMessageId() + "]["+medias.get(i).getContentUrl()+"]");
            }
            Log.v(tag+":cacheChannelMedia:", "["+messageIds.size()+"]["+medias.size()+"]");
        }

        try {
            Media.pinAll(medias);
        } catch (ParseException e){
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the cached subscriptions in the background and hides the follow banner, since the
     * user now follows the channel.
     */
    @Override
    public void onSuccessBack() {
        String profileId = getSavedString(Constants.PROFILE_ID);
        CloudFunctions.updateSubscriptionsInBackground(profileId, context);
        subscribePromote.setVisibility(View.GONE);
    }

    @Override
    public void onErrorBack(ParseException ex) {}
}
