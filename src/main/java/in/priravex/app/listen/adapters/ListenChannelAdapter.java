package in.priravex.app.listen.adapters;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.listen.ListenChannelList;
import in.priravex.app.listen.ListenChannelView;
import in.priravex.app.listen.SearchChannelList;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.SubsChannel;
import in.priravex.app.listen.models.Subscription;
import in.priravex.app.parse.CloudFunctions;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Binds Channel rows to the channel list and the search list, and handles subscribe, unsubscribe
 * and open-channel taps. The context is used as an activity. It is cast to BaseActionBarActivity
 * on taps, and to ListenChannelList or SearchChannelList when the list is refreshed.
 */
public class ListenChannelAdapter extends BaseAdapter{
    protected String prefs = "Prefs";
    private ArrayList<Channel> channels;
    private Subscription subs;
    private Context context;
    private Typeface robotoreg;
    private boolean isSearchTab = false;
    protected ProgressDialog progressDialog;

    private String tag = "ListenChannelAdapter";

    public ListenChannelAdapter(ArrayList<Channel> channels,Context context, Typeface robotoreg, boolean isSearchTab) {
        this.channels = channels;
        this.robotoreg = robotoreg;
        this.context = context;
        this.isSearchTab = isSearchTab;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(final int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids follow list order rather than the channel.
        return position;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // view set holder
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.listen_channel_list, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.photoButton = (CircleImageView) convertView.findViewById(R.id.photoButton);
            viewHolder.verifiedTick = (ImageView) convertView.findViewById(R.id.verifiedTick);
            viewHolder.txtChannelName = (TextView) convertView.findViewById(R.id.txtChannelName);
            viewHolder.txtChannelName.setTypeface(robotoreg, Typeface.BOLD);
            viewHolder.txtCatHead = (TextView) convertView.findViewById(R.id.txtCatHead);
            viewHolder.txtCatHead.setTypeface(robotoreg);
            viewHolder.subscriptionBtn = (Button) convertView.findViewById(R.id.subscriptionBtn);
            viewHolder.unsubscribeBtn = (Button) convertView.findViewById(R.id.unsubscribeBtn);
            convertView.setTag(viewHolder);
        }
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Setting all values in listview
        final Channel channelObject = channels.get(position);
        String channelId = channelObject.getListenChannelId();

        String imagePath = channelObject.getPhoto().getUrl();
        Picasso.with(parent.getContext())
                .load(imagePath)
                .fit()
                .centerInside()
                .into(viewHolder.photoButton);
        viewHolder.txtChannelName.setText(channelObject.getChannelName());
        // The "N_" + channel id preference holds the row's badge count. Zero or missing hides the
        // badge, and openChannel resets it to 0.
        int catCount = getSavedInt("N_" + channelId, 0);

        if (catCount > 0) {
            viewHolder.txtCatHead.setVisibility(View.VISIBLE);
            viewHolder.txtCatHead.setText(catCount + "");
        } else {
            viewHolder.txtCatHead.setVisibility(View.GONE);
        }
        if (channelObject.getIsVerified()) {
            viewHolder.verifiedTick.setVisibility(View.VISIBLE);
        } else {
            viewHolder.verifiedTick.setVisibility(View.GONE);
        }
        // This runs a synchronous local-datastore query for each row bound, and picks which of the
        // two buttons is shown.
        if (isSubscribed(channelId, position)) {
            viewHolder.unsubscribeBtn.setVisibility(View.VISIBLE);
            viewHolder.subscriptionBtn.setVisibility(View.GONE);
            final String cId = channelId;
            viewHolder.unsubscribeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When isConnected() is false the tap does nothing. The list is refreshed only
                    // after the blocking unsubscribe call returns.
                    if(((BaseActionBarActivity)context).isConnected()) {
                        unsubscribe(cId, position);
                        refreshParent();
                    }
                }
            });

        } else {
            // subs is replaced here and again in subscribe(). The field only ever holds the latest
            // Subscription built.
            subs = new Subscription();
            viewHolder.unsubscribeBtn.setVisibility(View.GONE);
            viewHolder.subscriptionBtn.setVisibility(View.VISIBLE);
            final String cId = channelId;
            viewHolder.subscriptionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // subscribe() saves on the calling thread before refreshParent() runs, so the
                    // refreshed list can already see the new subscription.
                    if(((BaseActionBarActivity)context).isConnected()) {
                        subscribe(cId, position);
                        refreshParent();
                    }
                }
            });
        }

        // Tapping the photo and tapping the row both open the channel with the same position.
        viewHolder.photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openChannel(position);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openChannel(position);
            }
        });
        return convertView;
    }

    public String getSavedString(String name) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        // Returns an empty string when the key has never been saved.
        return sharedpreferences.getString(name, "");
    }

    public void saveInt(String name, int val) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(name, val);
        // commit() writes synchronously, so a count reset here is stored before the next screen
        // starts.
        editor.commit();
    }

    public int getSavedInt(String name, int defVal) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        return sharedpreferences.getInt(name, defVal);
    }

    /**
     * A channel counts as subscribed when the local datastore holds at least one SubsChannel with
     * this id. A null id or a ParseException gives false. The pos argument is not read.
     */
    private boolean isSubscribed(String channelID, int pos) {
        boolean isSubscribed = false;
        try {
            if (channelID != null) {
                ParseQuery<SubsChannel> query = new ParseQuery<SubsChannel>(SubsChannel.class);
                query.whereEqualTo("subs_channelID", channelID);
                query.fromLocalDatastore();
                List<SubsChannel> subsChannels = query.find();
                if (subsChannels != null && !subsChannels.isEmpty()) {
                    isSubscribed = true;
                }
            }
        }catch (ParseException e)
        {
            return isSubscribed;
        }

        return isSubscribed;
    }

    /**
     * Caches row views so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        CircleImageView photoButton;
        TextView txtChannelName;
        TextView txtStatus;
        ImageView verifiedTick;
        Button subscriptionBtn, unsubscribeBtn;
        TextView txtCatHead;
    }

    /**
     * Fire-and-forget cloud call run after a subscription is saved. Errors are only printed, and
     * the local state is not rolled back.
     */
    private void follow(String channelID) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.CLOUDF_FOLLOW_UNFOLLOW_CHANNEL_ID, channelID);
        ParseCloud.callFunctionInBackground(Constants.CLOUDF_FOLLOW, params, new FunctionCallback<Object>() {
            public void done(Object success, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cloud counterpart of follow(), run only after the subscription row was deleted. Errors are
     * only printed.
     */
    private void unfollow(String channelID) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.CLOUDF_FOLLOW_UNFOLLOW_CHANNEL_ID, channelID);

        ParseCloud.callFunctionInBackground(Constants.CLOUDF_REDUCE_FOLLOW_COUNT, params, new FunctionCallback<Object>() {
            public void done(Object success, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Logs the view as coming from search or from the list, passes id, name and photo URL to
     * ListenChannelView, and clears the badge count before starting it.
     */
    private void openChannel(int position) {
        Intent intent = new Intent(context, ListenChannelView.class);
        String channelId = channels.get(position).getListenChannelId();
        if (isSearchTab) {
            GoogleAnalyticsTracker.channelViewedAfterSearch(channelId, position);
        } else {
            GoogleAnalyticsTracker.channelViewedFromList(channelId, position);
        }
        intent.putExtra(Constants.OBJECT_ID, channelId);
        intent.putExtra(Constants.CHANNEL_NAME, channels.get(position).getChannelName());
        intent.putExtra(Constants.CHANNEL_IMAGE, channels.get(position).getPhoto().getUrl());
        saveInt("N_" + channelId, 0);
        context.startActivity(intent);
    }

    /**
     * The profile id comes from preferences. If the save fails, a toast shows the message and
     * follow() is skipped, so the server count changes only after a stored subscription.
     */
    private void subscribe(String channelId, int position) {
        subs = new Subscription();
        subs.setProfileId(getSavedString(Constants.PROFILE_ID));
        subs.setChannelId(channelId);
        GoogleAnalyticsTracker.channelFollowedFromSearch(channelId, position);
        ParseQuery<Subscription> query = new ParseQuery<Subscription>(Subscription.class);
        query.whereEqualTo("profileId", getSavedString(Constants.PROFILE_ID));
        query.whereEqualTo("Channel_Id", channelId);

        try {
            subs.save();
        } catch (ParseException e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        follow(channelId);
    }

    /**
     * The analytics event is sent before the lookup, so it is logged even when the lookup fails.
     * Only the first matching Subscription is deleted. unfollow() runs only if that delete
     * succeeds; when the server holds none, nothing is deleted and the refresh shows Follow.
     */
    private void unsubscribe(String channelId, int position) {
        notifyUnfollowToGATracker(channelId, position);
        ParseQuery<Subscription> query = new ParseQuery<Subscription>(Subscription.class);
        query.whereEqualTo("profileId", getSavedString(Constants.PROFILE_ID));
        query.whereEqualTo("Channel_Id", channelId);

        List<Subscription> subscriptions = null;
        try {
            subscriptions = query.find();
        } catch (ParseException e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            if (!subscriptions.isEmpty()) {
                subscriptions.get(0).delete();
                unfollow(channelId);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A ListenChannelList context re-syncs subscriptions and refetches its list. Any other context
     * is cast to SearchChannelList.
     */
    private void refreshParent() {
        if (context instanceof ListenChannelList) {
            CloudFunctions.updateSubscriptions(getSavedString(Constants.PROFILE_ID), context);
            ((ListenChannelList) context).fetchList(true);
        } else {
            ((SearchChannelList) context).updateSubs();
        }
    }

    private void notifyUnfollowToGATracker(String channelId, int pos) {
        if (context instanceof ListenChannelList) {
            GoogleAnalyticsTracker.channelUnfollowedFromList(channelId, pos);
        } else {
            GoogleAnalyticsTracker.channelUnfollowedFromSearch(channelId, pos);
        }
    }
}
