/*
 * Checks channel following, the subscribed and premium channel lists, and cached feed messages
 * against a running Parse server. Each test makes its own channels through Fixtures and uses a
 * random profile id, so no test sees another's rows, and ParseReset ends Parse's static state
 * after each one. The first test works on the server only, the second compares server results with
 * what CloudFunctions pins locally, and the third works on the local datastore only, pinning
 * copies that are never saved.
 */
package in.priravex.app.parse;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.Wait;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.MessageBroadcast;
import in.priravex.app.listen.models.Channel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Following a channel, the subscribed and premium channel lists with their pins, and a feed's cached message, against the server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSubscriptionTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    @Test
    public void followingSavesTheSubscriptionAndRaisesTheCount() throws Exception {
        final Channel channel = Fixtures.newChannel("owner", false);
        String profileId = UUID.randomUUID().toString();

        assertTrue(ApiCalls.subscribeToChannel(profileId, channel.getObjectId()));
        // The count is polled from the server for up to 30 s instead of read once, since it may
        // not yet be raised when subscribeToChannel returns.
        Wait.until("the follow count", () -> ParseQuery.getQuery(Channel.class).get(channel.getObjectId()).getFollowing() == 1);
        List<Channel> subscribed = ApiCalls.fetchSubscribedChannels(profileId);
        assertEquals(1, subscribed.size());
        assertEquals(channel.getObjectId(), subscribed.get(0).getObjectId());
    }

    @Test
    public void subscriptionsAndPremiumChannelsArePinnedForTheCache() throws Exception {
        Channel premium = Fixtures.newChannel("owner", true);
        Channel followed = Fixtures.newChannel("owner", false);
        String profileId = UUID.randomUUID().toString();
        ApiCalls.subscribeToChannel(profileId, followed.getObjectId());
        // Nothing is pinned yet, so the local lookup misses even though the server already holds
        // the subscription.
        assertFalse(LoadFromCache.isSubscribedToChannel(followed.getObjectId()));

        // updateSubscriptions is what makes the followed channel readable from the local cache, as
        // the next two assertions show.
        CloudFunctions.updateSubscriptions(profileId, AppDriver.app());
        assertTrue(LoadFromCache.isSubscribedToChannel(followed.getObjectId()));
        assertEquals(followed.getChannelName(), LoadFromCache.getChannelFromSubscriptions(followed.getObjectId()).getChannelName());

        assertTrue(Fixtures.ids(ApiCalls.fetchPremiumChannels()).contains(premium.getObjectId()));
        // The locally cached premium list must hold the premium channel but not the merely
        // followed one, whose premium flag is false.
        List<String> cached = Fixtures.ids(LoadFromCache.fetchPremiumChannels());
        assertTrue(cached.contains(premium.getObjectId()));
        assertFalse(cached.contains(followed.getObjectId()));
    }

    @Test
    public void removingACachedMessageUnpinsOnlyThatChannelsCopy() throws Exception {
        Channel channel = Fixtures.newChannel("owner", false), mine = Fixtures.newChannel("owner", false);
        BroadcastMessage posted = Fixtures.post(channel, "Hello listeners", true, null);
        BroadcastMessage rebroadcast = Fixtures.post(mine, "Hello listeners", true, null);
        // The shared message id is set only in memory after saving, so the two pinned copies
        // differ by channel id alone.
        rebroadcast.setMessageId(posted.getMessageId());
        // Cached as the owner feeds of both channels pin their rows.
        posted.setDateUpdated(posted.getUpdatedAt());
        rebroadcast.setDateUpdated(rebroadcast.getUpdatedAt());
        // pinAll writes to the local datastore only, so the server never holds these
        // MessageBroadcast rows.
        ParseObject.pinAll(Arrays.asList(new MessageBroadcast(posted), new MessageBroadcast(rebroadcast)));

        // Removal is keyed by message id and channel id together, so of the two copies sharing the
        // id only the one for channel should go.
        LoadFromCache.removeChannelMessage(posted.getMessageId(), channel.getObjectId());
        List<MessageBroadcast> cached = ParseQuery.getQuery(MessageBroadcast.class).whereEqualTo(MessageBroadcast.MESSAGE_ID, posted.getMessageId())
                .fromLocalDatastore().find();
        assertEquals(1, cached.size());
        assertEquals(mine.getObjectId(), cached.get(0).getChannelId());
        // Without fromLocalDatastore the query goes to the server, which should still have no
        // rows, confirming the removal touched only the local copies.
        assertEquals(0, ParseQuery.getQuery(MessageBroadcast.class).whereEqualTo(MessageBroadcast.MESSAGE_ID, posted.getMessageId()).count());
    }
}
