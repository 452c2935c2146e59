package in.priravex.app.inbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.author.models.Author;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.broadcast.BroadcastChannelView;
import in.priravex.app.inbox.models.Inbox;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.Subscription;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static in.priravex.app.parse.ChannelSubscriptionTest.newChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS E1-E3: the inbox opened from the Listen tab's menu, with invitations and notices the cloud functions made. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    private String me, myNumber, owner;
    private InboxMessageActivity inbox;

    /** A number no other test uses. */
    public static String newNumber() {
        return "+1" + (1000000000L + (UUID.randomUUID().getMostSignificantBits() >>> 1) % 9000000000L);
    }

    /** The Profile for the number, as cloud verifyUser makes it on sign-up. */
    public static String profile(String name, String number) throws ParseException {
        Map<String, String> user = new HashMap<>();
        user.put("name", name);
        user.put("number", number);
        user.put("os", "Android " + Build.VERSION.SDK_INT);
        user.put("uniqueId", UUID.randomUUID().toString());
        return (String) ParseCloud.<Map<String, Object>>callFunction("verifyUser", user).get("profileId");
    }

    /** Signed in as PriravexVerification leaves one: the prefs it writes, and the installation with profileId and uniqueId. */
    public static String signIn(String name, String number) throws ParseException {
        String profileId = profile(name, number);
        AppDriver.app().getSharedPreferences("Prefs", 0).edit().putString("profileId", profileId)
                .putString("fullName", name).putString("completeNumber", number).putString("can_Broadcast", "true")
                .putBoolean("is_logged_in", true).commit();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("profileId", profileId);
        installation.put("uniqueId", UUID.randomUUID().toString());
        installation.save();
        return profileId;
    }

    /** What ListenChannelView sends when inviting a contact to follow a channel (JOBS B7). */
    public static void inviteToFollow(String from, String name, Channel channel, String number) throws ParseException {
        Map<String, String> map = new HashMap<>();
        map.put("profileId", from);
        map.put("channelId", channel.getObjectId());
        map.put("number", number);
        map.put("name", name);
        map.put("channelName", channel.getChannelName());
        ParseCloud.callFunction("channelSubscribe", map);
    }

    @Before
    public void setUp() throws Exception {
        StartTest.newDevice();
        myNumber = newNumber();
        me = signIn("reader", myNumber);
        owner = profile("olga", newNumber());
    }

    private void openInbox() throws Exception {
        Activity listen = AppDriver.start(new Intent(AppDriver.app(), ListenChannelList.class));
        shadowOf(listen).clickMenuItem(R.id.inbox);
        Intent next;
        do {
            next = shadowOf(listen).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(InboxMessageActivity.class.getName()));
        inbox = (InboxMessageActivity) AppDriver.start(next);
    }

    private ListView tab(Class<? extends Fragment> page) {
        for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f) && f.getView() != null) return (ListView) f.getView().findViewById(R.id.msgListView);
        }
        return null;
    }

    private List<String> rows(Class<? extends Fragment> page) {
        List<String> texts = new ArrayList<>();
        ListView list = tab(page);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.txtInvitation)).getText().toString());
        }
        return texts;
    }

    /** What ChannelAuthorList sends when the owner invites an author (JOBS D4). */
    private void inviteToAuthor(Channel channel) throws ParseException {
        Map<String, String> map = new HashMap<>();
        map.put("number", myNumber);
        map.put("channelName", channel.getChannelName());
        map.put("channelId", channel.getObjectId());
        map.put("profileId", owner);
        map.put("ownerName", "olga");
        ParseCloud.callFunction("inviteAuthor", map);
    }

    /** What MessageActivity sends when an author posts to my channel (JOBS C5). */
    private void askApproval(Channel channel) throws ParseException {
        Map<String, String> map = new HashMap<>();
        map.put("channelId", channel.getObjectId());
        map.put("channelName", channel.getChannelName());
        map.put("profileId", owner);
        map.put("fullName", "olga");
        ParseCloud.callFunction("requestApprovalPush", map);
    }

    private View row(Class<? extends Fragment> page, String text) {
        ListView list = tab(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = (TextView) list.getChildAt(i).findViewById(R.id.txtInvitation);
            if (line.getText().toString().contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in " + rows(page));
    }

    @Test
    public void theTabsShowInvitationsAndNotices() throws Exception {
        openInbox();
        Wait.until("the empty text", () -> inbox.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE);
        inbox.finish();

        Channel followIt = newChannel(owner, false);
        Channel authorIt = newChannel(owner, false);
        Channel mine = newChannel(me, false);
        inviteToFollow(owner, "olga", followIt, myNumber);
        inviteToAuthor(authorIt);
        askApproval(mine);

        openInbox();
        Wait.until("three messages", () -> rows(MessagesFragment.class).size() == 3);
        assertEquals(View.GONE, inbox.findViewById(R.id.txtEmpty).getVisibility());
        assertEquals(Arrays.asList("Olga has invited you to author " + authorIt.getChannelName() + " channel",
                "Olga has invited you to subscribe " + followIt.getChannelName() + " channel"), rows(InvitationFragment.class));
        inbox.findViewById(R.id.txtNotificationTab).performClick();
        Wait.until("the notice", () -> rows(NotificationFragment.class).size() == 1);
        assertEquals("Olga has authored content for " + mine.getChannelName() + " channel, need your approval to post the content",
                rows(NotificationFragment.class).get(0));
    }

    @Test
    public void acceptingAndDecliningInvitations() throws Exception {
        final Channel followIt = newChannel(owner, false);
        final Channel authorIt = newChannel(owner, false);
        final Channel declineIt = newChannel(owner, false);
        inviteToFollow(owner, "olga", followIt, myNumber);
        inviteToAuthor(authorIt);
        inviteToFollow(owner, "olga", declineIt, myNumber);
        openInbox();
        Wait.until("three invitations", () -> rows(MessagesFragment.class).size() == 3);

        inbox.findViewById(R.id.txtInvitationTab).performClick();
        Wait.until("the invitations", () -> rows(InvitationFragment.class).size() == 3);
        row(InvitationFragment.class, declineIt.getChannelName()).findViewById(R.id.declineBtn).performClick();
        Wait.until("the declined row gone", () -> rows(InvitationFragment.class).size() == 2);
        inbox.findViewById(R.id.txtMessageTab).performClick();
        Wait.until("the messages", () -> rows(MessagesFragment.class).size() == 2);
        Wait.until("the invitation deleted", () -> ParseQuery.getQuery(Inbox.class).whereEqualTo(Inbox.TO, me)
                .whereEqualTo("Channel_Id", declineIt.getObjectId()).count() == 0);

        row(MessagesFragment.class, followIt.getChannelName()).findViewById(R.id.approveBtn).performClick();
        Wait.until("the subscribed toast", () -> ("Channel " + followIt.getChannelName() + " subscribed").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ParseQuery.getQuery(Subscription.class).whereEqualTo(Subscription.PROFILE_ID, me)
                .whereEqualTo(Subscription.CHANNEL_ID, followIt.getObjectId()).count());
        Wait.until("the follow count", () -> ParseQuery.getQuery(Channel.class).get(followIt.getObjectId()).getFollowing() == 1);

        row(MessagesFragment.class, authorIt.getChannelName()).findViewById(R.id.approveBtn).performClick();
        Wait.until("the author toast", () -> ("Congrats !, Now you are an Author for " + authorIt.getChannelName()).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ParseQuery.getQuery(Author.class).whereEqualTo(Author.PROFILE_ID, me)
                .whereEqualTo(Author.CHANNEL_ID, authorIt.getObjectId()).whereEqualTo(Author.IS_ADMIN, false).count());
        Wait.until("every row gone", () -> rows(MessagesFragment.class).isEmpty());

        final Activity listen = AppDriver.start(new Intent(AppDriver.app(), ListenChannelList.class));
        Wait.until("the channel in the Listen tab", () -> AppDriver.describe(listen).contains(followIt.getChannelName()));
    }

    @Test
    public void anApprovalNoticeOpensTheOwnerFeedThenMyChannels() throws Exception {
        Channel mine = newChannel(me, false);
        askApproval(mine);
        openInbox();
        Wait.until("the notice", () -> rows(MessagesFragment.class).size() == 1);

        row(MessagesFragment.class, mine.getChannelName()).performClick();
        ShadowActivity.IntentForResult feed = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(BroadcastChannelView.class.getName(), feed.intent.getComponent().getClassName());
        assertEquals(mine.getObjectId(), feed.intent.getStringExtra(BroadcastChannelList.OBJECT_ID));
        assertEquals(mine.getChannelName(), feed.intent.getStringExtra(BroadcastChannelList.CHANNEL_NAME));
        Activity ownerFeed = AppDriver.start(feed.intent);
        assertTrue(AppDriver.describe(ownerFeed).contains("Title: " + mine.getChannelName()));
        ownerFeed.finish();

        shadowOf(inbox).receiveResult(feed.intent, Activity.RESULT_OK, null);
        assertEquals(BroadcastChannelList.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertTrue(inbox.isFinishing());
    }

    /** The reply may come before the pages are first laid out: the Messages tab shows it too (GAPS §6). */
    @Test
    public void aReplyBeforeTheFirstLayoutReachesTheMessagesTab() throws Exception {
        Channel followIt = newChannel(owner, false);
        inviteToFollow(owner, "olga", followIt, myNumber);
        ActivityController<InboxMessageActivity> controller = Robolectric.buildActivity(InboxMessageActivity.class).create();
        inbox = controller.get();
        Wait.until("the reply", () -> inbox.getMessages().size() == 1);
        controller.start().resume().visible();
        Wait.until("the invitation tab", () -> rows(InvitationFragment.class).size() == 1);
        assertEquals(rows(InvitationFragment.class), rows(MessagesFragment.class));
    }
}
