/*
 * Covers the account items in the Listen screen's menu for a user who signed up through the app in
 * setUp: change number, refresh profile, edit profile, do-not-disturb and remove account. Each
 * test clicks a menu item, finds the dialog it opened with dialogWith, types into that dialog and
 * presses its button. The results are then checked against the Profile record fetched by full
 * number, the app's shared preferences, and the toasts or alerts that were shown. Some tests also
 * call updateNumber directly, so a refusal is checked on the server and not only in the app.
 * Native graphics mode makes bitmaps real, so the widths of the photos that were picked and saved
 * can be compared.
 */
package in.priravex.app.listen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.EditText;

import com.parse.ParseCloud;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.priravex.PriravexVerification;
import in.priravex.app.priravex.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static in.priravex.app.Fixtures.prefs;
import static in.priravex.app.priravex.SignUpTest.assertHandedNo;
import static in.priravex.app.priravex.SignUpTest.next;
import static in.priravex.app.priravex.SignUpTest.otherThan;
import static in.priravex.app.priravex.SignUpTest.pin;
import static in.priravex.app.priravex.SignUpTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS A3-A7: the account items of the logged-in Listen tab's menu, for a user signed up through the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * JUnit applies this rule around each test, and every test signs up and changes a Profile
     * record through it.
     */
    @Rule
    public ParseReset parseReset = new ParseReset();

    /**
     * The number is kept without the "+91" prefix; profile lookups and stored preferences use it
     * with the prefix added.
     */
    private String number;
    private Activity listen;

    @Before
    public void setUp() throws Exception {
        StartTest.newDevice();
        number = Fixtures.newNumber();
        // Signs up with the +91 country code and returns the Listen screen that the sign-up ends
        // on.
        listen = signUp("Ravi", "+91", number, null);
    }

    /** The latest dialog shown that holds the view. */
    static Dialog dialogWith(int id) {
        // The list of shown dialogs grows over a test and includes progress dialogs and earlier
        // dialogs, so the search runs from the newest backwards, and the newest dialog that holds
        // the view wins.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.findViewById(id) != null) return dialog;
        }
        throw new AssertionError("no dialog with " + id);
    }

    /** The menu item's dialog, with the text typed into the field and the button pressed. */
    private Dialog typeAndPress(int item, int field, String text, int button) {
        // The dialog is returned so that a caller can type into it again and press the button
        // again, as the change-number test does after a refusal.
        shadowOf(listen).clickMenuItem(item);
        Dialog dialog = dialogWith(field);
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        return dialog;
    }

    static Profile profile(String number) throws Exception {
        // getFirst throws a ParseException when no profile has this number.
        return ParseQuery.getQuery(Profile.class).whereEqualTo(Profile.NUMBER, number).getFirst();
    }

    @Test
    public void changeNumberChecksTheOldNumberThenVerifiesTheNewOne() throws Exception {
        // "123" does not match the current number, so the dialog stays open and an alert explains
        // why.
        Dialog dialog = typeAndPress(R.id.change_number, R.id.edtOldNumber, "123", R.id.btnSubmit);
        assertEquals("please enter your valid current number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        String newNumber = Fixtures.newNumber();
        ((EditText) dialog.findViewById(R.id.edtOldNumber)).setText(number);
        ((EditText) dialog.findViewById(R.id.edtNewNumber)).setText(newNumber);
        dialog.findViewById(R.id.btnSubmit).performClick();
        // A correct old number and a new number move the user on to the verification screen.
        Activity verification = next(listen);
        assertTrue(verification instanceof PriravexVerification);
        String pin = pin("+91" + newNumber);
        assertHandedNo(pin, verification);

        // updateNumber called past the app refuses a wrong PIN, and the right one from a device that never verified the old number
        Map<String, String> change = new HashMap<>();
        change.put("oldNumber", "+91" + number);
        change.put("newNumber", "+91" + newNumber);
        // This is the device id that the emulated device reports, meaning the same device the app
        // just used.
        change.put("uniqueId", ((TelephonyManager) AppDriver.app().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        change.put("authKey", otherThan(pin));
        // A code of false marks a refusal: here a wrong PIN from the right device. The next call
        // sends the right PIN from a different device.
        assertEquals(false, ParseCloud.<Map<String, Object>>callFunction("updateNumber", change).get("code"));
        change.put("uniqueId", "another device");
        change.put("authKey", pin);
        assertEquals(false, ParseCloud.<Map<String, Object>>callFunction("updateNumber", change).get("code"));

        ((EditText) verification.findViewById(R.id.editTextVerificationResponse)).setText(pin);
        verification.findViewById(R.id.verifyButton).performClick();
        Wait.until("the new number saved", () -> prefs().getString("completeNumber", "").equals("+91" + newNumber));
        assertTrue(verification.isFinishing());
        assertEquals("Ravi", profile("+91" + newNumber).getName());
        assertEquals("Ravi", prefs().getString("fullName", ""));
    }

    @Test
    public void refreshProfileTakesTheBroadcastRightFromTheServer() throws Exception {
        Profile profile = profile("+91" + number);
        // The right is cleared on the server only, and refreshing copies it into the preferences
        // as the string "false".
        profile.put("can_Broadcast", false);
        profile.save();
        shadowOf(listen).clickMenuItem(R.id.refresh_profile);
        Wait.until("the right refreshed", () -> prefs().getString("can_Broadcast", "").equals("false"));
        // One more step runs after the preference is written, before the screen's text is read.
        Wait.step();
        assertEquals(profile.getObjectId(), prefs().getString("profileId", ""));
        // Without the broadcast right, "My channels" disappears from the screen while "Refresh
        // profile" stays.
        assertFalse(AppDriver.describe(listen).contains("My channels"));
        assertTrue(AppDriver.describe(listen).contains("Refresh profile"));

        // verifyUser answers code false when the name is missing
        prefs().edit().remove("fullName").commit();
        shadowOf(listen).clickMenuItem(R.id.refresh_profile);
        Wait.until("the refusal", () -> "Please try in some time".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the progress dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editProfileRefusesAnEmptyNameAndSavesNamePhotoAndNumber() throws Exception {
        shadowOf(listen).clickMenuItem(R.id.update_profile);
        Dialog dialog = dialogWith(R.id.photoButton);
        EditText name = (EditText) dialog.findViewById(R.id.edtName);
        Wait.until("the profile loaded", () -> name.getText().toString().equals("Ravi"));
        // An empty name is refused with an error on the field itself, and nothing is saved.
        name.setText("");
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter a name", name.getError().toString());

        // the photo: "Choose from Gallery" of its menu, then a PNG picked in the gallery
        dialog.findViewById(R.id.photoButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(listen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 60x60 PNG is written to a temp file and returned to the Listen screen as the gallery's
        // file URI.
        File picked = Fixtures.png(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888), File.createTempFile("photo", ".png"));
        shadowOf(listen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Wait.step();
        ImageView photo = (ImageView) dialog.findViewById(R.id.photoButton);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The shown bitmap keeps the picked image's width of 60, and the saved photo decodes to
        // the same width further down.
        assertEquals(60, shown.getWidth());

        name.setText("Ravi Kumar");
        dialog.findViewById(R.id.btnSubmit).performClick();
        Wait.until("the profile saved", () -> !dialog.isShowing());
        Profile saved = profile("+91" + number);
        assertEquals("Ravi Kumar", saved.getName());
        byte[] png = saved.getProfilePhoto().getData();
        assertEquals(60, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void profileDialogsTakeNoSubmitBeforeTheProfileHasLoaded() throws Exception {
        // Both screens build the same profile dialog, and both must refuse a submit made before
        // the profile has loaded.
        Activity search = AppDriver.start(new Intent(AppDriver.app(), SearchChannelList.class));
        for (Activity screen : new Activity[]{listen, search}) {
            // The toast is reset so that each pass checks only the toast that its own submit
            // raised.
            ShadowToast.reset();
            shadowOf(screen).clickMenuItem(R.id.update_profile);
            Dialog dialog = dialogWith(R.id.photoButton);
            ((EditText) dialog.findViewById(R.id.edtName)).setText("Ravi Kumar");
            // The submit is pressed at once, without waiting for the load, so it meets a profile
            // that is not yet loaded.
            dialog.findViewById(R.id.btnSubmit).performClick();
            assertEquals("Please try in some time", ShadowToast.getTextOfLatestToast());
        }
        shadowOf(listen).clickMenuItem(R.id.dnd_promotion);
        dialogWith(R.id.contentSpinner).findViewById(R.id.btnSubmit).performClick();
        // The do-not-disturb dialog reports the same refusal as an alert instead of a toast.
        assertEquals("Please try in some time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void doNotDisturbIsSavedOnTheProfile() throws Exception {
        shadowOf(listen).clickMenuItem(R.id.dnd_promotion);
        Dialog dialog = dialogWith(R.id.contentSpinner);
        // The latest dialog here is the one shown while the profile loads, and it closing marks
        // the profile as loaded.
        Wait.until("the profile loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        ((Spinner) dialog.findViewById(R.id.contentSpinner)).setSelection(1);
        dialog.findViewById(R.id.btnSubmit).performClick();
        // The toast text begins with a space, so the comparison includes it.
        Wait.until("the toast", () -> " DND promotion true".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(profile("+91" + number).getDndStatus());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void removeAccountMarksTheProfileAndStartsAgainLoggedOut() throws Exception {
        // The reason typed into the dialog is saved on the profile, and the app moves on to the
        // splash screen.
        typeAndPress(R.id.remove_account, R.id.edtInactive, "Too many messages", R.id.btnInactive);
        Activity splash = next(listen);
        assertTrue(splash instanceof SplashActivity);
        Profile removed = profile("+91" + number);
        assertTrue(removed.getRemoveAccount());
        assertEquals("Too many messages", removed.getReasonRemove());
        // Logging out clears the logged-in flag and removes the stored number.
        assertFalse(prefs().getBoolean("is_logged_in", false));
        assertFalse(prefs().contains("completeNumber"));

        // Following the splash screen leads to sign-up, and the profileId preference then points
        // to a new profile named UnregisteredUser.
        Activity screen = AppDriver.follow(splash, null);
        assertTrue(AppDriver.describe(screen).contains("Sign up"));
        assertEquals("UnregisteredUser", ParseQuery.getQuery(Profile.class).get(prefs().getString("profileId", "")).getName());
    }
}
