/*
 * Runs the pager's media pages and a contact fragment inside a bare FragmentActivity, against
 * records and files saved to the Parse backend under a ParseReset rule. The media helper saves a
 * Media row, uploading a ParseFile only when it is given a file name, and wraps the row in a
 * ChannelMedia. The cached helper predicts where a page stores its download, so waits can poll
 * that file's length instead of the page's internals. The first test walks the image, audio,
 * video, location and contact pages through downloading, playing and the intents they start. The
 * second test breaks the download's target in three ways and checks that no file is left and that
 * the progress dialog closes.
 */
package in.priravex.app.broadcast;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseReset;

import in.priravex.app.R;
import in.priravex.app.Wait;
import in.priravex.app.broadcast.adapters.MediaPagerAdapater;
import in.priravex.app.broadcast.fragments.ContactFragment;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.message.models.ChannelMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static in.priravex.app.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS F1: the media pages of MediaPagerAdapater and the contact page, in a host that shows them, with files on the server. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest {
    /**
     * JUnit applies this rule around each test in the class, and both tests save rows and files to
     * the backend inside it.
     */
    @Rule
    public ParseReset parseReset = new ParseReset();

    /**
     * Sets the type code, then saves the record; location and contact media pass null for both the
     * name and the bytes, so they get no content URL. The file is saved by itself first, so it is
     * already uploaded when the record that points at it is saved.
     */
    static ChannelMedia media(Media media, int type, String fileName, byte[] data) throws ParseException {
        media.setType(type);
        if (fileName != null) {
            ParseFile file = new ParseFile(fileName, data);
            file.save();
            media.setContentUrl(file);
        }
        media.save();
        return new ChannelMedia(media);
    }

    /** The file a page keeps in external storage for the media's URL. */
    static File cached(ChannelMedia media, String extension) {
        // Takes only the last path segment of the content URL, with the extension appended, and
        // places it in a fixed folder of external storage. For example, a URL ending in
        // /x_voice.ogg with ".ogg" gives a file named x_voice.ogg.ogg in that folder.
        return new File(Environment.getExternalStorageDirectory(), "priravex/" + new File(media.getContentUrl() + extension).getName());
    }

    @Test
    public void pagesDownloadAndShowImageAudioVideoLocationAndContact() throws Exception {
        // A real 32x32 PNG is encoded so that the image page can decode its download into a
        // drawable; the same bytes also serve as the map image.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final ChannelMedia image = media(new Media(), 1000, "photo.png", png.toByteArray());
        // The audio and video bytes are arbitrary and are never decoded: the player is fed through
        // ShadowMediaPlayer, and the video is only handed to another app. Their lengths of 3 and 2
        // are what the waits check.
        ChannelMedia audio = media(new Media(), 1005, "voice.ogg", new byte[]{7, 7, 7});
        ChannelMedia video = media(new Media(), 1001, "clip.mp4", new byte[]{9, 9});
        ChannelMedia map = media(new Media(), 1000, "map.png", png.toByteArray());
        Media place = new Media();
        place.setLat(12.5);
        place.setLong(77.25);
        // The static map image: here a file of the server, the size appended as the callers do.
        place.setLocationUrl(map.getContentUrl() + "?map=1");
        // With no file name the record has no content URL, so the page has only the coordinates
        // and the location URL to work from.
        ChannelMedia location = media(place, 1004, null, null);
        Media card = new Media();
        card.setContactName("Asha");
        // The entries are separated by ';' and each joins a kind to a number with ':'. The
        // assertions below expect two rows, the first labelled Mobile and holding the digits after
        // its colon.
        card.setContactNo("2:9876543210;1:0801234567");
        ChannelMedia contact = media(card, 1002, null, null);

        // setup() drives the activity through to resumed, so fragments can be attached right away;
        // the host holds the pager and also a separate box for the contact fragment.
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout root = new LinearLayout(host);
        ViewPager pager = new ViewPager(host);
        pager.setId(View.generateViewId());
        // The default offscreen limit of 1 would create only pages 0 and 1. A limit of 3 keeps all
        // four pages attached, which the four-children wait and the lookups across pages depend
        // on.
        pager.setOffscreenPageLimit(3);
        root.addView(pager, new LinearLayout.LayoutParams(480, 400));
        FrameLayout contactBox = new FrameLayout(host);
        contactBox.setId(View.generateViewId());
        root.addView(contactBox, new LinearLayout.LayoutParams(480, 400));
        host.setContentView(root);
        pager.setAdapter(new MediaPagerAdapater(host.getSupportFragmentManager(), new ArrayList<>(Arrays.asList(image, audio, video, location))));
        // Wait.until polls the condition, because the adapter creates its pages asynchronously
        // through the fragment manager.
        Wait.until("four pages", () -> pager.getChildCount() == 4);

        // The image is downloaded at once and shown.
        Wait.until("the image downloaded", () -> cached(image, ".png").length() > 0);
        // The location page also has an imgContent view, so this lookup across the whole host
        // depends on the image page's view coming first in the tree.
        Wait.until("the image shown", () -> ((ImageView) host.findViewById(R.id.imgContent)).getDrawable() != null);

        // Audio: download, then play and stop.
        final Button play = (Button) host.findViewById(R.id.btnPlayStop);
        // The button label carries the player state: Download while nothing is cached, Play once
        // the file exists, and Pause while it is playing.
        assertEquals("Download", play.getText().toString());
        play.performClick();
        Wait.until("the audio downloaded", () -> "Play".equals(play.getText().toString()));
        File voice = cached(audio, ".ogg");
        // Robolectric's player only accepts data sources that were registered beforehand.
        // Registering the cached path with a 5000 ms duration and no preparation delay lets start
        // succeed at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals("Play", play.getText().toString());

        // Video: the first tap downloads, the next plays it in a viewer.
        final View videoButton = host.findViewById(R.id.btnPlayDownload);
        final File clip = cached(video, ".mp4");
        videoButton.performClick();
        Wait.until("the video downloaded", () -> clip.length() == 2);
        // The second tap finds the file already cached and starts ACTION_VIEW on the local file's
        // path rather than on the server URL.
        videoButton.performClick();
        Intent viewer = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(clip.getPath(), viewer.getData().getPath());

        // Location: the map image is fetched and shown with the address; a tap opens a map app.
        View locationPage = pager.getChildAt(3);
        // The map file is named from the latitude and longitude joined as text: 12.5 and 77.25
        // give 12.577.25.png. The progress view going INVISIBLE marks the end of the fetch.
        Wait.until("the map fetched", () -> new File(Environment.getExternalStorageDirectory(), "priravex/12.577.25.png").length() > 0 && locationPage.findViewById(R.id.llProgress).getVisibility() == View.INVISIBLE);
        locationPage.findViewById(R.id.imgContent).performClick();
        // The geo URI is built from the same two coordinates and has a query after q=.
        assertTrue(shadowOf(host).getNextStartedActivity().getData().toString().startsWith("geo:12.5,77.25?q="));

        // Contact: the numbers with their kinds, and "add to contacts".
        host.getSupportFragmentManager().beginTransaction().add(contactBox.getId(), ContactFragment.newInstance(0, contact)).commitNow();
        assertEquals("Asha", text(contactBox, R.id.txtName));
        LinearLayout numbers = (LinearLayout) contactBox.findViewById(R.id.llNumbers);
        assertEquals(2, numbers.getChildCount());
        assertEquals("Mobile", text(numbers.getChildAt(0), R.id.txtType));
        contactBox.findViewById(R.id.btnAdd).performClick();
        Intent insert = shadowOf(host).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        // The insert intent carries a "data" list of ContentValues rows. Its first row is the
        // phone of the first stored entry, holding only the digits without the kind prefix.
        ContentValues mobile = (ContentValues) insert.getParcelableArrayListExtra("data").get(0);
        assertEquals("9876543210", mobile.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
    }

    /** Starts a page's download, breaks its write before the fetch calls back on the main thread, waits for the dialog to close. */
    static void breakTheDownload(View button, Callable<?> breakIt) throws Exception {
        button.performClick();
        breakIt.call();
        Wait.until("the download dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDownloadThatCannotBeWrittenLeavesNoFileAndClosesItsDialog() throws Exception {
        ChannelMedia audio = media(new Media(), 1005, "voice.ogg", new byte[]{7, 7, 7});
        ChannelMedia video = media(new Media(), 1001, "clip.mp4", new byte[]{9, 9});
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ViewPager pager = new ViewPager(host);
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        pager.setAdapter(new MediaPagerAdapater(host.getSupportFragmentManager(), new ArrayList<>(Arrays.asList(audio, video))));
        Wait.until("two pages", () -> pager.getChildCount() == 2);
        // Both cached files live in this one shared folder, so replacing the folder breaks every
        // page at once.
        final File folder = cached(audio, ".ogg").getParentFile();
        // /dev/full opens normally, but every write to it fails with ENOSPC ("No space left on
        // device"), and the last toast assertion looks for that message.
        final Path voice = cached(audio, ".ogg").toPath(), clip = cached(video, ".mp4").toPath(), full = Paths.get("/dev/full");
        Button play = (Button) host.findViewById(R.id.btnPlayStop);

        // The audio file can't be made: the folder is a file.
        breakTheDownload(play, () -> folder.delete() && folder.createNewFile());
        // The folder is made a directory again, so the next two breaks reach the write step
        // itself.
        assertTrue(folder.delete() && folder.mkdir());
        // The disk is full: the audio, then the video, is written into /dev/full.
        breakTheDownload(play, () -> Files.createSymbolicLink(voice, full));
        // NOFOLLOW_LINKS tests the link itself, so false here means the page removed the broken
        // entry and did not just leave a dangling file.
        assertFalse(Files.exists(voice, LinkOption.NOFOLLOW_LINKS));
        // Nothing was cached, so the button stays in its first state, ready for another try.
        assertEquals("Download", play.getText().toString());
        breakTheDownload(host.findViewById(R.id.btnPlayDownload), () -> Files.createSymbolicLink(clip, full));
        assertFalse(Files.exists(clip, LinkOption.NOFOLLOW_LINKS));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No space left"));
    }
}
