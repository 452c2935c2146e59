/*
 * Base screen for one channel's message feed: subclasses supply createMessageObject and
 * updateFeed, and this class decides what to fetch and when. populateListView first fills
 * channelMessageModels from the Parse local datastore, then, if online, asks the cloud for
 * messages newer than the newest one loaded; a call to updateChannelMessages with isEndlessScroll
 * true asks for an older page instead. newestFeedDate and oldestFeedDate mark the range already
 * loaded and steer each cloud query, while currentlyLoading and reachedBottom report fetch state.
 * Cloud results are handled off the UI thread in createMediaAsync, which pins related Media
 * locally before handing each message to the subclass.
 */
package in.priravex.app.views;

import android.os.AsyncTask;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import in.priravex.app.R;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.broadcast.models.MessageBroadcast;
import in.priravex.app.message.models.ChannelMessageModel;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ChannelFeedView extends BaseActionBarActivity {

    /**
     * Rebuilt from the local datastore in loadCachedChannelMessages and indexed by list position
     * in shareContent.
     */
    protected ArrayList<ChannelMessageModel> channelMessageModels = new ArrayList<ChannelMessageModel>();
    protected String channelName;
    protected String channelId;
    /**
     * Newest and oldest updatedAt loaded so far; while both are null the next cloud query fetches
     * a first page of MESSAGE_FETCH_LIMIT items.
     */
    protected Date newestFeedDate;
    protected Date oldestFeedDate;
    /**
     * True from the start of updateChannelMessages until an error, an empty response, or
     * createMediaAsync finishing its loop.
     */
    protected boolean currentlyLoading = false;
    /**
     * Set once an older-page request comes back empty; nothing in this class resets it.
     */
    protected boolean reachedBottom = false;
    /**
     * Page size for a first load and for each older page; fetches of newer messages have no limit.
     */
    private int MESSAGE_FETCH_LIMIT = 5;
    protected List<MessageBroadcast> cachedFeedList;

    /**
     * index is the message's position in the response when the batch is newer than anything
     * loaded, or -1 otherwise.
     */
    protected abstract void createMessageObject(BroadcastMessage feedObject, int index) throws ParseException;
    protected abstract void updateFeed();

    @Override
    protected void onLayout() {

    }

    // logic used to get feeds from local data source and then latest feeds from cloud

    protected void populateListView() {
        // The local read and the decision to fetch both run on the UI thread; the cloud fetch
        // starts only when isConnected reports a connection.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadCachedChannelMessages();
                if (isConnected()) {
                    // With nothing cached the fetch shows a progress dialog; with cached rows it
                    // runs silently.
                    if (channelMessageModels.size() <= 0) {
                        updateChannelMessages(false, false);
                    } else {
                        updateChannelMessages(true, false);
                    }
                }
            }
        });

    }

    // logic used to get feeds from local data source

    private void loadCachedChannelMessages() {
        Log.d(tag + ": lCCM : ", "accessing local db");
        ParseQuery<MessageBroadcast> channelMessageQuery = ParseQuery.getQuery(MessageBroadcast.class);
        channelMessageQuery.whereEqualTo("channel_id", channelId);
        channelMessageQuery.orderByDescending("date_updated");

        // Reads only from the local datastore, newest date_updated first.
        channelMessageQuery.fromLocalDatastore();
        if (cachedFeedList != null) cachedFeedList.clear();
        // newestFeedDate is cleared so the cache rebuilds it, while oldestFeedDate keeps any
        // earlier value.
        newestFeedDate = null;
        try {
            cachedFeedList = channelMessageQuery.find();
            // An empty cache still calls updateFeed, so the subclass redraws with no items.
            if (cachedFeedList.size() == 0) {
                channelMessageModels.clear();
                updateFeed();
                return;
            }

        } catch (ParseException e) {
            // On a local read failure the models are left as they were, but newestFeedDate stays
            // null, so the next cloud fetch is a limited first page.
            e.printStackTrace();
            return;
        }
        // The saved broadcast flag is read once and passed to every model built below.
        String canBroadcast = getSavedString(Constants.CAN_BROADCAST);
        channelMessageModels.clear();

        // logic used to parse the cached data and create annd populate message model for each feed

        for (MessageBroadcast feed : cachedFeedList) {
            // Each row widens the loaded range; rows dated 10:05, 10:00 and 9:50 leave
            // newestFeedDate at 10:05 and oldestFeedDate at 9:50, or earlier if it already was.
            updateCachedDates(feed.getDateUpdated());
            channelMessageModels.add(new ChannelMessageModel(feed, channelName, canBroadcast));
        }
        dismissActivityIndicator();
        updateFeed();
    }

    // logic used to update the time stamp of latest and oldest message

    private void updateCachedDates(Date feeddate) {
        Log.v(tag + ":updateCachedDates:", "feeddate : " + feeddate.toString());
        // A null bound takes the first date seen; later dates only move a bound outward.
        if (newestFeedDate == null || feeddate.after(newestFeedDate)) {
            newestFeedDate = feeddate;
        }

        if (oldestFeedDate == null || feeddate.before(oldestFeedDate)) {
            oldestFeedDate = feeddate;
        }
    }

    // logic used to update message feeds by querying cloud
    protected void updateChannelMessages(final boolean silent, final boolean isEndlessScroll) {

        Log.d(tag + ":uCM:", " [" + silent + "][" + isEndlessScroll + "]");
        currentlyLoading = true; // needed for endless scroll
        if (!silent) {
            loadProgressDialog("", "Please wait... ");
        }

        ParseQuery<BroadcastMessage> channelMessageQuery = new ParseQuery<BroadcastMessage>(BroadcastMessage.class);
        channelMessageQuery.whereEqualTo("channel_id", channelId);
        channelMessageQuery.addDescendingOrder("updatedAt");

        // Three query shapes: an older page below oldestFeedDate capped at five, every message
        // newer than newestFeedDate with no cap, or a first page of five when nothing is loaded.
        if (isEndlessScroll && oldestFeedDate != null) {
            channelMessageQuery.setLimit(MESSAGE_FETCH_LIMIT);
            Log.d(tag + ":uCM:", "Fetching feed before " + oldestFeedDate.toString());
            channelMessageQuery.whereLessThan("updatedAt", oldestFeedDate);
        } else if (newestFeedDate != null) {
            Log.d(tag + ":uCM:", "Fetching feed after " + newestFeedDate.toString());
            channelMessageQuery.whereGreaterThan("updatedAt", newestFeedDate);
        } else {
            channelMessageQuery.setLimit(MESSAGE_FETCH_LIMIT);
        }

        channelMessageQuery.findInBackground(new FindCallback<BroadcastMessage>() {
            @Override
            public void done(final List<BroadcastMessage> messages, ParseException error) {

                // after a successful query the response is processed -> converted into array list

                if (error != null) {
                    dismissActivityIndicator();
                    // Only a load that is neither silent nor an older page shows an alert;
                    // connection and script failures get the connectivity text, any other code the
                    // generic one.
                    if (!silent & !isEndlessScroll) { // refresh case
                        int errorCode = error.getCode();
                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                            alert(getResources().getString(R.string.connectivity_error));
                        } else {
                            Log.e(tag + ":uCM:", " Unexpected error code [" + errorCode + "]");
                            alert(getResources().getString(R.string.unexpected_error));
                        }
                    } else { // internal cases - loading cached etc
                        Log.e(tag + ":uCM:", " Unexpected error  [" + error.getMessage() + "]");
                    }
                    currentlyLoading = false;
                } else if (messages != null && messages.size() > 0) {
                    Log.d(tag + ":uCM:", "Response count = " + messages.size());
                    // currentlyLoading stays true here and is cleared by createMediaAsync once the
                    // messages are built.
                    createMediaAsync(silent, messages);
                } else {
                    dismissActivityIndicator();
                    Log.d(tag + ":uCM:", "Empty response");
                    // An empty older page means no earlier history remains; an empty newer fetch
                    // only means nothing has changed.
                    if (isEndlessScroll) {
                        reachedBottom = true;
                    }
                    currentlyLoading = false;
                }

            }
        });
    }

    // logic used to process the parsed message objects and display them as list view items

    protected void createMediaAsync(final boolean silent, final List<BroadcastMessage> messages) {
        Log.d("LCV : createMediaAsync ", "Processing new messages. Count =" + messages.size());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                int items = messages.size();

                if (items > 0) {
                    // Dates are updated before messages are built, so addAtTop compares against
                    // the range as it stood before this batch.
                    boolean addAtTop = updateChannelDates();
                    // Runs synchronously on this background thread, so the Media pins are done
                    // before any message object is created.
                    cacheChannelMedia(messages);
                    Log.v(tag + ":createMediaAsync", "About to create Message");
                    for (int i = 0; i < items; i++) {
                        try {
                            if (addAtTop) {
                                // Position i is the response order, 0 being the newest because the
                                // query sorts by updatedAt descending.
                                createMessageObject(messages.get(i), i);
                            } else {
                                createMessageObject(messages.get(i), -1);
                            }
                        } catch (ParseException error) {
                            // The first failure ends the loop; messages already built remain, and
                            // the error text goes to onPostExecute.
                            error.printStackTrace();
                            currentlyLoading = false;
                            return error.getLocalizedMessage();
                        }
                    }
                    currentlyLoading = false;
                } else {
                    Log.v(tag + ":createMediaAsync", "no items in response");
                }
                return null;
            }

            // Returns true only when the batch holds a date newer than newestFeedDate. Example:
            // newest known 10:00, response 10:07 and 10:03 sets newestFeedDate to 10:07 and
            // returns true; an older page 9:40 and 9:30 leaves the newest alone, moves
            // oldestFeedDate to 9:30 and returns false.
            private boolean updateChannelDates() {

                boolean freshFeed = false;

                Date newestFeed = messages.get(0).getUpdatedAt();
                if (newestFeed == null) {
                    Log.e(tag + ":updateChannelDates", "unexpected newestFeed date ");
                } else if (newestFeedDate == null || newestFeed.after(newestFeedDate)) {
                    newestFeedDate = newestFeed;
                    Log.v(tag + ":updateChannelDates", "newest feed has changed " + newestFeedDate.toString());
                    freshFeed = true;
                } else {
                    Log.v(tag + ":updateChannelDates", "no change to newest");
                }

                Date oldestFeed = messages.get(messages.size() - 1).getUpdatedAt();
                if (oldestFeed == null) {
                    Log.e(tag + ":updateChannelDates", "unexpected oldestFeedDate in last message");
                } else if (oldestFeedDate == null || oldestFeed.before(oldestFeedDate)) {
                    oldestFeedDate = oldestFeed;
                    Log.v(tag + ":updateChannelDates", "new oldest " + oldestFeedDate.toString());
                } else {
                    Log.v(tag + ":updateChannelDates", "no change to oldest");
                }

                return freshFeed;
            }

            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);
                // Errors are shown only for non-silent loads; the dialog is dismissed either way.
                if (error != null) {
                    if (!silent) {
                        alert("Unable to get messages due to " + error);
                    }
                    dismissActivityIndicator();
                }
            }
        }.execute();
    }

    // logic used to store media object mapped with the feed into local datasource for expansion

    private void cacheChannelMedia(List<BroadcastMessage> messages) {
        // Collects this batch's message ids so one query returns the Media linked to any of them.
        List<String> messageIds = new ArrayList<String>();
        for (int i = 0; i < messages.size(); i++) {
            messageIds.add(messages.get(i).getMessageId());
        }

        ParseQuery<Media> mediaQuery = new ParseQuery<Media>(Media.class);
        mediaQuery.whereContainedIn("message_id", messageIds);
        List<Media> medias;
        try {
            // A blocking find, called here from doInBackground; on failure nothing is pinned and
            // the messages are still built.
            medias = mediaQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        if (medias.size() > 0) {
            for (int i = 0; i < medias.size(); i++) {
                Log.v(tag + ":cacheChannelMedia:", "[" + medias.get(i).getMessageId() + "][" + medias.get(i).getContentUrl() + "]");
            }
            Log.v(tag + ":cacheChannelMedia:", "[" + messageIds.size() + "][" + medias.size() + "]");
        }

        try {
            // Pinning stores the Media in the local datastore for later local queries; a pin
            // failure is only printed.
            Media.pinAll(medias);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // logic to share the content
    protected void shareContent(int position, String type) {
        // position indexes channelMessageModels directly, so it must lie between 0 and size minus
        // one, or ArrayList.get throws.
        ChannelMessageModel channelMessageModel = channelMessageModels.get(position);
        shareSingle(channelMessageModel, type);
    }

    /**
     * Hides the progress dialog shown by a non-silent updateChannelMessages; every path in this
     * class ends through here.
     */
    protected void dismissActivityIndicator() {
        dismissProgressDialog();
    }
}
