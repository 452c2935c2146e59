/*
 * Wraps Parse cloud functions that change server data, then refreshes the matching pinned copies
 * in the local datastore. updateMessageMood sends a mood through a background cloud call, reports
 * the outcome to the ParseResponseCallback and, on success, re-pins the local message with the new
 * mood. updateSubscriptions and updateSubscriptionsInBackground both call the channelSubscription
 * function for a profile, wrap each returned Channel as a SubsChannel and replace whatever is
 * pinned under the subscribedChannels label. The blocking version must run off the UI thread,
 * while the background version chains its unpin and pin in callbacks.
 */
package in.priravex.app.parse;

import android.content.Context;
import android.util.Log;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.MessageListen;
import in.priravex.app.listen.models.SubsChannel;
import in.priravex.app.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class to methods which will call cloud functions of Parse
 */
public class CloudFunctions {

    /**
     * Updates message mood data by calling cloud function
     *
     * @param messageId
     * @param profileId
     * @param mood
     * @param callback
     */
    public static void updateMessageMood(final String messageId,String profileId, final int mood, final ParseResponseCallback callback) {
        // The map keys must match the parameter names the cloud function reads, and the mood goes
        // in as an int, so the map holds Object values.
        HashMap<String, Object> map = new HashMap<>();
        map.put(Constants.CLOUDF_UPDATE_MOOD_MESSAGE_ID,messageId);
        map.put(Constants.CLOUDF_UPDATE_MOOD_PROFILE_ID,profileId);
        map.put(Constants.CLOUDF_UPDATE_MOOD_MOOD,mood);


        ParseCloud.callFunctionInBackground(Constants.CLOUDF_UPDATE_MOOD, map, new FunctionCallback<String>() {
            public void done(String result, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    callback.onErrorBack(e);
                } else {
                    // Success is reported before the local copy changes, so the caller can't
                    // assume the pinned message already holds the new mood.
                    callback.onSuccessBack();
                    //Update Pinned Copy
                    final ParseQuery<MessageListen> query = new ParseQuery<>(MessageListen.class);
                    // Searches pinned objects only, not the server, so nothing local changes when
                    // this message was never pinned.
                    query.fromLocalDatastore();
                    query.whereEqualTo("message_id",messageId);

                    query.findInBackground(new FindCallback<MessageListen>() {
                        public void done(final List<MessageListen> messageListens, ParseException e) {
                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                // Only the first match is updated, and an empty result ends the
                                // chain without any report.
                                if(!messageListens.isEmpty()) {
                                    // The mood is set on the in-memory object before unpinning, so
                                    // the re-pin below stores the new value.
                                    messageListens.get(0).setMood(mood);
                                    // The pin runs only after the unpin completes, which keeps the
                                    // two steps in order; if the unpin fails, the pin step is
                                    // skipped.
                                    messageListens.get(0).unpinInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if(e != null) {
                                                e.printStackTrace();
                                            } else {
                                                messageListens.get(0).pinInBackground();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Network-bound call:
     * Calls cloud function to fetch the updated SubsChannels.
     * Pins all the channel subscribed by "profileId"
     *
     */
    public static void updateSubscriptions(String profileId, final Context context) {
        Map<String, String> details = new HashMap<>();
        details.put("profileId", profileId);
        ArrayList<Channel> subObjects = null;
        try {
            // callFunction blocks until the server answers, and a failure logs the error code and
            // returns without touching the pinned list.
            subObjects = ParseCloud.callFunction("channelSubscription", details);
        } catch (ParseException e) {
            int err = e.getCode();
            Log.e("CloudFns ", "updateSubscriptions " + err, e);
            return ;
        }
        ArrayList<SubsChannel> subsChannels = new ArrayList<>();
        //Create Objects of subsChannels
        subsChannels.clear();
        // Each returned Channel becomes one SubsChannel built with the context, so three channels
        // give three objects pinned together.
        for (Channel subsObject : subObjects) {
            SubsChannel subsChannel = new SubsChannel(subsObject, context);
            subsChannels.add(subsChannel);
        }
        //Pin all the objects
        try {
            // Unpinning the label first drops channels that are no longer subscribed, so the label
            // holds exactly the fresh list. If pinAll throws after the unpin, the label stays
            // empty until the next refresh.
            ParseObject.unpinAll("subscribedChannels");
            ParseObject.pinAll("subscribedChannels", subsChannels);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same refresh as updateSubscriptions without blocking, and each step finishes in a
     * callback before the next one starts.
     */
    public static void updateSubscriptionsInBackground(String profileId, final Context context) {
        Map<String, String> details = new HashMap<>();
        details.put("profileId", profileId);
        ParseCloud.callFunctionInBackground("channelSubscription", details, new FunctionCallback<ArrayList<Channel>>() {
            @Override
            public void done(ArrayList<Channel> subObjects, ParseException e) {
                if (e != null) {
                    int err = e.getCode();
                    Log.e("CloudFns ", "updateSubscriptionsInBackground " + err, e);
                } else {
                    final ArrayList<SubsChannel> subsChannels = new ArrayList<>();
                    //Create Objects of subsChannels
                    subsChannels.clear();
                    for (Channel subsObject : subObjects) {
                        SubsChannel subsChannel = new SubsChannel(subsObject, context);
                        subsChannels.add(subsChannel);
                    }
                    //Pin all the objects, off the UI thread this callback runs on
                    ParseObject.unpinAllInBackground("subscribedChannels", new DeleteCallback() {
                        @Override
                        public void done(ParseException e1) {
                            if (e1 != null) {
                                e1.printStackTrace();
                            } else {
                                // No callback is passed here, so nothing reports whether the pin
                                // succeeded.
                                ParseObject.pinAllInBackground("subscribedChannels", subsChannels);
                            }
                        }
                    });
                }
            }
        });

    }
}
