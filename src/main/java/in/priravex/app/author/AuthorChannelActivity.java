/*
 * Lists the channels that the signed-in profile authors and opens a channel screen when a row is
 * tapped. onCreate sets an adapter over authorChannelList and calls authoringChannels. That method
 * sends the saved profile id to a Parse cloud function, and the callback turns each returned map
 * into an AuthorChannels row. A tap reads the Author and Channel of the row and starts one of two
 * screens, with the same extras on each. listViewChannel must already be bound by onLayout when
 * onCreate sets the adapter.
 */
package in.priravex.app.author;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import in.priravex.app.R;
import in.priravex.app.author.adapters.AuthorChannelAdapter;
import in.priravex.app.author.models.Author;
import in.priravex.app.author.models.AuthorChannels;
import in.priravex.app.broadcast.BroadcastChannelView;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AuthorChannelActivity extends BaseActionBarActivity {



    /**
     * Keys for the extras put on the Intent that opens a channel screen; the receiving screen
     * needs these same strings to read the values.
     */
    public static String OBJECT_ID  = "object_id";
    public static String CHANNEL_NAME = "channel_name";
    public static String CHANNEL_IMAGE = "channel_image";
    public static String AUTHOR_ACCESS = "is_admin";
    public static String AUTHOR_STATUS = "is_active";
    public static String AUTHOR_PROFILE_ID = "profile_id";
    public static String AUTHOR_NAME = "author_name";

    private int position;
    private ListView listViewChannel;
    private TextView txtEmpty;

    /**
     * Backing list for the adapters; the cloud callback clears it and then refills it.
     */
    private ArrayList<in.priravex.app.author.models.AuthorChannels> authorChannelList = new ArrayList<in.priravex.app.author.models.AuthorChannels>();
    private AuthorChannelAdapter authorChannelAdapter;
    private Author authors;
    private Channel channels;
    private AuthorChannels authorChannel;
    private String tag = "AuthorActivity";
    private ArrayList<HashMap<String, Object>> authorchannels = new ArrayList<HashMap<String, Object>>();
    private ArrayList<Channel> channel = new ArrayList<Channel>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author);
        btnArrow.setVisibility(View.VISIBLE);


        // The adapter wraps this list object, so it has no rows until the background fetch
        // completes.
        authorChannelAdapter = new AuthorChannelAdapter(authorChannelList , robotoreg , context);
        listViewChannel.setAdapter(authorChannelAdapter);
        // Starts the fetch and returns at once; the list stays empty until the callback fills it.
        authoringChannels();

        listViewChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped position indexes authorChannelList, and each entry carries both the
                // author record and its channel.
                authors = authorChannelList.get(position).getAuthor();
                channels = authorChannelList.get(position).getChannel();

                // Admins go to BroadcastChannelView and everyone else to AuthorChannelView; both
                // get the same seven extras.
                if(authors.getIsAdmin()){
                    Intent i = new Intent(context, BroadcastChannelView.class);
                    Log.v(tag, "channID " +channels.getObjectId());
                    i.putExtra(OBJECT_ID, channels.getObjectId());
                    i.putExtra(CHANNEL_NAME, channels.getChannelName());
                    // A channel without a photo passes no image; the feed shows its placeholder.
                    i.putExtra( CHANNEL_IMAGE, channels.getPhoto() == null ? null : channels.getPhoto().getUrl() );
                    i.putExtra( AUTHOR_ACCESS, authors.getIsAdmin());
                    i.putExtra( AUTHOR_STATUS, authors.getIsActive() );
                    i.putExtra(AUTHOR_PROFILE_ID, authors.getProfileId());
                    // The author name is the signed-in user's saved full name, not a field of the
                    // tapped row.
                    i.putExtra( AUTHOR_NAME, getSavedString(Constants.FULL_NAME) );
                    startActivity(i);

                }else{
                    Intent i = new Intent(context, AuthorChannelView.class);
                    Log.v(tag, "channID " +channels.getObjectId());
                    i.putExtra( OBJECT_ID, channels.getObjectId() );
                    i.putExtra( CHANNEL_NAME, channels.getChannelName() );
                    i.putExtra( CHANNEL_IMAGE, channels.getPhoto() == null ? null : channels.getPhoto().getUrl() );
                    i.putExtra(AUTHOR_ACCESS, authors.getIsAdmin());
                    i.putExtra(AUTHOR_STATUS, authors.getIsActive());
                    i.putExtra(AUTHOR_PROFILE_ID, authors.getProfileId());
                    i.putExtra(AUTHOR_NAME, getSavedString(Constants.FULL_NAME));
                    startActivity(i);
                }


            }
        });



    }

    /**
     * Posts notifyDataSetChanged to the UI thread, so callers on any thread can use it.
     */
    public void updateList() {
        runOnUiThread(new Runnable() {
            public void run() {
                authorChannelAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Does nothing when offline: no dialog and no cloud call, so the list stays empty.
     */
    private void authoringChannels() {

        if (isConnected()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put( Constants.PROFILE_ID, getSavedString(Constants.PROFILE_ID));

            // The dialog is dismissed first thing in the callback, on success and on failure
            // alike.
            progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");

            ParseCloud.callFunctionInBackground(Constants.CLOUDF_AUTHORED_CHANNEL, params, new FunctionCallback<ArrayList<HashMap<String, Object>>>() {
                @Override
                public void done(ArrayList<HashMap<String, Object>> response, ParseException e) {
                    progressDialog.dismiss();
                    if (e != null) {
                        int code = e.getCode();

                        // Connection failures and cloud script errors show the generic
                        // connectivity text; any other error shows the server message with a retry
                        // hint.
                        if (code == ParseException.CONNECTION_FAILED || code == ParseException.SCRIPT_ERROR) {
                            alert(getResources().getString(R.string.connectivity_error));
                        } else {
                            alert(e.getMessage() + " \n please try again");
                            e.printStackTrace();
                        }
                    } else {
                        // A null or empty result inflates the empty-state layout, adds it to the
                        // list's parent and registers it as the empty view.
                        if(response == null || response.isEmpty()){
                            LayoutInflater layoutInflater = LayoutInflater.from(context);
                            View viewChannel = layoutInflater.inflate(R.layout.author_channel_empty, listViewChannel, false);
                            ViewGroup vg = (ViewGroup) listViewChannel.getParent();
                            vg.addView(viewChannel);
                            listViewChannel.setEmptyView(viewChannel);


                        }else {

                            // Clearing first keeps a repeated fetch from duplicating rows.
                            authorChannelList.clear();

                            for (HashMap<String,Object> map : response) {

                                // Each map from the cloud becomes one AuthorChannels row.
                                authorChannelList.add(new AuthorChannels(map));

                                // Sets a new adapter over the same list on each pass; after the
                                // loop the list view shows every row.
                                listViewChannel.setAdapter(new AuthorChannelAdapter(authorChannelList, robotoreg , context));

                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Binds the views that onCreate and the fetch callback use.
     */
    @Override
    protected void onLayout() {
        listViewChannel = (ListView) findViewById(R.id.listViewChannel);
        txtEmpty = (TextView) findViewById(R.id.txtDescp);

    }
}
