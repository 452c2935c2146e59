/*
 * Records microphone audio into one fixed file on external storage through a dialog with a
 * start/stop toggle, a send button and a once-a-second elapsed-time display, then uploads the file
 * to Parse. The isRecording flag is shared by the toggle, the send button, the cancel handler and
 * the timer loop, and decides what each one does. pickUpContent must run first, because it sets
 * audioPath and creates the dialog views that the recording methods use. Sending hands the media
 * to the listener, closes the dialog and then uploads in two steps: the raw file first, then a
 * Media record that points to it and to messageID.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import in.priravex.app.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Records a voice message and uploads it to Parse.
 */

public class MediaVoice extends MediaAbstract {
	private TextView txtTimer;
	private Button btnStartStop;
	private ImageButton btnSend;
	private MediaRecorder recorder;
	private String audioPath;
	/**
	 * A startTime of 0 means the timer has not started yet; updateTime sets both values back to 0
	 * whenever it runs while not recording.
	 */
	private long startTime, elapsedTime;
	private Handler handler;
	private Runnable runnableTimer;
	private boolean isRecording = false;
	private Dialog dialog;
	private String tag = "MediaVoice";
	private Media media = new Media();
	/**
	 * Fixed to MEDIA_AUDIO here and saved as the Media type in parseUpload; the requestCode passed
	 * to pickUpContent is not used.
	 */
	private int requestCode;
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param activity
	 * @param contentChooseListener
	 */
	public MediaVoice(Context context, Activity activity,
			ContentChooseListener contentChooseListener) {
		super(context, activity, contentChooseListener);
		media.mediaType = MediaFactory.MEDIA_AUDIO;
		requestCode = MediaFactory.MEDIA_AUDIO;
		// updateTime posts this runnable again every second, so the timer keeps running until it
		// sees that isRecording is false.
		runnableTimer= new Runnable() {
			
			@Override
			public void run() {
				updateTime();
				
			}
		};
		// The no-argument Handler attaches to the looper of the constructing thread, so the object
		// must be built on a thread that has one, such as the UI thread.
		handler = new Handler();
		

	}

	/**
	 * Show the recording dialog
	 * 
	 * @param requestCode
	 */
	@Override
	public void pickUpContent(int requestCode) {
		
		audioPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Each recording overwrites this same file.
		audioPath += "/audiorecord.ogg";
		
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogue_recording);
		
		// The dialog is stretched to the display width and keeps its current height.
		int width = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			width = wm.getDefaultDisplay().getWidth();	
		}else{
	      Point size = new Point();
		  wm.getDefaultDisplay().getSize(size);
		  width = size.x;
		}
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = width;
		lp.height = dialog.getWindow().getAttributes().height;

		dialog.getWindow().setAttributes(lp);
		
		btnSend = (ImageButton) dialog.findViewById(R.id.btnSend);
		// Stays disabled until startRecording has prepared and started the recorder.
		btnSend.setEnabled(false);
		txtTimer = (TextView) dialog.findViewById(R.id.txtTimer);
		btnStartStop = (Button) dialog.findViewById(R.id.btnStartStop);
		btnStartStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRecording == false) {
					startRecording();

				} else {
					stopRecording();
				}

			}
		});
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendAudio();

			}
		});
		// Cancelling stops an active recording and reports (null, null) so the caller knows
		// nothing was chosen.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.v(tag, "onCancel");
				if (isRecording) {
					stopRecording();
				}
				contentChooseListener.onContentChoose(null, null);
			}

		});

		dialog.show();
	}

	/**
	 * on activity result after content choose close. (Param)
	 * {@code resultCode} is result of choose.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Parse upload
	 */
	@Override
	public void parseUpload() {
		byte[] byteContent = null;
		try {
			// The whole recording is read into memory before upload.
			byteContent = readFile(media.contentUrl);
		} catch (IOException e1) {
			e1.printStackTrace();
			// isLoading is cleared on every exit path, whether it succeeds or fails.
			media.isLoading = false;
			contentChooseListener.onParseUpload(new ParseException(e1));
			return;
		}
		fileContent = new ParseFile("content", byteContent);
		// Saving the file must finish before the Media record can reference it, which is why the
		// second save is nested in this callback.
		fileContent.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					media.isLoading = false;
					contentChooseListener.onParseUpload(e);
				} else {
					final in.priravex.app.broadcast.models.Media parseMedia = new in.priravex.app.broadcast.models.Media();
					parseMedia.setType(requestCode);
					parseMedia.setContentUrl(fileContent);
					parseMedia.setMessageId(messageID);
					parseMedia.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							media.isLoading = false;
							media.parseObject = parseMedia;
							// The listener receives e, which is null when both saves succeed.
							contentChooseListener.onParseUpload(e);
						}
					});
				}
			}
		});
	}

	public void sendAudio() {
		// A click while recording does nothing, so the user must stop before sending.
		if (isRecording == false) {
			media.contentUrl = audioPath;
			contentChooseListener.onContentChoose(null, media);
			dialog.dismiss();
			this.parseUpload();
		}

	}

	/**
	 * Start Recording
	 */
	public void startRecording() {
		recorder = new MediaRecorder();
		// Set before prepare so that the catch block below has a flag to reset if prepare fails.
		isRecording = true;
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(audioPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			recorder.prepare();
			recorder.start();
			btnSend.setEnabled(true);
			btnStartStop.setText("Stop");
			// Starts the timer loop; startTime is 0 here because it starts at 0 and updateTime
			// resets it on the first tick after a stop.
			updateTime();
			

		} catch (IOException e) {
			Log.e(tag, "prepare() failed");
			recorder.release();
			isRecording = false;
			Error error= new Error(e.getMessage());
			// Prepare and start errors reach the caller through onContentChoose as an Error with
			// no media.
			contentChooseListener.onContentChoose(error, null);
		}
	}
	
	public void updateTime(){
		if (isRecording == false) {
			startTime = 0;
			elapsedTime = 0;
		}else{
			if(startTime == 0)
				startTime = System.currentTimeMillis();
		    elapsedTime = System.currentTimeMillis() - startTime;
			txtTimer.setText(MediaVoice.formatInterval(elapsedTime));
			handler.postDelayed(runnableTimer, 1000);	
		}
		
	}

	/**
	 * Stop recording
	 */
	public void stopRecording() {
		// The pending timer tick is not removed; when it next runs it sees isRecording false,
		// zeroes the counters and stops posting, while the label keeps its last value.
		recorder.stop();
		recorder.release();
		recorder = null;
		isRecording = false;
		btnStartStop.setText("Start");
		
	}
	
	/**
	 * Format a duration as hours, minutes and seconds
	 * @param millis time in milliseconds
	 * @return the duration as HH:MM:SS
	 */
	private static String formatInterval(final long millis)
	{
	    // Example: 3725000 ms gives hr 1, then min 2 from the remaining 125000 ms, then sec 5 from
	    // 5000 ms, formatted as "01:02:05".
	    final long hr = TimeUnit.MILLISECONDS.toHours(millis);
	    final long min = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hr));
	    final long sec = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
	    return String.format("%02d:%02d:%02d", hr, min, sec);
	}

}
