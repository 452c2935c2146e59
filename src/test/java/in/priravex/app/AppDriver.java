/*
 * Drives the app's activities under Robolectric the way the system would. launch takes the
 * package's launch intent, start builds and sets up the activity an intent names, and follow keeps
 * stepping the main looper and starting each activity the app asks for. follow reads the
 * application shadow's queue of started intents, and reading that queue removes the intents, so
 * any intent taken from it elsewhere (as Fixtures.started does) is not followed here. describe and
 * picture then turn the screen that follow settles on into text and a PNG.
 */
package in.priravex.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts activities as the system would and follows the ones the app starts, for the tests and the start command. */
public final class AppDriver {
    /**
     * Only static helpers, so the class is never instantiated.
     */
    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's MAIN/LAUNCHER activity, followed until the screen settles. */
    public static Activity launch(List<Activity> seen) throws Exception {
        // Android's launch intent for the package names the activity marked MAIN/LAUNCHER in the
        // manifest.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return follow(start(intent), seen);
    }

    public static Activity start(Intent intent) throws Exception {
        // The class is looked up from the intent's component name, so one method starts any of the
        // app's activities; asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out and its first work has begun before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts each activity the app starts, until none is started for two seconds and no progress dialog shows. */
    public static Activity follow(Activity current, List<Activity> seen) throws Exception {
        ShadowApplication shadow = shadowOf(app());
        if (seen != null) seen.add(current);
        // quiet counts steps with nothing new; each step lets 50 ms pass, so 40 quiet steps are
        // the two seconds. A newly started activity or a showing progress dialog puts the count
        // back to zero, which lets one wait last longer than two seconds.
        for (int quiet = 0; quiet < 40; quiet++) {
            Wait.step();
            // Taking the intent removes it from the queue, so each intent is followed at most
            // once; an intent with no component is dropped unstarted.
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The new activity becomes current; the one before it is left as it is, and only
                // an activity that finishes itself is finishing.
                current = start(next);
                if (seen != null) seen.add(current);
                quiet = 0;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a ProgressDialog holds the wait; any other dialog, such as an alert, lets the
            // count run on.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) quiet = 0;
        }
        return current;
    }

    /** What a person sees: the title, the texts shown, the menu. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        // The title view is optional, and a hidden title is left out.
        TextView title = (TextView) activity.findViewById(R.id.title);
        if (title != null && title.isShown()) out.append("Title: ").append(title.getText()).append('\n');
        List<String> texts = new ArrayList<>();
        // The walk is depth-first from the window's root, so texts come in layout order.
        collectTexts(activity.getWindow().getDecorView(), texts);
        out.append("Texts: ").append(texts).append('\n');
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            List<String> items = new ArrayList<>();
            // Only visible items are listed, in menu order.
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i).getTitle().toString());
            out.append("Menu: ").append(items).append('\n');
        }
        return out.toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group prunes its
        // whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into target/NAME.png (needs @GraphicsMode(NATIVE)). */
    public static File picture(Activity activity, String name) throws Exception {
        // Laid out at a fixed 480 x 800; the file lands in "target" under the working directory
        // and a second picture of the same name overwrites it.
        return Fixtures.png(Fixtures.draw(activity.getWindow().getDecorView(), 480, 800), new File("target", name + ".png"));
    }
}
