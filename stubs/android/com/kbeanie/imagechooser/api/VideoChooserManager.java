// Stand-in for the kbeanie image chooser library: choose() starts a video pick; submit() copies
// the picked video into external storage under the folder name, saves a thumbnail of the chosen
// video's first frame and calls the listener.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

public class VideoChooserManager extends ChooserManager {

    private static final int THUMBNAIL_SIDE = 400;

    private VideoChooserListener listener;

    public VideoChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        super(activity, type, folderName, shouldCreateThumbnails);
    }

    public void setVideoChooserListener(VideoChooserListener listener) {
        this.listener = listener;
    }

    /** @return null: a picked video has no path before submit */
    public String choose() throws Exception {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), type);
        return null;
    }

    public void submit(int requestCode, Intent data) {
        ChosenVideo video;
        try {
            if (requestCode != type) {
                throw new IOException("Request code " + requestCode + " is not " + type);
            }
            File original = copyToFolder(data, "VID_", "mp4");
            String thumbnail = null;
            if (shouldCreateThumbnails) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap frame;
                try {
                    retriever.setDataSource(activity, data.getData());
                    frame = retriever.getFrameAtTime(0);
                } catch (RuntimeException e) {
                    frame = null;
                } finally {
                    retriever.release();
                }
                if (frame == null) {
                    throw new IOException("Could not read a frame of " + original);
                }
                thumbnail = saveScaled(frame, original, "_thumb", THUMBNAIL_SIDE);
            }
            video = new ChosenVideo(original.getPath(), thumbnail);
        } catch (IOException e) {
            listener.onError(e.getMessage());
            return;
        }
        listener.onVideoChosen(video);
    }
}
