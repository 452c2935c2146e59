/*
 * Plays one audio attachment from a local copy in the external temp folder, fetching that copy
 * through Parse on demand. The single button drives everything: each click checks the cache again,
 * so it downloads while no copy exists and afterwards toggles between play() and pause(). While
 * isPlaying holds, a Handler reposts runnableTimer once a second to write the elapsed time into
 * txtTimer. pause() releases the player and resets both labels, and onPause() calls it so playback
 * ends when the fragment leaves the screen.
 */
package in.priravex.app.broadcast.fragments;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;

import in.priravex.app.R;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.utils.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioFragment extends BaseFragment {
    Button btnPlayStop;
    TextView txtTimer;

    /**
     * True from play() until pause(); both the button toggle and the timer ticks read it.
     */
    boolean isPlaying = false;
    /**
     * Created fresh in each play() and released and nulled in pause(), so it is non-null only
     * during playback.
     */
    private MediaPlayer player;
    
    /**
     * Set in onCreateView; downloadFile() writes and play() reads the file under this same name.
     */
    String fileName = "";
    private Handler handler;
    private Runnable runnableTimer;
    /**
     * Zero means not yet set; updateTime() fills it on its first tick and clears it once playback
     * stops.
     */
    private long startTime;
    private long elapsedTime;

    private String tag = "AudioFragment";
    private ProgressDialog progressDialog;

    /**
     * Position and media go into the arguments bundle, which the fragment system keeps when it
     * re-creates the fragment.
     */
    public static AudioFragment newInstance(int position, ChannelMedia media) {
        AudioFragment fragment = new AudioFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putSerializable("media",media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio,container,false);

        btnPlayStop = (Button)view.findViewById(R.id.btnPlayStop);
        txtTimer = (TextView) view.findViewById(R.id.txtTimer);
        // ".ogg" is appended to the content URL before getParseFileName, so the cached copy
        // carries an audio extension.
        fileName = getParseFileName(media.getContentUrl()+".ogg");

        // The label names the action the next click will take.
        if(!isFileCached(fileName))
            btnPlayStop.setText("Download");
        else
            btnPlayStop.setText("Play");

        btnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every click, not only when the view is built, so after a finished
                // download the same button starts playing without rebuilding the view.
                if(!isFileCached(fileName)){
                    downloadFile();
                } else{
                    playOrPause();
                }
            }
        });

        // Only calls updateTime(); the rescheduling happens there, so a stop is noticed on the
        // next tick.
        runnableTimer = new Runnable() {
            @Override
            public void run() {
                updateTime();
            }
        };

        // Created on the thread that builds the view, so timer ticks run on that thread and may
        // update txtTimer.
        handler = new Handler();

        return view;
    }

    public void playOrPause(){
        if (isPlaying){
            pause();
        } else {
            play();
        }
    }

    /**
     * Always starts from the beginning, because pause() releases the old player and a new one is
     * built here.
     */
    public void play(){
        btnPlayStop.setText("Pause");
        isPlaying = true;
        Log.v(tag,"fileName:"+fileName);
        player = new MediaPlayer();
        // When the track ends, pause() resets the button and timer just as a user stop would.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pause();
            }
        });
        try {
            // This path must match the one downloadFile() writes: external storage, then the temp
            // folder, then fileName.
            player.setDataSource(Environment.getExternalStorageDirectory() + "/"+Constants.tempFolder+"/" + fileName);
            // prepare() is synchronous, so start() runs only once the file is readable; a missing
            // or unreadable file lands in the catch.
            player.prepare();
            player.start();
            // The first tick comes one second after start().
            handler.postDelayed(runnableTimer,1000);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "prepare() failed");
            // Undoes the Pause label and the flag set above and releases the player.
            pause();
        }
    }

    /**
     * Once a tick has set startTime, a tick 5000 ms later shows "00:00:05". When isPlaying is
     * false it clears both values and does not repost, which ends the loop.
     */
    public void updateTime(){
        if(!isPlaying){
            startTime = 0;
            elapsedTime = 0;
            return;
        }
        // startTime is taken at the first tick, one second after start(), so the count begins from
        // that tick.
        if(startTime == 0)
            startTime = System.currentTimeMillis();
        elapsedTime = System.currentTimeMillis() - startTime;
        txtTimer.setText(formatInterval(elapsedTime));
        handler.postDelayed(runnableTimer,1000);
    }

    /**
     * Acts as a stop: the player is released, so the next play() begins at the start of the file.
     */
    public void pause(){
        btnPlayStop.setText("Play");
        // Any tick still pending finds isPlaying false and clears startTime and elapsedTime.
        txtTimer.setText("00:00:00");
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        isPlaying = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(tag,"onPause");
        // Stops and releases the player whenever the fragment leaves the foreground.
        pause();
    }

    /**
     * Two chained background calls: first the "Media" object is fetched by the media's object ID,
     * then the bytes of its "url" file, which are written to the temp folder under fileName. A
     * failure at either step dismisses the dialog and shows the error message as a toast.
     */
    public void downloadFile() {
        progressDialog = ProgressDialog.show(getActivity(), "", "Please wait");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");
        query.getInBackground(media.getObjectID(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e != null){
                    progressDialog.dismiss();
                    Toast.makeText(context,e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    // The file stored in the object's "url" field holds the audio bytes.
                    ParseFile parseFile = object.getParseFile("url");
                    parseFile.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] bytes, ParseException e) {
                            if(e != null){
                                progressDialog.dismiss();
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/"+ Constants.tempFolder+"/");
                                // Create the storage directory if it does not exist
                                if (!mediaStorageDir.exists()) {
                                    // mkdir creates only the last folder, so the external storage
                                    // root must already exist.
                                    mediaStorageDir.mkdir();
                                }
                                // Create a media file name
                                File file = new File(mediaStorageDir.getAbsolutePath() + "/" + fileName);


                                // If createNewFile throws, the method returns before any write is
                                // attempted.
                                if(!file.exists()){
                                    try {
                                        file.createNewFile();
                                    } catch (IOException ee) {
                                        ee.printStackTrace();
                                        Toast.makeText(context, ee.getMessage(),Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                        return;
                                    }
                                }
                                FileOutputStream outputStream = null;
                                try {
                                    outputStream = new FileOutputStream(file);
                                    outputStream.write(bytes);
                                } catch (FileNotFoundException ee) {
                                    ee.printStackTrace();
                                    Toast.makeText(context, ee.getMessage(),Toast.LENGTH_LONG).show();
                                    // A partly written file would pass for a cached one.
                                    file.delete();
                                    progressDialog.dismiss();
                                    return;
                                } catch (IOException ee) {
                                    ee.printStackTrace();
                                    Toast.makeText(context, ee.getMessage(),Toast.LENGTH_LONG).show();
                                    file.delete();
                                    progressDialog.dismiss();
                                    return;
                                } finally {
                                    // Closing in finally releases the stream whether the write
                                    // succeeded or threw.
                                    if (outputStream != null) {
                                        try {
                                            outputStream.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }

                                // Reached only after the whole byte array was written; the Play
                                // label matches the next click, since the file now exists.
                                Toast.makeText(context,"Download Finished", Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                                btnPlayStop.setText("Play");
                            }
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(Integer percent) {
                            // Progress is only logged; the dialog shows no percentage.
                            Log.v(tag, "Progress: " + percent);
                        }
                    });
                }
            }
        });
    }

    /**
     * Splits millis into whole hours, then the minutes left, then the seconds left. For 3725000
     * ms: hr 1, 125000 ms left gives min 2, 5000 ms left gives sec 5, so "01:02:05". Hours are not
     * capped at 24.
     */
    private static String formatInterval(final long millis)
    {
        final long hr = TimeUnit.MILLISECONDS.toHours(millis);
        final long min = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        return String.format("%02d:%02d:%02d", hr, min, sec);
    }

}
