package in.priravex.app.listen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseReset;

import in.priravex.app.AppDriver;
import in.priravex.app.R;
import in.priravex.app.StartTest;
import in.priravex.app.Wait;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.parse.ChannelSubscriptionTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS B1-B3 and B9: the Listen and Search tabs, following from their rows, and channel links. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    @Rule
    public ParseReset parseReset = new ParseReset();

    @Before
    public void setUp() {
        StartTest.newDevice();
    }

    /** The row of the list at a position, laid out as the screen shows it. */
    static View row(Activity screen, int listId, int position) throws Exception {
        ListView list = (ListView) screen.findViewById(listId);
        Wait.step();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void firstStartSearchesFollowsAndListsTheChannel() throws Exception {
        final Channel channel = ChannelSubscriptionTest.newChannel("owner", true);
        Activity screen = AppDriver.launch(null);
        assertEquals(SearchChannelList.class, screen.getClass());
        final SearchChannelList search = (SearchChannelList) screen;
        Wait.until("premium channels", () -> ids(search.channels).contains(channel.getObjectId()));

        EditText box = (EditText) search.findViewById(R.id.edtSearch);
        box.setText(channel.getChannelName().substring(8).toUpperCase());
        Wait.until("the channel found by name", () -> ids(search.channels).equals(ids(channel)));
        row(search, R.id.listViewChannel, 0).findViewById(R.id.subscriptionBtn).performClick();
        Wait.until("the follow count", () -> ParseQuery.getQuery(Channel.class).get(channel.getObjectId()).getFollowing() == 1);
        assertEquals(View.VISIBLE, row(search, R.id.listViewChannel, 0).findViewById(R.id.unsubscribeBtn).getVisibility());

        box.setText("zz" + channel.getChannelId().substring(2));
        Wait.until("no match", () -> "No match found ".equals(ShadowToast.getTextOfLatestToast()) && search.channels.isEmpty());
        box.setText(channel.getChannelId());
        Wait.until("the channel found by id", () -> ids(search.channels).equals(ids(channel)));

        // The Listen tab, with the badge a push left for the channel.
        search.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putInt("N_" + channel.getObjectId(), 2).commit();
        shadowOf(search).clickMenuItem(R.id.listen_channel);
        final ListenChannelList listen = (ListenChannelList) AppDriver.follow(search, null);
        Wait.until("the followed channel", () -> ids(listen.channels).equals(ids(channel)));
        View row = row(listen, R.id.listViewChannel, 0);
        assertEquals("2", ((TextView) row.findViewById(R.id.txtCatHead)).getText().toString());
        row.performClick();
        Intent feed = started(listen, ListenChannelView.class);
        assertEquals(channel.getObjectId(), feed.getStringExtra(ListenChannelList.OBJECT_ID));
        assertEquals(channel.getChannelName(), feed.getStringExtra(ListenChannelList.CHANNEL_NAME));

        row(listen, R.id.listViewChannel, 0).findViewById(R.id.unsubscribeBtn).performClick();
        Wait.until("the count back", () -> ParseQuery.getQuery(Channel.class).get(channel.getObjectId()).getFollowing() == 0);
        Wait.until("an empty list", () -> listen.channels.isEmpty());
        assertEquals(View.VISIBLE, listen.findViewById(R.id.linear_layout_no_subscribe_channel_found).getVisibility());
    }

    @Test
    public void channelLinkOpensTheFeedOrTellsOfAnUnknownChannel() throws Exception {
        Channel channel = ChannelSubscriptionTest.newChannel("owner", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://priravex.local/channel?id=" + channel.getObjectId()));
        link.setComponent(AppDriver.app().getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        ActivityController<ListenChannelList> controller = Robolectric.buildActivity(ListenChannelList.class, link).setup();
        Activity list = controller.get();
        Intent feed = started(list, ListenChannelView.class);
        assertEquals(channel.getChannelName(), feed.getStringExtra(ListenChannelList.CHANNEL_NAME));
        assertEquals(channel.getPhoto().getUrl(), feed.getStringExtra(ListenChannelList.CHANNEL_IMAGE));

        link.setData(Uri.parse("http://priravex.local/channel?id=unknown123"));
        controller.newIntent(link);
        assertEquals("Failed to load channel", ShadowToast.getTextOfLatestToast());
        assertNull(started(list, ListenChannelView.class));
    }

    /** The last activity of that class the screen started since the last call, or null. */
    static Intent started(Activity screen, Class<? extends Activity> cls) {
        Intent found = null;
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) found = next;
        }
        return found;
    }

    static List<String> ids(List<Channel> channels) {
        List<String> ids = new ArrayList<>();
        for (Channel channel : channels) ids.add(channel.getListenChannelId());
        return ids;
    }

    static List<String> ids(Channel channel) {
        List<String> ids = new ArrayList<>();
        ids.add(channel.getObjectId());
        return ids;
    }
}
