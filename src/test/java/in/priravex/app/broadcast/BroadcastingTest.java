/*
 * Robolectric tests that drive the broadcasting screens against the server: the owner's channel
 * list, channel creation, channel editing, and the owner feed of posts with its moderation, pulse
 * figures, sharing and rebroadcast. Each test signs in an owner through Fixtures, seeds channels
 * and posts on the server, opens screens through AppDriver, then acts on views and checks both the
 * UI and fresh server reads. Server work finishes asynchronously, so checks poll with Wait.until
 * rather than asserting at once. Where an in-between state must be seen,
 * ParseReset.holdNextRequest keeps one matching request open until the test completes the returned
 * future.
 */
package in.priravex.app.broadcast;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.author.AuthorChannelActivity;
import in.priravex.app.author.ChannelAuthorList;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.MessageBroadcast;
import in.priravex.app.listen.SelectChannel;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.Pulse;
import in.priravex.app.listen.models.PulseRebroadcast;
import in.priravex.app.listen.models.Subscription;
import in.priravex.app.message.MessageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static in.priravex.app.Fixtures.post;
import static in.priravex.app.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS C1-C4: my channels, create, edit and the owner feed, as a user with broadcast rights, against the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastingTest {
    /**
     * Applied around every test; its static holdNextRequest is the tool the tests use to pause one
     * server request.
     */
    @Rule
    public ParseReset parseReset = new ParseReset();

    @Before
    public void setUp() {
        // Runs before each test method, so each test starts from StartTest.newDevice instead of
        // whatever the previous test left behind.
        StartTest.newDevice();
    }

    /**
     * Reads the channel again from the server on each call, so a poll inside Wait.until sees the
     * latest saved fields rather than the stale local fixture object.
     */
    static Channel channel(String objectId) throws ParseException {
        return ParseQuery.getQuery(Channel.class).get(objectId);
    }

    /** My channels as the menu item opens it, then a tap on its only row: the owner feed. */
    static BroadcastChannelView openFeed() throws Exception {
        // The list is started directly, not through the main tab menu; the caller must have
        // created exactly one channel for the signed-in owner, or the wait below never succeeds.
        BroadcastChannelList list = (BroadcastChannelList) AppDriver.start(new Intent(AppDriver.app(), BroadcastChannelList.class));
        final ListView channels = (ListView) list.findViewById(R.id.listViewChannel);
        // The adapter stays null until the list has loaded, so both the null check and the count
        // are polled.
        Wait.until("my channel listed", () -> channels.getAdapter() != null && channels.getAdapter().getCount() == 1);
        shadowOf(channels).performItemClick(0);
        // Robolectric only records the intent the row tap started; AppDriver.start is what
        // actually brings the feed screen up.
        return (BroadcastChannelView) AppDriver.start(shadowOf(list).getNextStartedActivity());
    }

    /** A photo the camera (extra "data") or the gallery (a file Uri) gives back. */
    static Intent photo(boolean camera) throws Exception {
        // A small 48 by 48 bitmap filled with one color is enough to give the screens a non-empty
        // image to show and upload.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        // The camera path returns the bitmap in the "data" extra; the gallery path writes it to
        // picked.png in the cache directory and returns that file's Uri instead.
        if (camera) return new Intent().putExtra("data", bitmap);
        return new Intent().setData(Uri.fromFile(Fixtures.png(bitmap, new File(AppDriver.app().getCacheDir(), "picked.png"))));
    }

    /**
     * The photo button opens a menu whose item id picks the source (the tests pass 1 with the
     * camera action and 2 with the content-picking action); the camera flag must match the chosen
     * item so the returned intent has the shape that source gives.
     */
    static void choosePhoto(final Activity screen, int menuItem, String action, boolean camera) throws Exception {
        screen.findViewById(R.id.photoButton).performClick();
        screen.onContextItemSelected(new RoboMenuItem(menuItem));
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, chooser.intent.getAction());
        // Robolectric does not run the chooser, so the test hands the result straight back to the
        // screen as RESULT_OK with the fabricated photo.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, photo(camera));
        Wait.until("the photo shown", () -> ((ImageView) screen.findViewById(R.id.photoButton)).getDrawable() != null);
    }

    @Test
    public void myChannelsFromTheStartServerAndCacheDeactivateAndReactivate() throws Exception {
        // One channel for the signed-in owner; the list below must show exactly this one row.
        final Channel channel = Fixtures.newChannel(Fixtures.signIn("Owner", true).getObjectId(), false);
        Activity tab = AppDriver.launch(null);
        shadowOf(tab).clickMenuItem(R.id.broadcast_channel);
        BroadcastChannelList list = (BroadcastChannelList) AppDriver.follow(tab, null);
        final ListView listView = (ListView) list.findViewById(R.id.listViewChannel);
        Wait.until("my channel listed", () -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        // After the server load, exactly one channel is pinned under the list's pin name; that
        // local copy is what lets the list reopen with its row already present later in this test.
        assertEquals(1, ParseQuery.getQuery(Channel.class).fromPin(BroadcastChannelList.BROADCAST_CHANNEL_LIST).count());
        // Rows exist as children only after the ListView is laid out, so getChildAt(0) needs this
        // first.
        shadowOf(listView).populateItems();
        assertEquals("Active", text(listView.getChildAt(0), R.id.txtStatus));

        // A tap on the status text opens the deactivation dialog; the reason is typed with spaces
        // on both sides.
        listView.getChildAt(0).findViewById(R.id.txtStatus).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edtInactive)).setText("  On holiday ");
        dialog.findViewById(R.id.btnInactive).performClick();
        Wait.until("the channel deactivated", () -> !channel(channel.getObjectId()).getIsActive());
        // The saved reason is "On holiday" without the surrounding spaces, so the input is trimmed
        // before it is stored.
        assertEquals("On holiday", channel(channel.getObjectId()).getDeactivateReason());
        // The row is redrawn only after the server save, so each poll lays the rows out again
        // before reading the status.
        Wait.until("the row redrawn", () -> {
            shadowOf(listView).populateItems();
            return "Inactive".equals(text(listView.getChildAt(0), R.id.txtStatus));
        });
        listView.getChildAt(0).findViewById(R.id.txtStatus).performClick();
        // No reason is typed this time; on an inactive channel the same button turns it back on.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnInactive).performClick();
        Wait.until("the channel active again", () -> channel(channel.getObjectId()).getIsActive());
        // Reactivation leaves the reason as an empty string, not the old text.
        assertEquals("", channel(channel.getObjectId()).getDeactivateReason());

        // Opened again, the row is there from the cache at once; a tap opens the owner feed.
        BroadcastChannelList again = (BroadcastChannelList) AppDriver.start(new Intent(AppDriver.app(), BroadcastChannelList.class));
        ListView cached = (ListView) again.findViewById(R.id.listViewChannel);
        // Asserted straight after start with no wait: the row must come from the pinned copy, not
        // from a server round trip.
        assertEquals(1, cached.getAdapter().getCount());
        shadowOf(cached).performItemClick(0);
        Intent feed = shadowOf(again).getNextStartedActivity();
        // The feed intent identifies the channel by its objectId under OBJECT_ID.
        assertEquals(channel.getObjectId(), feed.getStringExtra(BroadcastChannelList.OBJECT_ID));
    }

    @Test
    public void aRowFurtherDownIsRedrawnInPlaceWhenDeactivatedAndReactivated() throws Exception {
        String owner = Fixtures.signIn("Owner", true).getObjectId();
        // Seven channels are enough to make the list scroll, so the last row is not at the top.
        for (int i = 0; i < 7; i++) Fixtures.newChannel(owner, false);
        // Used with a keyboard or D-pad, out of touch mode, where the list keeps a selected row.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Out of touch mode the list keeps a selected row, which is the case where a redraw could
        // move the scroll position.
        BroadcastChannelList list = (BroadcastChannelList) AppDriver.start(new Intent(AppDriver.app(), BroadcastChannelList.class));
        final ListView listView = (ListView) list.findViewById(R.id.listViewChannel);
        Wait.until("my channels listed", () -> listView.getAdapter() != null && listView.getAdapter().getCount() == 7);
        // Selecting the last row scrolls it into view; the first visible position then becomes
        // greater than zero, which the assertion below checks.
        listView.setSelection(6);
        Wait.until("the last row in view", () -> listView.getLastVisiblePosition() == 6);
        final int first = listView.getFirstVisiblePosition();
        assertTrue(first > 0);
        for (final String status : new String[]{"Inactive", "Active"}) {
            // The child index is the adapter position minus the first visible position; for
            // example, with rows 3 to 6 on screen, position 6 is child 3.
            listView.getChildAt(6 - first).findViewById(R.id.txtStatus).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnInactive).performClick();
            // The first visible position must stay where it was, so the toggled row is redrawn
            // without the list jumping; the first pass expects Inactive and the second expects
            // Active.
            Wait.until("the row redrawn in place", () -> listView.getFirstVisiblePosition() == first
                    && status.equals(text(listView.getChildAt(6 - first), R.id.txtStatus)));
        }
    }

    @Test
    public void emptyListOffersCreateWhichValidatesSavesFollowsAndReloads() throws Exception {
        final String owner = Fixtures.signIn("Owner", true).getObjectId();
        BroadcastChannelList list = (BroadcastChannelList) AppDriver.start(new Intent(AppDriver.app(), BroadcastChannelList.class));
        final ListView listView = (ListView) list.findViewById(R.id.listViewChannel);
        // With no channels, the list's empty view is shown, and it holds the create button.
        Wait.until("the create panel", () -> listView.getEmptyView() != null && listView.getEmptyView().isShown());
        listView.getEmptyView().findViewById(R.id.btnCreate).performClick();
        // Create is started for a result, so the list can reload when creation succeeds.
        Intent createIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        BroadcastCreate create = (BroadcastCreate) AppDriver.start(createIntent);
        EditText name = (EditText) create.findViewById(R.id.edtName);
        EditText description = (EditText) create.findViewById(R.id.edtDescription);
        View btnCreate = create.findViewById(R.id.btnCreate);

        btnCreate.performClick();
        // Validation checks run in a fixed order: the photo first (reported as a toast), then the
        // name, then the description (each reported as a field error); each click stops at the
        // first missing item.
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());
        choosePhoto(create, 1, MediaStore.ACTION_IMAGE_CAPTURE, true);
        btnCreate.performClick();
        assertEquals("Required", name.getError().toString());
        // A random name makes the lookup by Channel_Name below find only this channel.
        String channelName = "Created " + UUID.randomUUID();
        name.setText(channelName);
        btnCreate.performClick();
        assertEquals("Required", description.getError().toString());
        description.setText("All about it");
        ((CheckBox) create.findViewById(R.id.checkChannel)).setChecked(true);
        btnCreate.performClick();
        Wait.until("the create screen done", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        final Channel channel = ParseQuery.getQuery(Channel.class).whereEqualTo("Channel_Name", channelName).getFirst();
        assertEquals(owner, channel.getProfileId());
        // The channel id is filled in by the screen, so the test reads it from the field instead
        // of typing one.
        assertEquals(((EditText) create.findViewById(R.id.edtId)).getText().toString(), channel.getChannelId());
        assertEquals("All about it", channel.getDescription());
        assertFalse(channel.getSearchable());
        assertTrue(channel.getPhoto().getData().length > 0);
        // Creating a channel also subscribes its owner, and the channel's follow count reaches 1
        // once that is counted on the server.
        assertEquals(1, ParseQuery.getQuery(Subscription.class).whereEqualTo("profileId", owner).whereEqualTo("Channel_Id", channel.getObjectId()).count());
        Wait.until("the follow count", () -> channel(channel.getObjectId()).getFollowing() == 1);
        // Robolectric does not pass the finished screen's result back to the list on its own, so
        // the test delivers RESULT_OK, which makes the list load again.
        shadowOf(list).receiveResult(createIntent, Activity.RESULT_OK, new Intent());
        Wait.until("the list reloaded", () -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
    }

    @Test
    public void editFromTheFeedLoadsValidatesAndSaves() throws Exception {
        final Channel channel = Fixtures.newChannel(Fixtures.signIn("Owner", true).getObjectId(), false);
        BroadcastChannelView feed = openFeed();
        // Edit is reached from the owner feed's menu, so openFeed's single-channel rule applies
        // here too.
        shadowOf(feed).clickMenuItem(R.id.edit_channel);
        final BroadcastEdit edit = (BroadcastEdit) AppDriver.start(shadowOf(feed).getNextStartedActivity());
        final EditText name = (EditText) edit.findViewById(R.id.edtName);
        EditText id = (EditText) edit.findViewById(R.id.edtId);
        EditText description = (EditText) edit.findViewById(R.id.edtDescription);
        View done = edit.findViewById(R.id.btnDone);
        // Fields are filled asynchronously from the server, so the wait keys on the name matching
        // the fixture channel.
        Wait.until("the channel loaded", () -> channel.getChannelName().equals(name.getText().toString()));
        assertEquals(channel.getChannelId(), id.getText().toString());
        // The channel id is shown but cannot be edited.
        assertFalse(id.isEnabled());
        assertEquals("About this channel", description.getText().toString());
        // Menu item 2 is the content-picking source, given a file Uri rather than a bitmap extra.
        choosePhoto(edit, 2, Intent.ACTION_GET_CONTENT, false);

        // Each required field is emptied in turn to check that Done stops on it with a "Required"
        // error.
        name.setText("");
        done.performClick();
        assertEquals("Required", name.getError().toString());
        name.setText("Renamed");
        description.setText("");
        done.performClick();
        assertEquals("Required", description.getError().toString());
        description.setText("New words");
        ((CheckBox) edit.findViewById(R.id.checkChannel)).setChecked(true);
        // Holds the save of this channel open, so the screen stays in its busy state for the loop
        // below.
        CompletableFuture<Void> save = ParseReset.holdNextRequest("classes/Channel/");
        done.performClick();
        // A progress dialog covers the photo upload and the save, so Done can't be tapped again meanwhile.
        for (int i = 0; i < 20; i++) {
            // On every one of the 20 steps, the latest dialog is a showing ProgressDialog while
            // the save is held.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            Wait.step();
        }
        // Releasing the held save lets the screen finish, dismiss the dialog and start the channel
        // list.
        save.complete(null);
        Wait.until("the edit screen done", edit::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(BroadcastChannelList.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        Channel saved = channel(channel.getObjectId());
        assertEquals("Renamed", saved.getChannelName());
        assertEquals("New words", saved.getDescription());
        // The ticked box gives a channel that is not searchable, as in creation.
        assertFalse(saved.getSearchable());
        assertTrue(saved.getPhoto().getData().length > 3);
    }

    static View row(ListView feed, int position) {
        // A null convertView makes the adapter build a new row from its current data, so checks
        // and clicks do not depend on which rows the ListView has laid out; the view returned is
        // not the one on screen.
        return feed.getAdapter().getView(position, null, feed);
    }

    @Test
    public void feedPagesPendingAndApprovedPostsApprovesDeclinesAndKeepsTheCache() throws Exception {
        Channel channel = Fixtures.newChannel(Fixtures.signIn("Owner", true).getObjectId(), false);
        // Five approved posts plus two pending ones are more than the first page of at least five,
        // so the rest must be paged in.
        for (int i = 1; i <= 5; i++) post(channel, "Old " + i, true, null);
        final BroadcastMessage declined = post(channel, "Decline me", false, null);
        final BroadcastMessage approved = post(channel, "Approve me", false, null);

        BroadcastChannelView feed = openFeed();
        final ListView list = (ListView) feed.findViewById(R.id.lstMessages);
        Wait.until("the first page", () -> list.getAdapter().getCount() >= 5);
        // Scrolling to position 4 reaches the end of the first page and pulls in the older posts.
        list.setSelection(4);
        Wait.until("all seven posts, the older ones paged in", () -> list.getAdapter().getCount() == 7);
        // Pending posts come first, newest first, so the later pending post is at 0 and shows the
        // approve panel, while the oldest approved post at 6 shows the bottom panel.
        assertEquals("Approve me", text(row(list, 0), R.id.txtMessage));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.llApprovePanel).getVisibility());
        assertEquals(View.VISIBLE, row(list, 6).findViewById(R.id.llbottomPanel).getVisibility());

        // Row 1 is the earlier pending post; declining it marks it declined on the server and
        // drops it from the list, 7 to 6.
        row(list, 1).findViewById(R.id.btnDecline).performClick();
        Wait.until("declined on the server", () -> ParseQuery.getQuery(BroadcastMessage.class).get(declined.getObjectId()).getIsDeclined());
        Wait.until("the declined post gone", () -> list.getAdapter().getCount() == 6);
        // Approving the remaining pending post keeps it at the top, now with the bottom panel that
        // approved posts show.
        row(list, 0).findViewById(R.id.btnApprove).performClick();
        Wait.until("approved on the server", () -> ParseQuery.getQuery(BroadcastMessage.class).get(approved.getObjectId()).getIsApproved());
        Wait.until("the approved post back on top", () -> list.getAdapter().getCount() == 6 && "Approve me".equals(text(row(list, 0), R.id.txtMessage))
                && row(list, 0).findViewById(R.id.llbottomPanel).getVisibility() == View.VISIBLE);

        // Reopened with the same intent, the feed has the six posts at once, with no wait, so the
        // moderated state is kept locally.
        BroadcastChannelView again = (BroadcastChannelView) AppDriver.start(feed.getIntent());
        assertEquals(6, ((ListView) again.findViewById(R.id.lstMessages)).getAdapter().getCount());
    }

    @Test
    public void feedOpenedWithOnlyItsNewestPostCachedPagesInTheOlderOne() throws Exception {
        Channel channel = Fixtures.newChannel(Fixtures.signIn("Owner", true).getObjectId(), false);
        post(channel, "Older", true, null);
        BroadcastMessage newest = post(channel, "Newest", true, null);
        // The cached copy is given the server's update time before it is pinned, so only the
        // newest post is in the local store.
        newest.setDateUpdated(newest.getUpdatedAt());
        new MessageBroadcast(newest).pin();

        // The quiet refresh of newer posts is still running when the cached post is laid out.
        CompletableFuture<Void> refresh = ParseReset.holdNextRequest("classes/Channel_Message");
        final ListView list = (ListView) AppDriver.start(Fixtures.feedIntent(BroadcastChannelView.class, channel)).findViewById(R.id.lstMessages);
        Wait.until("the cached post laid out", () -> list.getChildCount() == 1);
        refresh.complete(null);
        // After the refresh is released, the older post is paged in below the cached one.
        Wait.until("the older post paged in", () -> list.getAdapter().getCount() == 2);
        assertEquals("Older", text(row(list, 1), R.id.txtMessage));
    }

    static void pulse(BroadcastMessage message, ParseObject row) throws ParseException {
        // Ties a pulse row to a post by its message id and channel id, then saves it to the server
        // right away.
        row.put("messageID", message.getMessageId());
        row.put("channelID", message.getChannelId());
        row.save();
    }

    @Test
    public void feedPulseGraphsOrNoPulseShareRebroadcastAndTheStarters() throws Exception {
        String owner = Fixtures.signIn("Owner", true).getObjectId();
        Channel channel = Fixtures.newChannel(owner, false);
        final BroadcastMessage quiet = post(channel, "Nobody reacted", true, null);
        BroadcastMessage liked = post(channel, "Everybody reacted", true, null);
        // Three mood votes from random profile ids through the cloud function: value 1 twice,
        // value 2 once.
        for (int mood : new int[]{1, 1, 2}) {
            ParseCloud.callFunction("updateMood", new HashMap<>(Map.of("messageId", liked.getMessageId(), "profileId", UUID.randomUUID().toString(), "mood", mood)));
        }
        // Four share pulses, two of them from the same package, plus one rebroadcast pulse below.
        for (String app : new String[]{"com.facebook.katana", "com.whatsapp", "com.whatsapp", "org.other"}) {
            ParseObject share = new Pulse();
            share.put(Pulse.APP_PACKAGE, app);
            pulse(liked, share);
        }
        pulse(liked, new PulseRebroadcast());

        final BroadcastChannelView feed = openFeed();
        final ListView list = (ListView) feed.findViewById(R.id.lstMessages);
        Wait.until("both posts", () -> list.getAdapter().getCount() == 2);
        // Row 0 is the post with reactions, since the newer post is listed first.
        final View likedRow = row(list, 0);
        likedRow.findViewById(R.id.btnPulse).performClick();
        Wait.until("the pulse panel", () -> likedRow.findViewById(R.id.rlPulse).getVisibility() == View.VISIBLE);
        // The rebroadcast count is the single PulseRebroadcast row saved above.
        assertEquals("1", text(likedRow, R.id.txtReb));
        // Each bar stands on its icon. Moods: happy 2, sad 1; shares: facebook, twitter, google, whatsapp 2, other.
        Bitmap moods = Fixtures.draw(likedRow.findViewById(R.id.grSmiley), 200, 200);
        // Each graph is drawn to a 200 by 200 bitmap and sampled: a colored pixel where a bar
        // stands, a fully transparent 0 above the shorter bar.
        assertEquals(0xFFF9A825, moods.getPixel(50, 150));
        assertEquals(0xFF5E35B1, moods.getPixel(150, 150));
        assertEquals(0, moods.getPixel(150, 70));
        Bitmap shares = Fixtures.draw(likedRow.findViewById(R.id.grShare), 200, 200);
        // The bar at x 140 is the one for the package with two shares.
        assertEquals(0xFF25D366, shares.getPixel(140, 150));
        assertEquals(0, shares.getPixel(60, 70));
        // A row that held no figures, bound to the post whose pulse is shown, loads that post's figures.
        final View fresh = list.getAdapter().getView(0, null, list);
        Wait.until("the figures in a new row", () -> "1".equals(text(fresh, R.id.txtReb)));

        final View quietRow = row(list, 1);
        quietRow.findViewById(R.id.btnPulse).performClick();
        Wait.until("the no-pulse text", () -> quietRow.findViewById(R.id.errorText).getVisibility() == View.VISIBLE);
        // A post with no reactions shows the no-pulse text instead of graphs.
        assertTrue(text(quietRow, R.id.errorText).startsWith("Sorry, there is no pulse"));

        // A row recycled for the other post while its pulse loads keeps that post's panel; the reply closes the pulse.
        // The pulse is closed on the list's own row once it has loaded the figures (a new row would load them again).
        Wait.until("the list's row loaded", () -> "1".equals(text(list.getChildAt(0), R.id.txtReb)));
        list.getChildAt(0).findViewById(R.id.btnPulse).performClick();
        final View recycled = row(list, 0);
        // Holds the pulse count reply so that the row can be rebound while the request is still
        // open.
        CompletableFuture<Void> reply = ParseReset.holdNextRequest("functions/pulseCount");
        recycled.findViewById(R.id.btnPulse).performClick();
        // The row is reused for the quiet post at position 1 before the reply arrives.
        list.getAdapter().getView(1, recycled, list);
        reply.complete(null);
        // The progress bar hidden on a freshly built row 0 shows the reply has been handled.
        Wait.until("the reply taken", () -> row(list, 0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The late reply does not draw graphs into the reused row; that row keeps the quiet post's
        // no-pulse text, and post 0's pulse ends up closed.
        assertEquals(View.GONE, recycled.findViewById(R.id.rlPulse).getVisibility());
        assertTrue(text(recycled, R.id.errorText).startsWith("Sorry, there is no pulse"));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.flPulse).getVisibility());

        // WhatsApp is installed.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        // Registering an activity for that package, with a send filter for plain text, makes the
        // package manager resolve the share intent.
        shadowOf(feed.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(feed.getPackageManager()).addIntentFilterForActivity(whatsapp, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        row(list, 1).findViewById(R.id.button_whatsappShareBroadcast).performClick();
        Intent shared = shadowOf(feed).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        // The share goes straight to that package with the post text, and a Pulse row for the post
        // is recorded on the server.
        assertEquals("Nobody reacted", shared.getStringExtra(Intent.EXTRA_TEXT));
        Wait.until("the share pulse", () -> ParseQuery.getQuery(Pulse.class).whereEqualTo("messageID", quiet.getMessageId()).count() == 1);

        row(list, 1).findViewById(R.id.btnRebroadcast).performClick();
        // Rebroadcast asks which channel to use through SelectChannel, started for a result.
        Intent select = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(SelectChannel.class.getName(), select.getComponent().getClassName());
        final Channel other = Fixtures.newChannel(owner, false);
        // The result carries the post position and the target channel's id and name, as
        // SelectChannel would return them.
        shadowOf(feed).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra(SelectChannel.MESSAGE_POSITION, 1)
                .putExtra(SelectChannel.CHANNEL_ID, other.getObjectId()).putExtra(SelectChannel.CHANNEL_NAME, other.getChannelName()));
        // The copy keeps the original message_id and is saved already approved in the target
        // channel.
        Wait.until("the copy in the other channel", () -> ParseQuery.getQuery(BroadcastMessage.class).whereEqualTo("channel_id", other.getObjectId())
                .whereEqualTo("message_id", quiet.getMessageId()).whereEqualTo("is_approved", true).count() == 1);

        feed.findViewById(R.id.btnCreateMessage).performClick();
        Intent compose = shadowOf(feed).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), compose.getComponent().getClassName());
        // The compose screen gets the channel objectId and author access turned on.
        assertEquals(channel.getObjectId(), compose.getStringExtra(BroadcastChannelList.OBJECT_ID));
        assertTrue(compose.getBooleanExtra(AuthorChannelActivity.AUTHOR_ACCESS, false));
        shadowOf(feed).clickMenuItem(R.id.channel_authors);
        Intent authors = shadowOf(feed).getNextStartedActivity();
        assertEquals(ChannelAuthorList.class.getName(), authors.getComponent().getClassName());
        // The authors list is identified by the channel name rather than its objectId.
        assertEquals(channel.getChannelName(), authors.getStringExtra(BroadcastChannelList.CHANNEL_NAME));
    }
}
