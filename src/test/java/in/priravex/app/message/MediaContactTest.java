/*
 * Checks that a phone contact picked from the compose screen is uploaded as a contact Media row on
 * the server. A fake contacts provider answers the contact lookup and the phone-number lookup that
 * MediaContact makes. The pick helper starts the picker as a caller would and hands it a contact
 * URI. The listener appends each callback to calls, so the test can wait for them and read them in
 * order. Static fields on the provider carry the name prefix and the photo URI from the test to
 * the provider instance that Robolectric creates.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Wait;
import in.priravex.app.broadcast.BroadcastChannelList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS F2: a caller (the compose screen) attaches a phone contact with MediaContact, uploaded as a Media row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaContactTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    /** The phone's contacts: 7 with two numbers, 8 with one and a photo. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance; the test sets
         * both before picking. The name ends in a space, so contact 7 shows as the random prefix
         * followed by "7".
         */
        static String name, photo;

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With no selection args the query is the contact lookup, and the id is the URI's last
            // segment, so ".../contacts/7" gives "7"; with args it is the phone lookup, keyed by
            // args[0].
            String id = args == null ? uri.getLastPathSegment() : args[0];
            MatrixCursor c;
            if (args == null) {
                c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number", "photo_uri"});
                // Only contact 8 gets a photo URI; the others get null, so their rows are uploaded
                // without a thumbnail.
                c.addRow(new Object[]{id, name + id, "1", id.equals("8") ? photo : null});
            } else {
                // data1 holds the number and data2 its type; contact 7 gets "+15557" of type 2,
                // then "+16667" of type 1, which the upload joins as "2:+15557;1:+16667".
                c = new MatrixCursor(new String[]{"contact_id", "data1", "data2"});
                c.addRow(new Object[]{id, "+1555" + id, "2"});
                if (id.equals("7")) c.addRow(new Object[]{id, "+1666" + id, "1"});
            }
            return c;
        }

        /**
         * Only query is used by the picker, so the other operations are empty stubs.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<Object> calls = new ArrayList<>();

    private final ContentChooseListener listener = new ContentChooseListener() {
        public void onContentChoose(Error error, Media media) {
            // A cancelled pick calls back with neither an error nor a media, which records a null
            // entry.
            calls.add(error != null ? error : media);
        }

        public void onParseUpload(ParseException e) {
            // A successful upload is recorded as the string "uploaded" so it can be told apart
            // from the Media entry before it.
            calls.add(e == null ? "uploaded" : e);
        }
    };

    /** Picks as MediaFactory would, then gives the picker's result. */
    private void pick(Activity activity, String messageId, int resultCode, String contact) {
        MediaContact picker = new MediaContact(activity, activity, listener);
        picker.messageID = messageId;
        picker.pickUpContent(MediaFactory.MEDIA_CONTACT);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Intent has no value equality, so both intents are compared through their URI form.
        assertEquals(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI).toUri(0), started.toUri(0));
        // The result's data URI ends in the contact id that the provider reads back as its last
        // path segment.
        picker.onActivityResult(MediaFactory.MEDIA_CONTACT, resultCode, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact)));
    }

    private static ParseObject row(String messageId) throws Exception {
        return ParseQuery.getQuery("Media").whereEqualTo("message_id", messageId).getFirst();
    }

    @Test
    public void pickedContactIsUploadedWithItsNumbersAndPhoto() throws Exception {
        // Registering under the contacts authority sends the picker's contact queries to the fake
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.name = UUID.randomUUID() + " ";
        File png = new File(AppDriver.app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 40x40 PNG file, so the photo URI of contact 8 points to readable image data.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Contacts.photo = Uri.fromFile(png).toString();
        Activity activity = AppDriver.start(new Intent(AppDriver.app(), MessageActivity.class)
                .putExtra(BroadcastChannelList.OBJECT_ID, "channel").putExtra(BroadcastChannelList.CHANNEL_NAME, "Channel"));
        // The screen's own message id, read by reflection, so the uploaded row can be found by the
        // id the screen uses.
        String messageId = ReflectionHelpers.getField(activity, "messageID");

        pick(activity, messageId, Activity.RESULT_CANCELED, "7");
        // A cancelled pick gives only the null entry and no upload callback.
        assertEquals(Collections.singletonList(null), calls);

        calls.clear();
        pick(activity, messageId, Activity.RESULT_OK, "7");
        // Two callbacks are expected: the chosen Media first, then the upload result.
        Wait.until("the upload", () -> calls.size() == 2);
        Media media = (Media) calls.get(0);
        assertEquals(MediaFactory.MEDIA_CONTACT, media.mediaType);
        assertEquals(Contacts.name + "7", media.contact.displayName);
        assertEquals("uploaded", calls.get(1));
        assertNotNull(media.parseObject.getObjectId());
        ParseObject row = row(messageId);
        assertEquals(1002, row.getInt("type"));
        assertEquals(Contacts.name + "7", row.getString("contact_name"));
        assertEquals("2:+15557;1:+16667", row.getString("contact_no"));
        // Contact 7 has no photo, so no thumbnail file is stored.
        assertNull(row.getParseFile("thumbnail_url"));

        calls.clear();
        // A fresh message id, so row() finds the photo contact's row and not the one from contact
        // 7.
        String photoMessage = UUID.randomUUID().toString();
        pick(activity, photoMessage, Activity.RESULT_OK, "8");
        Wait.until("the photo upload", () -> calls.size() == 2);
        assertEquals("uploaded", calls.get(1));
        row = row(photoMessage);
        assertEquals("2:+15558", row.getString("contact_no"));
        assertTrue(row.getParseFile("thumbnail_url").getData().length > 0);
    }
}
