/*
 * Launches the app from its launcher on a new device id, against the server, and follows it until
 * the screen settles; it prints what that screen shows and writes its picture. The first launch
 * must pass Splash, Intro and the Listen tab in that order and leave prefs pointing at a new
 * "UnregisteredUser" Profile on the server. A second launch in the same test must reach the Listen
 * tab again, keep that profile id and find its second screen finishing.
 */
package in.priravex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.inbox.models.Profile;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.priravex.Intro;
import in.priravex.app.priravex.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JOBS A1, and the README's start command: the launcher activity of the manifest, followed until the
 * screen settles, printed and drawn into target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Ends Parse after the test, so App's next initialization starts from scratch.
     */
    @Rule
    public ParseReset parseReset = new ParseReset();

    /** The device's id, which the app sends as uniqueId: a new one for each test. */
    public static void newDevice() {
        // The permission is granted first so that the app can read the device id.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) AppDriver.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A random id per test keeps rows that earlier tests left on the server from matching this
        // device.
        shadowOf(telephony).setDeviceId(UUID.randomUUID().toString());
    }

    @Before
    public void setUp() {
        newDevice();
    }

    @Test
    public void startLeadsThroughSplashAndIntroToTheListenTab() throws Exception {
        List<Activity> seen = new ArrayList<>();
        // seen gets each activity in the order it started, so the indexes below are the start
        // order.
        Activity screen = AppDriver.launch(seen);
        System.out.println(AppDriver.describe(screen));
        System.out.println("Picture: " + AppDriver.picture(screen, "start-screen").getAbsolutePath());

        assertEquals(SplashActivity.class, seen.get(0).getClass());
        assertEquals(Intro.class, seen.get(1).getClass());
        assertEquals(ListenChannelList.class, seen.get(2).getClass());
        SharedPreferences prefs = Fixtures.prefs();
        // The first run leaves the flag at "1".
        assertEquals("1", prefs.getString("isFirstTime", ""));
        String profileId = prefs.getString("profileId", "");
        // The profile is read back from the server, so this checks the saved row and not only the
        // prefs.
        assertEquals("UnregisteredUser", ParseQuery.getQuery(Profile.class).get(profileId).getName());

        // Cleared so that the indexes count from this second launch.
        seen.clear();
        AppDriver.launch(seen);
        assertEquals(ListenChannelList.class, seen.get(2).getClass());
        // An unchanged id shows that the second launch made no new profile.
        assertEquals(profileId, prefs.getString("profileId", ""));
        // The second screen of the second launch has finished itself.
        assertTrue(seen.get(1).isFinishing());
    }
}
