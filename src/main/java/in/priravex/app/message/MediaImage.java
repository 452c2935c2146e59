/*
 * Lets the user choose a gallery picture through the image chooser library. It then uploads a
 * recompressed copy and the library's small thumbnail to Parse as a broadcast Media record.
 * pickUpContent creates the chooser manager and starts it. onActivityResult hands the returned
 * intent back to the manager, which reports through onImageChosen or onError. onImageChosen fills
 * the media paths, notifies the listener and calls parseUpload, whose saves chain content file,
 * thumbnail file and then the record.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import in.priravex.app.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class MediaImage extends MediaAbstract implements ImageChooserListener {

    public MediaImage(Context context, Activity activity, ContentChooseListener contentChooseListener) {
        super(context, activity, contentChooseListener);
        media.mediaType = MediaFactory.MEDIA_IMAGE;
        requestCode = MediaFactory.MEDIA_IMAGE;
    }

    private int requestCode;
    private Media media = new Media();

    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String filePath;

    @Override
    public void pickUpContent(int requestCode) {
        // Overwrites the constructor's code with the caller's value, which parseUpload later
        // stores as the record type.
        this.requestCode = requestCode;
        // image chooser's pick-picture request code
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        initImageChooser();
        try {
            // Launch errors are printed and swallowed, so no listener callback follows them.
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are matched on REQUEST_PICK_PICTURE, the code given to ImageChooserManager, not
        // on the requestCode field.
        if ((resultCode == Activity.RESULT_OK)&&
                (requestCode == ChooserType.REQUEST_PICK_PICTURE)) {
            // The manager is rebuilt when missing, for example when a fresh instance receives the
            // result, so submit has a listener attached.
            if (imageChooserManager == null) {
                initImageChooser();
            }
            // submit handles the chosen picture and calls back onImageChosen or onError on this
            // object.
            imageChooserManager.submit(requestCode, data);
        }else{
            // Cancellation and any other request code report null media with no error.
            contentChooseListener.onContentChoose(null,null);
        }


    }

    @Override
    public void parseUpload() {
        File file;
        ByteArrayOutputStream jpegStream;
        Bitmap originalBitmap;
        byte[] bytesContent;
        byte[] bytesContentThumbnail;

        file = new File(media.contentUrl);
        jpegStream = new ByteArrayOutputStream();
        originalBitmap = BitmapFactory.decodeFile(media.contentUrl);
        // decodeFile returns null for a missing or undecodable file. That case is reported as a
        // ParseException and nothing is uploaded.
        if (originalBitmap == null) {
            media.isLoading = false;
            contentChooseListener.onParseUpload(new ParseException(ParseException.OTHER_CAUSE, "Could not decode " + media.contentUrl));
            return;
        }

        // recompress the original as low-quality JPEG for upload
        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 30, jpegStream);

        try {
            // Only readFile below can throw IOException; its failure reports the error and uploads
            // nothing.
            bytesContent= jpegStream.toByteArray();
            // The thumbnail is uploaded as the library wrote it, without recompression.
            bytesContentThumbnail= readFile(media.thumbnailUrl);
        } catch (IOException e) {
            e.printStackTrace();
            media.isLoading = false;
            contentChooseListener.onParseUpload(new ParseException(e));
            return;
        }

        fileContent= new ParseFile("content",bytesContent);
        fileThumbnail = new ParseFile("content_thumbnail",bytesContentThumbnail);

        // Each failed save clears isLoading and ends the chain with its exception; the record is
        // created only once both files exist on the server.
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

                                // The type is the request code set in pickUpContent.
                                parseMedia.setType(requestCode);
                                parseMedia.setContentUrl(fileContent);
                                parseMedia.setThumbnailUrl(fileThumbnail);
                                parseMedia.setMessageId(messageID);
                                parseMedia.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // Runs on success and failure alike; e is null on success.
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

    private void initImageChooser() {
        // REQUEST_PICK_PICTURE has to match the check in onActivityResult.
        imageChooserManager = new ImageChooserManager(activity, ChooserType.REQUEST_PICK_PICTURE, Constants.tempFolder, true);

        // Registers this object so chooser results reach onImageChosen and onError.
        imageChooserManager.setImageChooserListener(this);
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // The original file feeds the JPEG recompression in parseUpload; the small thumbnail is
        // uploaded unchanged.
        media.contentUrl = image.getFilePathOriginal();
        media.thumbnailUrl = image.getFileThumbnailSmall();
        contentChooseListener.onContentChoose(null,media);
        parseUpload();
    }

    @Override
    public void onError(String s) {
        // Chooser errors arrive as a message string and are wrapped in an Error with no media.
        Error error = new Error(s);
        contentChooseListener.onContentChoose(error,null);
    }
}
