/*
 * Shows the channels owned by the saved profile, loading first from Parse's local datastore and
 * then refreshing from the server. A server result replaces the pinned set under one label, and
 * the list is then re-read from the local cache so it shows in name order. Tapping a row opens
 * that channel's view. The menu switches to the search, listen, author and inbox screens or starts
 * channel creation, whose successful result triggers a refresh. Back has to be pressed twice to
 * exit.
 */
package in.priravex.app.broadcast;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import in.priravex.app.R;
import in.priravex.app.author.AuthorChannelActivity;
import in.priravex.app.broadcast.adapters.ChannelListAdapter;
import in.priravex.app.inbox.InboxMessageActivity;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.listen.SearchChannelList;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class BroadcastChannelList extends BaseActionBarActivity {
    private ListView listViewChannel;

    public static String OBJECT_ID = "object_id";
    public static String CHANNEL_NAME = "channel_name";
    public static String CHANNEL_IMAGE = "channel_image";
    /**
     * Shared by the empty-list create button and the create menu item so onActivityResult can tell
     * when a channel was created.
     */
    public static int REQUEST_CODE = 420;
    ArrayAdapter<String> channelAdapter;
    public static String BROADCAST_CHANNEL_LIST = "broadcast_channel_list";
    private TextView txtDescp;

    protected ProgressDialog progressDialog;

    private List<Channel> channels = new ArrayList<Channel>();
    /**
     * Milliseconds that must pass after the exit warning before a second back press closes the
     * screen.
     */
    private static final int TIME_INTERVAL = 100;
    private long mBackPressed;
    private boolean bExitWarned = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);

        // listViewChannel must already have been set by onLayout, because it is used here right
        // after setContentView.
        this.listViewChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(context, BroadcastChannelView.class);
                // The position indexes the channels field directly, which matches the rows because
                // every adapter is built from the current channels list.
                i.putExtra(OBJECT_ID, channels.get(position).getObjectId());
                i.putExtra(CHANNEL_NAME, channels.get(position).getChannelName());
                i.putExtra(CHANNEL_IMAGE, channels.get(position).getPhoto().getUrl());
                startActivity(i);
            }
        });

        // listDataFromCache returns true when nothing was cached. With cached channels, they are
        // shown at once and refreshed silently; otherwise the refresh shows a progress dialog and
        // errors.
        if (!listDataFromCache()) {
            this.listViewChannel.setAdapter(new ChannelListAdapter(channels, this.robotoreg, this.context));
            listData(true);
        } else {
            listData(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        bExitWarned = false;
    }

    @Override
    protected void onLayout() {
        this.listViewChannel = (ListView) findViewById(R.id.listViewChannel);

    }

    private boolean listDataFromCache() {

        ParseQuery<Channel> query = new ParseQuery<Channel>(Channel.class);
        query.whereEqualTo("profileID", getSavedString(Constants.PROFILE_ID));
        query.addAscendingOrder("Channel_Name");
        query.fromLocalDatastore();
        try {
            // If the local query throws, channels keeps its previous contents.
            this.channels = query.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return this.channels.isEmpty();

    }


    /**
     * silent suppresses the progress dialog, error alerts and the empty-list view, so a background
     * refresh never interrupts a screen already showing cached data. Nothing happens when offline.
     */
    private void listData(final boolean silent) {
        if (isConnected()) {

            if (!silent) {
                this.progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");
            }

            ParseQuery<Channel> query = new ParseQuery<Channel>(Channel.class);
            query.whereEqualTo("profileID", getSavedString(Constants.PROFILE_ID));
            query.addDescendingOrder("createdAt");


            query.findInBackground(new FindCallback<Channel>() {
                public void done(List<Channel> channelLists, ParseException e) {
                    if (!silent) {
                        progressDialog.dismiss();
                    }
                    if (e != null && !silent) {
                        try {
                            int errorCode = e.getCode();
                            // Connection and script failures get the generic connectivity message;
                            // any other error shows its own message.
                            if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                alert(getResources().getString(R.string.connectivity_error));
                                return;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        alert(e.getMessage());
                    } else if (e == null) {
                        if (channelLists.isEmpty() && !silent) {
                            View view = LayoutInflater.from(context).inflate(R.layout.channel_empty_list, listViewChannel, false);
                            txtDescp = (TextView) view.findViewById(R.id.txtDescp);
                            txtDescp.setTypeface(robotoreg, Typeface.ITALIC);
                            // The empty view is added to the list's parent so that setEmptyView
                            // can display it in place of the list.
                            ViewGroup viewGroup = (ViewGroup) listViewChannel.getParent();
                            viewGroup.addView(view);

                            Button btnCreateChannel = (Button) view.findViewById(R.id.btnCreate);
                            btnCreateChannel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(context, BroadcastCreate.class);
                                    startActivityForResult(i, REQUEST_CODE);
                                }
                            });

                            listViewChannel.setEmptyView(view);
                            listViewChannel.setAdapter(channelAdapter);
                        } else if (!channelLists.isEmpty()) {
                            try {
                                // Unpinning before pinning drops channels that no longer exist on
                                // the server from the cache.
                                ParseObject.unpinAll(BROADCAST_CHANNEL_LIST);
                                ParseObject.pinAll(BROADCAST_CHANNEL_LIST, channelLists);
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                                if (!silent) {
                                    alert("Unable to get Channel Message due to " + e1.getMessage());
                                }
                                // If pinning fails, the list keeps showing what it had.
                                return;
                            }
                            // Re-reading from the cache, rather than using channelLists directly,
                            // gives ascending Channel_Name order instead of the server's
                            // newest-first order.
                            listDataFromCache();
                            listViewChannel.setAdapter(new ChannelListAdapter(channels, robotoreg, context));
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onBackPressed() {
        // The first press records the time and warns. A later press exits only once more than
        // TIME_INTERVAL has passed. For example, a warning at 1000 ms followed by a press at 1050
        // does nothing, while a press at 1200 exits.
        if (bExitWarned && mBackPressed + TIME_INTERVAL < System.currentTimeMillis()) {
            super.onBackPressed();
            finish();
            overridePendingTransition( 0, 0);
            return;
        } else if (bExitWarned == false) {
            mBackPressed = System.currentTimeMillis();
            bExitWarned = true;
            Toast.makeText(getBaseContext(), "Press back button again to exit", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_channel_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.search_channel) {
            // Search needs a connection. Offline, the item is reported as not handled.
            if (isConnected()) {
                GoogleAnalyticsTracker.searchTabClicked();
                startActivity(SearchChannelList.class);
                // Search and listen replace this screen with no animation rather than stacking on
                // top of it.
                finish();
                overridePendingTransition( 0, 0);
            } else {
                result = false;
            }
        } else if (id == R.id.action_settings) {

        } else if (id == R.id.create_broadcast) {
            Intent i = new Intent(context, BroadcastCreate.class);
            startActivityForResult(i, REQUEST_CODE);
        } else if (id == R.id.authored_channels) {
            GoogleAnalyticsTracker.authorTabClicked();
            startActivity(AuthorChannelActivity.class);
        } else if (id == R.id.inboxActivity) {
            startActivity(InboxMessageActivity.class);
        } else if (id == R.id.listen_channel) {
            GoogleAnalyticsTracker.listenTabClicked();
            startActivity(ListenChannelList.class);
            finish();
            overridePendingTransition(0, 0);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from BroadcastCreate reloads the list, and it does so with the
        // progress dialog shown.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (isConnected()) {
                listData(false);
            }
        }
    }

}
