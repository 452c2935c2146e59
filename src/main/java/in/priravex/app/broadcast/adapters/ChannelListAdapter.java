/*
 * Lists channels with their photo, name, follower count and a status label, and lets the user
 * switch a channel between active and inactive. getView binds each row and gives the status label
 * a click listener that opens one of two dialogs. Both dialogs are built on the same
 * channel_dialog layout; the deactivate one asks for a reason and the activate one hides that
 * field. Either dialog fetches the channel from Parse by its object id, changes and saves it, and
 * only after the save succeeds updates the list's own Channel and calls notifyDataSetChanged so
 * the row redraws. The progressDialog and dialog view fields are shared by both dialogs and
 * reassigned each time one is used.
 */
package in.priravex.app.broadcast.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.utils.ImageLoader;

import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Backing list, held by reference: getCount, getItem and getView all read it, and the dialogs
     * change its Channel objects in place.
     */
    private List<Channel> channels;
    private LayoutInflater inflater;
    /**
     * Progress indicator for the Parse round trip; each confirm button press assigns a new one
     * here before the fetch starts.
     */
    protected ProgressDialog progressDialog;

    /**
     * Typeface applied to a row's text views when the row is first inflated; the name and the
     * status use its bold style.
     */
    private Typeface robotoreg;
    private ImageLoader imageLoader;


    /**
     * Views of the dialog being built. showActivateDialog fills txtDeactive and txtInactive to
     * relabel the shared layout, and both dialogs assign edtInactive.
     */
    private TextView txtDeactive, txtStatus, txtInactive;
    private EditText edtInactive;

    /**
     * Keeps the given list and context as they are; the list is not copied, so changes made to it
     * show after notifyDataSetChanged.
     */
    public ChannelListAdapter(List<Channel> channels, Typeface robotoreg, Context context) {
        this.channels = channels;
        this.robotoreg = robotoreg;
      this.context=context;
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
        // The row position serves as the id, so an item's id changes when items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        // Only a fresh row is inflated and looked up. A recycled row already carries its
        // ViewHolder in the tag, so findViewById and setTypeface run once per row view.
        if (convertView == null) {

            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.channel_view_list, null);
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
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        final Channel channel = channels.get(position);
        holder.txtChannelName.setText(channel.getChannelName());
        // Example: a following count of 12 shows as "12 Following".
        holder.txtChannelFollow.setText(channel.getFollowing() + " Following");

        // Picasso loads the URL of the channel's Parse file and scales it to fit inside the
        // circular image without cropping.
        String imagePath = channel.getPhoto().getUrl();

        Picasso.with(context)
                .load(imagePath)
                .fit()
                .centerInside()
                .into(holder.photoButton);



        // Both branches set the text, the colors and the listener, so a recycled row that last
        // showed the other state is fully rewritten. setOnClickListener replaces the earlier
        // listener, which would otherwise still point at the previous channel.
        if (channel.getIsActive() == true) {
            holder.txtStatus.setTextColor(context.getResources().getColor(R.color.activate_status));
            holder.txtStatus.setText("Active");
            holder.txtChannelName.setTextColor(context.getResources().getColor(R.color.black_author));
            holder.txtStatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An active channel's status opens showDeactivateDialog, which sets the
                    // channel inactive.
                    showDeactivateDialog(parent.getContext(), channel);

                }
            });


        } else {
            holder.txtStatus.setTextColor(context.getResources().getColor(R.color.deactivate_status));
            holder.txtStatus.setText("Inactive");
            holder.txtChannelName.setTextColor(context.getResources().getColor(R.color.inactive_author));
            holder.txtStatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // An inactive channel's status opens showActivateDialog, which sets the
                    // channel active again.
                    showActivateDialog(parent.getContext(), channel);

                }
            });

        }


        return convertView;
    }

    /**
     * Caches a row's child views in the row's tag so that rebinding the row skips findViewById.
     */
    private class ViewHolder {
        CircleImageView photoButton;
        TextView txtChannelName, txtChannelFollow, txtStatus;
    }

    /**
     * Builds and shows the deactivate dialog for chan. The confirm button saves the reason typed
     * into edtInactive and sets the channel inactive; the close icon dismisses the dialog without
     * saving.
     */
    private void showDeactivateDialog(final Context context, final Channel chan) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.channel_dialog);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //Get the width of the screen
        int width = 0, height = 0;
        // Reads the default display size into width and height; of these, lp below takes only
        // width.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
        } else {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }


        // Starts from a copy of the dialog window's current attributes so that only the width
        // changes: the dialog spans the full screen width and keeps its own height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;


        dialog.getWindow().setAttributes(lp);


        edtInactive = (EditText) dialog.findViewById(R.id.edtInactive);

        final Button btnInactive = (Button) dialog.findViewById(R.id.btnInactive);
        btnInactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read when the button is pressed and trimmed; an empty reason is still saved, as
                // an empty string.
                final String reason = edtInactive.getText().toString().trim();


                progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");
                ParseQuery<Channel> query = ParseQuery.getQuery(Channel.class);


                // Fetches the stored channel by object id instead of saving chan directly, and
                // edits the fetched copy. The progress indicator closes as soon as the fetch
                // returns, before the save starts.
                query.getInBackground(chan.getObjectId(), new GetCallback<Channel>() {
                    public void done(Channel channel, ParseException e) {
                        progressDialog.dismiss();
                        if (e != null) {

                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

                        } else {

                            channel.setDeactivateReason(reason);
                            channel.setIsActive(false);
                            channel.saveInBackground(new SaveCallback() {

                                @Override
                                public void done(ParseException e) {

                                    // On a save error the dialog stays open with the typed reason,
                                    // so the user can press the button again.
                                    if (e != null) {

                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

                                    } else {

                                        // The save changed the fetched channel, which need not be
                                        // chan, so chan, the object held in the list, is updated
                                        // by hand. notifyDataSetChanged then reruns getView, and
                                        // the row shows Inactive with the activate listener.
                                        dialog.dismiss();
                                        chan.setIsActive(false);
                                        notifyDataSetChanged();

                                    }
                                }
                            });

                        }
                    }
                });

            }
        });


        // The close icon is looked up after show(); its listener only dismisses the dialog and
        // leaves the channel untouched.
        dialog.show();
        ImageView imageViewClose = (ImageView) dialog.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Same dialog as showDeactivateDialog, with the layout relabeled for activation and the reason
     * field hidden. Confirming clears the stored reason and sets the channel active.
     */
    private void showActivateDialog(final Context context, final Channel chan) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.channel_dialog);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //Get the width of the screen
        int width = 0, height = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
        } else {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = dialog.getWindow().getAttributes().height;


        dialog.getWindow().setAttributes(lp);

        // Overwrites the shared layout's deactivation texts, so both dialogs depend on the same
        // view ids.
        txtDeactive = (TextView) dialog.findViewById(R.id.txtDeactive);
        txtDeactive.setText("Activate Channel");
        txtInactive = (TextView) dialog.findViewById(R.id.txtInactive);
        txtInactive.setText("Are you Sure to Activate Channel ?");

        edtInactive = (EditText) dialog.findViewById(R.id.edtInactive);
        edtInactive.setVisibility(View.GONE);
        final Button btnInactive = (Button) dialog.findViewById(R.id.btnInactive);
        btnInactive.setText("Activate");
        btnInactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                progressDialog = ProgressDialog.show(context, "PRIRAVEX", "Please wait... ");
                ParseQuery<Channel> query = ParseQuery.getQuery(Channel.class);


                query.getInBackground(chan.getObjectId(), new GetCallback<Channel>() {
                    public void done(Channel channel, ParseException e) {

                        // Unlike showDeactivateDialog, the progress dialog stays up through the
                        // save. It is dismissed on a fetch error here or when the save finishes.
                        if (e != null) {
                            progressDialog.dismiss();

                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

                        } else {

                            // Clears the reason saved on deactivation, so an active channel
                            // carries an empty reason.
                            channel.setDeactivateReason("");
                            channel.setIsActive(true);
                            channel.saveInBackground(new SaveCallback() {

                                @Override
                                public void done(ParseException e) {
                                    progressDialog.dismiss();

                                    if (e != null) {

                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

                                    } else {

                                        // As on deactivation, the list's own Channel object is
                                        // updated so that the redrawn row shows Active.
                                        dialog.dismiss();
                                        chan.setIsActive(true);
                                        notifyDataSetChanged();

                                    }
                                }
                            });

                        }
                    }
                });

            }
        });


        dialog.show();
        ImageView imageViewClose = (ImageView) dialog.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }


}
