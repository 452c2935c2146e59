/*
 * Lets the user pick one of their channels and returns its id and name to the activity that
 * started this one for a result. onCreate binds the list, reads an optional message position from
 * the launch intent, and loads the channels of the saved profile id from the local datastore,
 * newest first. A tap passes the row index to sendResult, which finishes with RESULT_OK. The
 * adapter and the click handler use the same channels list, so an index means the same row in
 * both.
 */
package in.priravex.app.listen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseQuery;

import in.priravex.app.R;
import in.priravex.app.broadcast.adapters.SelectChannelAdapter;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class SelectChannel extends ActionBarActivity {

    /**
     * Extra key used both to read the incoming position and to echo it back, so the result carries
     * the value the caller sent.
     */
    public static String MESSAGE_POSITION = "message_position";
    private ListView lstChannel;
    private List<Channel> channels = new ArrayList<Channel>();

    public static String CHANNEL_ID = "channel_id";
    public static String CHANNEL_NAME = "channel_name";

    /**
     * -1 when the launch intent has no position; sendResult then leaves the extra out.
     */
    private int messagePosition;
    /**
     * Same preferences file name that Settings uses, so the saved profile id is read from that
     * shared store.
     */
    protected String prefs = "Prefs";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_channel);

        // Must run before listDataFromCache and the listener setup, since both use lstChannel.
        onLayout();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.hide();
        }

        messagePosition = getIntent().getIntExtra(MESSAGE_POSITION, -1);
        // Runs synchronously on the main thread against pinned local rows only, so no network call
        // is made.
        listDataFromCache();

        lstChannel.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id)
            {
                sendResult(pos);
            }
        });
    }

    private void sendResult(int position)
    {
        // A bare intent; setResult hands it to the activity that started this one for a result.
        Intent intent = new Intent();

        if(messagePosition!=-1)
            intent.putExtra(MESSAGE_POSITION, messagePosition);

        // position comes from a click on the adapter built over this same list, so get(position)
        // stays in range.
        intent.putExtra(CHANNEL_ID, channels.get(position).getObjectId());
        intent.putExtra(CHANNEL_NAME, channels.get(position).getChannelName());
        setResult(RESULT_OK, intent);
        finish();

    }
    protected void onLayout()
    {
        lstChannel = (ListView)findViewById(R.id.lstChannel);
    }
    /**
     * Matches profileID against the saved profile id and reads only local rows. On ParseException
     * the trace is printed and channels keeps its earlier value, which on first load is the empty
     * list from the field initializer, so the adapter never receives null.
     */
    private void listDataFromCache() {
        ParseQuery<Channel> query = new ParseQuery<Channel>(Channel.class);
        // sort the list according to the created date
        query.whereEqualTo("profileID", getSavedString(Constants.PROFILE_ID));
        query.addDescendingOrder("createdAt");
        query.fromLocalDatastore();
        try {
            channels = query.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // create an instance of adapter and set adapter
        lstChannel.setAdapter(new SelectChannelAdapter(channels));
    }


    /**
     * commit writes synchronously and blocks until the value is stored.
     */
    public void saveString(String Name,String Value)
    {
        SharedPreferences sharedpreferences =getSharedPreferences(prefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(Name, Value);
        editor.commit();
    }

    /**
     * Returns "" when the key has never been saved.
     */
    public String getSavedString(String Name)
    {
        SharedPreferences sharedPreferences=this.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        return sharedPreferences.getString(Name,"");
    }
}
