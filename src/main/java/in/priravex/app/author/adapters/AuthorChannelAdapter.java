package in.priravex.app.author.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.author.models.Author;
import in.priravex.app.author.models.AuthorChannels;
import in.priravex.app.listen.models.Channel;

import java.util.ArrayList;

/**
 * Lists the channels the saved profile authors, in the channel row of ChannelListAdapter: photo,
 * name, following count, and whether the owner keeps this author active.
 */
public class AuthorChannelAdapter extends BaseAdapter {
    private ArrayList<AuthorChannels> authorChannels;
    private Typeface robotoreg;
    private Context context;

    public AuthorChannelAdapter(ArrayList<AuthorChannels> authorChannels, Typeface robotoreg, Context context) {
        this.authorChannels = authorChannels;
        this.robotoreg = robotoreg;
        this.context = context;
    }

    @Override
    public int getCount() {
        return authorChannels.size();
    }

    @Override
    public Object getItem(int position) {
        return authorChannels.get(position);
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
            viewHolder.txtChannelName.setTypeface(robotoreg, Typeface.BOLD);
            viewHolder.txtChannelFollow = (TextView) convertView.findViewById(R.id.txtChannelFollow);
            viewHolder.txtChannelFollow.setTypeface(robotoreg);
            viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
            viewHolder.txtStatus.setTypeface(robotoreg, Typeface.BOLD);
            convertView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Author author = authorChannels.get(position).getAuthor();
        Channel channel = authorChannels.get(position).getChannel();
        holder.txtChannelName.setText(channel.getChannelName());
        holder.txtChannelFollow.setText(channel.getFollowing() + " Following");
        Picasso.with(context)
                .load(channel.getPhoto() == null ? null : channel.getPhoto().getUrl())
                .fit()
                .centerInside()
                .into(holder.photoButton);

        // Both branches set text and colour, so a recycled row never keeps the other status.
        if (author.getIsActive()) {
            holder.txtStatus.setTextColor(context.getResources().getColor(R.color.activate_status));
            holder.txtStatus.setText("Active");
        } else {
            holder.txtStatus.setTextColor(context.getResources().getColor(R.color.deactivate_status));
            holder.txtStatus.setText("Inactive");
        }
        return convertView;
    }

    private class ViewHolder {
        CircleImageView photoButton;
        TextView txtChannelName, txtChannelFollow, txtStatus;
    }
}
