/*
 * Receives pushes the way the device would and checks the notifications, feeds and badge counters
 * they produce. setUp signs in a user who can broadcast and binds this device's installation to
 * that profile, so the server records pushes addressed to it under that id. deliverNext reads
 * those recorded pushes in order, sends each as the RECEIVE broadcast and idles the main looper so
 * the app's receiver runs before any assertion. Per-channel unread counts are read back from the
 * "N_" plus channel id preferences.
 */
package in.priravex.app.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.inbox.InboxMessageActivity;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.listen.ListenChannelView;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.parse.ApiCalls;
import in.priravex.app.parse.CloudFunctions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static in.priravex.app.inbox.InboxTest.inviteToFollow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * JOBS E4, E5: the pushes the server recorded for my installation, handed to the app as the device hands them
 * (the broadcast com.parse.push.intent.RECEIVE with com.parse.Data), and the notifications they post.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    private NotificationManager notifications;
    private String me, myNumber, owner;
    /**
     * How many recorded pushes have already been handed to the app; it indexes the server's list
     * so each deliverNext takes the next one, and starts at 0 in every test because JUnit makes a
     * new instance per test.
     */
    private int delivered;

    @Before
    public void setUp() throws Exception {
        StartTest.newDevice();
        Profile mine = Fixtures.signIn("reader", true);
        me = Fixtures.onThisDevice(mine.getObjectId());
        myNumber = mine.getNumber();
        owner = Fixtures.newProfile("olga").getObjectId();
        notifications = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The next push the server recorded for me, received as the device receives it. */
    private JSONObject deliverNext() throws Exception {
        // The server records the push only after the cloud call, so the list for this profile is
        // polled until it grows past what was delivered.
        Wait.until("push " + (delivered + 1), () -> Fixtures.pushes(me).length() > delivered);
        JSONObject data = Fixtures.pushes(me).getJSONObject(delivered++).getJSONObject("data");
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(AppDriver.app().getPackageName());
        AppDriver.app().sendBroadcast(intent.putExtra("com.parse.Data", data.toString()));
        // Running the looper lets the broadcast receiver post its notification before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    /** What MessageActivity does when the owner posts to the channel (JOBS C5). */
    private void post(Channel channel, String text) throws ParseException {
        Fixtures.post(channel, text, true, null);
        Map<String, String> params = new HashMap<>();
        params.put("channelId", channel.getObjectId());
        params.put("channelName", channel.getChannelName());
        params.put("pushMessage", text);
        // The channel's object id doubles as the payload.
        params.put("payload", channel.getObjectId());
        ParseCloud.callFunction("notifyMessage", params);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so an absent field fails the assertion
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private static Intent opens(Notification n) {
        // The shadow keeps the intent the PendingIntent was built from, which shows the screen a
        // tap would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void anInvitationPushPostsTheInboxNotification() throws Exception {
        inviteToFollow(owner, "olga", Fixtures.newChannel(owner, false), myNumber);
        assertEquals(1, deliverNext().getInt("type"));

        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Priravex", text(n, Notification.EXTRA_TITLE));
        assertEquals("Inbox message", text(n, Notification.EXTRA_TEXT));
        assertEquals(InboxMessageActivity.class.getName(), opens(n).getComponent().getClassName());
    }

    @Test
    public void messagePushesPostTheChannelThenTheSummaryAndRaiseTheBadge() throws Exception {
        Channel cached = Fixtures.newChannel(owner, false);
        Channel fresh = Fixtures.newChannel(owner, false);
        ApiCalls.subscribeToChannel(me, cached.getObjectId());
        // Only the first channel is pinned locally; fresh is followed afterwards, so it exists
        // only on the server, and both must still yield notifications.
        CloudFunctions.updateSubscriptions(me, AppDriver.app());
        ApiCalls.subscribeToChannel(me, fresh.getObjectId());

        post(fresh, "first news");
        assertEquals(3, deliverNext().getInt("type"));
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals(fresh.getChannelName(), text(n, Notification.EXTRA_TITLE));
        assertEquals("first news", text(n, Notification.EXTRA_TEXT));
        // One unread message is counted for fresh.
        assertEquals(1, Fixtures.prefs().getInt("N_" + fresh.getObjectId(), 0));
        Intent feed = opens(n);
        assertEquals(ListenChannelView.class.getName(), feed.getComponent().getClassName());
        assertEquals(fresh.getObjectId(), feed.getStringExtra(ListenChannelList.OBJECT_ID));

        post(cached, "second news");
        deliverNext();
        // The second push reuses notification id 0, replacing the single-channel notification with
        // a summary covering both channels.
        n = shadowOf(notifications).getNotification(0);
        assertEquals("Priravex", text(n, Notification.EXTRA_TITLE));
        assertEquals("2 new messages from 2 channels", text(n, Notification.EXTRA_TEXT));
        assertEquals(ListenChannelList.class.getName(), opens(n).getComponent().getClassName());

        Activity listen = AppDriver.start(opens(n));
        ListView rows = (ListView) listen.findViewById(R.id.listViewChannel);
        Wait.until("both channels", () -> rows.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            TextView badge = (TextView) rows.getChildAt(i).findViewById(R.id.txtCatHead);
            // A hidden badge counts as empty, so each row must show a visible count of 1.
            assertEquals("1", badge.isShown() ? badge.getText().toString() : "");
        }

        Activity opened = AppDriver.start(feed);
        Wait.until("the message in the feed", () -> AppDriver.describe(opened).contains("first news"));
        // Opening the feed from the first notification's intent clears that channel's unread
        // count.
        assertEquals(0, Fixtures.prefs().getInt("N_" + fresh.getObjectId(), 0));
    }

    @Test
    public void aMessagePushRefreshesTheOpenFeedOfItsChannel() throws Exception {
        Channel channel = Fixtures.newChannel(owner, false);
        ApiCalls.subscribeToChannel(me, channel.getObjectId());
        CloudFunctions.updateSubscriptions(me, AppDriver.app());
        Activity feed = AppDriver.start(Fixtures.feedIntent(ListenChannelView.class, channel));
        // Waiting for the empty state first ensures the message seen later arrives through the
        // push refresh and not through the first load.
        Wait.until("the empty feed", () -> AppDriver.describe(feed).contains("No messages yet"));

        post(channel, "fresh news");
        deliverNext();
        Wait.until("the message in the feed", () -> AppDriver.describe(feed).contains("fresh news"));
        // With that channel's feed open, the push posts no notification and raises no count.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, Fixtures.prefs().getInt("N_" + channel.getObjectId(), 0));
    }

    @Test
    public void theCustomBroadcastPostsItsNotification() throws Exception {
        // A custom action carrying the same com.parse.Data extra, sent straight to the app without
        // the server.
        Intent intent = new Intent("My.app.package").setPackage(AppDriver.app().getPackageName());
        AppDriver.app().sendBroadcast(intent.putExtra("com.parse.Data", "{\"title\":\"Priravex\",\"alert\":\"news\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        // This broadcast's notification is read under id 1, not 0.
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals("news", text(n, Notification.EXTRA_TEXT));
        assertEquals(ListenChannelList.class.getName(), opens(n).getComponent().getClassName());
    }
}
