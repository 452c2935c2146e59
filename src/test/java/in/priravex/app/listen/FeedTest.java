package in.priravex.app.listen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.Pulse;
import in.priravex.app.listen.models.PulseRebroadcast;
import in.priravex.app.parse.ApiCalls;
import in.priravex.app.message.MessageActivity;
import in.priravex.app.parse.ChannelSubscriptionTest;
import in.priravex.app.utils.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS B4, B6-B8: a channel's feed, its rows' share and rebroadcast, inviting a contact, sharing the link. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    @Before
    public void setUp() {
        StartTest.newDevice();
    }

    /** A verified user as PriravexVerification leaves one: a Profile on the server and the prefs. */
    static String signIn(boolean canBroadcast) throws ParseException {
        Profile profile = new Profile();
        profile.setName("Reader");
        profile.setNumber("+91" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 10000000000L));
        profile.save();
        AppDriver.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString(Constants.PROFILE_ID, profile.getObjectId())
                .putBoolean("is_logged_in", true).putString(Constants.CAN_BROADCAST, String.valueOf(canBroadcast))
                .putString(Constants.FULL_NAME, "Reader").commit();
        return profile.getObjectId();
    }

    /** A message as MessageActivity sends one, with its media (if any) uploaded first as MediaAbstract does. */
    static BroadcastMessage post(Channel channel, String text, boolean approved, Media media) throws ParseException {
        String messageId = UUID.randomUUID().toString();
        if (media != null) {
            media.setMessageId(messageId);
            media.save();
        }
        BroadcastMessage message = new BroadcastMessage();
        message.setChannelId(channel.getObjectId());
        message.setMessageId(messageId);
        message.setMessage(text);
        message.setIsApproved(approved);
        message.save();
        return message;
    }

    /** The feed as a Listen or Search row opens it. */
    static ListenChannelView openFeed(Channel channel) throws Exception {
        Intent intent = new Intent(AppDriver.app(), ListenChannelView.class);
        intent.putExtra(Constants.OBJECT_ID, channel.getObjectId());
        intent.putExtra(Constants.CHANNEL_NAME, channel.getChannelName());
        intent.putExtra(Constants.CHANNEL_IMAGE, channel.getPhoto().getUrl());
        return (ListenChannelView) AppDriver.start(intent);
    }

    static String text(ListenChannelView feed, int position) throws Exception {
        return ((TextView) ListenTest.row(feed, R.id.lstMessages, position).findViewById(R.id.txtMessage)).getText().toString();
    }

    @Test
    public void feedPagesApprovedMessagesOffersFollowAndComposeToTheOwner() throws Exception {
        final String owner = signIn(true);
        final Channel channel = ChannelSubscriptionTest.newChannel(owner, false);
        for (int i = 1; i <= 7; i++) post(channel, "Message " + i, true, null);
        post(channel, "Waiting for approval", false, null);
        signIn(false);

        ListenChannelView feed = openFeed(channel);
        final ListView list = (ListView) feed.findViewById(R.id.lstMessages);
        Wait.until("the newest 5", () -> list.getAdapter().getCount() == 5);
        assertEquals("Message 7", text(feed, 0));
        assertEquals(View.GONE, feed.findViewById(R.id.btnCreateMessage).getVisibility());
        View banner = feed.findViewById(R.id.subscribe);
        assertEquals(View.VISIBLE, banner.getVisibility());
        feed.findViewById(R.id.subscribeBtn).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        Wait.until("the follow count", () -> ParseQuery.getQuery(Channel.class).get(channel.getObjectId()).getFollowing() == 1);

        // Scrolling to the last row asks for the older ones, 5 at most; the unapproved one never comes.
        list.setSelection(4);
        Wait.until("the older page", () -> list.getAdapter().getCount() == 7);
        assertEquals("Message 1", text(feed, 6));
        list.setSelection(6);
        for (int i = 0; i < 20; i++) Wait.step();
        assertEquals(7, list.getAdapter().getCount());

        // The owner (his channel cached by My channels) gets the messages from the cache and the compose button.
        Wait.until("the feed cached", () -> ParseQuery.getQuery("MessageListen").fromLocalDatastore()
                .whereEqualTo("channel_id", channel.getObjectId()).count() == 7);
        AppDriver.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString(Constants.PROFILE_ID, owner).commit();
        ParseObject.pinAll(BroadcastChannelList.BROADCAST_CHANNEL_LIST, Collections.singletonList(channel));
        feed = openFeed(channel);
        assertEquals(7, ((ListView) feed.findViewById(R.id.lstMessages)).getAdapter().getCount());
        View compose = feed.findViewById(R.id.btnCreateMessage);
        assertEquals(View.VISIBLE, compose.getVisibility());
        compose.performClick();
        Intent message = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(channel.getObjectId(), message.getStringExtra(BroadcastChannelList.OBJECT_ID));
    }

    /** An app that takes ACTION_SEND of any type, as WhatsApp or another sharing app declares it. */
    static void installApp(String packageName) throws Exception {
        ShadowPackageManager packages = shadowOf(AppDriver.app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        packages.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        packages.addIntentFilterForActivity(share, filter);
    }

    /** The pushes the server recorded for a profile's installations. */
    static String pushesTo(String profileId) throws Exception {
        URL url = new URL("http://127.0.0.1:1337/pushes?profileId=" + profileId);
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /** The contacts app's answer to the pick: one phone row with this number. */
    private static void pickedContact(Uri uri, final String number) {
        shadowOf(AppDriver.app().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public String getString(int column) {
                return number;
            }
        });
    }

    @Test
    public void rowsShareAndRebroadcastTheMenuInvitesAContactAndSharesTheLink() throws Exception {
        final Channel channel = ChannelSubscriptionTest.newChannel("owner", false);
        final BroadcastMessage message = post(channel, "Hello listeners", true, null);
        final String me = signIn(true);
        final Channel mine = ChannelSubscriptionTest.newChannel(me, false);
        ParseObject.pinAll(BroadcastChannelList.BROADCAST_CHANNEL_LIST, Collections.singletonList(mine));
        // A follower of my channel, on this device, to receive the rebroadcast's push.
        final String follower = UUID.randomUUID().toString();
        ApiCalls.subscribeToChannel(follower, mine.getObjectId());
        ParseInstallation.getCurrentInstallation().put("profileId", follower);
        ParseInstallation.getCurrentInstallation().save();
        installApp("com.whatsapp");

        final ListenChannelView feed = openFeed(channel);
        final ListView list = (ListView) feed.findViewById(R.id.lstMessages);
        Wait.until("the message", () -> list.getAdapter().getCount() == 1);
        View row = ListenTest.row(feed, R.id.lstMessages, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llbottomPanel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.llAuthorPanel).getVisibility());

        row.findViewById(R.id.button_whatsappShareBroadcast).performClick();
        Intent shared = shadowOf(feed).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        assertEquals("Hello listeners", shared.getStringExtra(Intent.EXTRA_TEXT));
        Wait.until("the share's pulse", () -> ParseQuery.getQuery(Pulse.class).whereEqualTo(Pulse.MESSAGE_ID, message.getMessageId())
                .whereEqualTo(Pulse.PROFILE_ID, me).whereEqualTo(Pulse.APP_PACKAGE, "com.whatsapp").count() == 1);
        row.findViewById(R.id.button_facebookShareBroadcast).performClick();
        assertEquals("Facebook not installed on device", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.btnRebroadcast).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feed).getNextStartedActivityForResult();
        assertEquals(ListenChannelView.SELECT_CHANNEL, pick.requestCode);
        SelectChannel select = (SelectChannel) AppDriver.start(pick.intent);
        ListView channels = (ListView) select.findViewById(R.id.lstChannel);
        channels.performItemClick(ListenTest.row(select, R.id.lstChannel, 0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(feed).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Wait.until("the copy in my channel", () -> ParseQuery.getQuery(BroadcastMessage.class).whereEqualTo("channel_id", mine.getObjectId())
                .whereEqualTo("message_id", message.getMessageId()).whereEqualTo(BroadcastMessage.IS_APPROVED, true).count() == 1);
        Wait.until("the rebroadcast pulse", () -> ParseQuery.getQuery(PulseRebroadcast.class).whereEqualTo("messageID", message.getMessageId()).count() == 1);
        Wait.until("the push to my follower", () -> pushesTo(follower).contains(mine.getObjectId()));

        // Inviting picked contacts: one not on Priravex, one invited (twice), one who follows already.
        Profile invitee = new Profile();
        invitee.setNumber("+91" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 10000000000L));
        invitee.save();
        String spaced = invitee.getNumber().substring(0, 3) + " " + invitee.getNumber().substring(3);
        String[][] answers = {{"+1 555 0100 999", "The number you are trying to invite is not on Priravex."},
                {spaced, "Invitation sent to " + invitee.getNumber()},
                {spaced, invitee.getNumber() + " has already been invited to " + channel.getChannelName()},
                {null, invitee.getNumber() + " already follows " + channel.getChannelName()}};
        for (final String[] answer : answers) {
            if (answer[0] == null) {
                ApiCalls.subscribeToChannel(invitee.getObjectId(), channel.getObjectId());
                answer[0] = spaced;
            }
            shadowOf(feed).clickMenuItem(R.id.invite_contact);
            pick = shadowOf(feed).getNextStartedActivityForResult();
            assertEquals(ListenChannelView.SELECT_CONTACT, pick.requestCode);
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            Uri contact = Uri.parse("content://com.android.contacts/data/" + UUID.randomUUID().getMostSignificantBits());
            pickedContact(contact, answer[0]);
            shadowOf(feed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
            Wait.until(answer[1], () -> answer[1].equals(ShadowToast.getTextOfLatestToast()));
        }

        // The channel's link, through WhatsApp when it is there.
        shadowOf(feed).clickMenuItem(R.id.invitation);
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", link.getPackage());
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://priravex.local/channel?id=" + channel.getObjectId()));
        shadowOf(AppDriver.app().getPackageManager()).removePackage("com.whatsapp");
        shadowOf(feed).clickMenuItem(R.id.invitation);
        assertEquals("You do not have Whatsapp installed.", ShadowToast.getTextOfLatestToast());
    }
}
