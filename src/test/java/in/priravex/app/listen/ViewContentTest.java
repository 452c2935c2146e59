/*
 * Robolectric tests of the full-message screen and of sharing, run over one channel that setUp
 * fills with five approved posts, each with a different media type. Each test opens the feed
 * through ListenTest's helpers and waits for the five rows, then taps a row or its buttons. open
 * starts the full message and waits for its detail list. The index constants are both the feed row
 * and the key in medias. cached gives the local path of a row's uploaded file, so tests can
 * compare bytes and URIs with what the app fetched.
 */
package in.priravex.app.listen;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.broadcast.ViewContent;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.Pulse;
import in.priravex.app.listen.models.PulseMood;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.utils.ApplicationPackageDetail;
import in.priravex.app.utils.BaseActionBarActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS B5 and B10: the full message of each media type, its mood and rebroadcast, and sharing each type. */
@RunWith(RobolectricTestRunner.class)
public class ViewContentTest {
    /**
     * Uploaded as both content and thumbnail of each file-backed media, and compared byte for byte
     * with the cached file.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGMwTpsJAAICATNWh+JUAAAAAElFTkSuQmCC");
    /** The media types by feed row, newest first, as setUp posts them. */
    private static final int[] ROWS = {1004, 1002, 1005, 1001, 1000};
    /**
     * Indexes into ROWS; they equal feed positions because the newest post is listed first.
     */
    private static final int LOCATION = 0, CONTACT = 1, AUDIO = 2, VIDEO = 3, IMAGE = 4;

    @Rule
    public ParseReset parseReset = new ParseReset();
    private Channel channel;
    /**
     * Filled by setUp with each row index and the Media posted for it.
     */
    private final Map<Integer, Media> medias = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        StartTest.newDevice();
        channel = Fixtures.newChannel("owner", false);
        // Posting from IMAGE down to LOCATION makes LOCATION the newest, so feed row i shows
        // ROWS[i]. Row 0 therefore holds type 1004.
        for (int row = IMAGE; row >= LOCATION; row--) {
            Media media = new Media();
            media.setType(ROWS[row]);
            if (row == CONTACT) {
                media.setContactName("Asha " + UUID.randomUUID().toString().substring(0, 8));
                // Two numbers, each after a prefix and a colon and joined by a semicolon. The
                // share test checks that both numbers reach the vCard.
                media.setContactNo("2:+91 98765 43210;1:022 2345 6789");
            } else if (row == LOCATION) {
                media.setLat(12.5);
                media.setLong(77.25);
                media.setAddress("MG Road");
                media.setLocationUrl("http://127.0.0.1:1337/places/icon.png?center=12.5,77.25");
            } else {
                // Image, audio and video each save the same bytes as a new file, used for both
                // content and thumbnail.
                ParseFile content = new ParseFile("content", PNG);
                content.save();
                media.setContentUrl(content);
                media.setThumbnailUrl(content);
            }
            Fixtures.post(channel, "Type " + ROWS[row], true, media);
            medias.put(row, media);
        }
    }

    /** Where the app keeps the file of a row's media once fetched. */
    private File cached(int row) {
        String url = medias.get(row).getContentUrl().getUrl();
        // The app's file name is the last path segment of the content URL, placed in a priravex
        // folder on external storage.
        return new File(Environment.getExternalStorageDirectory(), "priravex/" + url.substring(url.lastIndexOf('/') + 1));
    }

    private ListenChannelView feed() throws Exception {
        final ListenChannelView feed = ListenTest.openFeed(channel);
        // Waits until all five posts are in the adapter.
        Wait.until("the messages", () -> ListenTest.count(feed) == 5);
        return feed;
    }

    /** Taps a feed row and opens the full message it starts, once its media is in. */
    private static ViewContent open(ListenChannelView feed, int row) throws Exception {
        ListenTest.row(feed, R.id.lstMessages, row).performClick();
        final ViewContent view = (ViewContent) AppDriver.start(Fixtures.started(feed, ViewContent.class));
        Wait.until("the media", () -> ((ListView) view.findViewById(R.id.lstViewDetails)).getAdapter() != null);
        return view;
    }

    @Test
    public void fullMessageShowsEachMediaTakesMoodsAndRebroadcasts() throws Exception {
        final String me = Fixtures.signIn("Reader", true).getObjectId();
        final Channel mine = Fixtures.newChannel(me, false);
        // A follower of mine on this device; that follower's pushes show the rebroadcast.
        final String follower = Fixtures.followerOnThisDevice(mine);
        final String photo = medias.get(IMAGE).getMessageId();
        // A like given on another device; any feed caches the user's moods, and this one has none to show.
        Map<String, Object> like = new HashMap<>();
        like.put("messageId", photo);
        like.put("profileId", me);
        like.put("mood", 1);
        // Records mood 1, a like, for the photo directly on the server, as another device would.
        ParseCloud.callFunction("updateMood", like);
        // Opening any feed caches the user's moods; mine has no posts, so this only fills the
        // PulseMood cache.
        ListenTest.openFeed(mine);
        Wait.until("the moods cached", () -> ParseQuery.getQuery(PulseMood.class).fromLocalDatastore().whereEqualTo(PulseMood.PROFILE_ID, me).count() == 1);
        // Every MediaPlayer source reports a duration of 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ListenChannelView feed = feed();

        ViewContent view = open(feed, IMAGE);
        assertArrayEquals(PNG, Files.readAllBytes(cached(IMAGE).toPath()));
        assertNotNull(ListenTest.row(view, R.id.lstViewDetails, 0).findViewById(R.id.content_image));
        // The like recorded elsewhere shows as checked.
        assertTrue(((CheckBox) view.findViewById(R.id.rbLike)).isChecked());
        // Dislike must store mood false on the server and mood 2 on the cached feed row, and clear
        // the like box.
        view.findViewById(R.id.rbDislike).performClick();
        Wait.until("sad on the server", () -> ParseQuery.getQuery(PulseMood.class).whereEqualTo(PulseMood.MESSAGE_ID, photo)
                .whereEqualTo(PulseMood.PROFILE_ID, me).whereEqualTo(PulseMood.MOOD, false).count() == 1);
        Wait.until("sad in the cache", () -> ParseQuery.getQuery("MessageListen").fromLocalDatastore()
                .whereEqualTo("message_id", photo).whereEqualTo("mood", 2).count() == 1);
        assertFalse(((CheckBox) view.findViewById(R.id.rbLike)).isChecked());

        view.findViewById(R.id.btnRebroadcast).performClick();
        ListenTest.rebroadcastTo(view, mine, ViewContent.SELECT_CHANNEL);
        Wait.until("the copy in my channel", () -> ParseQuery.getQuery(BroadcastMessage.class).whereEqualTo("channel_id", mine.getObjectId())
                .whereEqualTo("message_id", photo).count() == 1);
        // The follower's push carries the copied post's text, Type 1000 for the image row.
        Wait.until("the push to my follower", () -> Fixtures.pushes(follower).toString().contains("Type 1000"));

        VideoView video = (VideoView) ListenTest.row(open(feed, VIDEO), R.id.lstViewDetails, 0).findViewById(R.id.videoView);
        // The video plays from the cached local file.
        assertEquals(Uri.fromFile(cached(VIDEO)).toString(), shadowOf(video).getVideoURIString());
        SeekBar audio = (SeekBar) ListenTest.row(open(feed, AUDIO), R.id.lstViewDetails, 0).findViewById(R.id.seekBar);
        // The seek bar's max equals the 3000 ms duration from the provider.
        assertEquals(3000, audio.getMax());
        view = open(feed, LOCATION);
        ListenTest.row(view, R.id.lstViewDetails, 0).findViewById(R.id.content_image).performClick();
        Intent map = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Tapping the location image opens a geo URI with the lat and long set in setUp.
        assertTrue(map.getDataString().startsWith("geo:12.5,77.25?q="));
    }

    @Test
    public void eachMediaTypeIsSharedAndTheAppGridSavesPulses() throws Exception {
        final String me = Fixtures.signIn("Reader", false).getObjectId();
        ListenTest.installApp("com.whatsapp");
        // Two share apps are installed; the grid's first page lists one of them, and See all lists
        // both.
        ListenTest.installApp("org.example.notes");
        ListenChannelView feed = feed();
        // The expected MIME type for each row index.
        String[] types = {"text/plain", "text/x-vcard", "audio/*", "video/*", "image/*"};
        for (int row = LOCATION; row <= IMAGE; row++) {
            ListenTest.row(feed, R.id.lstMessages, row).findViewById(R.id.button_whatsappShareBroadcast).performClick();
            Intent shared = shadowOf(feed).getNextStartedActivity();
            assertEquals("com.whatsapp", shared.getPackage());
            assertEquals(types[row], shared.getType());
            Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
            if (row == LOCATION) {
                assertEquals("https://www.google.com/maps/place/12.5,77.25", shared.getStringExtra(Intent.EXTRA_TEXT));
            } else if (row == CONTACT) {
                // The contact goes out as a vCard file whose path is in EXTRA_STREAM.
                String card = new String(Files.readAllBytes(new File(stream.getPath()).toPath()), "UTF-8");
                assertTrue(card, card.startsWith("BEGIN:VCARD") && card.contains("+91 98765 43210") && card.contains("022 2345 6789"));
            } else {
                // File media share the cached local file, not a server URL.
                assertEquals(Uri.fromFile(cached(row)), stream);
            }
        }

        // The app grid: the known apps and "See all", which lists every app.
        ListenTest.row(feed, R.id.lstMessages, IMAGE).findViewById(R.id.btnShare).performClick();
        // The first grid holds one app, with See all at position 1.
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grdShare);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("See all", ((ApplicationPackageDetail) grid.getAdapter().getItem(1)).getLabel());
        // See all opens a second dialog that lists both installed apps, in an order the test does
        // not rely on.
        grid.performItemClick(null, 1, 0);
        grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grdShare);
        assertEquals(2, grid.getAdapter().getCount());
        int notes = "org.example.notes".equals(((ApplicationPackageDetail) grid.getAdapter().getItem(0)).getPackageName()) ? 0 : 1;
        grid.performItemClick(null, notes, 0);
        Intent shared = shadowOf(feed).getNextStartedActivity();
        assertEquals("org.example.notes", shared.getPackage());
        assertEquals("image/*", shared.getType());
        // The five share-button taps and the one grid pick each save a Pulse naming the package
        // used.
        Wait.until("the pulses", () -> ParseQuery.getQuery(Pulse.class).whereEqualTo(Pulse.PROFILE_ID, me).whereEqualTo(Pulse.APP_PACKAGE, "com.whatsapp").count() == 5
                && ParseQuery.getQuery(Pulse.class).whereEqualTo(Pulse.PROFILE_ID, me).whereEqualTo(Pulse.APP_PACKAGE, "org.example.notes").count() == 1);
    }

    @Test
    public void severalImagesSharedWithoutWhatsAppAreRefused() throws Exception {
        ListenChannelView feed = feed();
        // As on a device, an intent that no app takes fails to start.
        shadowOf(AppDriver.app()).checkActivities(true);
        // shareMultipleImages isn't public, so reflection makes it callable and invokes it on the
        // feed with one image and a caption.
        Method share = BaseActionBarActivity.class.getDeclaredMethod("shareMultipleImages", ArrayList.class, String.class);
        share.setAccessible(true);
        share.invoke(feed, new ArrayList<>(Collections.singletonList(new ChannelMedia(medias.get(IMAGE)))), "Type 1000");
        assertEquals("Whatsapp not installed on device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feed).getNextStartedActivity());
    }

    @Test
    public void aContactMessageOpensAndItsAudioIsReleasedWhenTheFullMessageCloses() throws Exception {
        // Collects every MediaPlayer the app creates; the last one belongs to the audio screen.
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ListenChannelView feed = feed();
        // A contact is no media the full message shows: an empty row, then the text.
        assertEquals("Type 1002", ListenTest.text(open(feed, CONTACT), R.id.lstViewDetails, 1));

        ListenTest.row(feed, R.id.lstMessages, AUDIO).performClick();
        // Built through a controller so the test can drive pause, stop and destroy itself.
        ActivityController<ViewContent> audio = Robolectric.buildActivity(ViewContent.class, Fixtures.started(feed, ViewContent.class)).setup();
        Wait.until("the audio playing", () -> !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        // Closing the screen must release its player, which leaves it in END.
        audio.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }
}
