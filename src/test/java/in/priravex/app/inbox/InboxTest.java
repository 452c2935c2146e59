/*
 * Seeds the backend by calling the same cloud functions the app's screens call, then opens the
 * inbox activity from the Listen screen's menu and reads the rendered rows of its Messages,
 * Invitations and Notifications tabs. setUp registers a new device, signs a reader in and creates
 * a second, owner profile. Each test then creates channels, sends invitations or approval
 * requests, and opens the inbox or builds it directly. The tab and rows helpers locate a tab's
 * ListView through the fragment manager and read the text of each laid-out row, so the assertions
 * only ever see rows that are actually on screen. The tests check row texts, the Subscription,
 * Author and Channel records that accepting changes, and the activities a row starts.
 */
package in.priravex.app.inbox;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.author.models.Author;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.broadcast.BroadcastChannelView;
import in.priravex.app.inbox.models.Inbox;
import in.priravex.app.inbox.models.Profile;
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

import static in.priravex.app.Fixtures.newChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS E1-E3: the inbox opened from the Listen tab's menu, with invitations and notices the cloud functions made. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * JUnit applies this rule around each test, and every test creates channels, profiles and
     * inbox records through it.
     */
    @Rule
    public ParseReset parseReset = new ParseReset();

    /**
     * setUp fills these, and the helpers read them. The reader is the recipient: me is used to
     * query its Inbox, Subscription and Author rows, and myNumber addresses its invitations. owner
     * is the sender of every invitation and notice.
     */
    private String me, myNumber, owner;
    /**
     * Set by openInbox, or set directly by the last test, which drives the lifecycle by hand.
     */
    private InboxMessageActivity inbox;

    /** What ListenChannelView sends when inviting a contact to follow a channel (JOBS B7). */
    public static void inviteToFollow(String from, String name, Channel channel, String number) throws ParseException {
        Map<String, String> map = new HashMap<>();
        map.put("profileId", from);
        map.put("channelId", channel.getObjectId());
        map.put("number", number);
        map.put("name", name);
        map.put("channelName", channel.getChannelName());
        // callFunction blocks until the function returns, so the invitation already exists when
        // this method returns.
        ParseCloud.callFunction("channelSubscribe", map);
    }

    @Before
    public void setUp() throws Exception {
        StartTest.newDevice();
        Profile mine = Fixtures.signIn("reader", true);
        // me keeps what onThisDevice returns for the signed-in profile's id, which later serves as
        // the Inbox TO value and as the subscriber's profile id.
        me = Fixtures.onThisDevice(mine.getObjectId());
        myNumber = mine.getNumber();
        owner = Fixtures.newProfile("olga").getObjectId();
    }

    private void openInbox() throws Exception {
        // The inbox is reached the way a user reaches it: the Listen screen's inbox menu item is
        // clicked, and the activity that the click started is then launched by the driver.
        Activity listen = AppDriver.start(new Intent(AppDriver.app(), ListenChannelList.class));
        shadowOf(listen).clickMenuItem(R.id.inbox);
        inbox = (InboxMessageActivity) AppDriver.start(Fixtures.started(listen, InboxMessageActivity.class));
    }

    /**
     * Returns null while no fragment of that class has a view, for example before the pager has
     * laid out the page. The first such fragment that has a view wins.
     */
    private ListView tab(Class<? extends Fragment> page) {
        for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f) && f.getView() != null) return (ListView) f.getView().findViewById(R.id.msgListView);
        }
        return null;
    }

    private List<String> rows(Class<? extends Fragment> page) {
        List<String> texts = new ArrayList<>();
        ListView list = tab(page);
        // Only child views are read, meaning the rows currently laid out in the list, not the
        // adapter's items. When the tab is null the loop never runs and the result is empty, so
        // the waits keep polling instead of failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            texts.add(Fixtures.text(list.getChildAt(i), R.id.txtInvitation));
        }
        return texts;
    }

    /** What ChannelAuthorList sends when the owner invites an author (JOBS D4). */
    private void inviteToAuthor(Channel channel) throws ParseException {
        // Here the invitee is always the reader and the sender is always the owner. The row texts
        // asserted below begin with the sender name capitalised, even though it is sent in
        // lowercase.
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
        // This is sent for a channel the reader owns, with the owner named as the author who
        // posted. It produces a notice rather than an invitation.
        Map<String, String> map = new HashMap<>();
        map.put("channelId", channel.getObjectId());
        map.put("channelName", channel.getChannelName());
        map.put("profileId", owner);
        map.put("fullName", "olga");
        ParseCloud.callFunction("requestApprovalPush", map);
    }

    /**
     * Matches by substring, so a channel name finds its row whatever the kind of message. Unlike
     * rows, it fails at once and puts the current texts in the error.
     */
    private View row(Class<? extends Fragment> page, String text) {
        ListView list = tab(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Fixtures.text(list.getChildAt(i), R.id.txtInvitation).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in " + rows(page));
    }

    @Test
    public void theTabsShowInvitationsAndNotices() throws Exception {
        openInbox();
        // With no messages, the empty text is shown in place of any list.
        Wait.until("the empty text", () -> inbox.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE);
        // The first inbox is finished so that the second openInbox starts a fresh activity, which
        // loads the messages sent in between.
        inbox.finish();

        Channel followIt = newChannel(owner, false);
        Channel authorIt = newChannel(owner, false);
        Channel mine = newChannel(me, false);
        inviteToFollow(owner, "olga", followIt, myNumber);
        inviteToAuthor(authorIt);
        askApproval(mine);

        openInbox();
        // The Messages tab holds all three: two invitations and the notice. The Invitations tab
        // holds only the two invitations, with the author invitation first, and the Notifications
        // tab holds only the notice.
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
        // Declining removes the row from both tabs and also deletes the reader's Inbox record for
        // that channel, which the query by Channel_Id below confirms.
        row(InvitationFragment.class, declineIt.getChannelName()).findViewById(R.id.declineBtn).performClick();
        Wait.until("the declined row gone", () -> rows(InvitationFragment.class).size() == 2);
        inbox.findViewById(R.id.txtMessageTab).performClick();
        Wait.until("the messages", () -> rows(MessagesFragment.class).size() == 2);
        Wait.until("the invitation deleted", () -> ParseQuery.getQuery(Inbox.class).whereEqualTo(Inbox.TO, me)
                .whereEqualTo("Channel_Id", declineIt.getObjectId()).count() == 0);

        // Accepting a follow invitation creates exactly one Subscription for the reader, and the
        // channel's following count becomes 1.
        row(MessagesFragment.class, followIt.getChannelName()).findViewById(R.id.approveBtn).performClick();
        Wait.until("the subscribed toast", () -> ("Channel " + followIt.getChannelName() + " subscribed").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ParseQuery.getQuery(Subscription.class).whereEqualTo(Subscription.PROFILE_ID, me)
                .whereEqualTo(Subscription.CHANNEL_ID, followIt.getObjectId()).count());
        Wait.until("the follow count", () -> ParseQuery.getQuery(Channel.class).get(followIt.getObjectId()).getFollowing() == 1);

        // Accepting an author invitation creates a non-admin Author record that links the reader
        // to the channel.
        row(MessagesFragment.class, authorIt.getChannelName()).findViewById(R.id.approveBtn).performClick();
        Wait.until("the author toast", () -> ("Congrats !, Now you are an Author for " + authorIt.getChannelName()).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ParseQuery.getQuery(Author.class).whereEqualTo(Author.PROFILE_ID, me)
                .whereEqualTo(Author.CHANNEL_ID, authorIt.getObjectId()).whereEqualTo(Author.IS_ADMIN, false).count());
        // Accepted rows leave the Messages tab as well, so after one decline and two accepts
        // nothing remains.
        Wait.until("every row gone", () -> rows(MessagesFragment.class).isEmpty());

        // The newly followed channel then shows on a freshly started Listen screen.
        final Activity listen = AppDriver.start(new Intent(AppDriver.app(), ListenChannelList.class));
        Wait.until("the channel in the Listen tab", () -> AppDriver.describe(listen).contains(followIt.getChannelName()));
    }

    /** The channel has no photo, as a row allows; the invitation below the notice takes its row view when it goes. */
    @Test
    public void anApprovalNoticeOpensTheOwnerFeedThenMyChannels() throws Exception {
        Channel followIt = newChannel(owner, false);
        inviteToFollow(owner, "olga", followIt, myNumber);
        Channel mine = newChannel(me, false);
        // The photo is removed and the channel saved again before the notice is sent, so the
        // notice row is built for a channel that has no photo.
        mine.remove(Channel.PROFILE_PHOTO);
        mine.save();
        askApproval(mine);
        openInbox();
        Wait.until("the notice and the invitation", () -> rows(MessagesFragment.class).size() == 2);

        // Tapping the notice starts the channel view for a result, passing the channel's id and
        // name as extras.
        row(MessagesFragment.class, mine.getChannelName()).performClick();
        ShadowActivity.IntentForResult feed = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(BroadcastChannelView.class.getName(), feed.intent.getComponent().getClassName());
        assertEquals(mine.getObjectId(), feed.intent.getStringExtra(BroadcastChannelList.OBJECT_ID));
        assertEquals(mine.getChannelName(), feed.intent.getStringExtra(BroadcastChannelList.CHANNEL_NAME));
        Activity ownerFeed = AppDriver.start(feed.intent);
        assertTrue(AppDriver.describe(ownerFeed).contains("Title: " + mine.getChannelName()));
        ownerFeed.finish();
        // Once the owner feed is closed, the notice row is gone and only the invitation remains.
        Wait.until("the notice gone", () -> rows(MessagesFragment.class).size() == 1);
        Fixtures.started(inbox, BroadcastChannelView.class);
        row(MessagesFragment.class, followIt.getChannelName()).performClick();
        // Tapping an invitation row starts no channel view, and the inbox still holds the single
        // invitation.
        assertEquals(null, Fixtures.started(inbox, BroadcastChannelView.class));
        assertEquals(1, inbox.getMessages().size());

        // An OK result from the channel view sends the inbox on to the channel list, and the inbox
        // finishes.
        shadowOf(inbox).receiveResult(feed.intent, Activity.RESULT_OK, null);
        assertEquals(BroadcastChannelList.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertTrue(inbox.isFinishing());
    }

    /** The reply may come before the pages are first laid out: the Messages tab shows it too (GAPS §6). */
    @Test
    public void aReplyBeforeTheFirstLayoutReachesTheMessagesTab() throws Exception {
        Channel followIt = newChannel(owner, false);
        inviteToFollow(owner, "olga", followIt, myNumber);
        // Only create() is called, so the pages are not yet started or laid out when the cloud
        // reply arrives; the wait checks the activity's message list directly.
        ActivityController<InboxMessageActivity> controller = Robolectric.buildActivity(InboxMessageActivity.class).create();
        inbox = controller.get();
        Wait.until("the reply", () -> inbox.getMessages().size() == 1);
        // The remaining lifecycle steps run only after the reply has arrived, and then both tabs
        // must show the same rows.
        controller.start().resume().visible();
        Wait.until("the invitation tab", () -> rows(InvitationFragment.class).size() == 1);
        assertEquals(rows(InvitationFragment.class), rows(MessagesFragment.class));
    }
}
