/*
 * Robolectric tests that drive the Listen and Search tabs, a channel's feed and its menu, with the
 * ParseReset rule applied around each test and StartTest.newDevice called before it. The static
 * helpers lay out list rows, open feeds, count and read messages, register a share app and
 * complete the channel picker; ViewContentTest reuses them. Most steps act on the UI and then poll
 * with Wait.until, because server calls and AsyncTasks end later. startHeld instead freezes a
 * screen's background tasks, to show what the screen holds before its fetch lands.
 */
package in.priravex.app.listen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.broadcast.ViewContent;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.PulseRebroadcast;
import in.priravex.app.listen.models.SubsChannel;
import in.priravex.app.message.MessageActivity;
import in.priravex.app.parse.ApiCalls;
import in.priravex.app.utils.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JOBS B1-B4 and B6-B9: the Listen and Search tabs and following from their rows; a channel's feed, its rows' share
 * and rebroadcast, inviting a contact, the channel's link; channel links.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    @Before
    public void setUp() {
        StartTest.newDevice();
    }

    /** The row of the list at a position, laid out as the screen shows it. */
    static View row(Activity screen, int listId, int position) throws Exception {
        ListView list = (ListView) screen.findViewById(listId);
        // Wait.step runs first so that work already queued reaches the list before it is laid out.
        Wait.step();
        // A ListView in a test has no child views until it is measured and laid out. The width is
        // exactly 480 and the height at most 4000, so the rows these tests read fit without
        // scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        // getChildAt counts from the first visible row, so the adapter position is shifted by it.
        // With the list selected at 4 and its first visible position 2, child 2 is returned. An
        // index with no laid-out child gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The feed as a Listen or Search row opens it. */
    static ListenChannelView openFeed(Channel channel) throws Exception {
        // The cast fails if the intent from Fixtures.feedIntent starts any other screen.
        return (ListenChannelView) AppDriver.start(Fixtures.feedIntent(ListenChannelView.class, channel));
    }

    /**
     * Counts adapter items, not laid-out views, so messages below the screen are included.
     */
    static int count(Activity screen) {
        return ((ListView) screen.findViewById(R.id.lstMessages)).getAdapter().getCount();
    }

    /**
     * list is a view id and row an adapter position; the row's txtMessage text is returned.
     */
    static String text(Activity screen, int list, int row) throws Exception {
        return Fixtures.text(row(screen, list, row), R.id.txtMessage);
    }

    /** An app that takes ACTION_SEND of any type, as WhatsApp or another sharing app declares it. */
    static void installApp(String packageName) throws Exception {
        // The package and an activity in it are both registered, so package-manager queries for
        // ACTION_SEND resolve to this app.
        ShadowPackageManager packages = shadowOf(AppDriver.app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        packages.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents match only filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Any MIME type matches, so text, vCard, audio, video and image shares all resolve to this
        // app.
        filter.addDataType("*/*");
        packages.addIntentFilterForActivity(share, filter);
    }

    /** Picks my channel (cached as My channels leaves it) in SelectChannel and hands it back. */
    static void rebroadcastTo(Activity screen, Channel mine, int requestCode) throws Exception {
        // The channel is pinned under BroadcastChannelList's list name before the picker starts,
        // so the picker has a row 0 to click.
        ParseObject.pinAll(BroadcastChannelList.BROADCAST_CHANNEL_LIST, Collections.singletonList(mine));
        // The screen must have started the picker for a result with the given request code.
        // getNextStartedActivityForResult takes that record off the queue.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        SelectChannel select = (SelectChannel) AppDriver.start(pick.intent);
        ((ListView) select.findViewById(R.id.lstChannel)).performItemClick(null, 0, 0);
        // Clicking row 0 must finish the picker with RESULT_OK. Its result intent is then handed
        // to the screen, as the system would do.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    }

    @Test
    public void firstStartSearchesFollowsAndListsTheChannel() throws Exception {
        // Passing true makes a channel that the Search tab lists before any text is typed, as the
        // wait on "premium channels" shows.
        final Channel channel = Fixtures.newChannel("owner", true);
        // launch(null) opens the app as the launcher would; on a first start it must land on
        // Search.
        Activity screen = AppDriver.launch(null);
        assertEquals(SearchChannelList.class, screen.getClass());
        final SearchChannelList search = (SearchChannelList) screen;
        Wait.until("premium channels", () -> Fixtures.ids(search.channels).contains(channel.getObjectId()));

        EditText box = (EditText) search.findViewById(R.id.edtSearch);
        // The first 8 characters are dropped and the rest upper-cased, so the search must match
        // part of the name regardless of case.
        box.setText(channel.getChannelName().substring(8).toUpperCase());
        Wait.until("the channel found by name", () -> Fixtures.ids(search.channels).equals(Collections.singletonList(channel.getObjectId())));
        row(search, R.id.listViewChannel, 0).findViewById(R.id.subscriptionBtn).performClick();
        // Following from the search row raises the server's follow count from 0 to 1. The row then
        // shows its unfollow button.
        Wait.until("the follow count", () -> ParseQuery.getQuery(Channel.class).get(channel.getObjectId()).getFollowing() == 1);
        assertEquals(View.VISIBLE, row(search, R.id.listViewChannel, 0).findViewById(R.id.unsubscribeBtn).getVisibility());

        // The id keeps its length but its first two characters are replaced, so nothing matches: a
        // toast says so and the list empties.
        box.setText("zz" + channel.getChannelId().substring(2));
        Wait.until("no match", () -> "No match found ".equals(ShadowToast.getTextOfLatestToast()) && search.channels.isEmpty());
        box.setText(channel.getChannelId());
        Wait.until("the channel found by id", () -> Fixtures.ids(search.channels).equals(Collections.singletonList(channel.getObjectId())));

        // The Listen tab, with the badge a push left for the channel.
        Fixtures.prefs().edit().putInt("N_" + channel.getObjectId(), 2).commit();
        // The menu item switches to the Listen tab; AppDriver.follow yields the screen it started.
        shadowOf(search).clickMenuItem(R.id.listen_channel);
        final ListenChannelList listen = (ListenChannelList) AppDriver.follow(search, null);
        Wait.until("the followed channel", () -> Fixtures.ids(listen.channels).equals(Collections.singletonList(channel.getObjectId())));
        View row = row(listen, R.id.listViewChannel, 0);
        // The N_ preference written above for this channel is printed in the row's txtCatHead.
        assertEquals("2", Fixtures.text(row, R.id.txtCatHead));
        row.performClick();
        // Tapping the row starts the feed with the channel's id and name as extras.
        Intent feed = Fixtures.started(listen, ListenChannelView.class);
        assertEquals(channel.getObjectId(), feed.getStringExtra(ListenChannelList.OBJECT_ID));
        assertEquals(channel.getChannelName(), feed.getStringExtra(ListenChannelList.CHANNEL_NAME));

        // Unfollowing from the Listen row brings the count back to 0, empties the list and shows
        // the panel for no followed channels.
        row(listen, R.id.listViewChannel, 0).findViewById(R.id.unsubscribeBtn).performClick();
        Wait.until("the count back", () -> ParseQuery.getQuery(Channel.class).get(channel.getObjectId()).getFollowing() == 0);
        Wait.until("an empty list", () -> listen.channels.isEmpty());
        assertEquals(View.VISIBLE, listen.findViewById(R.id.linear_layout_no_subscribe_channel_found).getVisibility());
    }

    /** Starts the screen with its AsyncTasks held until it is up, then lets them end without running the UI thread. */
    static Activity startHeld(Intent intent) throws Exception {
        // The single worker thread's first job blocks on shown. Every AsyncTask the screen posts
        // while starting queues behind it, so none finishes before AppDriver.start returns.
        CompletableFuture<Void> shown = new CompletableFuture<>();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(shown::join);
        ShadowPausedAsyncTask.overrideExecutor(worker);
        Activity screen = AppDriver.start(intent);
        // Completing the future lets the queued background work run. shutdown and awaitTermination
        // then wait up to 30 seconds for all of it to end.
        shown.complete(null);
        worker.shutdown();
        assertTrue(worker.awaitTermination(30, TimeUnit.SECONDS));
        // Puts AsyncTask back on its usual executor for later steps. The held tasks' results are
        // still only posted to the main looper, which is the state the callers check.
        ShadowPausedAsyncTask.reset();
        return screen;
    }

    @Test
    public void tabsAndFeedTakeTheServersRowsOnTheUiThread() throws Exception {
        // Both channels pass true; cached is also pinned locally as the premium list, while served
        // exists only on the server.
        Channel cached = Fixtures.newChannel("owner", true);
        Channel served = Fixtures.newChannel("owner", true);
        ParseObject.pinAll("premiumChannels", Collections.singletonList(cached));
        final SearchChannelList search = (SearchChannelList) startHeld(new Intent(AppDriver.app(), SearchChannelList.class));
        // The fetch is done, but the list the ListView holds changes only when the UI thread runs.
        assertEquals(Collections.singletonList(cached.getObjectId()), Fixtures.ids(search.channels));
        // Once the main looper runs, the server's answer replaces the cached list.
        Wait.until("the server's premium channels", () -> Fixtures.ids(search.channels).contains(served.getObjectId()));

        // The Listen tab caches a deactivated channel I follow with its reason, and shows that cache first.
        String reader = Fixtures.signIn("Reader", false).getObjectId();
        // A second channel, deactivated with a reason and then saved.
        Channel closed = Fixtures.newChannel("owner", false);
        closed.setIsActive(false);
        closed.setDeactivateReason("Closed for the summer");
        closed.save();
        // The follow is made through the API, not the UI.
        ApiCalls.subscribeToChannel(reader, closed.getObjectId());
        // A first Listen start fetches the followed channels and caches them as SubsChannel rows
        // that keep the deactivation reason.
        AppDriver.start(new Intent(AppDriver.app(), ListenChannelList.class));
        Wait.until("the channel cached", () -> ParseQuery.getQuery(SubsChannel.class).fromLocalDatastore().count() == 1);
        assertEquals("Closed for the summer", ParseQuery.getQuery(SubsChannel.class).fromLocalDatastore().getFirst().getDeactivateReason());
        // The second follow exists only on the server, so the held start below shows just the one
        // cached channel.
        ApiCalls.subscribeToChannel(reader, served.getObjectId());
        final ListenChannelList listen = (ListenChannelList) startHeld(new Intent(AppDriver.app(), ListenChannelList.class));
        assertEquals(1, listen.channels.size());
        assertEquals(closed.getObjectId(), listen.channels.get(0).getListenChannelId());
        assertEquals("Closed for the summer", listen.channels.get(0).getDeactivateReason());
        // After the UI thread runs, the server's two follows replace the cache.
        Wait.until("the server's channels", () -> listen.channels.size() == 2);

        // The third argument marks the post approved. The feed also starts empty while its fetch
        // is held, and gets the post only on the UI thread.
        Fixtures.post(served, "Hello listeners", true, null);
        final ListenChannelView feed = (ListenChannelView) startHeld(Fixtures.feedIntent(ListenChannelView.class, served));
        assertEquals(0, count(feed));
        Wait.until("the message", () -> count(feed) == 1);
    }

    @Test
    public void searchKeepsToTheTypedTextAndItsRowsTakeAnUnnamedChannelAndAFollowTheServerLost() throws Exception {
        Fixtures.signIn("Reader", false);
        final Channel premium = Fixtures.newChannel("owner", true), channel = Fixtures.newChannel("owner", false);
        final SearchChannelList search = (SearchChannelList) AppDriver.start(new Intent(AppDriver.app(), SearchChannelList.class));
        Wait.until("the premium channels", () -> Fixtures.ids(search.channels).contains(premium.getObjectId()));
        EditText box = (EditText) search.findViewById(R.id.edtSearch);
        // The answer comes after the text was cleared: the premium list stays.
        box.setText(channel.getChannelId());
        // The box is cleared right after typing, so the search for the id is still in flight when
        // it empties.
        box.setText("");
        // The progress header hides once the answer arrives. That late answer must not replace the
        // premium list, so the non-premium channel stays out.
        Wait.until("the answer", () -> search.findViewById(R.id.linlaHeaderProgress).getVisibility() == View.GONE);
        assertFalse(Fixtures.ids(search.channels).contains(channel.getObjectId()));

        // An unnamed channel that this device's cache marks followed, while the server holds no follow.
        ParseObject.pinAll(SearchChannelList.SUBSCRIBED_CHANNEL, Collections.singletonList(new SubsChannel(channel, search)));
        // With its name emptied on the server, the row must still show, with an empty name field.
        channel.setChannelName("");
        channel.save();
        box.setText(channel.getChannelId());
        Wait.until("the channel found by id", () -> Fixtures.ids(search.channels).equals(Collections.singletonList(channel.getObjectId())));
        assertEquals("", Fixtures.text(row(search, R.id.listViewChannel, 0), R.id.txtChannelName));
        // The row offers unfollow because of the local cache alone. Tapping it while the server
        // holds no follow must still end with the row offering Follow.
        row(search, R.id.listViewChannel, 0).findViewById(R.id.unsubscribeBtn).performClick();
        Wait.until("the row offering Follow", () -> row(search, R.id.listViewChannel, 0).findViewById(R.id.subscriptionBtn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void channelLinkOpensTheFeedOrTellsOfAnUnknownChannel() throws Exception {
        Channel channel = Fixtures.newChannel("owner", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://priravex.local/channel?id=" + channel.getObjectId()));
        // Setting the resolved component proves that some activity declares a filter for this
        // link. If none does, resolveActivity returns null and the next call throws.
        link.setComponent(AppDriver.app().getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        // setup runs the screen through create, start and resume. During these it reads the link,
        // loads the channel and starts the feed with the channel's name and photo URL.
        ActivityController<ListenChannelList> controller = Robolectric.buildActivity(ListenChannelList.class, link).setup();
        Activity list = controller.get();
        Intent feed = Fixtures.started(list, ListenChannelView.class);
        assertEquals(channel.getChannelName(), feed.getStringExtra(ListenChannelList.CHANNEL_NAME));
        assertEquals(channel.getPhoto().getUrl(), feed.getStringExtra(ListenChannelList.CHANNEL_IMAGE));

        // An id no channel has, delivered to the running screen as a new intent, must give the
        // toast and start no feed.
        link.setData(Uri.parse("http://priravex.local/channel?id=unknown123"));
        controller.newIntent(link);
        assertEquals("Failed to load channel", ShadowToast.getTextOfLatestToast());
        assertNull(Fixtures.started(list, ListenChannelView.class));
    }

    @Test
    public void feedPagesApprovedMessagesOffersFollowAndComposeToTheOwner() throws Exception {
        // The first sign-in's profile owns the channel; the later sign-in is the viewer until the
        // preference below switches back.
        final String owner = Fixtures.signIn("Reader", true).getObjectId();
        final Channel channel = Fixtures.newChannel(owner, false);
        // Six approved posts, one unapproved post, then an approved seventh post over 200
        // characters, so the newest row holds the long text.
        for (int i = 1; i <= 6; i++) Fixtures.post(channel, "Message " + i, true, null);
        Fixtures.post(channel, "Waiting for approval", false, null);
        // A new char array is 200 NUL characters, each replaced by x; with the 10-character prefix
        // the text is 210 characters long.
        String longText = "Message 7 " + new String(new char[200]).replace('\0', 'x');
        Fixtures.post(channel, longText, true, null);
        Fixtures.signIn("Reader", false);

        final ListenChannelView feed = openFeed(channel);
        // The first page is the newest 5 approved posts: the long Message 7 at row 0, then Message
        // 6 down to Message 3.
        Wait.until("the newest 5", () -> count(feed) == 5);
        assertEquals("Message 6", text(feed, R.id.lstMessages, 1));
        // The viewer doesn't own the channel, so compose is hidden. The follow banner shows to a
        // non-follower and hides as soon as Follow is tapped.
        assertEquals(View.GONE, feed.findViewById(R.id.btnCreateMessage).getVisibility());
        View banner = feed.findViewById(R.id.subscribe);
        assertEquals(View.VISIBLE, banner.getVisibility());
        feed.findViewById(R.id.subscribeBtn).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        Wait.until("the follow count", () -> ParseQuery.getQuery(Channel.class).get(channel.getObjectId()).getFollowing() == 1);

        // Only a message with media or over 200 characters opens the full view.
        row(feed, R.id.lstMessages, 1).performClick();
        // Row 1 is short text with no media, so tapping it starts nothing.
        assertNull(Fixtures.started(feed, ViewContent.class));
        row(feed, R.id.lstMessages, 0).performClick();
        final ViewContent full = (ViewContent) AppDriver.start(Fixtures.started(feed, ViewContent.class));
        // The detail list gets an adapter only once the message has loaded.
        Wait.until("the text", () -> ((ListView) full.findViewById(R.id.lstViewDetails)).getAdapter() != null);
        assertEquals(longText, text(full, R.id.lstViewDetails, 0));

        // Scrolling to the last row asks for the older ones, 5 at most; the unapproved one never comes.
        ((ListView) feed.findViewById(R.id.lstMessages)).setSelection(4);
        // Selecting row 4, the last of the first page, loads the older approved page: Message 2
        // and Message 1. That makes 7, with the unapproved post skipped.
        Wait.until("the older page", () -> count(feed) == 7);
        assertEquals("Message 1", text(feed, R.id.lstMessages, 6));
        ((ListView) feed.findViewById(R.id.lstMessages)).setSelection(6);
        // Twenty steps give a further page request time to land. None should add rows, since no
        // older approved message is left.
        for (int i = 0; i < 20; i++) Wait.step();
        assertEquals(7, count(feed));

        // The owner (his channel cached by My channels) gets the cached messages and the compose button.
        Wait.until("the feed cached", () -> ParseQuery.getQuery("MessageListen").fromLocalDatastore()
                .whereEqualTo("channel_id", channel.getObjectId()).count() == 7);
        // The stored profile id switches to the owner, and his channel is pinned as My channels
        // pins it. The next feed therefore opens as the owner's.
        Fixtures.prefs().edit().putString(Constants.PROFILE_ID, owner).commit();
        ParseObject.pinAll(BroadcastChannelList.BROADCAST_CHANNEL_LIST, Collections.singletonList(channel));
        ListenChannelView mine = openFeed(channel);
        // The owner's feed holds the 7 cached messages at once, with no wait.
        assertEquals(7, count(mine));
        mine.findViewById(R.id.btnCreateMessage).performClick();
        // Compose starts MessageActivity for a result, carrying the channel's id.
        Intent compose = shadowOf(mine).getNextStartedActivityForResult().intent;
        assertEquals(MessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(channel.getObjectId(), compose.getStringExtra(BroadcastChannelList.OBJECT_ID));
    }

    @Test
    public void rowsShareAndRebroadcastTheMenuInvitesAContactAndSharesTheLink() throws Exception {
        final Channel channel = Fixtures.newChannel("owner", false);
        final BroadcastMessage message = Fixtures.post(channel, "Hello listeners", true, null);
        final Channel mine = Fixtures.newChannel(Fixtures.signIn("Reader", true).getObjectId(), false);
        // A share app is registered under this package so the row's first share button finds it.
        // No package is registered for the second share button, which must only toast.
        installApp("com.whatsapp");
        final ListenChannelView feed = openFeed(channel);
        Wait.until("the message", () -> count(feed) == 1);
        View row = row(feed, R.id.lstMessages, 0);
        // A reader's row shows the share panel and hides the author panel.
        assertEquals(View.VISIBLE, row.findViewById(R.id.llbottomPanel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.llAuthorPanel).getVisibility());

        row.findViewById(R.id.button_whatsappShareBroadcast).performClick();
        Intent shared = shadowOf(feed).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        assertEquals("Hello listeners", shared.getStringExtra(Intent.EXTRA_TEXT));
        row.findViewById(R.id.button_facebookShareBroadcast).performClick();
        assertEquals("Facebook not installed on device", ShadowToast.getTextOfLatestToast());

        // Rebroadcast asks for a channel with SELECT_CHANNEL. Picking mine must copy the message
        // there as approved and record one PulseRebroadcast for its message id.
        row.findViewById(R.id.btnRebroadcast).performClick();
        rebroadcastTo(feed, mine, ListenChannelView.SELECT_CHANNEL);
        Wait.until("the copy in my channel", () -> ParseQuery.getQuery(BroadcastMessage.class).whereEqualTo("channel_id", mine.getObjectId())
                .whereEqualTo("message_id", message.getMessageId()).whereEqualTo(BroadcastMessage.IS_APPROVED, true).count() == 1);
        Wait.until("the rebroadcast pulse", () -> ParseQuery.getQuery(PulseRebroadcast.class).whereEqualTo("messageID", message.getMessageId()).count() == 1);

        // Picked contacts: one not on Priravex, one invited (twice), then following already.
        Profile invitee = Fixtures.newProfile("Invitee");
        // spaced adds a space after the third character, so the app must ignore spaces when it
        // matches the invitee's number. The toasts show the number without the space.
        final String number = invitee.getNumber(), spaced = number.substring(0, 3) + " " + number.substring(3);
        // Each pair holds the picked contact's number and the toast it must produce, in order: a
        // number with no profile, a first invite, the same invite again, and an invite after a
        // follow.
        String[][] answers = {{"+1 555 0100 999", "The number you are trying to invite is not on Priravex."},
                {spaced, "Invitation sent to " + number}, {spaced, number + " has already been invited to " + channel.getChannelName()},
                {spaced, number + " already follows " + channel.getChannelName()}};
        for (final String[] answer : answers) {
            // Only the last case follows first, through the API.
            if (answer[1].contains("follows")) ApiCalls.subscribeToChannel(invitee.getObjectId(), channel.getObjectId());
            shadowOf(feed).clickMenuItem(R.id.invite_contact);
            ShadowActivity.IntentForResult pick = shadowOf(feed).getNextStartedActivityForResult();
            assertEquals(ListenChannelView.SELECT_CONTACT, pick.requestCode);
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // Each pass uses a fresh random data URI, so each pass gets its own cursor.
            Uri contact = Uri.parse("content://com.android.contacts/data/" + UUID.randomUUID().getMostSignificantBits());
            // The cursor has one row, and every column of it reads as this pass's number; close
            // does nothing.
            shadowOf(AppDriver.app().getContentResolver()).setCursor(contact, new BaseCursor() {
                public boolean moveToFirst() {
                    return true;
                }

                public int getColumnIndexOrThrow(String column) {
                    return 0;
                }

                public String getString(int column) {
                    return answer[0];
                }

                public void close() {
                }
            });
            // The contact URI comes back as the picker's result. The app then queries it through
            // the content resolver and gets the cursor above.
            shadowOf(feed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
            Wait.until(answer[1], () -> answer[1].equals(ShadowToast.getTextOfLatestToast()));
        }

        // The channel's link goes through WhatsApp when it is there.
        shadowOf(feed).clickMenuItem(R.id.invitation);
        // The invitation is a chooser wrapping an intent aimed at the installed share package,
        // with text that ends in the channel's link.
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", link.getPackage());
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://priravex.local/channel?id=" + channel.getObjectId()));
        // Once that package is removed, the same menu item only shows a toast.
        shadowOf(AppDriver.app().getPackageManager()).removePackage("com.whatsapp");
        shadowOf(feed).clickMenuItem(R.id.invitation);
        assertEquals("You do not have Whatsapp installed.", ShadowToast.getTextOfLatestToast());
    }
}
