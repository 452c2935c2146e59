/*
 * Fills each row of a notifications list from a PriravexNotification, showing the channel photo,
 * the creation time and a message with bold names, then sets the row's actions according to the
 * inbox type. getView finds the row's views and stores them in shared fields, and manageAction
 * reads those fields, so manageAction must run right after getView has set them for the same row.
 * Accepting an invitation saves a Subscription or Author record in the background, and only a
 * successful save goes on to removeNotification. Declining an invitation calls removeNotification
 * directly. removeNotification deletes the Inbox record, asks the hosting InboxMessageActivity to
 * drop the item and later refreshes the list.
 */
package in.priravex.app.inbox.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.author.AuthorChannelView;
import in.priravex.app.author.models.Author;
import in.priravex.app.broadcast.BroadcastChannelView;
import in.priravex.app.inbox.InboxMessageActivity;
import in.priravex.app.inbox.models.PriravexNotification;
import in.priravex.app.inbox.models.Inbox;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.Subscription;
import in.priravex.app.utils.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * This custom adapter class is to show notification content with icon and
 * relevant action button associated with each content.
 * 
 */
public class InboxAdapter extends BaseAdapter {

	/**
	 * Used for dialogs, toasts and preferences, and cast to Activity and to InboxMessageActivity,
	 * so it must be that activity.
	 */
	private Context context;
	private ArrayList<PriravexNotification> inboxContents = new ArrayList<>();
	private Typeface robotoreg;
	/**
	 * These view fields are overwritten by every getView call, and each points at the row built
	 * most recently; click listeners capture the row position instead.
	 */
	private Button approveBtn, declineBtn;
	private LinearLayout actionLayout;
	private ProgressDialog progressDialog;

	private SpannableStringBuilder builder = new SpannableStringBuilder();

	private boolean notificationApproval;
	private boolean notificationPosted;

	/**
	 * Name of the shared-preferences file that getSavedString reads the profile id from.
	 */
	protected String prefs = "Prefs";
	private String tag = "InboxAdapter";
	/**
	 * Passed to startActivityForResult by openChannel (316) and openAdminPost (361).
	 */
	public final int REQUEST_CODE_APPROVAL = 316;
	public final int REQUEST_CODE_POST = 361;
	/**
	 * Intent extra keys under which the channel id, name and photo URL travel to the channel
	 * screens.
	 */
	public static String OBJECT_ID = "object_id";
	public static String CHANNEL_NAME = "channel_name";
	public static String CHANNEL_IMAGE = "channel_image";

	private TextView txtInvitation, txtNotificationTime;
	private CircleImageView photoButton;
	private Channel channelObject;
	private Inbox inboxObject;
	private RelativeLayout rlayout;

	public InboxAdapter(ArrayList<PriravexNotification> inboxContents,
			Typeface robotoreg, Context context) {

		// The given list replaces the empty initial one; rows are read from it by index.
		this.inboxContents = inboxContents;
		this.robotoreg = robotoreg;
		this.context = context;

	}

	@Override
	public int getCount() {
		return inboxContents.size();
	}

	@Override
	public Object getItem(int position) {
		return inboxContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	public void startActivityForResult(Intent targetIntent, int requestCode) {
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated without a parent; recycled views skip this and are refilled below.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.invitation_list, null);
		}

		photoButton = (CircleImageView) convertView
				.findViewById(R.id.photoButton);
		txtInvitation = (TextView) convertView.findViewById(R.id.txtInvitation);
		txtInvitation.setTypeface(robotoreg);
		txtNotificationTime = (TextView) convertView
				.findViewById(R.id.txtNotificationTime);
		txtNotificationTime.setTypeface(robotoreg);
		actionLayout = (LinearLayout) convertView
				.findViewById(R.id.actionLayout);
		approveBtn = (Button) convertView.findViewById(R.id.approveBtn);
		approveBtn.setTypeface(robotoreg);
		declineBtn = (Button) convertView.findViewById(R.id.declineBtn);
		declineBtn.setTypeface(robotoreg);

		rlayout = (RelativeLayout) convertView.findViewById(R.id.rlayout);

		PriravexNotification notification = this.inboxContents.get(position);

		channelObject = notification.getChannel();
		inboxObject = notification.getInbox();

		// Stays null when the channel's photo or its URL can't be read, since the exception is
		// caught and only printed.
		String path = null;
		try {
			path = channelObject.getPhoto().getUrl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Picasso.with(parent.getContext()).load(path).fit().centerInside()
				.into(photoButton);

		Date d = inboxObject.getCreatedAt();
		// Gives a two-digit day, a short month name, a four-digit year, a comma, then 12-hour time
		// with an AM/PM marker.
		DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy',' hh:mm a");

		txtNotificationTime.setText(dateFormat.format(d));

		// Must follow the lookups above, because manageAction writes to the view fields they just
		// set.
		manageAction(position, convertView, inboxObject.getInboxType());

		return convertView;
	}

	private void manageAction(final int position, View convertView,
			String inboxType) {

		// Declared final so the click listeners below can capture the item and its position.
		final PriravexNotification notification = this.inboxContents
				.get(position);
		final Channel channel = notification.getChannel();
		final String inviterName = notification.getName();
		final String channelName = channel.getChannelName();
		String notificationText;

		// A recycled row may still hold an approval notice's tap; only that type sets it again.
		rlayout.setOnClickListener(null);

		// A switch on a String throws NullPointerException when the inbox type is null.
		// Unrecognised types leave the rest of the row as it is.
		switch (inboxType) {
		case "Invitation_Subs_Channel":

			actionLayout.setVisibility(View.VISIBLE);

			// Both names are put into the text so that getSpannedText can find and style them.
			notificationText = inviterName + " has invited you to subscribe "
					+ channelName + " channel";
			txtInvitation.setText(getSpannedText(notificationText, new String[] {
					inviterName, channelName }));

			approveBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					subscribeChannel(position);
				}
			});

			declineBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeNotification(position);
				}
			});

			break;
		case "Invitation_Author_Channel":

			// Invitations show the approve and decline buttons; the notice types below hide them.
			actionLayout.setVisibility(View.VISIBLE);

			notificationText = inviterName + " has invited you to author "
					+ channelName + " channel";
			txtInvitation.setText(getSpannedText(notificationText, new String[] {
					inviterName, channelName }));
			approveBtn.setText("Accept");
			approveBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					becomeAuthor(position);
				}
			});

			declineBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeNotification(position);
				}
			});

			break;
		case "Notification_Posted_Content":
			actionLayout.setVisibility(View.GONE);
			notificationText = inviterName
					+ " has authored and posted content in " + channelName
					+ " channel";
			txtInvitation.setText(getSpannedText(notificationText, new String[] {
					inviterName, channelName }));
			break;
		case "Notification_Approval_Content":
			actionLayout.setVisibility(View.GONE);

			notificationText = inviterName
					+ " has authored content for " + channelName
					+ " channel, need your approval to post the content";
			txtInvitation.setText(getSpannedText(notificationText, new String[] {
					inviterName, channelName }));
			// A tap anywhere on the row opens the channel and then removes the notice.
			rlayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openChannel(position);
					
				}
			});

			break;
		default:
			break;
		}
	}

	/**
	 * Bolds the first occurrence of each given string and also underlines the last one. For
	 * example, with "Ab has invited you to subscribe News channel" and {"Ab", "News"}, it bolds
	 * [0,2) and [32,36) and underlines [32,36). A string that isn't in the text gives an index of
	 * -1, and setSpan then throws. An empty array fails when the last element is read.
	 */
	protected Spannable getSpannedText(final String text, String[] spannableTxt) {
		Spannable sb = new SpannableString(text);
		for (String txtToBeSpaned : spannableTxt) {
			sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
					text.indexOf(txtToBeSpaned), text.indexOf(txtToBeSpaned)
							+ txtToBeSpaned.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		String txtToBeUnderlined = spannableTxt[spannableTxt.length - 1];
		sb.setSpan(new UnderlineSpan(), text.indexOf(txtToBeUnderlined),
				text.indexOf(txtToBeUnderlined) + txtToBeUnderlined.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}

	/**
	 * The delete isn't awaited: the item leaves the activity's list at once, and
	 * notifyDataSetChanged follows 100 ms later through update.
	 */
	private void removeNotification(final int position) {
		InboxMessageActivity activity = (InboxMessageActivity) context;
		this.inboxContents.get(position).getInbox().deleteInBackground();
		activity.removeMessage(this.inboxContents.get(position));
		activity.updateList();
		update();
	}

	/**
	 * Builds an active, non-admin Author record from the saved profile id and this channel. The
	 * progress dialog stays up until the save callback runs. Only a successful save removes the
	 * invitation, so after a failure it stays and can be tried again. The profile id is "" if none
	 * was ever saved.
	 */
	private void becomeAuthor(final int position) {

		progressDialog = ProgressDialog.show(context, "PRIRAVEX",
				"Please wait... ");
		final Channel currentChannel = this.inboxContents.get(position)
				.getChannel();

		Author authorObj = new Author();
		authorObj.setProfileId(getSavedString(Constants.PROFILE_ID));
		authorObj.setChannelId(currentChannel.getObjectId());
		authorObj.setIsActive(true);
		authorObj.setIsAdmin(false);
		authorObj.setReason("");

		authorObj.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				progressDialog.dismiss();
				if (e != null) {
					int code = e.getCode();
					switch (code) {
					// A connection failure and a script error both show the generic connectivity
					// message; any other code shows the server's own message.
					case ParseException.CONNECTION_FAILED:
					case ParseException.SCRIPT_ERROR:
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.connectivity_error),
								Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(context, e.getLocalizedMessage(),
								Toast.LENGTH_LONG).show();
						break;
					}
				} else {
					Toast.makeText(
							context,
							"Congrats !, Now you are an Author for "
									+ currentChannel.getChannelName(),
							Toast.LENGTH_LONG).show();

					removeNotification(position);
				}
			}
		});

	}

	/**
	 * Starts BroadcastChannelView with the channel's id, name and photo URL, which is null when
	 * there is no photo. The progress dialog is dismissed right after the launch. The notice is
	 * removed at once, without waiting for the activity's result.
	 */
	private void openChannel(int position) {
		progressDialog = ProgressDialog.show(context, "PRIRAVEX",
				"Please wait... ");

		Intent viewChannel = null;
		Channel channel = this.inboxContents.get(position).getChannel();
		viewChannel = new Intent(context, BroadcastChannelView.class);
		viewChannel.putExtra(OBJECT_ID, channel.getObjectId());
		viewChannel.putExtra(CHANNEL_NAME, channel.getChannelName());
		viewChannel.putExtra(CHANNEL_IMAGE, channel.getPhoto() == null ? null
				: channel.getPhoto().getUrl());

		((Activity) context).startActivityForResult(viewChannel,
				REQUEST_CODE_APPROVAL);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		removeNotification(position);
	}

	/**
	 * Works like openChannel, but it opens AuthorChannelView with REQUEST_CODE_POST.
	 */
	private void openAdminPost(int position) {
		progressDialog = ProgressDialog.show(context, "PRIRAVEX",
				"Please wait... ");
		Intent viewChannel = null;
		Channel channel = this.inboxContents.get(position).getChannel();

		viewChannel = new Intent(context, AuthorChannelView.class);
		viewChannel.putExtra(OBJECT_ID, channel.getObjectId());
		viewChannel.putExtra(CHANNEL_NAME, channel.getChannelName());
		viewChannel.putExtra(CHANNEL_IMAGE, channel.getPhoto() == null ? null
				: channel.getPhoto().getUrl());

		((Activity) context).startActivityForResult(viewChannel,
				REQUEST_CODE_POST);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		removeNotification(position);

	}

	/**
	 * Saves a Subscription that links the saved profile id to this channel. After a successful
	 * save it calls the follow cloud function, clears the local pins, shows a toast and removes
	 * the invitation.
	 */
	private void subscribeChannel(final int position) {
		progressDialog = ProgressDialog.show(context, "PRIRAVEX",
				"Please wait... ");

		final Channel currentChannel = this.inboxContents.get(position)
				.getChannel();

		Subscription currentSubscription = new Subscription();

		currentSubscription.setChannelId(currentChannel.getObjectId());
		currentSubscription.setProfileId(getSavedString(Constants.PROFILE_ID));

		currentSubscription.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				progressDialog.dismiss();
				if (e != null) {
					int code = e.getCode();
					switch (code) {
					case ParseException.CONNECTION_FAILED:
					case ParseException.SCRIPT_ERROR:
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.connectivity_error),
								Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(context, e.getLocalizedMessage(),
								Toast.LENGTH_LONG).show();
						break;
					}
				} else {
					// follow runs without being awaited, and its errors are only printed, so a
					// failed follow still counts as a subscription.
					follow(currentChannel.getObjectId());
					try {
						// Removes the objects pinned under the "subscribedChannels" label; if this
						// fails, the error is printed and the toast and removal still happen.
						ParseObject.unpinAll("subscribedChannels");
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					Toast.makeText(context,
							"Channel " + currentChannel.getChannelName()
									+ " subscribed", Toast.LENGTH_LONG).show();
					removeNotification(position);
				}
			}
		});

	}

	/**
	 * Calls the follow cloud function with the channel id under the key that function expects.
	 */
	private void follow(String channelId) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Constants.CLOUDF_FOLLOW_UNFOLLOW_CHANNEL_ID, channelId);

		ParseCloud.callFunctionInBackground(Constants.CLOUDF_FOLLOW, map,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object object, ParseException e) {
						if (e != null) {
							e.printStackTrace();
						}

					}
				});
	}

	private void update() {

		// The Handler is tied to the thread that calls update, which is where the refresh will
		// later run.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InboxAdapter.this.notifyDataSetChanged();
			}
		}, 100);
	}

	/**
	 * Get saved string from shared preferences
	 * 
	 * @param name
	 * @return value
	 */
	public String getSavedString(String name) {

		// The value is "" when the key was never saved.
		return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(
				name, "");
	}

}
