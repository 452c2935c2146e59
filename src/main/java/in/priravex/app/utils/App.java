package in.priravex.app.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseObject;

import in.priravex.app.R;
import in.priravex.app.author.models.Author;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.broadcast.models.MessageBroadcast;
import in.priravex.app.inbox.models.Inbox;
import in.priravex.app.inbox.models.Profile;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.MessageListen;
import in.priravex.app.listen.models.Pulse;
import in.priravex.app.listen.models.PulseMood;
import in.priravex.app.listen.models.PulseRebroadcast;
import in.priravex.app.listen.models.PulseResponse;
import in.priravex.app.listen.models.SubsChannel;
import in.priravex.app.listen.models.Subscription;
import in.priravex.app.models.User;

/**
 * The application class. Parse and the analytics tracker are set up here, before any activity or
 * receiver runs.
 */
public class App extends Application {

    /**
     * Used by every GoogleAnalyticsTracker helper.
     */
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Subclasses are registered before initialize, so queries and pins return the model
        // classes instead of plain ParseObjects.
        ParseObject.registerSubclass(Author.class);
        ParseObject.registerSubclass(BroadcastMessage.class);
        ParseObject.registerSubclass(Media.class);
        ParseObject.registerSubclass(MessageBroadcast.class);
        ParseObject.registerSubclass(Inbox.class);
        ParseObject.registerSubclass(Profile.class);
        ParseObject.registerSubclass(Channel.class);
        ParseObject.registerSubclass(MessageListen.class);
        ParseObject.registerSubclass(Pulse.class);
        ParseObject.registerSubclass(PulseMood.class);
        ParseObject.registerSubclass(PulseRebroadcast.class);
        ParseObject.registerSubclass(PulseResponse.class);
        ParseObject.registerSubclass(SubsChannel.class);
        ParseObject.registerSubclass(Subscription.class);
        ParseObject.registerSubclass(User.class);

        // The local datastore holds the pinned channels, messages and media. Parse.initialize
        // takes the flag from the configuration, so it is enabled here.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.app_name));
    }
}
