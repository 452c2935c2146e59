package in.priravex.app.broadcast.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.listen.models.Channel;

import java.util.List;

/**
 * One row per own channel to pick for a rebroadcast: photo, name and following count, in the row
 * of ChannelListAdapter without its status, since picking is all a row does here.
 */
public class SelectChannelAdapter extends BaseAdapter {
    private List<Channel> channels;

    public SelectChannelAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.channel_view_list, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.photoButton = (CircleImageView) convertView.findViewById(R.id.photoButton);
            viewHolder.txtChannelName = (TextView) convertView.findViewById(R.id.txtChannelName);
            viewHolder.txtChannelFollow = (TextView) convertView.findViewById(R.id.txtChannelFollow);
            convertView.findViewById(R.id.txtStatus).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Channel channel = channels.get(position);
        holder.txtChannelName.setText(channel.getChannelName());
        holder.txtChannelFollow.setText(channel.getFollowing() + " Following");
        // Every channel is created with a photo, as in ChannelListAdapter.
        Picasso.with(parent.getContext())
                .load(channel.getPhoto().getUrl())
                .fit()
                .centerInside()
                .into(holder.photoButton);
        return convertView;
    }

    private class ViewHolder {
        CircleImageView photoButton;
        TextView txtChannelName, txtChannelFollow;
    }
}
