package in.priravex.app.parse;

import com.parse.ParseException;
import com.parse.ParseQuery;

import in.priravex.app.broadcast.models.MessageBroadcast;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.SubsChannel;

import java.util.List;

/**
 * Helper class that does operations on LocalDataStore
 * <p/>
 * WARNING: Always operate any db related methods on a seperate thread/AsyncTask.
 * WARNING: NEVER run these code on UI thread.
 */
public class LoadFromCache {


    /**
     * Checks if a channel is subscribed or not
     * Runs a query on subscribed channels to check if it contains 'channelId'
     * WARNING : THIS IS A DATASTORE BOUND CALL, HENCE TO OPERATE ON ANOTHER THREAD
     *
     * @param channelId
     */
    public static boolean isSubscribedToChannel(String channelId) {
        // Defaults to false, so a null id and a failed query both read as "not subscribed".
        boolean isSubscribed = false;
        //Try a query for specific channel
        if (channelId != null) {
            ParseQuery<SubsChannel> subsChannelParseQuery = new ParseQuery<SubsChannel>(SubsChannel.class);
            // Matches on subs_channelID, the field SubsChannel keeps for the channel's id.
            subsChannelParseQuery.whereEqualTo("subs_channelID", channelId);
            subsChannelParseQuery.fromLocalDatastore();
            List<SubsChannel> subsChannel = null;
            try {
                subsChannel = subsChannelParseQuery.find();
            } catch (ParseException e) {
                // A datastore error is reported as not subscribed rather than thrown.
                return isSubscribed;
            }
            if (subsChannel != null && !subsChannel.isEmpty()) {
                isSubscribed = true;
            }
        }
        return isSubscribed;
    }

    /**
     * WARNING: THIS IS DATASTORE BOUND, USE IN BACKGROUND ONLY
     * Creates a new query on all subscribed channels
     *
     * @param channelId
     * @return
     */
    public static SubsChannel getChannelFromSubscriptions(String channelId) {
        // Local datastore only: this reflects the last pinned subscription list, not the server.
        ParseQuery<SubsChannel> subsChannelParseQuery = new ParseQuery<SubsChannel>(SubsChannel.class);
        subsChannelParseQuery.whereEqualTo("subs_channelID", channelId);
        subsChannelParseQuery.fromLocalDatastore();
        SubsChannel subsChannel = null;
        try {
            // getFirst throws when nothing matches, so null covers both "not subscribed" and a
            // read error.
            subsChannel = subsChannelParseQuery.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return subsChannel;
    }

    /**
     * Fetches all the Premium Channels from local store.
     * @return
     */
    public static List<Channel> fetchPremiumChannels() {
        // Reads the copies pinned by ApiCalls.fetchPremiumChannels, in the same createdAt order.
        ParseQuery<Channel> channelQuery = new ParseQuery<>(Channel.class);
        channelQuery.addAscendingOrder("createdAt");
        channelQuery.whereEqualTo("IS_PREMIUM", true);
        channelQuery.fromLocalDatastore(); //We call this from local datastore
        List<Channel> channels = null;
        try {
            channels = channelQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Null on a datastore error, an empty list when nothing is pinned.
        return channels;
    }

    public static void removeChannelMessage(String messageId,String channelId) {
        // Looks up the pinned message by message_id in the channel (a rebroadcast copy keeps the
        // message_id); only the first match is unpinned, the server's row stays, and nothing
        // happens if none is found.
        ParseQuery<MessageBroadcast> channelMessageQuery = ParseQuery.getQuery(MessageBroadcast.class);
        channelMessageQuery.whereEqualTo("message_id",messageId);
        channelMessageQuery.whereEqualTo("channel_id",channelId);
        channelMessageQuery.fromLocalDatastore();

        MessageBroadcast message = null;
        try {
            message = channelMessageQuery.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(message != null) {
            try {
                message.unpin();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

    }

}
