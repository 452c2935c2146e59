package in.priravex.app.parse;

import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.Subscription;
import in.priravex.app.utils.Constants;

import java.util.HashMap;
import java.util.List;

/**
 * Contains all the Network-bound methods by parse
 * <p/>
 * WARNING: Always operate any db related methods on a seperate thread/AsyncTask.
 * WARNING: NEVER run these code on UI thread.
 */
public class ApiCalls {

    /**
     * Helper function to subscribe to a channel.
     *
     * @param profileId
     * @param channelObjId
     */
    public static void subscribeToChannel(String profileId, String channelObjId, final ParseResponseCallback callback) {
        // Async variant: it returns at once, and the outcome arrives only through the callback.
        final Subscription subs = new Subscription();
        subs.setProfileId(profileId);
        subs.setChannelId(channelObjId);
        //Save this in background
        subs.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On failure the follow count is left untouched, and only onErrorBack fires.
                if (e != null) {
                    e.printStackTrace();
                    callback.onErrorBack(e);
                } else {
                    // The count update is fire-and-forget, so onSuccessBack fires before it
                    // finishes and whatever its result.
                    increaseFollowCount(channelObjId);
                    callback.onSuccessBack();
                }
            }
        });
    }

    /**
     * WARNING This method runs a Network-bound call, please run it on seperate thread
     *
     * @param profileId
     * @param channelId
     */
    public static boolean subscribeToChannel(String profileId, String channelId) {
        //Create object in Subscription class and save it
        final Subscription subs = new Subscription();
        subs.setProfileId(profileId);
        subs.setChannelId(channelId);

        try {
            // A blocking save, so call it off the UI thread.
            subs.save();
        }
        catch (ParseException e) {
            if (e != null) {
                e.printStackTrace();
                return false;
            }
        }
        // Reached only after the save succeeded, so a failed subscription never raises the count.
        increaseFollowCount(channelId);
        return true;
    }

    /**
     * Helper function for subscribeToChannel, to increase the follow count of the channel
     *
     * @param channelID objectId of the Channel
     */
    private static void increaseFollowCount(String channelID) {
        HashMap<String, String> map = new HashMap<>();
        map.put(Constants.CLOUDF_FOLLOW_UNFOLLOW_CHANNEL_ID, channelID);

        // Failures are only logged, so the subscription stands even if the count was not raised.
        ParseCloud.callFunctionInBackground(Constants.CLOUDF_FOLLOW, map, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if (e != null) e.printStackTrace();
            }
        });
    }

    /**
     * Helper function to reduce the follow count of the channel
     *
     * @param channelID
     */
    private static void unfollow(String channelID) {
        HashMap<String, String> map = new HashMap<>();
        map.put(Constants.CLOUDF_FOLLOW_UNFOLLOW_CHANNEL_ID, channelID);

        // Same shape as increaseFollowCount but calls the reduce-count function; errors are only
        // logged.
        ParseCloud.callFunctionInBackground(Constants.CLOUDF_REDUCE_FOLLOW_COUNT, map, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if (e != null) e.printStackTrace();
            }
        });
    }

    /**
     * Fetches all the Premium Channels from the cloud
     * Pins the resultant channels to data store after deleting the old ones
     *
     * WARNING This method runs a Network-bound call, please run it on seperate thread
     * @return List<Channel> premiumChannels
     * @throws ParseException
     */
    public static List<Channel> fetchPremiumChannels() throws ParseException {
        ParseQuery<Channel> query = new ParseQuery<>(Channel.class);
        query.whereEqualTo("IS_PREMIUM", true);
        query.addAscendingOrder("createdAt");
        // A failed find throws to the caller before any pin is touched, so the cached premium set
        // stays as it was.
        List<Channel> premiumChannels = query.find();
        try {
            // Both branches unpin, so an empty result also clears the "premiumChannels" label and
            // the cache mirrors the server.
            if (!premiumChannels.isEmpty()) {
                Log.v("fetchPremiumChannels : ", "Unpinning All, and then pinning the fresh list");
                // Unpinning first drops channels that are no longer premium before the fresh list
                // is pinned.
                Channel.unpinAll("premiumChannels");
                Channel.pinAll("premiumChannels", premiumChannels);
            } else {
                Log.v("fetchPremiumChannels : ", "Unpinning All");
                Channel.unpinAll("premiumChannels");
            }
        } catch (Exception e) {
            Log.e("Error", "Error in pinning premium Channels");
        }
        return premiumChannels;
    }

    /**
     * Fetches all the channels the user is subscribed to, by matching
     * the channels against the user's Subscription entries.
     * Returns null if the query fails.
     *
     * WARNING This method runs a Network-bound call, please run it on seperate thread
     * @return
     */
    public static List<Channel> fetchSubscribedChannels(String profileId) {
        ParseQuery<Subscription> innerQ = new ParseQuery<Subscription>(Subscription.class);
        innerQ.whereEqualTo("profileId", profileId);
        ParseQuery<Channel> channelQuery = new ParseQuery<>(Channel.class);
        // One request: keeps Channels whose objectId appears as Channel_Id in this profile's
        // Subscription rows.
        channelQuery.whereMatchesKeyInQuery("objectId", "Channel_Id", innerQ);
        // Stays null when the query fails, so callers must tell null (error) from an empty list
        // (no subscriptions).
        List<Channel> subscribedChannels = null;
        try {
            subscribedChannels = channelQuery.find();
        } catch (ParseException e) {
            int errorCode = e.getCode();
            //TODO Handle errors
            Log.e("APIcalls","fetchSubscribedChannels failed",e);

        }
        return subscribedChannels;
    }

    /**
     * Returns Channel object if found, else null
     * @param channelId
     * @return a Channel parse object
     */
    public static Channel getChannel(String channelId) {
        ParseQuery<Channel> channelParseQuery = new ParseQuery<Channel>(Channel.class);
        channelParseQuery.whereEqualTo("objectId", channelId);
        Channel channel = null;
        try {
            // getFirst throws when nothing matches, so null means either "not found" or a network
            // error.
            channel = channelParseQuery.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return channel;
    }
}
