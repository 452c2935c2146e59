package in.priravex.app.parse;

import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.Wait;
import in.priravex.app.listen.models.Channel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Following a channel, and the subscribed and premium channel lists with their pins, against the server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSubscriptionTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    @Test
    public void followingSavesTheSubscriptionAndRaisesTheCount() throws Exception {
        final Channel channel = Fixtures.newChannel("owner", false);
        String profileId = UUID.randomUUID().toString();

        assertTrue(ApiCalls.subscribeToChannel(profileId, channel.getObjectId()));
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
        assertFalse(LoadFromCache.isSubscribedToChannel(followed.getObjectId()));

        CloudFunctions.updateSubscriptions(profileId, AppDriver.app());
        assertTrue(LoadFromCache.isSubscribedToChannel(followed.getObjectId()));
        assertEquals(followed.getChannelName(), LoadFromCache.getChannelFromSubscriptions(followed.getObjectId()).getChannelName());

        assertTrue(Fixtures.ids(ApiCalls.fetchPremiumChannels()).contains(premium.getObjectId()));
        List<String> cached = Fixtures.ids(LoadFromCache.fetchPremiumChannels());
        assertTrue(cached.contains(premium.getObjectId()));
        assertFalse(cached.contains(followed.getObjectId()));
    }
}
