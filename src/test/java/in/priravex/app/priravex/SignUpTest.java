package in.priravex.app.priravex;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.Fixtures;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.listen.SearchChannelList;
import in.priravex.app.utils.Constants;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JOBS A2: sign-up by phone from the menu of the tab the start leads to, the PIN read from the SMS route's
 * outbox; JOBS A8: the Digits sign-up, which nothing in the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    @Before
    public void setUp() {
        StartTest.newDevice();
    }

    /** The activity the app starts next, waited for. */
    public static Activity next(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        Wait.until("an activity started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return AppDriver.start(started[0]);
    }

    /** The PIN the SMS route holds for the number: the last text sent to it. */
    public static String pin(String number) throws Exception {
        JSONArray texts = Fixtures.fromServer("/sms/outbox?to=" + number);
        return texts.getJSONObject(texts.length() - 1).getString("text").replaceAll("\\D", "");
    }

    /** A PIN that is not the one given. */
    public static String otherThan(String pin) {
        return pin.equals("1000") ? "1001" : "1000";
    }

    /** The screen was handed no PIN: none of its intent's extras holds it. */
    public static void assertHandedNo(String pin, Activity screen) {
        Bundle extras = screen.getIntent().getExtras();
        for (String key : extras.keySet()) assertNotEquals(key, pin, String.valueOf(extras.get(key)));
    }

    /** From the start through the form, up to the verification the app opens. */
    private static Activity verification(String name, String code, String number) throws Exception {
        Activity screen = AppDriver.launch(null);
        shadowOf(screen).clickMenuItem(screen instanceof SearchChannelList ? R.id.search_channel_list_login : R.id.menu_not_logged_in);
        Activity form = next(screen);
        ((EditText) form.findViewById(R.id.edtName)).setText(name);
        ((EditText) form.findViewById(R.id.edtCountryCode)).setText(code);
        ((EditText) form.findViewById(R.id.edtNumber)).setText(number);
        form.findViewById(R.id.btnSend).performClick();
        Activity verification = next(form);
        assertTrue(verification instanceof PriravexVerification);
        return verification;
    }

    /** From the start through the form and the verification, up to the Listen tab the app opens. */
    public static Activity signUp(String name, String code, String number, List<String> toasts) throws Exception {
        Activity verification = verification(name, code, number);
        EditText response = (EditText) verification.findViewById(R.id.editTextVerificationResponse);
        String pin = pin(code + number);
        response.setText(otherThan(pin));
        verification.findViewById(R.id.verifyButton).performClick();
        Wait.until("the server's answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        if (toasts != null) toasts.add(ShadowToast.getTextOfLatestToast());
        response.setText(pin);
        verification.findViewById(R.id.verifyButton).performClick();
        return next(verification);
    }

    @Test
    public void signUpWithTheSmsPinLogsInWithTheBroadcastMenu() throws Exception {
        String number = Fixtures.newNumber();
        List<String> toasts = new ArrayList<>();
        Activity listen = signUp("Asha", "+91", number, toasts);
        assertEquals("Please try again with valid Pin!", toasts.get(0));
        assertTrue(listen instanceof ListenChannelList);
        assertTrue(AppDriver.describe(listen).contains("My channels"));
        assertTrue(Fixtures.prefs().getBoolean("is_logged_in", false));
        assertEquals("+91" + number, Fixtures.prefs().getString("completeNumber", ""));
        String profileId = Fixtures.prefs().getString("profileId", "");
        assertEquals("Asha", ParseQuery.getQuery("Profile").get(profileId).getString("name"));
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.fetch();
        assertEquals(profileId, installation.getString("profileId"));
    }

    /** The server makes, sends and checks the PIN: the app is handed no PIN nor holds the SMS gateway's key or secret,
     *  and verifyUser called past the app refuses a number with a missing or wrong PIN. */
    @Test
    public void onlyTheServerKnowsAndChecksThePin() throws Exception {
        String number = Fixtures.newNumber();
        Activity verification = verification("Asha", "+91", number);
        String pin = pin("+91" + number);
        assertHandedNo(pin, verification);
        for (Field string : R.string.class.getFields()) {
            String value = verification.getString(string.getInt(null));
            assertFalse(string.getName(), value.equals("priravex-sms-key") || value.equals("priravex-sms-secret"));
        }

        Map<String, String> user = new HashMap<>();
        user.put("name", "Asha");
        user.put("number", "+91" + number);
        user.put("uniqueId", "another device");
        assertEquals(false, ParseCloud.<Map<String, Object>>callFunction("verifyUser", user).get("code"));
        user.put("authKey", otherThan(pin));
        assertEquals(false, ParseCloud.<Map<String, Object>>callFunction("verifyUser", user).get("code"));
    }

    @Test
    public void verificationTakesACountryCodeWithoutPlus() throws Exception {
        String number = Fixtures.newNumber();
        Activity verification = AppDriver.start(new Intent(AppDriver.app(), PriravexVerification.class).putExtra(Constants.FULL_NAME, "Asha")
                .putExtra(Constants.COUNTRY_CODE, "91").putExtra(Constants.ONLY_NUMBER, number));
        assertTrue(Fixtures.text(verification.getWindow().getDecorView(), R.id.txtVerifyInfo).contains("\"" + number + "\""));
        assertEquals("", Fixtures.prefs().getString("countryCode", ""));
    }

    /** Registration (JOBS A8) with the name, the number given to the sign-in stand-in's dialog. */
    private static Activity register(String name, String number) throws Exception {
        Activity registration = AppDriver.start(new Intent(AppDriver.app(), Registration.class));
        EditText edtName = (EditText) registration.findViewById(R.id.edtName);
        View button = registration.findViewById(R.id.auth_button);
        edtName.setText(name.substring(0, 2));
        assertFalse(button.isEnabled());
        edtName.setText(name);
        assertTrue(button.isEnabled());
        signIn(registration, number);
        return registration;
    }

    /** The sign-in button pressed and the number given to the stand-in's dialog. */
    private static void signIn(Activity registration, String number) {
        registration.findViewById(R.id.auth_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void digitsRegistrationSavesTheUserStaysLoggedInAndTheDeviceLimitStopsAnotherDevice() throws Exception {
        String number = "+91" + Fixtures.newNumber();
        Activity landing = next(register("Meera", number));
        assertTrue(landing instanceof Landing);
        ParseObject user = ParseQuery.getQuery("Priravex_User").whereEqualTo("number", number).getFirst();
        assertEquals("Meera", user.getString("name"));
        assertEquals(ParseInstallation.getCurrentInstallation().getString("uniqueId"), user.getString("uniqueId"));
        assertEquals(number, ParseInstallation.getCurrentInstallation().getString("number"));

        // The next start goes on to Landing; after a reinstall (prefs cleared) the same device registers again.
        assertTrue(next(AppDriver.start(new Intent(AppDriver.app(), Registration.class))) instanceof Landing);
        Fixtures.prefs().edit().clear().commit();
        assertTrue(next(register("Meera", number)) instanceof Landing);
        assertEquals(1, ParseQuery.getQuery("Priravex_User").whereEqualTo("number", number).count());

        StartTest.newDevice();
        Fixtures.prefs().edit().clear().commit();
        Activity second = register("Meera", number);
        Wait.until("the refusal", () -> "You have reached device limit, please contact your Admin".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ParseQuery.getQuery("Priravex_User").whereEqualTo("number", number).count());
        second.findViewById(R.id.llSkip).performClick();
        assertTrue(next(second) instanceof Landing);
    }

    /** A failed save toasts its error and closes the progress, so the user can press the button again. */
    private static void failureShownWithoutProgress() throws Exception {
        Wait.until("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("please try again later"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
    }

    @Test
    public void digitsRegistrationWhoseSaveFailsClosesItsProgressAndIsTriedAgain() throws Exception {
        String number = "+91" + Fixtures.newNumber();
        ParseReset.failNextSave("Priravex_User");
        Activity registration = register("Meera", number);
        failureShownWithoutProgress();
        ParseReset.failNextSave("_Installation");
        signIn(registration, number);
        failureShownWithoutProgress();
        signIn(registration, number);
        assertTrue(next(registration) instanceof Landing);
        assertEquals(1, ParseQuery.getQuery("Priravex_User").whereEqualTo("number", number).count());
    }
}
