/*
 * Drives the compose screen under Robolectric, attaching each kind of media and sending the
 * message as channel owner or as author. setUp signs in an owner with a new channel. compose opens
 * a feed and starts the MessageActivity its compose button launched, pick clicks an attach button
 * and returns the request it started, and waitForUpload polls the attachment grid. send and
 * sendWithMedia press send and read back the stored BroadcastMessage and Media rows. Server
 * failures are made by replacing the default ProxySelector, which each test restores in finally so
 * later requests connect again.
 */
package in.priravex.app.message;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenVideo;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.Wait;
import in.priravex.app.author.AuthorChannelActivity;
import in.priravex.app.author.AuthorChannelView;
import in.priravex.app.broadcast.BroadcastChannelView;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.listen.ListenChannelView;
import in.priravex.app.listen.models.Channel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS C5: a message composed from the feeds, with each kind of attachment, sent as admin or as author. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageActivityTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    private String ownerId;
    private Channel channel;

    /**
     * Runs before each test, so every test starts with a signed-in owner and a fresh channel whose
     * owner id is ownerId.
     */
    @Before
    public void setUp() throws Exception {
        ownerId = Fixtures.signIn("Owner", false).getObjectId();
        channel = Fixtures.newChannel(ownerId, false);
    }

    /** The feed as its list opens it, then its compose button. */
    private MessageActivity compose(Class<? extends Activity> feed) throws Exception {
        Intent intent = Fixtures.feedIntent(feed, channel);
        // The author feed is opened with author access false and author status true; other feeds
        // get no extra.
        if (feed == AuthorChannelView.class) {
            intent.putExtra(AuthorChannelActivity.AUTHOR_ACCESS, false).putExtra(AuthorChannelActivity.AUTHOR_STATUS, true);
        }
        Activity view = AppDriver.start(intent);
        View button = view.findViewById(R.id.btnCreateMessage);
        // The button is polled because it may become visible only after the feed has loaded.
        Wait.until("the compose button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Robolectric records started activities without launching them, so the intent recorded on
        // the feed's shadow is started here to get a live MessageActivity.
        return (MessageActivity) AppDriver.start(shadowOf(view).getNextStartedActivityForResult().intent);
    }

    private static ShadowActivity.IntentForResult pick(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Gives null when the click started no activity for a result, which the camera test uses
        // to see a second attachment refused.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static View gridItem(Activity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.grdAttachments);
        // Builds the first cell fresh from the adapter, so each call reflects the adapter's
        // current state; the grid must hold at least one item.
        return grid.getAdapter().getView(0, null, grid);
    }

    /** Waits until the grid shows the attachment uploaded, with the icon of its type. */
    private static void waitForUpload(Activity activity, int icon) throws Exception {
        // The upload counts as finished once the cell's progress bar is no longer VISIBLE; the
        // cell is rebuilt on every poll.
        Wait.until("the upload", () -> gridItem(activity).findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        ImageView type = (ImageView) gridItem(activity).findViewById(R.id.imgType);
        // The icon drawable's resource id must match the expected one, so an attachment of the
        // wrong type fails here.
        assertEquals(icon, shadowOf(type.getDrawable()).getCreatedFromResId());
    }

    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.etMessage)).setText(text);
    }

    /** Sends and gives back the saved message. */
    private BroadcastMessage send(MessageActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_send);
        // The screen finishing is the sign that the save went through; without it the query below
        // could run before the message exists.
        Wait.until("the message sent", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Each test stores only one message in its channel, so the first match is the message just
        // sent.
        return ParseQuery.getQuery(BroadcastMessage.class).whereEqualTo(BroadcastMessage.CHANNEL_ID, channel.getObjectId()).getFirst();
    }

    /** Uploads what was picked, sends it and gives back the single Media row of the message. */
    private Media sendWithMedia(MessageActivity activity, int type, int icon) throws Exception {
        // Waiting for the upload first keeps the send from being refused with the
        // upload-in-progress toast.
        waitForUpload(activity, icon);
        type(activity, "With media " + type);
        List<Media> medias = ParseQuery.getQuery(Media.class).whereEqualTo(Media.MESSAGE_ID, send(activity).getMessageId()).find();
        // Exactly one Media row must carry the message id; a second upload under the same id fails
        // this count.
        assertEquals(1, medias.size());
        assertEquals(type, medias.get(0).getType());
        return medias.get(0);
    }

    @Test
    public void galleryImageWithEmojiFromTheOwnerFeedIsApprovedAndPushedToFollowers() throws Exception {
        // The follower is registered on this device, so the push that follows the send can be read
        // back through Fixtures.pushes.
        String followerId = Fixtures.followerOnThisDevice(channel);

        MessageActivity activity = compose(BroadcastChannelView.class);
        type(activity, "Hello");
        activity.findViewById(R.id.cbEmoji).performClick();
        // The emoji panel fills after the click, so the search is polled until some nested
        // GridView has items.
        Wait.until("the emoji panel", () -> grids(activity.findViewById(R.id.llEmojicons)) != null);
        GridView emojis = grids(activity.findViewById(R.id.llEmojicons));
        // Clicking the first emoji of the first non-empty page adds it to the text.
        emojis.performItemClick(emojis.getAdapter().getView(0, null, emojis), 0, 0);
        String text = ((EditText) activity.findViewById(R.id.etMessage)).getText().toString();
        // The text must begin with "Hello " and be longer than those 6 characters; which emoji was
        // added is not checked.
        assertTrue(text, text.startsWith("Hello ") && text.length() > 6);

        ShadowActivity.IntentForResult gallery = pick(activity, R.id.ibtnImage);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Bitmap blue = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // A 300x200 blue PNG written to the cache dir, returned as the gallery's file URI.
        Intent picked = new Intent().setData(Uri.fromFile(Fixtures.png(blue, new File(AppDriver.app().getCacheDir(), "picked.png"))));
        // receiveResult delivers the result to the request that was started with that intent, as
        // the gallery would on return.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        waitForUpload(activity, R.drawable.ic_media_type_image);
        GridView grid = (GridView) activity.findViewById(R.id.grdAttachments);
        // Long-pressing the only cell asks whether to remove it; the positive button confirms, and
        // the grid is polled until it is empty.
        grid.getOnItemLongClickListener().onItemLongClick(grid, gridItem(activity), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the attachment removed", () -> grid.getAdapter().getCount() == 0);
        // The same file is picked again, so a slot freed by removal must accept a new attachment.
        shadowOf(activity).receiveResult(pick(activity, R.id.ibtnImage).intent, Activity.RESULT_OK, picked);
        waitForUpload(activity, R.drawable.ic_media_type_image);

        BroadcastMessage message = send(activity);
        assertEquals(text, message.getMessage());
        // The owner's own message is stored already approved.
        assertTrue(message.getIsApproved());
        // The deleted one had the same message_id.
        Wait.until("one Media row", () -> ParseQuery.getQuery(Media.class).whereEqualTo(Media.MESSAGE_ID, message.getMessageId()).count() == 1);
        Media media = ParseQuery.getQuery(Media.class).whereEqualTo(Media.MESSAGE_ID, message.getMessageId()).getFirst();
        assertEquals(MediaFactory.MEDIA_IMAGE, media.getType());
        // Both the content file and its thumbnail must have been uploaded with data.
        assertTrue(media.getContentUrl().getData().length > 0 && media.getThumbnailUrl().getData().length > 0);

        Wait.until("the push to the follower", () -> Fixtures.pushes(followerId).length() == 1);
        // The push alert carries the message text, emoji included.
        assertEquals(text, Fixtures.pushes(followerId).getJSONObject(0).getJSONObject("data").getString("alert"));
    }

    private static GridView grids(View view) {
        // A depth-first search that returns the first GridView that already has items; empty grids
        // are skipped, and null means none was found.
        if (view instanceof GridView && ((GridView) view).getCount() > 0) return (GridView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grids(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Makes the server's paths that hold the text unreachable; gives back the selector to restore. */
    private static ProxySelector unreachable(String path) {
        // The current selector is kept both to route other requests through it and to be handed
        // back for restoring.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Matching paths go through an HTTP proxy at a local address that does not accept
                // connections, so those requests fail to connect while the rest go out as before;
                // "/classes/Channel_Message" blocks the message save but not the push.
                return uri.getPath().contains(path) ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", 9)))
                        : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return direct;
    }

    /**
     * After one failed send, a second send must store the message and push it exactly once.
     */
    @Test
    public void aMessageTheServerDidNotStoreIsNeitherPushedNorReportedSent() throws Exception {
        String followerId = Fixtures.followerOnThisDevice(channel);
        MessageActivity activity = compose(BroadcastChannelView.class);
        type(activity, "Stored at the second try");
        ProxySelector direct = unreachable("/classes/Channel_Message");
        // Parse tries a request that could not connect 4 more times, the first after a second.
        Class<?> request = Class.forName("com.parse.ParseRequest");
        // Lowering the delay to 10 ms lets the failed attempt and its retries end well within the
        // wait.
        ReflectionHelpers.callStaticMethod(request, "setDefaultInitialRetryDelay", ClassParameter.from(long.class, 10L));
        try {
            shadowOf(activity).clickMenuItem(R.id.action_send);
            // Matched by prefix, since more text may follow "Unable to send message".
            Wait.until("the failure shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to send message"));
        } finally {
            // Restored in finally, so later requests connect with the usual retry delay even when
            // the wait above times out.
            ProxySelector.setDefault(direct);
            ReflectionHelpers.callStaticMethod(request, "setDefaultInitialRetryDelay", ClassParameter.from(long.class, 1000L));
        }
        // A failed send keeps the screen open and pushes nothing.
        assertFalse(activity.isFinishing());
        assertEquals(0, Fixtures.pushes(followerId).length());

        // The typed text is still in the field, so the second send stores it unchanged.
        assertEquals("Stored at the second try", send(activity).getMessage());
        Wait.until("the push to the follower", () -> Fixtures.pushes(followerId).length() == 1);
    }

    @Test
    public void cameraPhotoWaitsForItsUploadAndTakesNoSecondAttachment() throws Exception {
        MessageActivity activity = compose(BroadcastChannelView.class);
        ShadowActivity.IntentForResult camera = pick(activity, R.id.ibtnCamera);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // The camera returns its photo as the "data" extra bitmap, 640x480 here.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        type(activity, "Too soon");
        shadowOf(activity).clickMenuItem(R.id.action_send);
        // Sending while the photo is still uploading is refused with this toast, and the screen
        // stays open.
        assertEquals("Please wait, while media gets uploaded", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        waitForUpload(activity, R.drawable.ic_media_type_image);
        // With one attachment already present, the video button starts nothing and shows this
        // toast.
        assertNull(pick(activity, R.id.ibtnVideo));
        assertEquals("Only one media can be added per message", ShadowToast.getTextOfLatestToast());
        // The stored type is MEDIA_CAMERA, kept apart from MEDIA_IMAGE used for gallery picks.
        sendWithMedia(activity, MediaFactory.MEDIA_CAMERA, R.drawable.ic_media_type_image);
    }

    @Test
    public void videoByAnAuthorWaitsForApprovalAndTellsTheOwner() throws Exception {
        // The author signs in after the owner from setUp, and its id is checked as the sender of
        // the owner's notice.
        String authorId = Fixtures.signIn("Author", false).getObjectId();
        MessageActivity activity = compose(AuthorChannelView.class);
        File video = new File(AppDriver.app().getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Registers a frame for this file's URI, so the thumbnail taken from the video has a
        // bitmap to return.
        ShadowMediaMetadataRetriever.addFrame(AppDriver.app(), Uri.fromFile(video), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        ShadowActivity.IntentForResult chooser = pick(activity, R.id.ibtnVideo);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        waitForUpload(activity, R.drawable.ic_media_type_video);

        type(activity, "For approval");
        shadowOf(activity).clickMenuItem(R.id.action_send);
        // The author's send first shows a confirmation dialog; only its positive button completes
        // the send.
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the message sent", activity::isFinishing);
        BroadcastMessage message = ParseQuery.getQuery(BroadcastMessage.class).whereEqualTo(BroadcastMessage.CHANNEL_ID, channel.getObjectId()).getFirst();
        // A message from the author is stored unapproved.
        assertFalse(message.getIsApproved());
        assertEquals(MediaFactory.MEDIA_VIDEO, ParseQuery.getQuery(Media.class).whereEqualTo(Media.MESSAGE_ID, message.getMessageId()).getFirst().getType());
        // The notice to the owner is polled for, as it may be written after the screen has
        // finished.
        Wait.until("the owner's notice", () -> ParseQuery.getQuery("Inbox_Message").whereEqualTo("To", ownerId)
                .whereEqualTo("From", authorId).whereEqualTo("InboxType", "Notification_Approval_Content").count() == 1);
    }

    @Test
    public void drawingIsDrawnErasedClearedAndSent() throws Exception {
        // Draws at y 40, clears, draws at y 100 and y 160, then erases y 160, so only the middle
        // line should remain in black on white.
        MessageActivity activity = compose(BroadcastChannelView.class);
        ShadowActivity.IntentForResult drawing = pick(activity, R.id.ibtnHandDrawing);
        DrawingActivity draw = (DrawingActivity) AppDriver.start(drawing.intent);
        View canvas = draw.findViewById(R.id.viewDrawing);
        stroke(canvas, 40);
        draw.findViewById(R.id.btnClear).performClick();
        stroke(canvas, 100);
        stroke(canvas, 160);
        draw.findViewById(R.id.btnPencilEraser).performClick();
        stroke(canvas, 160);
        // The second press turns the eraser off again before sending.
        draw.findViewById(R.id.btnPencilEraser).performClick();
        shadowOf(draw).clickMenuItem(R.id.action_send);
        // Sending finishes the drawing screen with the PNG's path in its result.
        assertTrue(draw.isFinishing());
        Intent result = shadowOf(draw).getResultIntent();
        Bitmap png = BitmapFactory.decodeFile(result.getStringExtra(DrawingActivity.IMAGE_PATH));
        // x 60 lies on each stroke, which runs from x 20 to 100: y 40 was cleared, y 100 kept and
        // y 160 erased.
        assertEquals(Color.WHITE, png.getPixel(60, 40));
        assertEquals(Color.BLACK, png.getPixel(60, 100));
        assertEquals(Color.WHITE, png.getPixel(60, 160));

        // The drawing's result is handed to the compose screen as the request's reply.
        shadowOf(activity).receiveResult(drawing.intent, Activity.RESULT_OK, result);
        sendWithMedia(activity, MediaFactory.MEDIA_HANDWRITING, R.drawable.ic_media_type_hand_drawing);
    }

    private static void stroke(View view, float y) {
        // Down, move and up share one timestamp and one y, making a horizontal line from x 20
        // through 60 to 100.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** A fix at the first place of the server's places data, or none. */
    private static void locationFix(boolean known) {
        // Both location permissions are granted and GPS is enabled, so the picker can read the
        // last known location.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = null;
        if (known) {
            fix = new android.location.Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(12.9721);
            fix.setLongitude(77.5950);
            fix.setTime(System.currentTimeMillis());
        }
        // With known false a null location is stored, so no location is available.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void currentLocationOrANearbyPlaceFromTheListenFeed() throws Exception {
        // The channel is pinned to Parse's local datastore before the listen feed opens.
        channel.pin();
        locationFix(true);
        MessageActivity activity = compose(ListenChannelView.class);
        ShadowActivity.IntentForResult location = pick(activity, R.id.ibtnLocation);

        // The same request intent is started twice: this instance attaches the current location,
        // the second picks a nearby place.
        Activity here = AppDriver.start(location.intent);
        // The attach button is enabled only once a location has been obtained.
        Wait.until("a fix", () -> here.findViewById(R.id.btnAttachLocation).isEnabled());
        here.findViewById(R.id.btnAttachLocation).performClick();
        assertEquals(77.5950, shadowOf(here).getResultIntent().getDoubleExtra(AttachLocationActivity.LONGITUDE, 0), 1e-9);

        Activity places = AppDriver.start(location.intent);
        ListView list = (ListView) places.findViewById(R.id.lvPlaces);
        // The list must have more than one row, so position 1 exists before it is clicked.
        Wait.until("the nearby places", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.performItemClick(null, 1, 1);
        // Clicking a place finishes the picker with that place as its result.
        assertTrue(places.isFinishing());
        shadowOf(activity).receiveResult(location.intent, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        Media media = sendWithMedia(activity, MediaFactory.MEDIA_LOCATION, R.drawable.ic_media_type_location);
        assertEquals("Green Banyan Bookstore\n4 Church Street, Bengaluru", media.getAddress());
        // The latitude and the map URL's center come from the chosen place, not from the device's
        // location.
        assertEquals(12.9745, media.getLat(), 1e-9);
        assertTrue(media.getLocationUrl().contains("center=12.9745,77.5968"));
    }

    @Test
    public void withoutAFixOrThePlacesSearchNoLocationIsAttached() throws Exception {
        locationFix(false);
        MessageActivity activity = compose(BroadcastChannelView.class);
        ShadowActivity.IntentForResult location = pick(activity, R.id.ibtnLocation);
        Activity noFix = AppDriver.start(location.intent);
        // Without a location the picker shows this toast and keeps its attach button disabled.
        Wait.until("the alert", () -> "Please turn on your location services".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(noFix.findViewById(R.id.btnAttachLocation).isEnabled());

        locationFix(true);
        // Blocking the places search makes the picker give up and finish with RESULT_CANCELED.
        ProxySelector direct = unreachable("/places");
        try {
            Activity failed = AppDriver.start(location.intent);
            Wait.until("the picker closed", failed::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
            // A cancelled result with no data must add nothing to the grid.
            shadowOf(activity).receiveResult(location.intent, Activity.RESULT_CANCELED, null);
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertEquals(0, ((GridView) activity.findViewById(R.id.grdAttachments)).getAdapter().getCount());
    }

    @Test
    public void voiceIsRecordedStoppedAndSent() throws Exception {
        MessageActivity activity = compose(BroadcastChannelView.class);
        activity.findViewById(R.id.ibtnAudio).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View send = dialog.findViewById(R.id.btnSend);
        // Send stays disabled until a recording has been started.
        assertFalse(send.isEnabled());
        dialog.findViewById(R.id.btnStartStop).performClick();
        assertTrue(send.isEnabled());
        // What the microphone would have written to the recorder's file.
        java.nio.file.Files.write(new File(Environment.getExternalStorageDirectory(), "audiorecord.ogg").toPath(), "#!AMR\n".getBytes());
        // The timer must move before the stop, so the recording has a duration.
        Wait.until("the timer running", () -> !"00:00:00".equals(((android.widget.TextView) dialog.findViewById(R.id.txtTimer)).getText().toString()));
        dialog.findViewById(R.id.btnStartStop).performClick();
        send.performClick();
        // Sending closes the dialog and adds the recording as the message's attachment.
        assertFalse(dialog.isShowing());
        sendWithMedia(activity, MediaFactory.MEDIA_AUDIO, R.drawable.ic_media_type_audio);
    }

    @Test
    public void voiceCancelledWhileRecordingStopsAndOneWhoseFileIsGoneEndsItsUpload() throws Exception {
        MessageActivity activity = compose(BroadcastChannelView.class);
        activity.findViewById(R.id.ibtnAudio).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TextView timer = (android.widget.TextView) dialog.findViewById(R.id.txtTimer);
        dialog.findViewById(R.id.btnStartStop).performClick();
        Wait.until("the timer running", () -> !"00:00:00".equals(timer.getText().toString()));
        dialog.cancel();
        // One step lets the cancel take effect before the shown time is read; 40 more steps must
        // leave it unchanged.
        Wait.step();
        String shown = timer.getText().toString();
        for (int i = 0; i < 40; i++) {
            Wait.step();
        }
        assertEquals("the timer stopped with the recording", shown, timer.getText().toString());

        activity.findViewById(R.id.ibtnAudio).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btnStartStop).performClick();
        again.findViewById(R.id.btnStartStop).performClick();
        // The storage that held the recording was taken out.
        new File(Environment.getExternalStorageDirectory(), "audiorecord.ogg").delete();
        // With the file gone, the upload must still end, hiding the progress bar instead of
        // spinning.
        again.findViewById(R.id.btnSend).performClick();
        Wait.until("the upload ended", () -> gridItem(activity).findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    /** A chooser's result as the library makes it (its constructor is the library's own). */
    private static <T> T chosen(Class<T> type, String... paths) {
        ClassParameter<?>[] parameters = new ClassParameter<?>[paths.length];
        for (int i = 0; i < paths.length; i++) {
            parameters[i] = ClassParameter.from(String.class, paths[i]);
        }
        // One String parameter per path: the image test passes three and the video test two.
        return ReflectionHelpers.callConstructor(type, parameters);
    }

    /**
     * Each of the three handlers must report its media with isLoading false, then a
     * ParseException, giving 6 calls in pairs.
     */
    @Test
    public void aChosenFileThatCannotBeDecodedOrReadEndsItsUploadWithAnError() throws Exception {
        File notAnImage = new File(AppDriver.app().getCacheDir(), "picked.jpg");
        // A text file under an image name, which cannot be decoded as an image.
        java.nio.file.Files.write(notAnImage.toPath(), "not an image".getBytes());
        // Only the path is made; no file is written there, so the video cannot be read.
        String removed = new File(AppDriver.app().getCacheDir(), "removed.mp4").getPath();
        List<Object> calls = new ArrayList<>();
        ContentChooseListener listener = new ContentChooseListener() {
            public void onContentChoose(Error error, in.priravex.app.message.Media media) {
                calls.add(media);
            }

            public void onParseUpload(ParseException e) {
                calls.add(e);
            }
        };
        String path = notAnImage.getPath();
        // No activity is passed; the image and camera handlers get the same undecodable path for
        // all three of their paths.
        new MediaImage(AppDriver.app(), null, listener).onImageChosen(chosen(ChosenImage.class, path, path, path));
        new MediaCamera(AppDriver.app(), null, listener).onImageChosen(chosen(ChosenImage.class, path, path, path));
        new MediaVideo(AppDriver.app(), null, listener).onVideoChosen(chosen(ChosenVideo.class, removed, removed));
        assertEquals(6, calls.size());
        // Even indices hold the media of each pair and odd ones its upload error.
        for (int i = 0; i < calls.size(); i += 2) {
            assertFalse(((in.priravex.app.message.Media) calls.get(i)).isLoading);
            assertTrue(calls.get(i + 1) instanceof ParseException);
        }
    }
}
