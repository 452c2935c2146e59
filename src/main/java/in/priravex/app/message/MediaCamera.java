/*
 * Captures a photo with ImageChooserManager, reports it to the listener and uploads it to Parse.
 * pickUpContent stores the caller's request code and opens the camera. The host activity must
 * forward onActivityResult, which hands the data to the manager, which then calls onImageChosen or
 * onError. onImageChosen records the file paths, notifies the listener and starts parseUpload.
 * That method saves the content file, then the thumbnail, then a Media record, each step inside
 * the previous step's callback. Every path out of parseUpload clears isLoading and calls
 * onParseUpload.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import in.priravex.app.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MediaCamera extends MediaAbstract implements ImageChooserListener {

    private int requestCode;
    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String filePath;
    private String exifOrientation;
    private Media media = new Media();

    public MediaCamera(Context context, Activity activity, ContentChooseListener contentChooseListener) {
        super(context, activity, contentChooseListener);
        // MEDIA_CAMERA starts as both the local media type and the Parse type. pickUpContent replaces
        // the Parse type with the caller's request code, but media.mediaType stays MEDIA_CAMERA.
        media.mediaType = MediaFactory.MEDIA_CAMERA;
        requestCode = MediaFactory.MEDIA_CAMERA;
    }

    @Override
    public void pickUpContent(int requestCode) {
        this.requestCode = requestCode;
        // image chooser request code
        chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        initImageChooser();
        try {
            // choose() opens the camera; any exception here is only printed, and the listener is
            // not told.
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The requestCode parameter shadows the field, so this checks the chooser's own code. The
        // field keeps the caller's code for the Parse type. Any cancel or other code reports
        // (null, null) to the listener.
        if (resultCode == Activity.RESULT_OK && requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
            // Rebuilds the manager when none exists, so submit has a listener to deliver the
            // result to.
            if (imageChooserManager == null) {
                initImageChooser();
            }

            Log.v("MediaCamera", "Data in media " + data);

            try {
                // submit processes the captured file and then calls back onImageChosen or onError.
                imageChooserManager.submit(requestCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            contentChooseListener.onContentChoose(null, null);
        }

    }

    @Override
    public void parseUpload() {

        Bitmap bitmap = BitmapFactory.decodeFile(media.contentUrl);
        // A null bitmap means the file could not be decoded; the failure goes to the listener as a
        // ParseException.
        if (bitmap == null) {
            media.isLoading = false;
            contentChooseListener.onParseUpload(new ParseException(ParseException.OTHER_CAUSE, "Could not decode " + media.contentUrl));
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The full image is re-encoded as JPEG at quality 30 to shrink the upload, while the
        // thumbnail file is read as raw bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
        byte[] bytesContent;
        byte[] bytesContentThumbnail;
        try {
            bytesContent = bos.toByteArray();
            bytesContentThumbnail = readFile(media.thumbnailUrl);
        } catch (IOException e) {
            e.printStackTrace();
            media.isLoading = false;
            contentChooseListener.onParseUpload(new ParseException(e));
            return;
        }

        // create parse file object
        fileContent = new ParseFile("content", bytesContent);
        fileThumbnail = new ParseFile("content_thumbnail", bytesContentThumbnail);

        // save items to Parse
        fileContent.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    media.isLoading = false;
                    contentChooseListener.onParseUpload(e);
                } else {
                    // The thumbnail is saved only after the content succeeds, so the Media record
                    // is never created with an unsaved file.
                    fileThumbnail.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                media.isLoading = false;
                                contentChooseListener.onParseUpload(e);
                            } else {
                                // create media object
                                final in.priravex.app.broadcast.models.Media parseMedia = new in.priravex.app.broadcast.models.Media();
                                // The type is the request code from pickUpContent, or MEDIA_CAMERA
                                // if that method was never called.
                                parseMedia.setType(requestCode);
                                parseMedia.setContentUrl(fileContent);
                                parseMedia.setThumbnailUrl(fileThumbnail);
                                parseMedia.setMessageId(messageID);
                                parseMedia.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // This runs whether or not the save failed: parseObject is
                                        // set either way, and the listener gets the exception or
                                        // null.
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

    /**
     * The manager is built for picture capture into the shared temp folder, with this object as
     * the receiver of results.
     */
    private void initImageChooser() {
        imageChooserManager = new ImageChooserManager(
                activity,
                ChooserType.REQUEST_CAPTURE_PICTURE,
                Constants.tempFolder,
                true);
        imageChooserManager.setImageChooserListener(this);
    }

    @Override
    public void onImageChosen(ChosenImage chosenImage) {
        media.contentUrl = chosenImage.getFilePathOriginal();
        media.thumbnailUrl = chosenImage.getFileThumbnailSmall();
        // The listener learns of the image before the upload starts; upload progress is visible
        // only through media.isLoading.
        contentChooseListener.onContentChoose(null, media);
        parseUpload();
    }

    @Override
    public void onError(String s) {
        // Wraps the chooser's message in an Error and reports no media.
        Error error = new Error(s);
        contentChooseListener.onContentChoose(error, null);
    }
}
