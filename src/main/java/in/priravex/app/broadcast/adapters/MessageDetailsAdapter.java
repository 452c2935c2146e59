/*
 * Shows one channel message as a list of at most two rows: a media row built from the first media
 * item, then a row with the message text. getCount and getItemViewType decide which row sits at
 * which position. getView inflates a layout to match the media type: an image, a map image that
 * opens a geo link, a video player or an audio player. The audio row keeps its player, seek bar,
 * timer and updater in fields of the class, so one audio player exists per adapter, and
 * releasePlayer stops it.
 */
package in.priravex.app.broadcast.adapters;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;

import in.priravex.app.R;
import in.priravex.app.broadcast.DynamicImageViewTouch;
import in.priravex.app.broadcast.ViewContent;
import in.priravex.app.message.MediaFactory;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.message.models.ChannelMessageModel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MessageDetailsAdapter extends BaseAdapter {

    /**
     * The one message that every row shows; getItem returns it for any position.
     */
    private ChannelMessageModel channelMessage;
    private ViewContent viewContent;
    /**
     * The text view last bound by getView.
     */
    private EmojiconTextView txtMessage;
    private Context baseContext;

    public MessageDetailsAdapter(ChannelMessageModel channelMessage, ViewContent viewContent, Context baseContext) {
        this.channelMessage = channelMessage;
        this.viewContent = viewContent;
        this.baseContext = baseContext;

    }

    @Override
    public int getCount() {
        // Counts a media row when there is any media and a text row when the text is non-null.
        // Example: a message with two images and a caption gives 2; a message with only a caption
        // gives 1, and the text then sits at position 0. An empty but non-null text still counts.
        int count = 0;
        if(channelMessage.getMedias().size()>0) {
            count++;
        }
        if(channelMessage.getMessage()!=null){
            count++;
        }
        Log.v("MDA:getCount", String.valueOf(count));
        return count;
    }
    @Override
    public Object getItem(int position) {
        return channelMessage;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Log.d("MDA:getView ", "at "+position);
        // A recycled view is returned unchanged, as it has the same view type and so the same
        // content. Content is set only when a view is inflated.
        if(v==null){
            LayoutInflater inflater = (LayoutInflater)baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Position 0 is the media row only when there is media, which matches getItemViewType;
            // otherwise the position gets the text row.
            if(position==0 && channelMessage.getMedias().size()>0){
                // Only the first media item is shown, even when the message has more.
                ChannelMedia media = channelMessage.getMedias().get(0);
                switch (media.getType()){
                    // image types
                    case MediaFactory.MEDIA_IMAGE:case MediaFactory.MEDIA_HANDWRITING:case MediaFactory.MEDIA_CAMERA:
                        v = inflater.inflate(R.layout.content_details_images, parent, false);
                        setImageView(v);
                        break;
                    // location
                    case MediaFactory.MEDIA_LOCATION:
                        // A location reuses the image layout and loads a map image into it.
                        v = inflater.inflate(R.layout.content_details_images, parent, false);
                        setMapView(v,media);
                        break;
                    // video
                    case MediaFactory.MEDIA_VIDEO:
                        v = inflater.inflate(R.layout.content_details_video_player, parent, false);
                        setMediaPlayerView(v, media);
                        break;
                    // audio
                    case MediaFactory.MEDIA_AUDIO:
                        v = inflater.inflate(R.layout.content_details_audio, parent, false);
                        try {
                            initializeViews(v,media);
                        } catch (IOException e) {
                            // The IOException from setDataSource is caught and printed here, so
                            // the row still appears but its timer and seek bar are left unset.
                            e.printStackTrace();
                        }
                        break;
                    // any other media, e.g. a contact, has no view here: an empty row
                    default:
                        v = new View(parent.getContext());
                        break;
                }
            }else{
                v = inflater.inflate(R.layout.content_details_text, parent, false);
                txtMessage = (EmojiconTextView) v.findViewById(R.id.txtMessage);
                txtMessage.setText(channelMessage.getMessage());
            }
        }
        return v;
    }


    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the media row and 1 the text row, so a recycled row is only handed back to
        // the position that shows the same content.
        return position==0 && channelMessage.getMedias().size()>0 ? 0 : 1;
    }

    /**
     * Stops the seek bar updater and releases the audio player; the screen calls it when it is
     * destroyed.
     */
    public void releasePlayer() {
        // The updater is removed before the player is released, because its next run reads player
        // and would fail on a released or null player.
        if (durationHandler != null) {
            durationHandler.removeCallbacks(updateSeekBarTime);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }
    private void setImageView(View v) {
        // Loads the first media item's image; if viewContent gives no URI, the image view stays
        // empty.
        ChannelMedia media = channelMessage.getMedias().get(0);
        imgContent = (DynamicImageViewTouch) v.findViewById(R.id.content_image);
        Uri uri = viewContent.getUriForParseMedia(media);
        if(uri!=null){
            Picasso.with(v.getContext()).load(uri).fit().centerInside().into(imgContent);
        }
    }

    /**
     * Image view of the current image or map row, shared by setImageView and setMapView.
     */
    private DynamicImageViewTouch imgContent;
    private void setMapView(View v, ChannelMedia media) {

        imgContent = (DynamicImageViewTouch) v.findViewById(R.id.content_image);
        // Coordinates are stored as strings; a non-numeric value makes parseDouble throw
        // NumberFormatException.
        double latitude = Double.parseDouble(media.getLattitude());
        double longitude = Double.parseDouble(media.getLongitude());
        String label = media.getAddress();
        // Example: latitude 12.5, longitude 77.25 and label Park give geo:12.5,77.25?q= followed
        // by the encoded 12.5,77.25(Park), then &z=16. The result is a geo URI with a labeled pin
        // at zoom 16.
        String uriBegin = "geo:" + latitude + "," + longitude;
        String query = latitude + "," + longitude + "(" + label + ")";
        String encodedQuery = Uri.encode(query);
        String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
        final Uri uri = Uri.parse(uriString);

        // Tapping the image passes the geo URI to viewContent, which starts whatever activity
        // handles it.
        imgContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                viewContent.startActivity(intent);
            }
        });
        // The size parameter is appended with an ampersand, so the location string is used as a
        // URL that already has a query.
        Picasso.with(v.getContext())
                .load(media.getLocation()+"&size="+"400x400")
                .fit()
                .centerInside()
                .into(imgContent);
    }

    private MediaPlayer player;
    /**
     * Playback position and total length, in milliseconds as read from the player.
     */
    private double timeElapsed = 0, finalTime = 0;
    /**
     * Step sizes, in milliseconds, for the forward and rewind buttons.
     */
    private int forwardTime = 2000, backwardTime=2000;
    /**
     * Created in initializeViews on the thread that calls getView, so updateSeekBarTime runs on
     * that thread too.
     */
    private Handler durationHandler;
    private TextView duration;
    private SeekBar seekbar;
    /**
     * Reposts itself every 100 ms, including while paused, until releasePlayer stops it. Minutes
     * and seconds are not padded: 75000 ms shows "1:15 " and 65000 ms shows "1:5 ".
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            //get current position
            timeElapsed = player.getCurrentPosition();
            //set seekbar progress
            seekbar.setProgress((int) timeElapsed);
            //show elapsed time
            duration.setText(String.format("%d:%d ",
                    TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                    TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed)))
            );
            //repeat again in 100 milliseconds
            durationHandler.postDelayed(this, 100);
        }
    };

    /**
     * Sets up the audio row for media. A new player goes into the shared field on each call; with
     * no URI, nothing after that is set up.
     */
    public void initializeViews(View v, ChannelMedia media) throws IOException {
        player = new MediaPlayer();
        Uri uri = viewContent.getUriForParseMedia(media);
        if(uri!=null){
            // setDataSource can throw an IOException, which passes to the caller. prepare is
            // synchronous, so the duration read below is already known.
            player.setDataSource(v.getContext(), uri);
            try {
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            durationHandler = new Handler();
            //get total duration
            finalTime = player.getDuration();
            duration = (TextView) v.findViewById(R.id.txtTimer);
            duration.setText("0:0");
            seekbar = (SeekBar) v.findViewById(R.id.seekBar);
            // The seek bar's range is the duration in milliseconds, so the elapsed time can be set
            // directly as its progress.
            seekbar.setMax((int) finalTime);
            seekbar.setClickable(false);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayerReady(v);
                }
            });
        }

    }


    /**
     * Wires the four transport buttons, found in the row view v, to the player methods and then
     * starts playback.
     */
    private void mediaPlayerReady(View v){
        ImageButton play = (ImageButton) v.findViewById(R.id.media_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(v);
            }
        });

        ImageButton pause = (ImageButton) v.findViewById(R.id.media_pause);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause(v);
            }
        });


        ImageButton ff = (ImageButton) v.findViewById(R.id.media_ff);
        ff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forward(v);
            }
        });

        ImageButton rew = (ImageButton) v.findViewById(R.id.media_rew);
        rew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewind(v);
            }
        });

        //start playback right away
        play(v);
    }



    /**
     * Starts or resumes the player and schedules the updater, which keeps the seek bar and timer
     * in step with the position.
     */
    public void play(View v){
        //start audio
        player.start();

        timeElapsed = player.getCurrentPosition();
        seekbar.setProgress((int) timeElapsed);
        durationHandler.postDelayed(updateSeekBarTime, 100);
    }
    public void pause(View v){
        // Only the player is paused; the seek bar and timer stay at the same position.
        player.pause();
    }
    public void forward(View v){
        //only skip forward if forwardTime milliseconds are left before the end
        double seekTime = timeElapsed + forwardTime;
        // Example: with a 10000 ms track at 7500 ms, seekTime is 9500 and the player jumps there.
        // At 8000 ms, seekTime is 10000, which is not below finalTime, so nothing happens.
        // timeElapsed is the position the updater last read.
        if(seekTime< finalTime){
            timeElapsed = seekTime;
            //seek to the new position
            player.seekTo((int)timeElapsed);
        }
    }
    //steps back backwardTime milliseconds at a time
    public void rewind(View v){
        //only step back if more than backwardTime milliseconds have played
        double seekTime = timeElapsed - backwardTime;
        // Example: at 1500 ms, seekTime is -500 and nothing happens. At exactly 2000 ms, seekTime
        // is 0, which is not above 0, so there is no seek either.
        if(seekTime>0){
            timeElapsed = seekTime;
            //seek to the new position
            player.seekTo((int)timeElapsed);
        }
    }

    /**
     * Plays the video with a MediaController anchored to the view for the standard controls and
     * starts it as soon as it is prepared; with no URI, the VideoView stays blank.
     */
    private void setMediaPlayerView(View v, ChannelMedia media) {
        final VideoView videoView = (VideoView) v.findViewById(R.id.videoView);
        Uri uri = viewContent.getUriForParseMedia(media);
        if(uri!=null){
            videoView.setVideoURI(uri);
            MediaController mediaController = new MediaController(viewContent);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i("SMPV", "Duration = " + videoView.getDuration());
                    videoView.requestFocus();
                    videoView.start();
                }
            });
        }
    }

}
