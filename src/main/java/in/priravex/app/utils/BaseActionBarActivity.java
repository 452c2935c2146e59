/*
 * Gives activities a shared toolbar frame, along with helpers for preferences, dialogs, toasts,
 * networking and the sharing of channel messages. setContentView inflates the base layout, puts
 * the child layout into its container, installs the toolbar as the action bar and then calls
 * onLayout. The share entry points (share, shareSingle, shareMessage, shareMultipleImages and the
 * quick-share methods) pick a MIME type and payload from the first media's type code. Payloads
 * come from files in the external temp folder, which may be downloaded first, or from a freshly
 * written vCard. An intent either goes straight to one package after its resolvers are checked, or
 * goes through customShare. customShare lists resolvers from loadApplication, starts the chosen
 * app and saves a Pulse record with Parse. The resolver lists, packageManager, progressDialog and
 * isActivityStopped are fields shared by these methods, and the lists are rebuilt on every
 * loadApplication call.
 */
package in.priravex.app.utils;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.priravex.SplashActivity;
import in.priravex.app.listen.models.Pulse;
import in.priravex.app.message.MediaFactory;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.message.models.ChannelMessageModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base class for activities. Wraps the child layout into a common toolbar layout and provides
 * helpers for preferences, dialogs and sharing of channel messages.
 */
public abstract class BaseActionBarActivity extends ActionBarActivity {
    /**
     * Prefix for the log calls in this class. onCreate replaces it with the simple class name of
     * the String that getPackageName returns, so after creation it reads "String".
     */
    protected String tag = "BaseActionBarActivity";
    /**
     * Name of the single preferences file. Each save and get helper passes the same literal
     * "Prefs", and endApplication clears this file, so they all act on one store.
     */
    public static final String prefs = "Prefs";
    protected String IS_LOGGED_IN = "is_logged_in";
    protected Toolbar toolbar;
    protected Context context;
    protected Activity activity;

    protected ImageView btnArrow;
    protected LinearLayout btnHome;
    protected TextView title;
    protected View viewDummy;
    protected CircleImageView imgProfile;
    protected ProgressDialog progressDialog;
    protected ActionBar actionBar;
    /**
     * Every app that resolves the current share intent, filled by loadApplication. This is the
     * list behind the "See all" entry and the shareToOthers dialog.
     */
    ArrayList<ApplicationPackageDetail> allapplications;

    /**
     * The resolvers whose package names contain one of four fixed names, plus a trailing "See all"
     * entry. customShare shows this shorter list first.
     */
    ArrayList<ApplicationPackageDetail> famousApplications;
    int isAllApplicationShareAvailable = 0;
    /**
     * Reassigned by loadApplication and the quick-share methods. canShareToPackage fetches it only
     * while it is still null.
     */
    PackageManager packageManager;
    /**
     * Compared against resolver package names. loadApplication and the quick-share methods compare
     * against the same strings written out as literals.
     */
    protected String whatsappPackage = "com.whatsapp";
    protected String fbPackage = "com.facebook.katana";
    private String twitterPackage = "com.twitter.android";

    private String gplusPackage = "com.google.android.apps.plus";


    /**
     * Loaded from assets in onCreate. robotoreg styles the toolbar title, so createFonts has to
     * run before any setContentView call.
     */
    protected Typeface gothic, robotoreg;

    /**
     * Set by stopActivity. The progress helpers check it both before posting and again on the UI
     * thread, and no method here sets it back to false.
     */
    protected boolean isActivityStopped = false;

    /**
     * Initialize variable base activity
     *
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields point to this activity. Dialogs, inflaters and system services below use
        // them, so they must be set before anything else in the class runs.
        context = this;
        activity = this;
        // This dialog is never shown. It keeps the null check in loadProgressDialog passing until
        // ProgressDialog.show replaces the field with a real one.
        progressDialog = new ProgressDialog(context);
        tag = getPackageName().getClass().getSimpleName();
        // Registers robotoreg as the default font for Calligraphy. It only takes effect for views
        // inflated through the context wrapped in attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/robotoreg.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // Must finish before a subclass calls setContentView, which applies robotoreg to the
        // toolbar title.
        createFonts();
    }

    /**
     * Marks the activity as stopped so that pending dialogs and toasts are no longer shown.
     */
    public void stopActivity() {
        // The home button calls this just before finish, so progress dialogs, progress dismissals
        // and toasts requested later are not posted.
        isActivityStopped = true;
        Log.v(tag + ":stopActivity ", "stopped");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy only swaps fonts during inflation when the base context is wrapped here,
        // which the default font set in onCreate relies on.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void createFonts() {
        gothic = Typeface.createFromAsset(getAssets(), "fonts/gothic.ttf");
        robotoreg = Typeface.createFromAsset(getAssets(), "fonts/robotoreg.ttf");
    }

    /**
     * Used for creating progress dialog in activities.
     *
     * @param title   Title of progress dialog.
     * @param message Message to be displayed in progress dialog.
     */

    protected void loadProgressDialog(final String title, final String message) {
        // The flag is tested again inside the runnable because the activity can stop between
        // posting the task and the task running.
        if (!isActivityStopped)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && !isActivityStopped) {
                        // Dismissing first leaves at most one progress dialog on screen. The field
                        // then holds the newest dialog, and that is the one dismissProgressDialog
                        // closes.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = ProgressDialog.show(context, title, message);
                    }
                }
            });
    }

    /**
     * Used for dismissing the progress dialog.
     */

    protected void dismissProgressDialog() {
        // Uses the same two-step isActivityStopped check as loadProgressDialog, once before
        // posting and once on the UI thread.
        if (!isActivityStopped)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing() && !isActivityStopped)
                        progressDialog.dismiss();
                }
            });
    }

    /**
     * Overriding setContentView of Activity. The given layout is inflated into the container of the
     * base layout, which holds the toolbar.
     *
     * @param layoutResID
     */

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no root, the base layout becomes the window's root view, and every
        // screen's content sits inside its container below the toolbar.
        FrameLayout parent = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.base_layout, null);
        toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
        btnHome = (LinearLayout) parent.findViewById(R.id.btnHome);
        // The click closes the activity only while the back arrow is visible. Since the arrow is
        // hidden a few steps below, a subclass must show btnArrow, typically in onLayout, to
        // enable this.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnArrow.getVisibility() == View.VISIBLE) {
                    stopActivity();
                    finish();
                }
            }
        });
        viewDummy = parent.findViewById(R.id.viewDummy);
        btnArrow = (ImageView) toolbar.findViewById(R.id.btnArrow);
        imgProfile = (CircleImageView) toolbar.findViewById(R.id.imgProfile);
        // Default state is a top-level screen: the dummy spacer is shown and the back arrow
        // hidden.
        viewDummy.setVisibility(View.VISIBLE);
        btnArrow.setVisibility(View.GONE);

        title = (TextView) toolbar.findViewById(R.id.title);
        // Passing parent with attachToRoot false resolves the child's layout attributes without
        // attaching it. The container then adds it explicitly.
        View view = LayoutInflater.from(context).inflate(layoutResID, parent, false);
        LinearLayout container = (LinearLayout) parent.findViewById(R.id.viewContainer);
        container.addView(view);
        // This resolves to the View overload, not this int override, so it does not recurse.
        setContentView(parent);
        // The toolbar has to be installed as the support action bar before getSupportActionBar
        // returns the bar that is read next.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The activity's current action-bar title moves into the custom title view. Blanking the
        // bar's own title just after keeps it from showing twice.
        title.setText(actionBar.getTitle());
        title.setTypeface(robotoreg);

        actionBar.setTitle("");
        // Called last so that toolbar, title, btnArrow, imgProfile and actionBar are all set when
        // the subclass runs its layout code.
        onLayout();


    }


    /**
     * Called by setContentView once the layout and toolbar are set up; implemented by child activities.
     */
    protected abstract void onLayout();

    /**
     * Starts a new activity of the given class.
     *
     * @param clazz activity class to start
     */

    protected void startActivity(Class clazz) {
        // A plain explicit intent with no extras or flags, started from context.
        startActivity(new Intent(context, clazz));
    }

    /**
     * Displays toast message
     *
     * @param msg Message to be displayed in toast
     */

    protected void alert(String msg) {
        // Routed through showToast, so it may be called off the UI thread and is skipped once the
        // activity is stopped.
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Displays an alert dialog with an Ok button.
     *
     * @param msg Message to be displayed in the dialog
     */

    protected void alert(String msg, DialogInterface.OnClickListener click) {
        // Unlike the toast overload, this ignores isActivityStopped and builds and shows the
        // dialog on the calling thread. The click listener receives only the Ok press.
        new AlertDialog.Builder(context)
                .setTitle("PRIRAVEX")
                .setMessage(msg)
                .setPositiveButton("Ok", click)
                .show();
    }

    /**
     * Displays an alert dialog with OK and Cancel buttons.
     *
     * @param msg Title to be displayed in the dialog
     */

    protected void alertTwo(String msg, DialogInterface.OnClickListener click) {
        // Here msg is the dialog title and there is no body text. Cancel just dismisses, so click
        // only ever sees the OK press.
        new AlertDialog.Builder(context)
                .setTitle(msg)
                .setPositiveButton("OK", click)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * @param name  saved name
     * @param value value of the attribute
     */
    public void saveLong(String name, long value) {
        // commit writes synchronously, so the value is on disk when this method returns.
        SharedPreferences sharedpreferences = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * @param name value saved in shared preferences
     * @return value of the particular key in shared preferences
     */
    public long getSavedLong(String name) {
        SharedPreferences sharedpreferences = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        // A missing key yields 0, so a stored 0 and an absent key look the same. A key holding a
        // non-long value makes SharedPreferences throw ClassCastException.
        return sharedpreferences.getLong(name, 0);
    }

    /**
     * @param name  saved name
     * @param value value of the attribute
     */
    public void saveBoolean(String name, boolean value) {
        SharedPreferences sharedpreferences = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * @param name value saved in shared preferences
     * @return value of the particular key in shared preferences
     */
    public boolean getSavedBoolean(String name) {
        SharedPreferences sharedpreferences = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        // A missing key yields false.
        return sharedpreferences.getBoolean(name, false);
    }

    /**
     * @param name  saved name
     * @param value value of the attribute
     */
    public void saveInt(String name, int value) {
        SharedPreferences sharedpreferences = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    /**
     * @param name value saved in shared preferences
     * @return value of the particular key in shared preferences
     */
    public int getSavedInt(String name, int defVal) {
        SharedPreferences sharedpreferences = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        // Unlike the other getters, the caller chooses the fallback for a missing key.
        return sharedpreferences.getInt(name, defVal);
    }

    /**
     * Returns whatever the telephony service reports for this device. The platform requires the
     * phone-state permission for this call, and the value can be null where no telephony is
     * available.
     */
    protected String getDeviceID() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Reports whether any network is connected. When none is, it also logs and shows the
     * fetching_from_cache toast, so every offline check produces a toast as a side effect,
     * including the ones inside getUriForParseMedia.
     */
    public boolean isConnected() {
        boolean connected = false;

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info[] = connectivity.getAllNetworkInfo();
            if (info != null) {
                // Scans every network the manager lists and returns true at the first one in the
                // CONNECTED state, for example Wi-Fi connected while mobile data is off.
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }

            }
        }
        Log.e(tag + ":isConnected", "No internet access");
        Toast.makeText(getBaseContext(), R.string.fetching_from_cache,
                Toast.LENGTH_SHORT).show();
        // Still false here, since the only true result returns from inside the loop.
        return connected;
    }

    /**
     * Wraps error text so the whole string is drawn in R.color.background. For "Required" the span
     * covers 0 to 8, and an empty string gets an empty span.
     */
    protected SpannableStringBuilder getError(String error) {
        ForegroundColorSpan fgcSpan = new ForegroundColorSpan(getResources()
                .getColor(R.color.background));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(error);
        ssBuilder.setSpan(fgcSpan, 0, error.length(), 0);
        return ssBuilder;
    }


    /**
     * Writes synchronously to the shared "Prefs" file under name, replacing any earlier value of
     * any type.
     */
    public void saveString(String name, String value) {
        SharedPreferences sharedpreferences = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public String getSavedString(String name) {
        SharedPreferences sharedpreferences = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        // A missing key yields an empty string. Callers such as the Pulse code read
        // Constants.PROFILE_ID through this.
        return sharedpreferences.getString(name, "");
    }

    /**
     * Clears the saved preferences and returns to the splash screen.
     */

    protected void endApplication() {
        // Clears every key in the shared file, including saved ints, longs, booleans and strings
        // such as the profile id.
        SharedPreferences deletePrefs = getApplicationContext().getSharedPreferences(prefs, Context.MODE_PRIVATE);
        deletePrefs.edit().clear().commit();

        Intent intent = new Intent(context, SplashActivity.class);
        // If a splash instance already exists in the task, CLEAR_TOP removes the activities above
        // it. Otherwise splash starts on top, and this activity is not finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Converting the dp into pixels
     */

    public float convertDpToPixel(float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by the screen density scale. At density 2.0, 16dp gives 32px.
        float px = dp * metrics.density;
        return px;
    }

    /**
     * Converting the pixels into dp
     */

    public float convertPixelsToDp(float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The inverse of convertDpToPixel. At density 1.5, 48px gives 32dp.
        float dp = px / metrics.density;
        return dp;
    }

    /**
     * Reports whether fileName exists in the temp folder. As a side effect it creates the folder
     * when absent, which the vCard writers rely on before createNewFile.
     */
    protected boolean isFileCached(String fileName) {
        // The temp folder sits at the root of external storage under Constants.tempFolder.
        // Downloaded media and written contact cards all live here.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/");

        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdir();

        File file = new File(mediaStorageDir.getAbsolutePath() + "/" + fileName);
        // Only existence counts, so an empty or partly written file is treated as cached.
        return file.exists();

    }

    /**
     * Get the name of the file from the url.
     *
     * @param url the url of the file
     * @return
     */
    protected String getParseFileName(String url) {
        // Keeps the text after the last slash, so "a/b/c.jpg" becomes "c.jpg". With no slash,
        // lastIndexOf gives -1 and the whole string is returned, and a trailing slash yields an
        // empty name.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        return fileName;
    }

    /**
     * Get the string for the type of the contact number.
     *
     * @param strType : the Android number type from which the string is queried.
     * @return
     */
    protected String getNumberType(String strType) {
        // Non-numeric input throws NumberFormatException. A numeric code with no case below leaves
        // the result as an empty string.
        int type = Integer.parseInt(strType);
        String sType = "";
        switch (type) {
            // Custom types return the literal "Custom", not the user's own label, which this
            // method never receives.
            case Phone.TYPE_CUSTOM:
                sType = "Custom";
                break;
            case Phone.TYPE_HOME:
                sType = "Home";
                break;
            case Phone.TYPE_MOBILE:
                sType = "Mobile";
                break;
            case Phone.TYPE_WORK:
                sType = "Work";
                break;
            case Phone.TYPE_FAX_WORK:
                sType = "Work Fax";
                break;
            case Phone.TYPE_FAX_HOME:
                sType = "Home Fax";
                break;
            case Phone.TYPE_PAGER:
                sType = "Pager";
                break;
            case Phone.TYPE_OTHER:
                sType = "Other";
                break;
            case Phone.TYPE_CALLBACK:
                sType = "Callback";
                break;
            case Phone.TYPE_CAR:
                sType = "Car";
                break;
            case Phone.TYPE_COMPANY_MAIN:
                sType = "Company Main";
                break;
            case Phone.TYPE_ISDN:
                sType = "ISDN";
                break;
            case Phone.TYPE_MAIN:
                sType = "Main";
                break;
            case Phone.TYPE_OTHER_FAX:
                sType = "Other Fax";
                break;
            case Phone.TYPE_RADIO:
                sType = "Radio";
                break;
            case Phone.TYPE_TELEX:
                sType = "Telex";
                break;
            case Phone.TYPE_TTY_TDD:
                sType = "TTY TDD";
                break;
            case Phone.TYPE_WORK_MOBILE:
                sType = "Work Mobile";
                break;
            case Phone.TYPE_WORK_PAGER:
                sType = "Work Pager";
                break;
            case Phone.TYPE_ASSISTANT:
                sType = "Assistant";
                break;
            case Phone.TYPE_MMS:
                sType = "MMS";
                break;

        }
        return sType;
    }

    /**
     * Handles sharing the media of different media types.
     *
     * @param media   the media to be shared.
     * @param message the message using which the media has being shared.
     */
    protected void share(ChannelMedia media, ChannelMessageModel message) {
        // Image, handwriting and camera all go to shareImage. A type code matching none of the
        // cases does nothing.
        int type = media.getType();
        // media type codes of ChannelMedia
        switch (type) {
            case MediaFactory.MEDIA_IMAGE:
            case MediaFactory.MEDIA_HANDWRITING:
                shareImage(media, message);
                break;
            case MediaFactory.MEDIA_VIDEO:
                shareVideo(media, message);
                break;
            case MediaFactory.MEDIA_CONTACT:
                shareContact(media, message);
                break;
            case MediaFactory.MEDIA_LOCATION:
                shareLocation(media, message);
                break;
            case MediaFactory.MEDIA_AUDIO:
                shareAudio(media, message);
                break;
            case MediaFactory.MEDIA_CAMERA:
                shareImage(media, message);
                break;

        }
    }


    /**
     * Shares the contact card.
     *
     * @param media   : the media to be shared.
     * @param message : the message object which has the media to be shared.
     */
    private void shareContact(ChannelMedia media, ChannelMessageModel message) {
        // The file is named after the contact, so contacts with the same name share one file, and
        // each share rewrites it.
        String fileName = Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/" + media.getContactName() + ".vcf";
        File file = new File(fileName);
        try {
            // Runs before any file is created. A name such as "../x" that resolves outside the
            // temp folder throws IOException, which the catch below prints, and nothing is shared.
            checkInsideTempFolder(file);
            // isFileCached also creates the temp folder when it is missing, which createNewFile
            // needs in order to succeed.
            if (!isFileCached(media.getContactName() + ".vcf") && !file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file, so a cached card is always rewritten
            // from the current contact data.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            VCardComposer vCardComposer = new VCardComposer();
            ContactStruct contactStruct = new ContactStruct();
            contactStruct.name = media.getContactName();
            // Numbers are "type:number" pairs joined by ';'. For example, "2:12345;1:67890" adds
            // 12345 as mobile (Phone.TYPE_MOBILE is 2) and 67890 as home (TYPE_HOME is 1). An
            // entry without ':' throws ArrayIndexOutOfBoundsException and a non-numeric type
            // throws NumberFormatException, and neither is among the catches here.
            String[] numbers = media.getContactNo().split(";");
            for (String number : numbers) {
                int type = Integer.parseInt(number.split(":")[0]);
                contactStruct.addPhone(type, number.split(":")[1], null, false);
            }
            // Composes the card in vCard 3.0 format from the name and the phones added above.
            String vcardString = vCardComposer.createVCard(contactStruct, VCardComposer.VERSION_VCARD30_INT);
            outputStreamWriter.write(vcardString);
            outputStreamWriter.close();

            Log.v(tag, "Vacrd: " + vcardString);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/x-vcard");
            // Shares a file URI pointing at the card that was just written.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            // Opens the app picker dialog, which records a Pulse when the user chooses an app.
            customShare(sharingIntent, message);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (VCardException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the location.
     *
     * @param media   the media to be shared.
     * @param message the message from which the media has been shared.
     */
    private void shareLocation(ChannelMedia media, ChannelMessageModel message) {
        // parseDouble throws on malformed coordinate strings, and this method does not catch that.
        // Parsing also normalises the text, so "12.50" is printed as "12.5".
        double latitude = Double.parseDouble(media.getLattitude());
        double longitude = Double.parseDouble(media.getLongitude());
        // Only the map URL built from the coordinates is sent; the message text is not added.
        String location = "https://www.google.com/maps/place/" + latitude + "," + longitude;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, location);
        customShare(sharingIntent, message);
    }

    /**
     * Shares the images.
     *
     * @param media   the media to be shared.
     * @param message the message using which the media has been shared.
     */
    private void shareImage(ChannelMedia media, ChannelMessageModel message) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // getUriForParseMedia may download the file first. Its result is null when the file is
        // neither cached nor available after that attempt, and then the stream extra is null.
        share.putExtra(Intent.EXTRA_STREAM, getUriForParseMedia(media));
        share.putExtra(Intent.EXTRA_TEXT, message.getMessage());
        customShare(share, message);

    }

    /**
     * Shares the video.
     *
     * @param media   the media to be shared.
     * @param message the message using which the media has been shared.
     */
    private void shareVideo(ChannelMedia media, ChannelMessageModel message) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, getUriForParseMedia(media));
        share.putExtra(Intent.EXTRA_TEXT, message.getMessage());
        customShare(share, message);
    }

    /**
     * Shares the audio.
     *
     * @param media   the media to be shared.
     * @param message the message using which the media has been shared.
     */
    private void shareAudio(ChannelMedia media, ChannelMessageModel message) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // Unlike the image and video paths, audio sets no message text and no read-grant flag.
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, getUriForParseMedia(media));
        customShare(share, message);

    }

    /**
     * Shares the text to others.
     *
     * @param message the message to be shared.
     */
    protected void shareText(ChannelMessageModel message) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Plain text share: only the message body is sent, through the picker dialog.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message.getMessage());
        customShare(sharingIntent, message);
    }

    /**
     * Sends the message text straight to one app named by type, without the picker dialog and
     * without recording a Pulse.
     */
    protected void shareTextQuickSocialMedia(ChannelMessageModel message, String type) {
        packageManager = getPackageManager();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message.getMessage());
        Boolean isFacebookAvailable = false, isWhatsappAvailable = false;
        // Resolvers are checked for this exact intent. Because matching uses contains, any package
        // whose name includes the target string counts as available.
        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo resolveInfo : availableActivities) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.contains("com.facebook.katana")) {
                isFacebookAvailable = true;
            }
            if (packageName.contains("com.whatsapp")) {
                isWhatsappAvailable = true;
            }
        }
        // type must be exactly "Facebook" or "Whatsapp", matched case-sensitively. Any other value
        // does nothing.
        if (type.equals("Facebook")) {
            if (isFacebookAvailable == false) {
                BaseActionBarActivity.this.alert("Facebook not installed on device");
            } else {
                sharingIntent.setPackage("com.facebook.katana");
                // setPackage limits resolution to that app. If the app has several matching
                // activities, the system still chooses among them.
                startActivity(sharingIntent);
            }
        } else if (type.equals("Whatsapp")) {
            if (isWhatsappAvailable == false) {
                BaseActionBarActivity.this.alert("Whatsapp not installed on device");
            } else {
                sharingIntent.setPackage("com.whatsapp");
                startActivity(sharingIntent);
            }

        }
    }


    /**
     * Quick image share to one app. Unlike getUriForParseMedia it never downloads anything, so the
     * file must already be in the temp folder, or the user is asked to download it.
     */
    protected void shareImageQuickSocialMedia(ChannelMedia media, ChannelMessageModel message, String type) {
        packageManager = getPackageManager();
        // The cached file name is the last path segment of the content URL, the same rule
        // getUriForParseMedia uses.
        String fileName = getParseFileName(media.getContentUrl());

        String mediaFile = Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/" + fileName;
        File file = new File(mediaFile);
        if (file.exists() == false) {
            alert("Please download the file");
        } else {
            Log.v(tag, "mediaFile: " + mediaFile);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            share.putExtra(Intent.EXTRA_TEXT, message.getMessage());
            Boolean isFacebookAvailable = false, isWhatsappAvailable = false;
            // Resolvers are checked for the typed intent, so only apps that accept an image stream
            // with text count as installed.
            List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(share, 0);
            for (ResolveInfo resolveInfo : availableActivities) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("com.facebook.katana")) {
                    isFacebookAvailable = true;
                }
                if (packageName.contains("com.whatsapp")) {
                    isWhatsappAvailable = true;
                }
            }
            if (type.equals("Facebook")) {
                if (isFacebookAvailable == false) {
                    BaseActionBarActivity.this.alert("Facebook not installed on device");
                } else {
                    share.setPackage("com.facebook.katana");
                    startActivity(share);
                }
            } else if (type.equals("Whatsapp")) {
                if (isWhatsappAvailable == false) {
                    BaseActionBarActivity.this.alert("Whatsapp not installed on device");
                } else {
                    share.setPackage("com.whatsapp");
                    startActivity(share);
                }

            }
        }
    }

    /**
     * Quick audio share to one app, also limited to files already in the temp folder. Here the
     * selector parameter is named typeFacebookOrWhatsapp but takes the same two values.
     */
    protected void shareAudioQuickSocialMedia(ChannelMedia media, ChannelMessageModel message, String typeFacebookOrWhatsapp) {
        packageManager = getPackageManager();
        String fileName = getParseFileName(media.getContentUrl());

        String mediaFile = Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/" + fileName;
        File file = new File(mediaFile);
        if (file.exists() == false) {
            alert("Please download the file");
        } else {

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            // Sends a file URI of the cached audio along with the message text.
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            share.putExtra(Intent.EXTRA_TEXT, message.getMessage());
            Boolean isFacebookAvailable = false, isWhatsappAvailable = false;
            List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(share, 0);
            for (ResolveInfo resolveInfo : availableActivities) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("com.facebook.katana")) {
                    isFacebookAvailable = true;
                }
                if (packageName.contains("com.whatsapp")) {
                    isWhatsappAvailable = true;
                }
            }
            if (typeFacebookOrWhatsapp.equals("Facebook")) {
                if (isFacebookAvailable == false) {
                    BaseActionBarActivity.this.alert("Facebook not installed on device");
                } else {
                    share.setPackage("com.facebook.katana");
                    startActivity(share);
                }
            } else if (typeFacebookOrWhatsapp.equals("Whatsapp")) {
                if (isWhatsappAvailable == false) {
                    BaseActionBarActivity.this.alert("Whatsapp not installed on device");
                } else {
                    share.setPackage("com.whatsapp");
                    startActivity(share);
                }

            }
        }
    }

    /**
     * Quick video share to one app, with the same cached-file requirement and resolver check as
     * the image path.
     */
    protected void shareVideoQuickSocialMedia(ChannelMedia media, ChannelMessageModel message, String type) {
        packageManager = getPackageManager();
        String fileName = getParseFileName(media.getContentUrl());
        String mediaFile = Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/" + fileName;
        File file = new File(mediaFile);
        if (file.exists() == false) {
            alert("Please download the file");
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            share.putExtra(Intent.EXTRA_TEXT, message.getMessage());

            share.putExtra(Intent.EXTRA_TEXT, message.getMessage());
            Boolean isFacebookAvailable = false, isWhatsappAvailable = false;
            List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(share, 0);
            for (ResolveInfo resolveInfo : availableActivities) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("com.facebook.katana")) {
                    isFacebookAvailable = true;
                }
                if (packageName.contains("com.whatsapp")) {
                    isWhatsappAvailable = true;
                }
            }
            if (type.equals("Facebook")) {
                if (isFacebookAvailable == false) {
                    BaseActionBarActivity.this.alert("Facebook not installed on device");
                } else {
                    share.setPackage("com.facebook.katana");
                    startActivity(share);
                }
            } else if (type.equals("Whatsapp")) {
                if (isWhatsappAvailable == false) {
                    BaseActionBarActivity.this.alert("Whatsapp not installed on device");
                } else {
                    share.setPackage("com.whatsapp");
                    startActivity(share);
                }

            }
        }
    }

    /**
     * Writes the contact card the same way shareContact does, including the path guard and the
     * "type:number" format, and attaches the message text. It then targets one app directly
     * instead of opening the picker.
     */
    protected void shareContactQuickSocialMedia(ChannelMedia media, ChannelMessageModel message, String typeFacebookOrWhatsapp) {
        packageManager = getPackageManager();
        String fileName = Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/" + media.getContactName() + ".vcf";
        File file = new File(fileName);
        try {
            // Throws IOException for a name resolving outside the temp folder, which the catches
            // at the end print, and nothing is shared.
            checkInsideTempFolder(file);
            if (!isFileCached(media.getContactName() + ".vcf") && !file.exists()) {
                file.createNewFile();
            }
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            VCardComposer vCardComposer = new VCardComposer();
            ContactStruct contactStruct = new ContactStruct();
            contactStruct.name = media.getContactName();
            String[] numbers = media.getContactNo().split(";");
            for (String number : numbers) {
                int type = Integer.parseInt(number.split(":")[0]);
                contactStruct.addPhone(type, number.split(":")[1], null, false);
            }
            String vcardString = vCardComposer.createVCard(contactStruct, VCardComposer.VERSION_VCARD30_INT);
            outputStreamWriter.write(vcardString);
            outputStreamWriter.close();

            Log.v(tag, "Vacrd: " + vcardString);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/x-vcard");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message.getMessage());
            Boolean isFacebookAvailable = false, isWhatsappAvailable = false;
            // Resolvers are checked for the text/x-vcard intent, so an app counts as present only
            // if it accepts contact cards.
            List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(sharingIntent, 0);
            for (ResolveInfo resolveInfo : availableActivities) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("com.facebook.katana")) {
                    isFacebookAvailable = true;
                }
                if (packageName.contains("com.whatsapp")) {
                    isWhatsappAvailable = true;
                }
            }
            if (typeFacebookOrWhatsapp.equals("Facebook")) {
                if (isFacebookAvailable == false) {
                    BaseActionBarActivity.this.alert("Facebook not installed on device");
                } else {
                    sharingIntent.setPackage("com.facebook.katana");
                    startActivity(sharingIntent);
                }
            } else if (typeFacebookOrWhatsapp.equals("Whatsapp")) {
                if (isWhatsappAvailable == false) {
                    BaseActionBarActivity.this.alert("Whatsapp not installed on device");
                } else {
                    sharingIntent.setPackage("com.whatsapp");
                    startActivity(sharingIntent);
                }

            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (VCardException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Quick location share to one app. It has the same parse rules as shareLocation, so malformed
     * coordinates throw before any resolver check.
     */
    protected void shareLocationQuickSocialMedia(ChannelMedia media, ChannelMessageModel message, String type) {
        packageManager = getPackageManager();
        double latitude = Double.parseDouble(media.getLattitude());
        double longitude = Double.parseDouble(media.getLongitude());
        String location = "https://www.google.com/maps/place/" + latitude + "," + longitude;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, location);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message.getMessage());
        Boolean isFacebookAvailable = false, isWhatsappAvailable = false;
        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo resolveInfo : availableActivities) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.contains("com.facebook.katana")) {
                isFacebookAvailable = true;
            }
            if (packageName.contains("com.whatsapp")) {
                isWhatsappAvailable = true;
            }
        }
        if (type.equals("Facebook")) {
            if (isFacebookAvailable == false) {
                BaseActionBarActivity.this.alert("Facebook not installed on device");
            } else {
                sharingIntent.setPackage("com.facebook.katana");
                startActivity(sharingIntent);
            }
        } else if (type.equals("Whatsapp")) {
            if (isWhatsappAvailable == false) {
                BaseActionBarActivity.this.alert("Whatsapp not installed on device");
            } else {
                sharingIntent.setPackage("com.whatsapp");
                startActivity(sharingIntent);
            }

        }

    }

    /**
     * Chooses a quick-share path from the first media only; any later media in the list are
     * ignored. An empty media list shares the text, and a type code matching no case does nothing.
     * getMedias must not return null.
     */
    protected void shareMessage(ChannelMessageModel message, String type) {
        if (message.getMedias().size() == 0) {
            shareTextQuickSocialMedia(message, type);
            return;
        }
        //share the media of the message.
        ChannelMedia media = message.getMedias().get(0);
        int mediaType = media.getType();
        switch (mediaType) {
            case MediaFactory.MEDIA_IMAGE:
            case MediaFactory.MEDIA_HANDWRITING:
            case MediaFactory.MEDIA_CAMERA:
                shareImageQuickSocialMedia(media, message, type);
                break;
            case MediaFactory.MEDIA_VIDEO:
                shareVideoQuickSocialMedia(media, message, type);
                break;
            case MediaFactory.MEDIA_CONTACT:
                shareContactQuickSocialMedia(media, message, type);
                break;
            case MediaFactory.MEDIA_LOCATION:
                shareLocationQuickSocialMedia(media, message, type);
                break;
            case MediaFactory.MEDIA_AUDIO:
                shareAudioQuickSocialMedia(media, message, type);
                break;
        }


    }

    /**
     * Media whose file is neither cached nor downloadable yields no URI and is dropped. The intent
     * still starts with the remaining URIs. Without a WhatsApp that takes it, an alert shows instead.
     */
    protected void shareMultipleImages(ArrayList<ChannelMedia> medias, String text) {

        // Sends several media files at once, using the multi-item send action.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // With null text the intent carries no EXTRA_TEXT at all.
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        //TODO: support other than images
        intent.setType("image/*");

        // Each media goes through getUriForParseMedia, which may download it. Misses are skipped:
        // with three media and one uncached while offline, two URIs are sent, and isConnected
        // shows its toast for each miss.
        ArrayList<Uri> uris = new ArrayList<>();
        for (ChannelMedia media : medias) {
            Uri uri = getUriForParseMedia(media);
            if (uri != null)
                uris.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Checks resolvers for the multi-image intent. getAppName maps whatsappPackage to
        // "Whatsapp" for the alert text.
        if (!canShareToPackage(whatsappPackage, intent)) {
            alert(getAppName(whatsappPackage) + " not installed on device");
            return;
        }
        // The literal here equals whatsappPackage, the value just checked.
        intent.setPackage("com.whatsapp");
        startActivity(intent);
    }

    /**
     * Shares one message. With a shareTo package it goes straight to that app and records a Pulse;
     * with null shareTo it opens the picker dialog.
     */
    protected void shareSingle(ChannelMessageModel messageModel, String shareTo) {
        // Message text is set first. For location media, customizeForMediaType later puts the map
        // URL under the same EXTRA_TEXT key, which replaces it.
        String text = messageModel.getMessage();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);

        //set the intent's type based on the media type
        if (messageModel.getMedias().size() > 0) {
            ChannelMedia media = messageModel.getMedias().get(0);
            // Only the first media decides the type and payload. Its boolean result is not read
            // here.
            customizeForMediaType(media, intent);
        } else {
            intent.setType("text/plain");
        }

        boolean canShare = false;
        // The package check runs only for a non-null target, and a missing target app ends the
        // call with an alert.
        if (shareTo != null) {
            canShare = canShareToPackage(shareTo, intent);
            if (!canShare) {
                alert(getAppName(shareTo) + " not installed on device");
                return;
            }
        }

        //share directly to the requested package, otherwise let the user pick an app
        if (shareTo != null && canShare) {
            intent.setPackage(shareTo);
            startActivity(intent);
            // The Pulse is saved as soon as the activity starts, whether or not the user completes
            // the share in the target app.
            updatePulse(messageModel, shareTo);

        } else {
            // The picker path saves its own Pulse when the user taps an app.
            customShare(intent, messageModel);
        }

    }

    /**
     * Returns true when some resolver of shareIntent has a package name containing shareTo.
     * Because this is a substring match, a longer package name that includes shareTo also counts.
     */
    private boolean canShareToPackage(String shareTo, Intent shareIntent) {
        boolean found = false;
        // Fetched lazily, since shareSingle and shareMultipleImages can call this before any other
        // method has set the field.
        if (packageManager == null)
            packageManager = getPackageManager();
        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(shareIntent, 0);

        for (ResolveInfo resolveInfo : availableActivities) {
            String packageName = resolveInfo.activityInfo.packageName;
            Log.d("packageName", packageName);
            if (packageName.contains(shareTo)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Get the app name by the package name.
     *
     * @param packageName : the package name to be resolved.
     * @return : the app name.
     */
    private String getAppName(String packageName) {
        // Exact comparison, unlike the contains match in canShareToPackage. Any other name gives
        // "Unidentified app".
        if (packageName.equals(whatsappPackage))
            return "Whatsapp";
        else if (packageName.equals(fbPackage))
            return "Facebook";
        else
            return "Unidentified app";
    }

    /**
     * Sets the intent's type and payload from the media type, reading the file from the temp
     * folder or writing a vCard. It returns false only when the contact card cannot be written.
     */
    private boolean customizeForMediaType(ChannelMedia media, Intent intent) {
        boolean success = true;
        // A null media is treated as plain text.
        if (media == null) {
            intent.setType("text/plain");
        } else {
            int mediaType = media.getType();
            switch (mediaType) {
                case MediaFactory.MEDIA_IMAGE:
                case MediaFactory.MEDIA_HANDWRITING:
                case MediaFactory.MEDIA_CAMERA:
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, getUriForParseMedia(media));
                    break;
                case MediaFactory.MEDIA_AUDIO:
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_STREAM, getUriForParseMedia(media));
                    break;
                case MediaFactory.MEDIA_CONTACT:
                    try {
                        // The card is written before the type is set. On failure the method
                        // returns false, leaving the intent with no type and no stream.
                        intent.putExtra(Intent.EXTRA_STREAM, getUriForContactCard(media));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    } catch (VCardException e) {
                        e.printStackTrace();
                        return false;
                    }
                    intent.setType("text/x-vcard");
                    break;
                case MediaFactory.MEDIA_LOCATION:
                    intent.setType("text/plain");
                    // Coordinate strings are used as stored rather than parsed, so "12.50" stays
                    // "12.50" and malformed values do not throw here. putExtra replaces any
                    // message text already under EXTRA_TEXT.
                    String location = "https://www.google.com/maps/place/" + media.getLattitude() + "," + media.getLongitude();
                    intent.putExtra(Intent.EXTRA_TEXT, location);
                    break;
                case MediaFactory.MEDIA_VIDEO:
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_STREAM, getUriForParseMedia(media));
                    break;
            }
        }
        // Stays true unless the contact branch returned early.
        return success;
    }


    /**
     * Resolves a media's file in the temp folder to a file URI, downloading it when it is not
     * cached and the device is online. It returns null when the file is uncached and offline, or
     * still missing after the download call.
     */
    public Uri getUriForParseMedia(ChannelMedia media) {
        Uri uri = null;
        String fileName = getParseFileName(media.getContentUrl());
        String mediaObjId = media.getObjectID();

        // A cached file skips both the network check and the download.
        if (!isFileCached(fileName)) {
            if (!isConnected()) {
                // Offline and uncached: null is returned, and isConnected has already shown its
                // toast.
                return uri;
            } else {
                // The existence check below decides the result, so the URI depends only on what is
                // on disk once this call returns.
                FileCache.downloadFromParse(fileName, mediaObjId);
            }
        }
        String mediaFile = Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/" + fileName;
        File file = new File(mediaFile);
        if (file.exists()) {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Ensures that the given file lies inside the temp folder on external storage.
     *
     * @param file the file to be checked.
     * @throws IOException if the file resolves to a location outside the temp folder.
     */
    private void checkInsideTempFolder(File file) throws IOException {
        // Canonical paths resolve ".." and links before comparing. Adding the separator stops a
        // sibling folder with the same prefix from passing, so with base "/s/tmp", "/s/tmp2/a"
        // fails while "/s/tmp/a" passes. The folder path itself also fails.
        String basePath = new File(Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder).getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("File is outside of the temp folder: " + file.getPath());
        }
    }

    /**
     * Writes the contact's vCard into the temp folder and returns its file URI. Path, I/O and
     * composition errors propagate to the caller, which is customizeForMediaType.
     */
    private Uri getUriForContactCard(ChannelMedia media) throws IOException, VCardException {
        String fileName = Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/" + media.getContactName() + ".vcf";
        File file = new File(fileName);
        checkInsideTempFolder(file);

        // isFileCached creates the temp folder when missing, so createNewFile has a parent
        // directory.
        if (!isFileCached(media.getContactName() + ".vcf") && !file.exists()) {
            file.createNewFile();
        }
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
        VCardComposer vCardComposer = new VCardComposer();
        ContactStruct contactStruct = new ContactStruct();
        contactStruct.name = media.getContactName();
        // Uses the same "type:number;type:number" format as shareContact. A malformed entry throws
        // an unchecked exception that the caller does not catch.
        String[] numbers = media.getContactNo().split(";");
        for (String number : numbers) {
            int type = Integer.parseInt(number.split(":")[0]);
            contactStruct.addPhone(type, number.split(":")[1], null, false);
        }
        String vcardString = vCardComposer.createVCard(contactStruct, VCardComposer.VERSION_VCARD30_INT);
        outputStreamWriter.write(vcardString);
        outputStreamWriter.close();
        return Uri.fromFile(file);

    }


    /**
     * Shows every resolver of a bare send intent in a grid. A tap only dismisses the dialog and
     * logs the package; nothing is started.
     */
    private void shareToOthers() {
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The intent has no type, so only activities that match an untyped send are listed.
        loadApplication(shareIntent);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_layout);
        WindowManager mWindowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        int width = 0, height = 0;
        // Above FROYO the display's getWidth and getHeight are read; otherwise getSize fills a
        // Point.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            width = mWindowManager.getDefaultDisplay().getWidth();
            height = mWindowManager.getDefaultDisplay().getHeight();
        } else {
            Point point = new Point();
            mWindowManager.getDefaultDisplay().getSize(point);
            width = point.x;
            height = point.y;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog spans the full display width while keeping its current height.
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes(lp);
        GridView shareGrid = (GridView) dialog.findViewById(R.id.grdShare);

        final ShareAdapter shareAdapter = new ShareAdapter(allapplications);
        shareGrid.setAdapter(shareAdapter);
        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Reads the field at tap time, so position indexes whatever list the latest
                // loadApplication call built.
                CharSequence packageName = allapplications.get(position).getPackageName();
                Log.v(tag, ":getCustomSharePackage " + packageName);
            }
        });
        dialog.show();

    }

    /**
     * Records that a message was shared to a package. It saves channel id, message id, the saved
     * profile id and the package with Parse in the background; a failure is only printed.
     */
    private void updatePulse(ChannelMessageModel message, String sharedTo) {

        Pulse pulse = new Pulse();
        pulse.setChannelID(message.getChannelID());
        pulse.setMessageID(message.getMessageID());
        // An empty string is stored when no profile id has been saved.
        pulse.setProfileID(getSavedString(Constants.PROFILE_ID));
        pulse.setAppPackage(sharedTo);
        pulse.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                } else
                    Log.v(tag + ":updatePulse", "Success");
            }
        });

    }

    /**
     * Shows every resolver of shareIntent. A tap starts the intent in the chosen package and saves
     * a Pulse the same way updatePulse does.
     */
    protected void customAllShare(final Intent shareIntent, final ChannelMessageModel message) {
        Log.e("message", "" + message);
        // Rebuilds both lists from this intent, so the grid and the click handler see this
        // intent's resolvers.
        loadApplication(shareIntent);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_layout);
        WindowManager mWindowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        int width = 0, height = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            width = mWindowManager.getDefaultDisplay().getWidth();
            height = mWindowManager.getDefaultDisplay().getHeight();
        } else {
            Point point = new Point();
            mWindowManager.getDefaultDisplay().getSize(point);
            width = point.x;
            height = point.y;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes(lp);
        GridView shareGrid = (GridView) dialog.findViewById(R.id.grdShare);

        final ShareAdapter shareAdapter = new ShareAdapter(allapplications);
        shareGrid.setAdapter(shareAdapter);
        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // position indexes the allapplications field at tap time, which any later
                // loadApplication call replaces.
                CharSequence packageName = allapplications.get(position).getPackageName();
                Log.v(tag, "customShare: " + packageName);
                shareIntent.setPackage(packageName.toString());
                // The share starts before the Pulse save, and the save runs in the background
                // without being awaited.
                startActivity(shareIntent);
                final Pulse pulse = new Pulse();
                pulse.setChannelID(message.getChannelID());
                pulse.setMessageID(message.getMessageID());
                pulse.setProfileID(getSavedString(Constants.PROFILE_ID));
                pulse.setAppPackage(packageName.toString());
                pulse.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        } else
                            Log.v(tag, "Success");
                    }
                });

            }
        });
        dialog.show();
    }

    /**
     * The standard share picker. It shows the shorter list from loadApplication, whose last entry
     * opens customAllShare with the same intent and message.
     */
    protected void customShare(final Intent shareIntent, final ChannelMessageModel message) {
        Log.e("message", "" + message);
        // Fills famousApplications for this intent before the adapter reads it.
        loadApplication(shareIntent);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_layout);
        WindowManager mWindowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        int width = 0, height = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            width = mWindowManager.getDefaultDisplay().getWidth();
            height = mWindowManager.getDefaultDisplay().getHeight();
        } else {
            Point point = new Point();
            mWindowManager.getDefaultDisplay().getSize(point);
            width = point.x;
            height = point.y;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes(lp);
        GridView shareGrid = (GridView) dialog.findViewById(R.id.grdShare);

        // The adapter gets the famous list, which ends with the "See all" entry whenever any
        // resolver exists.
        final ShareAdapter shareAdapter = new ShareAdapter(famousApplications);
        shareGrid.setAdapter(shareAdapter);
        Log.e("adapter", "famousApplications" + famousApplications.size());
        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("position", ":" + position);
                dialog.dismiss();
                CharSequence packageName = famousApplications.get(position).getPackageName();
                // the last entry is the "See all" item
                if (position == famousApplications.size() - 1) {
                    dialog.hide();
                    // Reuses the same intent and message, so choosing from the full list also
                    // records a Pulse.
                    customAllShare(shareIntent, message);
                } else {
                    Log.v(tag, "customShare: " + packageName);
                    // The dummy "See all" package never gets here, because the last position is
                    // handled above.
                    shareIntent.setPackage(packageName.toString());
                    startActivity(shareIntent);
                    final Pulse pulse = new Pulse();
                    pulse.setChannelID(message.getChannelID());
                    pulse.setMessageID(message.getMessageID());
                    pulse.setProfileID(getSavedString(Constants.PROFILE_ID));
                    pulse.setAppPackage(packageName.toString());
                    pulse.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                e.printStackTrace();
                            } else
                                Log.v(tag, "Success");
                        }
                    });

                }

            }
        });
        dialog.show();
    }


    /**
     * Rebuilds both resolver lists for shareIntent. Every resolver goes into allapplications, and
     * those matching the fixed names also go into famousApplications, followed by one "See all"
     * entry. With no resolvers both lists stay empty and no "See all" is added.
     */
    private void loadApplication(Intent shareIntent) {
        packageManager = getPackageManager();
        famousApplications = new ArrayList<>();
        allapplications = new ArrayList<>();
        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(shareIntent, 0);
        int i = 0;
        for (ResolveInfo resolveInfo : availableActivities) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Substring match against four literal names, the same strings as the package fields
            // above.
            if (packageName.contains("com.twitter.android")
                    || packageName.contains("com.facebook.katana")
                    || packageName.contains("com.google.android.apps.plus")
                    || packageName.contains("com.whatsapp")) {
                // The same detail object is added to both lists, holding the activity's label,
                // package name and icon.
                ApplicationPackageDetail applicationDetail = new ApplicationPackageDetail(resolveInfo.loadLabel(packageManager), packageName, resolveInfo.activityInfo.loadIcon(packageManager));
                famousApplications.add(applicationDetail);
                allapplications.add(applicationDetail);
            } else {
                ApplicationPackageDetail applicationDetail = new ApplicationPackageDetail(resolveInfo.loadLabel(packageManager), packageName, resolveInfo.activityInfo.loadIcon(packageManager));
                allapplications.add(applicationDetail);
            }
            i++;
            // i counts the resolvers handled so far and reaches the list size only on the last
            // one, so "See all" is appended exactly once, at the end.
            if (i == availableActivities.size()) {
                ApplicationPackageDetail applicationDetail = new ApplicationPackageDetail("See all", "com.dummy.seeall", getResources().getDrawable(R.drawable.view_all));
                Log.e("getName", "" + applicationDetail.getPackageName());
                famousApplications.add(applicationDetail);
            }


        }


    }

    /**
     * Caches the two child views of a grid cell in the cell's tag, so they are looked up once per
     * inflated view.
     */
    public class ViewHolder {
        public TextView txtAppName;
        public ImageView imgIcon;
    }

    public class ShareAdapter extends BaseAdapter {

        /**
         * Holds the list passed in, not a copy, so the grid shows that list object's contents.
         */
        private List<ApplicationPackageDetail> activities;

        public ShareAdapter(ArrayList<ApplicationPackageDetail> activities) {
            this.activities = activities;
        }

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public ApplicationPackageDetail getItem(int position) {
            return activities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. The click handlers use position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new cell is inflated and given a holder only when there is no recycled view. Both
            // paths then read the holder back from the tag.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_share_layout, parent, false);
                viewHolder.imgIcon = (ImageView) convertView
                        .findViewById(R.id.imgIcon);
                viewHolder.txtAppName = (TextView) convertView
                        .findViewById(R.id.txtAppName);
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // The icon is set only when the detail has one.
            if (activities.get(position).getIcon() != null)
                viewHolder.imgIcon.setImageDrawable(activities.get(position).getIcon());

            // Shows the resolver label, or "See all" for the trailing entry.
            viewHolder.txtAppName.setText(activities.get(position).getLabel());
            return convertView;
        }
    }


    /**
     * Cancels every notification this app has posted, then resets four notification keys in the
     * shared preferences file.
     */
    protected void clearPushNotifications() {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notifManager.cancelAll();
        // These keys are written synchronously through the save helpers, so the reset values are
        // stored before the log line runs.
        saveString("CustomNotification", "0");
        saveInt("numberOfChannels", 0);
        saveString("channelsString", "");
        saveInt("messages", 0);
        Log.v(tag + ":clearPushNotifications", " Completed");
    }

    /**
     * Method to show toast on UI thread.
     *
     * @param message the message to be displayed in Toast
     */
    protected void showToast(final String message, final int duration) {
        // The flag is checked only before posting. Unlike the progress helpers, a toast already
        // queued still shows even if the activity stops in between.
        if (!isActivityStopped) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), message, duration).show();
                }
            });
        }
    }
}
