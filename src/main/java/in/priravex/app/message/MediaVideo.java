/*
 * Lets the user choose a video through the chooser library, then uploads the video file and its
 * generated thumbnail to Parse as a broadcast Media record. pickUpContent builds the chooser
 * manager and starts it. onActivityResult gives the returned intent back to the manager, which
 * answers through onVideoChosen or onError. onVideoChosen stores the two paths, notifies the
 * listener and starts parseUpload, which chains content file, thumbnail file and record saves.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import in.priravex.app.utils.Constants;

import java.io.IOException;

public class MediaVideo extends MediaAbstract implements VideoChooserListener {

    public MediaVideo(Context context, Activity activity, ContentChooseListener contentChooseListener) {
        super(context, activity, contentChooseListener);
        media.mediaType = MediaFactory.MEDIA_VIDEO;
        // This value is stored as the record type in parseUpload; pickUpContent ignores its
        // argument and leaves it as set here.
        requestCode = MediaFactory.MEDIA_VIDEO;
    }

    private Media media = new Media();
    private VideoChooserManager videoChooserManager;
    private int chooserType;
    private String filePath;
    private int requestCode;


    @Override
    public void pickUpContent(int requestCode) {
        chooserType = 291;
        initVideoChooser();
        try {
            // Launch errors are printed and swallowed, so no listener callback follows them.
            filePath = videoChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 295 is the request code the video chooser was created with
        if (resultCode == Activity.RESULT_OK && requestCode == 295) {
            // Rebuilding the manager when it is missing keeps submit from running without a
            // listener.
            if (videoChooserManager == null) {
                initVideoChooser();
            }
            // submit handles the picked video and calls onVideoChosen or onError on this object.
            videoChooserManager.submit(requestCode, data);

        } else {
            // Cancellation and other request codes report null media and no error.
            contentChooseListener.onContentChoose(null, null);
        }
    }

    @Override
    public void parseUpload() {
        byte[] bytesContent;
        byte[] bytesContentThumbnail;


        try {
            // Both files are read fully into memory before any upload starts; a read failure
            // reports the error and uploads nothing.
            bytesContent = readFile(media.contentUrl);
            bytesContentThumbnail = readFile(media.thumbnailUrl);
        } catch (IOException e) {
            e.printStackTrace();
            media.isLoading = false;
            contentChooseListener.onParseUpload(new ParseException(e));
            return;

        }

        // The files are named "content" and "content_thumbnail", the same names the other handlers
        // here use.
        fileContent = new ParseFile("content", bytesContent);
        fileThumbnail = new ParseFile("content_thumbnail", bytesContentThumbnail);

        // Each failed save clears isLoading and reports its exception. The record is saved only
        // after both files upload, so it can reference them.
        fileContent.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    media.isLoading = false;
                    contentChooseListener.onParseUpload(e);


                } else {
                    fileThumbnail.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                media.isLoading = false;
                                contentChooseListener.onParseUpload(e);


                            } else {
                                final in.priravex.app.broadcast.models.Media parseMedia =
                                        new in.priravex.app.broadcast.models.Media();

                                parseMedia.setType(requestCode);
                                parseMedia.setContentUrl(fileContent);
                                parseMedia.setThumbnailUrl(fileThumbnail);
                                parseMedia.setMessageId(messageID);
                                parseMedia.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // Set on success and failure alike; the listener checks e,
                                        // which is null on success.
                                        media.isLoading = false;
                                        media.parseObject = parseMedia;


                                        contentChooseListener.onParseUpload(e);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

    }


    private void initVideoChooser() {
        // The request code given here is the one onActivityResult checks for.
        videoChooserManager = new VideoChooserManager(activity, 295, Constants.tempFolder, true);
        videoChooserManager.setVideoChooserListener(this);
    }

    @Override
    public void onVideoChosen(ChosenVideo chosenVideo) {
        // The paths come straight from the chooser; parseUpload reads both files whole into
        // memory.
        media.contentUrl = chosenVideo.getVideoFilePath();
        media.thumbnailUrl = chosenVideo.getThumbnailPath();
        contentChooseListener.onContentChoose(null, media);
        parseUpload();
    }

    @Override
    public void onError(String s) {
        // The chooser's error text becomes an Error with no media.
        Error error = new Error(s);
        contentChooseListener.onContentChoose(error, null);
    }
}
