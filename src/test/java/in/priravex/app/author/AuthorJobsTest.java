/*
 * Checks the author features against the server: which feed an authored channel opens, the author
 * feed's rows and actions, how a reused feed row shows pulse figures, and the owner's Authors
 * screen with its roles, deactivation, removal and invites. Each test signs a user in, saves its
 * channels, authors and posts with Fixtures and newAuthor, then starts screens with AppDriver and
 * taps them. Rows are found by the text they show, and row and the other waits poll with
 * Wait.until, which fails after 30 seconds. Results that Robolectric does not pass between
 * activities started apart are handed back with receiveResult. Server state is read back through
 * ParseQuery.
 */
package in.priravex.app.author;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.Wait;
import in.priravex.app.author.models.Author;
import in.priravex.app.broadcast.BroadcastChannelView;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.listen.SelectChannel;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.PulseRebroadcast;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import static in.priravex.app.Fixtures.newChannel;
import static in.priravex.app.Fixtures.newProfile;
import static in.priravex.app.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS D1-D4: authored channels, the author feed, managing and inviting authors, against the server. */
@RunWith(RobolectricTestRunner.class)
public class AuthorJobsTest {
    /**
     * Ends Parse after each test so that no state carries over to the next.
     */
    @Rule
    public ParseReset parseReset = new ParseReset();

    /**
     * Two tests turn on the real spinner selection; clearing it after every test gives the others
     * Robolectric's default.
     */
    @After
    public void realSpinnerOff() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Saves an Author row linking the profile to the channel, active, with the admin flag as
     * given; the save blocks until the server answers.
     */
    static Author newAuthor(String profileId, String channelId, boolean admin) throws ParseException {
        Author author = new Author();
        author.setProfileId(profileId);
        author.setChannelId(channelId);
        author.setIsAdmin(admin);
        author.setIsActive(true);
        author.save();
        return author;
    }

    /** The row of a list that shows this text, once the list has drawn it. */
    static View row(final ListView list, final String text) throws Exception {
        // A one-slot array, so that the lambda can hand the row out.
        final View[] found = new View[1];
        Wait.until("a row with " + text, () -> {
            // getChildCount counts only the rows the list has laid out, so a row that is not drawn
            // never matches; when several match, the last one wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    static boolean shows(View view, String text) {
        // A hidden view and everything under it never match.
        if (!view.isShown()) return false;
        // Only an exact match of a TextView's whole text counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    static Intent nextStarted(Activity activity) {
        // Takes the oldest intent the activity started and not yet read, so each call uses one up;
        // none left fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The Listen tab's menu item "Authored channels", as a logged-in user reaches it. */
    static Activity authoredChannels() throws Exception {
        // The Listen tab is started directly, as for a user who is already signed in, without
        // going through Splash.
        Activity listen = AppDriver.start(new Intent(AppDriver.app(), ListenChannelList.class));
        shadowOf(listen).clickMenuItem(R.id.authored_channels);
        // Fixtures.started drains the queue and keeps the last intent for AuthorChannelActivity;
        // with none, start fails on the null intent.
        return AppDriver.start(Fixtures.started(listen, AuthorChannelActivity.class));
    }

    /** Taps the row of this channel and gives the screen it starts. */
    static Intent open(Activity authored, Channel channel) throws Exception {
        ListView list = (ListView) authored.findViewById(R.id.listViewChannel);
        View row = row(list, channel.getChannelName());
        // The child index is passed as the position, which matches the adapter position only while
        // the first row on screen is row 0.
        list.performItemClick(row, list.indexOfChild(row), 0);
        return nextStarted(authored);
    }

    @Test
    public void authoredChannelsOpenTheOwnerFeedForAnAdminAndTheAuthorFeedOtherwise() throws Exception {
        // Asha is admin of one channel, plain author of a second, and plain author of a third
        // channel whose photo field is removed.
        Profile me = Fixtures.signIn("Asha", true);
        Channel adminOf = newChannel("owner", false);
        Channel writerOf = newChannel("owner", false);
        newAuthor(me.getObjectId(), adminOf.getObjectId(), true);
        newAuthor(me.getObjectId(), writerOf.getObjectId(), false);
        Channel photoless = newChannel("owner", false);
        photoless.remove(Channel.PROFILE_PHOTO);
        photoless.save();
        newAuthor(me.getObjectId(), photoless.getObjectId(), false);

        Activity authored = authoredChannels();
        Intent owner = open(authored, adminOf);
        assertEquals(BroadcastChannelView.class.getName(), owner.getComponent().getClassName());
        // The admin's channel opens BroadcastChannelView with the channel's id.
        assertEquals(adminOf.getObjectId(), owner.getStringExtra("object_id"));
        Intent feed = open(authored, writerOf);
        assertEquals(AuthorChannelView.class.getName(), feed.getComponent().getClassName());
        assertEquals(writerOf.getObjectId(), feed.getStringExtra("object_id"));
        // The default is true, so this holds only when the intent carries is_admin set to false.
        assertFalse(feed.getBooleanExtra("is_admin", true));

        Intent noPhoto = open(authored, photoless);
        // With no photo the intent carries no image, and the feed still shows the channel's name
        // as its title.
        assertNull(noPhoto.getStringExtra("channel_image"));
        assertEquals(photoless.getChannelName(), ((TextView) AppDriver.start(noPhoto).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void authorFeedShowsPendingPostsAndPostsForApproval() throws Exception {
        // Ravi writes for a channel owned by someone else and owns "mine", the target of the
        // rebroadcast below; one post is approved and one waits.
        Profile me = Fixtures.signIn("Ravi", true);
        Profile owner = newProfile("Owner");
        Channel channel = newChannel(owner.getObjectId(), false);
        Channel mine = newChannel(me.getObjectId(), false);
        newAuthor(me.getObjectId(), channel.getObjectId(), false);
        BroadcastMessage approved = Fixtures.post(channel, "Approved news " + UUID.randomUUID(), true, null);
        String pending = "Pending news " + UUID.randomUUID();
        Fixtures.post(channel, pending, false, null);

        Activity feed = AppDriver.start(open(authoredChannels(), channel));
        ListView list = (ListView) feed.findViewById(R.id.lstMessages);
        View waiting = row(list, pending);
        // The waiting post is marked and offers no Share.
        assertTrue(shows(waiting, "Waiting for approval"));
        assertFalse(shows(waiting, "Share"));

        View news = row(list, approved.getMessage());
        news.findViewById(R.id.btnShare).performClick();
        // Share opens a dialog; dismissing it keeps it from being mistaken for a later dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        news.findViewById(R.id.btnRebroadcast).performClick();
        // Rebroadcast asks SelectChannel for a target, and the reply below carries back the same
        // message position with mine's id and name.
        Intent select = nextStarted(feed);
        assertEquals(SelectChannel.class.getName(), select.getComponent().getClassName());
        shadowOf(feed).receiveResult(select, Activity.RESULT_OK, new Intent()
                .putExtra(SelectChannel.MESSAGE_POSITION, select.getIntExtra(SelectChannel.MESSAGE_POSITION, -1))
                .putExtra(SelectChannel.CHANNEL_ID, mine.getObjectId()).putExtra(SelectChannel.CHANNEL_NAME, mine.getChannelName()));
        final ParseQuery<BroadcastMessage> copy = ParseQuery.getQuery(BroadcastMessage.class)
                .whereEqualTo("channel_id", mine.getObjectId()).whereEqualTo("message_id", approved.getMessageId());
        // The copy is a BroadcastMessage row in mine with the original's message_id.
        Wait.until("the rebroadcast copy", () -> copy.count() == 1);

        // The row is found again, since the list may have redrawn since the last lookup.
        View pulse = row(list, approved.getMessage());
        pulse.findViewById(R.id.btnPulse).performClick();
        final TextView rebroadcasts = (TextView) row(list, approved.getMessage()).findViewById(R.id.txtReb);
        // After the one rebroadcast above the pulse shows 1.
        Wait.until("the pulse", () -> rebroadcasts.isShown() && "1".equals(rebroadcasts.getText().toString()));

        feed.findViewById(R.id.btnCreateMessage).performClick();
        Intent compose = nextStarted(feed);
        // The default is true, so the compose screen must be told is_admin false.
        assertFalse(compose.getBooleanExtra("is_admin", true));
        Activity message = AppDriver.start(compose);
        String post = "My post " + UUID.randomUUID();
        ((TextView) message.findViewById(R.id.etMessage)).setText(post);
        shadowOf(message).clickMenuItem(R.id.action_send);
        // Confirms the send in the alert that the send menu item opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ParseQuery<BroadcastMessage> saved = ParseQuery.getQuery(BroadcastMessage.class).whereEqualTo("message", post);
        Wait.until("the post saved", () -> saved.count() == 1);
        // A plain author's post is saved unapproved.
        assertFalse(saved.getFirst().getIsApproved());
        final ParseQuery<ParseObject> notice = ParseQuery.getQuery("Inbox_Message").whereEqualTo("To", owner.getObjectId())
                .whereEqualTo("InboxType", "Notification_Approval_Content");
        // The channel's owner gets one approval notice in Inbox_Message.
        Wait.until("the approval notice", () -> notice.count() == 1);
        Wait.until("the post sent back", message::isFinishing);
        // The compose screen's result is handed to the feed by hand, as the two were started
        // apart.
        shadowOf(feed).receiveResult(compose, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
        // The new post shows in the feed as waiting.
        assertTrue(shows(row(list, post), "Waiting for approval"));
    }

    /**
     * Saves times PulseRebroadcast rows for the message, one blocking save each: 1 for once, 2 for
     * twice below, so the figures tell the two apart.
     */
    static void rebroadcast(BroadcastMessage message, int times) throws ParseException {
        for (int i = 0; i < times; i++) {
            PulseRebroadcast rebroadcast = new PulseRebroadcast();
            rebroadcast.setMessageID(message.getMessageId());
            rebroadcast.save();
        }
    }

    @Test
    public void authorFeedRowShowsThePulseOfTheMessageItShowsWhenReused() throws Exception {
        Profile me = Fixtures.signIn("Kiran", true);
        Channel channel = newChannel(newProfile("Owner").getObjectId(), false);
        newAuthor(me.getObjectId(), channel.getObjectId(), false);
        BroadcastMessage once = Fixtures.post(channel, "Once " + UUID.randomUUID(), true, null);
        BroadcastMessage twice = Fixtures.post(channel, "Twice " + UUID.randomUUID(), true, null);
        rebroadcast(once, 1);
        rebroadcast(twice, 2);

        Activity feed = AppDriver.start(open(authoredChannels(), channel));
        final ListView list = (ListView) feed.findViewById(R.id.lstMessages);
        final View onceRow = row(list, once.getMessage());
        final View twiceRow = row(list, twice.getMessage());
        Adapter adapter = list.getAdapter();

        // A row opens the first pulse and is reused for the other message before the reply comes.
        final View reused = adapter.getView(list.getPositionForView(onceRow), null, list);
        reused.findViewById(R.id.btnPulse).performClick();
        // Rebinding the row to the other message while the first pulse reply is still pending is
        // the case under test.
        adapter.getView(list.getPositionForView(twiceRow), reused, list);
        // The reply may be drawn into the tapped row or into the list's own row for the same
        // message, so either counts.
        Wait.until("the first pulse", () -> "1".equals(text(reused, R.id.txtReb)) || "1".equals(text(onceRow, R.id.txtReb)));
        // The reused row, now showing twice, keeps its pulse closed and does not take once's
        // figure.
        assertEquals(View.GONE, reused.findViewById(R.id.rlPulse).getVisibility());
        assertFalse("1".equals(text(reused, R.id.txtReb)));

        // A row that holds the first pulse, reused for the other message with its pulse shown, shows the other's figures.
        final View held = adapter.getView(list.getPositionForView(onceRow), null, list);
        // once's pulse stays open from the tap above, so a new row for it shows 1 without another
        // tap.
        Wait.until("the first pulse in a new row", () -> "1".equals(text(held, R.id.txtReb)));
        twiceRow.findViewById(R.id.btnPulse).performClick();
        Wait.until("the second pulse", () -> "2".equals(text(twiceRow, R.id.txtReb)));
        // held is rebound to twice, whose pulse is open, and must then show 2 with its pulse panel
        // visible.
        adapter.getView(list.getPositionForView(twiceRow), held, list);
        Wait.until("the second pulse in that row", () -> "2".equals(text(held, R.id.txtReb)));
        assertEquals(View.VISIBLE, held.findViewById(R.id.rlPulse).getVisibility());
    }

    /** The owner's feed as My channels opens it, then its menu item "Authors". */
    static Activity authorsOf(Channel channel) throws Exception {
        // Opens the owner's feed with the same extras as the My channels list.
        Activity feed = AppDriver.start(Fixtures.feedIntent(BroadcastChannelView.class, channel));
        shadowOf(feed).clickMenuItem(R.id.channel_authors);
        return AppDriver.start(nextStarted(feed));
    }

    /**
     * A fresh copy from the server, so the assertions see the saved state and not the local
     * object.
     */
    static Author author(Author author) throws ParseException {
        return ParseQuery.getQuery(Author.class).get(author.getObjectId());
    }

    /** Taps the row until its actions show (one flag is shared by all rows, so a tap may first close). */
    static View open(View row) throws Exception {
        // At most two taps, stopping as soon as the actions show; each tap is followed by a step
        // so that the row can redraw.
        for (int tap = 0; tap < 2 && !row.findViewById(R.id.actionLayout).isShown(); tap++) {
            row.findViewById(R.id.parentlayout).performClick();
            Wait.step();
        }
        return row;
    }

    /** Opens the row and taps the button; in the dialog that opens, types the reason if any and confirms. */
    static void act(View row, int button, String reason) throws Exception {
        open(row).findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The reason is typed only when given; activating and removing are called with none.
        if (reason != null) ((EditText) dialog.findViewById(R.id.edtInactive)).setText(reason);
        // btnInactive confirms in each of these dialogs.
        dialog.findViewById(R.id.btnInactive).performClick();
    }

    static void waitQuiet() throws Exception {
        // Also passes when no dialog has been shown at all.
        Wait.until("no dialog", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ownerSetsRolesDeactivatesActivatesAndRemovesAuthors() throws Exception {
        // A pick as from the drop-down: the spinner lays out the row it shows, then tells its listener.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Profile me = Fixtures.signIn("Meena", true);
        Channel channel = newChannel(me.getObjectId(), false);
        Author arun = newAuthor(newProfile("Arun").getObjectId(), channel.getObjectId(), false);
        Author bela = newAuthor(newProfile("Bela").getObjectId(), channel.getObjectId(), false);

        Activity screen = authorsOf(channel);
        final ListView list = (ListView) screen.findViewById(R.id.listViewAuthors);
        ((Spinner) open(row(list, "Arun")).findViewById(R.id.contentSpinner)).setSelection(1);
        // Index 1 is the "admin" choice, as the spinner check below shows.
        Wait.until("Arun made admin", () -> author(arun).getIsAdmin());
        waitQuiet();
        // Opening Bela's row must not save a role for her; she stays non-admin.
        open(row(list, "Bela"));
        waitQuiet();
        assertFalse(author(bela).getIsAdmin());
        assertEquals("admin", ((Spinner) row(list, "Arun").findViewById(R.id.contentSpinner)).getSelectedItem());
        assertEquals("user", ((Spinner) row(list, "Bela").findViewById(R.id.contentSpinner)).getSelectedItem());

        // Deactivation stores the reason on the author row and marks the row Inactive.
        act(row(list, "Bela"), R.id.deactivateBtn, "Off topic");
        Wait.until("Bela deactivated", () -> "Bela has been Deactivated as Author".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(author(bela).getIsActive());
        assertEquals("Off topic", author(bela).getReason());
        assertTrue(shows(row(list, "Bela"), "Inactive"));

        // The same button on an inactive author activates them again, with no reason.
        act(row(list, "Bela"), R.id.deactivateBtn, null);
        Wait.until("Bela activated", () -> "Bela has been Activated as Author".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(author(bela).getIsActive());
        assertTrue(shows(row(list, "Bela"), "Active"));

        act(row(list, "Arun"), R.id.removeBtn, null);
        final ParseQuery<Author> arunRow = ParseQuery.getQuery(Author.class).whereEqualTo("objectId", arun.getObjectId());
        Wait.until("Arun removed", () -> arunRow.count() == 0);
        // The list shrinks to Bela's row alone once Arun's row is deleted on the server.
        Wait.until("Arun's row gone", () -> list.getCount() == 1 && shows(list.getChildAt(0), "Bela"));

        // A row reused for an author without a photo drops the photo it showed for the placeholder.
        View reused = list.getChildAt(0);
        ImageView photo = (ImageView) reused.findViewById(R.id.photoButton);
        Drawable someonesPhoto = new ColorDrawable(Color.RED);
        photo.setImageDrawable(someonesPhoto);
        list.getAdapter().getView(0, reused, list);
        // The adapter replaces the drawable that was shown before, so a reused row never keeps
        // someone else's photo.
        assertNotSame(someonesPhoto, photo.getDrawable());
    }

    @Test
    public void twoRolesPickedAtOnceSaveEachRowsOwnRole() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Profile me = Fixtures.signIn("Meena", true);
        Channel channel = newChannel(me.getObjectId(), false);
        Author arun = newAuthor(newProfile("Arun").getObjectId(), channel.getObjectId(), false);
        // Bela starts as admin, so both picks below change a role.
        Author bela = newAuthor(newProfile("Bela").getObjectId(), channel.getObjectId(), true);

        Activity screen = authorsOf(channel);
        ListView list = (ListView) screen.findViewById(R.id.listViewAuthors);
        Spinner arunRole = (Spinner) open(row(list, "Arun")).findViewById(R.id.contentSpinner);
        Spinner belaRole = (Spinner) open(row(list, "Bela")).findViewById(R.id.contentSpinner);
        // Dialogs already shown are counted so that only the two saves' dialogs are checked.
        final int shownBefore = ShadowDialog.getShownDialogs().size();
        // Both picks are made before either save answers.
        arunRole.setSelection(1);
        belaRole.setSelection(0);
        // Each row saves its own pick: Arun becomes admin and Bela stops being one.
        Wait.until("both roles saved", () -> author(arun).getIsAdmin() && !author(bela).getIsAdmin());
        Wait.until("both saves' dialogs closed", () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (Dialog dialog : shown.subList(shownBefore, shown.size())) if (dialog.isShowing()) return false;
            // Exactly two new dialogs, one per save, both closed.
            return shown.size() == shownBefore + 2;
        });
    }

    /** Types the number into the invite dialog and sends it; gives the toast that answers. */
    static String invite(Dialog dialog, String number) throws Exception {
        // A null number keeps the text already in the field, such as a picked contact's number.
        if (number != null) ((EditText) dialog.findViewById(R.id.edtNumber)).setText(number);
        // Reset so that the wait sees only the toast answering this send.
        ShadowToast.reset();
        dialog.findViewById(R.id.btnInactive).performClick();
        Wait.until("the reply", () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(dialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** The menu item "Invite author" and its dialog. */
    static Dialog inviteDialog(Activity screen) {
        // The "Invite author" item has the id action_settings.
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void inviteAnswersEveryCodeByNumberOrPickedContact() throws Exception {
        Fixtures.signIn("Meena", true);
        Channel channel = newChannel("owner", false);
        Profile guest = newProfile("Guest");
        Profile writer = newProfile("Writer");
        Profile friend = newProfile("Friend");
        Activity screen = authorsOf(channel);
        // With no authors yet the screen shows an empty panel with its own invite button.
        Wait.until("the empty panel", () -> screen.findViewById(R.id.btnInvite) != null && screen.findViewById(R.id.btnInvite).isShown());
        screen.findViewById(R.id.btnInvite).performClick();
        // "1234" belongs to no profile.
        assertEquals("The number you are trying to invite is not on Priravex.", invite(ShadowDialog.getLatestDialog(), "1234"));

        // substring(3) drops "+91"; the reply shows the full number, so the dialog puts the code
        // back.
        String number = guest.getNumber().substring(3);
        assertEquals(guest.getNumber() + " Sending Authoring invite on " + channel.getChannelName() + " channel",
                invite(inviteDialog(screen), number));
        final ParseQuery<ParseObject> invitation = ParseQuery.getQuery("Inbox_Message").whereEqualTo("To", guest.getObjectId())
                .whereEqualTo("InboxType", "Invitation_Author_Channel").whereEqualTo("Channel_Id", channel.getObjectId());
        // Exactly one invitation row for the guest and this channel.
        assertEquals(1, invitation.count());
        assertEquals("Author invitation already sent for this number, acceptance pending", invite(inviteDialog(screen), number));
        newAuthor(writer.getObjectId(), channel.getObjectId(), false);
        // A profile that is already an author is refused.
        assertEquals("The Author is already present in your channel", invite(inviteDialog(screen), writer.getNumber().substring(3)));

        String friendNumber = friend.getNumber();
        Dialog picked = pickContact(screen, friendNumber);
        // A picked "+91" number fills the field without its code.
        assertEquals(friendNumber.substring(3), ((EditText) picked.findViewById(R.id.edtNumber)).getText().toString());
        assertTrue(invite(picked, null).startsWith(friendNumber + " Sending"));

        // Dashes go with the dialog's own code; a number of another code keeps its code, digit for digit.
        Profile dashed = newProfile("Dashed");
        String digits = dashed.getNumber().substring(3);
        // For example "+91 98765-43210" must fill the field with the ten digits 9876543210.
        picked = pickContact(screen, "+91 " + digits.substring(0, 5) + "-" + digits.substring(5));
        assertEquals(digits, ((EditText) picked.findViewById(R.id.edtNumber)).getText().toString());
        assertTrue(invite(picked, null).startsWith(dashed.getNumber() + " Sending"));
        Profile abroad = newProfile("Abroad");
        abroad.setNumber("+1" + Fixtures.newNumber());
        abroad.save();
        picked = pickContact(screen, abroad.getNumber());
        // A "+1" number fills the field whole, code included.
        assertEquals(abroad.getNumber(), ((EditText) picked.findViewById(R.id.edtNumber)).getText().toString());
        assertTrue(invite(picked, null).startsWith(abroad.getNumber() + " Sending"));
    }

    /** Picks, from the invite dialog, a contact with this number; gives the dialog that opens with it. */
    static Dialog pickContact(Activity screen, final String number) {
        inviteDialog(screen).findViewById(R.id.button_selectContact).performClick();
        Intent pick = nextStarted(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        final Uri contact = Uri.parse("content://com.android.contacts/data/7");
        // The stub cursor has one row, gives index 0 for every column and the number for every
        // string, and close does nothing.
        shadowOf(screen.getContentResolver()).setCursor(contact, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return number; }
            public void close() { }
        });
        // Answers the pick as the contacts app would, with the contact's uri as the data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        return ShadowDialog.getLatestDialog();
    }
}
