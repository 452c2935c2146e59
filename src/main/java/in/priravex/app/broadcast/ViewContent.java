/*
 * Shows one channel message that arrives as a serialized extra, with its channel photo, media
 * rows, mood checkboxes and share and rebroadcast buttons. onCreate reads the message and wires
 * the listeners. onStart fetches the first media item in the background and then attaches the
 * MessageDetailsAdapter to the list. Mood clicks call a cloud function, and MoodChangeHandler puts
 * the previous checkbox state back if that call fails. Rebroadcast opens SelectChannel for a
 * result; onActivityResult then saves a PulseRebroadcast and a new BroadcastMessage for the chosen
 * channel, and sends a push through a cloud function once the message is saved.
 */
package in.priravex.app.broadcast;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import in.priravex.app.R;
import in.priravex.app.broadcast.adapters.MessageDetailsAdapter;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.broadcast.models.Media;
import in.priravex.app.listen.SelectChannel;
import in.priravex.app.listen.models.MessageListen;
import in.priravex.app.listen.models.PulseRebroadcast;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.message.models.ChannelMessageModel;
import in.priravex.app.parse.CloudFunctions;
import in.priravex.app.parse.ParseResponseCallback;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewContent extends BaseActionBarActivity {
	private ListView viewDetails;
	private ArrayList<ChannelMedia> medias;

	/**
	 * Key of the intent extra that holds the ChannelMessageModel read in onCreate.
	 */
	public static final String MEDIA_CONTENT = "media_content";
	private ChannelMessageModel message;

	private MessageDetailsAdapter messageAdapter;

	private CheckBox cbHappy;
	private CheckBox cbSad;

	private ImageView btnShare;
	private ImageView btnRebroadcast;
	private Media rebroadcastMedia;

	private Button button_whatsappShare;
	private Button button_facebookShare;

	private String channelPhotoURL;
	private BroadcastMessage broadcastMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_content);

		btnShare = (ImageView) findViewById(R.id.btnShare);
		btnRebroadcast = (ImageView) findViewById(R.id.btnRebroadcast);

		cbHappy = (CheckBox) findViewById(R.id.rbLike);
		cbSad = (CheckBox) findViewById(R.id.rbDislike);

		button_whatsappShare = (Button) findViewById(R.id.button_whatsappShare);
		button_facebookShare = (Button) findViewById(R.id.button_facebookShare);

		viewDummy.setVisibility(View.GONE);
		btnArrow.setVisibility(View.VISIBLE);

		// The channel image URL comes from the intent, and Picasso shows ic_action_logo until the
		// image loads.
		channelPhotoURL = getIntent().getStringExtra(
				BroadcastChannelList.CHANNEL_IMAGE);

		Picasso.with(context).load(channelPhotoURL)
				.placeholder(getResources().getDrawable(R.drawable.ic_action_logo))
				.fit().centerInside().into(imgProfile);

		// The intent must carry this extra, because the lines below use message directly with no
		// null check.
		message = (ChannelMessageModel) getIntent().getSerializableExtra(
				MEDIA_CONTENT);

		medias = message.getMedias();

		messageAdapter = new MessageDetailsAdapter(message, this, this);

		viewDetails = (ListView) findViewById(R.id.lstViewDetails);

		title.setText(message.getChannelName());

		// canBroadcast is a string that must equal "true" exactly; any other value hides the
		// button and attaches no listener.
		if (!message.getCanBroadcast().equals("true")) {
			btnRebroadcast.setVisibility(View.GONE);
		} else {
			btnRebroadcast.setVisibility(View.VISIBLE);
			addRebroadcastListener();
		}

		// Both calls read message, so they must run after it is loaded above.
		addShareListeners();
		setupMood();
	}

	@Override
	public void onStart() {
		super.onStart();
		setupMedia();
	}

	/**
	 * The audio of the media row plays on until its player is released here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageAdapter.releasePlayer();
	}

	/**
	 * This runs on every onStart, so the media download repeats each time the screen comes back.
	 * Only the first media item is fetched, when it has a file (a location has none). The adapter is
	 * set after the fetch, and the dialog is dismissed even when there was nothing to load.
	 */
	private void setupMedia() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Nothing is downloaded when the media list is empty or the first item has no
				// content URL.
				if (medias.size() > 0 && medias.get(0).getContentUrl() != null) {
					loadProgressDialog("", "Downloading media");
					getUriForParseMedia(medias.get(0));
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				dismissProgressDialog();
				// The adapter is set on the UI thread in onPostExecute, after doInBackground has
				// returned.
				viewDetails.setAdapter(messageAdapter);
			}
		}.execute();
	}
	
	private void addShareListeners() {
		// Add onClickListener for the whatsapp button
		button_whatsappShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConnected()) {
					// The second argument tags which control was used: 3 is WhatsApp, 4 is
					// Facebook, 5 is the generic share and 6 is rebroadcast.
					GoogleAnalyticsTracker.messageToolbarClicked(message.getMessageID(), 3);
					shareSingle(message, whatsappPackage);
				}
			}
		});

		// Add onClickListener for the FB button
		button_facebookShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConnected()) {
					GoogleAnalyticsTracker.messageToolbarClicked(message.getMessageID(), 4);
					shareSingle(message, fbPackage);
				}
			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConnected()) {
					GoogleAnalyticsTracker.messageToolbarClicked(message.getMessageID(), 5);
					// null passes no target package, unlike the WhatsApp and Facebook buttons,
					// which pass theirs.
					shareSingle(message, null);
				}
			}
		});

	}

	private void addRebroadcastListener() {
		btnRebroadcast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click does nothing, with no message to the user, unless the device is
				// connected and the saved login flag is set.
				if (isConnected() && getSavedBoolean(IS_LOGGED_IN)) {
					GoogleAnalyticsTracker.messageToolbarClicked(message.getMessageID(), 6);
					Intent selectChannel = new Intent(context, SelectChannel.class);
			    	startActivityForResult(selectChannel, SELECT_CHANNEL);
				}
			}
		});
	}
	
	/**
	 * Request code for the SelectChannel launch; onActivityResult checks only the result code, not
	 * this value.
	 */
	public static final int SELECT_CHANNEL = 20002;
	
	// Mood values: 1 = like, 2 = sad, 3 = none
	private void setupMood() {
		// Check the message mood
		int mood = message.getMood();
		// Sets the starting checkbox state from the mood stored on the message.
		manageMood(mood);

		// Add onClickListener for the LIKE mood button
		cbHappy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConnected()) {
					int origMood = MessageListen.NONE;
					int newMood = MessageListen.HAPPY;

					// A CheckBox toggles before onClick runs, so isChecked already shows the new
					// state. If sad was checked, the move is SAD to HAPPY. If happy is now
					// unchecked, it was just cleared, so the move is HAPPY to NONE. Otherwise the
					// move is NONE to HAPPY.
					if (cbSad.isChecked()) {
						origMood = MessageListen.SAD;
						cbSad.setChecked(false);
					} else if (!cbHappy.isChecked()) {
						origMood = MessageListen.HAPPY;
						newMood = MessageListen.NONE;
					}
					changeMood(newMood, origMood);
				}
			}
		});

		// Add onClickListener for the SAD mood button
		cbSad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConnected()) {
					int origMood = MessageListen.NONE;
					int newMood = MessageListen.SAD;

					// Mirrors the happy handler: if happy was checked, the move is HAPPY to SAD.
					// If sad is now unchecked, the move is SAD to NONE. Otherwise the move is NONE
					// to SAD.
					if (cbHappy.isChecked()) {
						origMood = MessageListen.HAPPY;
						cbHappy.setChecked(false);
					} else if (!cbSad.isChecked()) {
						origMood = MessageListen.SAD;
						newMood = MessageListen.NONE;
					}
					changeMood(newMood, origMood);
				}
			}
		});

	}

	// Manage mood change
	// Check the appropriate mood checkbox
	private void manageMood(int mood) {
		if (mood == MessageListen.HAPPY) {
			cbHappy.setChecked(true);
			cbSad.setChecked(false);
		} else if (mood == MessageListen.SAD) {
			cbHappy.setChecked(false);
			cbSad.setChecked(true);
		} else {
			cbHappy.setChecked(false);
			cbSad.setChecked(false);
		}
	}

	// Change the mood via cloud call and update the UI
	private void changeMood(int mood, int origMood) {
		// The mood value itself is sent as the toolbar code, so NONE and the WhatsApp button both
		// report 3.
		GoogleAnalyticsTracker.messageToolbarClicked(message.getMessageID(), mood);
		// The update is optimistic: the checkboxes already show the new mood, and the handler
		// keeps origMood so it can roll back.
		CloudFunctions.updateMessageMood(message.getMessageID(),
				getSavedString(Constants.PROFILE_ID), mood, new MoodChangeHandler(origMood));
	}

	// Handle response of the mood updation request
	class MoodChangeHandler implements ParseResponseCallback {

		// Mood to fall back to if operation fails
		private int origMood;

		/**
		 * Each click creates its own handler, so a failed request rolls back to the state from
		 * before that click.
		 */
		public MoodChangeHandler(int mood) {
			origMood = mood;
		}

		@Override
		public void onSuccessBack() {
			// Nothing to do
		}

		@Override
		public void onErrorBack(ParseException ex) {
			// manageMood sets both checkboxes to match origMood, which undoes the optimistic
			// change.
			Toast.makeText(context, "Mood update failed", Toast.LENGTH_LONG).show();
			// Restore mood choice
			manageMood(origMood);
		}

	}

	@Override
	protected void onLayout() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Data is read only on RESULT_OK; if the picker is cancelled, nothing happens.
		if (resultCode == RESULT_OK) {
			String channelID = data.getStringExtra(SelectChannel.CHANNEL_ID);
			String channelName = data.getStringExtra(SelectChannel.CHANNEL_NAME);
			rebroadcast(channelID, channelName);
		}
	}
	
	private void rebroadcast(String channelId, final String channelName) {
		// This dialog is dismissed only in the message save callback, not in the pulse callback.
		loadProgressDialog("", "Please wait... ");
        // The copy keeps the original message ID and text, targets the selected channel and is
        // marked approved.
        final BroadcastMessage rebroadcastMessage = new BroadcastMessage();
        rebroadcastMessage.setChannelId(channelId);
        rebroadcastMessage.setMessageId(message.getMessageID());
        rebroadcastMessage.setMessage(message.getMessage());
        rebroadcastMessage.setIsApproved(true);

        // The pulse records the profile, the original channel (not the target channel) and the
        // message ID. It saves on its own, in no set order with the message save. Its failure is
        // only printed and does not stop the rebroadcast.
        PulseRebroadcast rebroadcastPulse = new PulseRebroadcast();
        rebroadcastPulse.setProfileID(getSavedString(Constants.PROFILE_ID));
        rebroadcastPulse.setChannelID(message.getChannelID());
        rebroadcastPulse.setMessageID(message.getMessageID());
        rebroadcastPulse.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
                Log.v(tag, "rebroadcast");

            }
        });


        // Save the message, then send the push.
        rebroadcastMessage.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				// The dialog is dismissed before the error check, so it closes on success and on
				// failure.
				dismissProgressDialog();
				if (e != null) {
					alert(e.getMessage());
				} else {
					// The push is sent only after the message save succeeds; on failure, the user
					// sees the exception text instead.
					sendPush(rebroadcastMessage, channelName);
				}
			}

        });
	}
	
    // Send the push
    // Using a cloud function
    private void sendPush(BroadcastMessage broadcastMessage, String channelName) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The target channel ID is sent twice, as the channel parameter and as the payload.
        map.put(Constants.CLOUDF_NOTIFY_MESSAGE_CHANNELID, broadcastMessage.getChannelId());
        map.put(Constants.CLOUDF_NOTIFY_MESSAGE_CHANNEL_NAME, channelName);
        map.put(Constants.CLOUDF_NOTIFY_MESSAGE_PUSH_MESSAGE, broadcastMessage.getMessage());
        map.put(Constants.CLOUDF_NOTIFY_MESSAGE_PAYLOAD, broadcastMessage.getChannelId());

        // Errors from the notify function are only printed, so the user gets no feedback if the
        // push fails.
        ParseCloud.callFunctionInBackground(Constants.CLOUDF_NOTIFY_MESSAGE, map, new FunctionCallback<Object>() {

            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }

        });
    }

}
