package in.priravex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;

import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.parse.ApiCalls;
import in.priravex.app.utils.Constants;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** The data the tests make on the server and on the device, and the lookups they share. */
public final class Fixtures {
    private Fixtures() {
    }

    /** The app's preferences ("Prefs"). */
    public static SharedPreferences prefs() {
        return AppDriver.app().getSharedPreferences("Prefs", 0);
    }

    /** A ten-digit number no other test uses. */
    public static String newNumber() {
        return String.valueOf((long) (1e9 + Math.random() * 9e9));
    }

    /** A Profile saved on the server with the name and a new +91 number. */
    public static Profile newProfile(String name) throws ParseException {
        Profile profile = new Profile();
        profile.setName(name);
        profile.setNumber("+91" + newNumber());
        profile.save();
        return profile;
    }

    /** A verified user as the start and PriravexVerification leave one: a new Profile on the server, and the prefs. */
    public static Profile signIn(String name, boolean canBroadcast) throws ParseException {
        Profile me = newProfile(name);
        prefs().edit().putString(Constants.PROFILE_ID, me.getObjectId()).putString(Constants.FULL_NAME, name)
                .putString("completeNumber", me.getNumber()).putString(Constants.CAN_BROADCAST, "" + canBroadcast)
                .putBoolean("is_logged_in", true).putString(Constants.isFirstTime, "1").commit();
        return me;
    }

    /** This device's installation made the profile's, as PriravexVerification saves it: pushes to it are this device's. */
    public static String onThisDevice(String profileId) throws ParseException {
        ParseInstallation.getCurrentInstallation().put("profileId", profileId);
        ParseInstallation.getCurrentInstallation().save();
        return profileId;
    }

    /** A follower of the channel whose installation is this device's. */
    public static String followerOnThisDevice(Channel channel) throws ParseException {
        String follower = UUID.randomUUID().toString();
        ApiCalls.subscribeToChannel(follower, channel.getObjectId());
        return onThisDevice(follower);
    }

    /** A channel with the fields BroadcastCreate gives one. */
    public static Channel newChannel(String ownerId, boolean premium) throws ParseException {
        ParseFile photo = new ParseFile("photo.png", new byte[]{1, 2, 3});
        photo.save();
        Channel channel = new Channel();
        channel.setChannelName("Channel " + UUID.randomUUID());
        channel.setChannelId(UUID.randomUUID().toString().substring(0, 10));
        channel.setDescription("About this channel");
        channel.setPhoto(photo);
        channel.setProfileId(ownerId);
        channel.setIsActive(true);
        channel.setProfileSearchable(true);
        channel.setFollowing(0);
        channel.setDeactivateReason("");
        channel.IS_PREMIUM(premium);
        channel.save();
        return channel;
    }

    /** A message as MessageActivity saves it (an admin's approved, an author's waiting), its media (if any) uploaded first. */
    public static BroadcastMessage post(Channel channel, String text, boolean approved, Media media) throws ParseException {
        BroadcastMessage message = new BroadcastMessage();
        message.setMessageId(UUID.randomUUID().toString());
        if (media != null) {
            media.setMessageId(message.getMessageId());
            media.save();
        }
        message.setChannelId(channel.getObjectId());
        message.setMessage(text);
        message.setIsApproved(approved);
        message.save();
        return message;
    }

    /** The intent a channel list opens the feed of that class with: the channel's id, name and photo. */
    public static Intent feedIntent(Class<? extends Activity> feed, Channel channel) {
        return new Intent(AppDriver.app(), feed).putExtra(Constants.OBJECT_ID, channel.getObjectId())
                .putExtra(Constants.CHANNEL_NAME, channel.getChannelName()).putExtra(Constants.CHANNEL_IMAGE, channel.getPhoto().getUrl());
    }

    /** The JSON list the server answers at the path: the pushes it recorded, the texts the SMS route sent. */
    public static JSONArray fromServer(String path) throws Exception {
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:1337" + path).openStream(), "UTF-8")) {
            return new JSONArray(in.useDelimiter("\\A").next());
        }
    }

    /** The pushes the server recorded for the installations of the profile. */
    public static JSONArray pushes(String profileId) throws Exception {
        return fromServer("/pushes?profileId=" + profileId);
    }

    /** The object ids of the channels. */
    public static List<String> ids(List<Channel> channels) {
        List<String> ids = new ArrayList<>();
        for (Channel channel : channels) ids.add(channel.getObjectId());
        return ids;
    }

    /** The last activity of that class the screen started since the last call, or null. */
    public static Intent started(Activity screen, Class<? extends Activity> cls) {
        Intent found = null;
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) found = next;
        }
        return found;
    }

    /** The text of the TextView with that id under the view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view laid out at that size and drawn into a bitmap (needs @GraphicsMode(NATIVE)). */
    public static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap written to the file as a PNG. */
    public static File png(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
