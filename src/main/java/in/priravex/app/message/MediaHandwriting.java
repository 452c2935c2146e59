/*
 * Opens the in-app drawing screen, takes the saved image path it returns and uploads that image to
 * Parse as a broadcast Media record. onActivityResult fills the media object, tells the listener,
 * then calls parseUpload. The upload runs as three chained background saves: content file,
 * thumbnail file, then the record that references both. Each step starts only when the previous
 * one succeeded.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.IOException;

public class MediaHandwriting extends MediaAbstract {

    public MediaHandwriting(Context context, Activity activity, ContentChooseListener contentChooseListener) {
        super(context, activity, contentChooseListener);
        media.mediaType = MediaFactory.MEDIA_HANDWRITING;
        // onActivityResult accepts only results carrying this code.
        requestCode = MediaFactory.MEDIA_HANDWRITING;
    }
    private Media media = new Media();
    private int requestCode;

    @Override
    public void pickUpContent(int requestCode) {
        Intent intent = new Intent(context, DrawingActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode==Activity.RESULT_OK ) {
            // The drawing path serves as both content and thumbnail, so the same file is read and
            // uploaded twice.
            media.contentUrl = data.getStringExtra(DrawingActivity.IMAGE_PATH);
            media.thumbnailUrl = media.contentUrl;
            contentChooseListener.onContentChoose(null,media);
            parseUpload();
        }else
        {
            // A cancelled drawing or a different request code still reports to the listener, with
            // null media and no error.
            contentChooseListener.onContentChoose(null,null);
        }
    }

    @Override
    public void parseUpload() {
        byte[] bytesContent;
        byte[] bytesContentThumbnail;

        try {
            // Both reads finish before any upload begins.
            bytesContent= readFile(media.contentUrl);
            bytesContentThumbnail= readFile(media.thumbnailUrl);

        } catch (IOException e) {
            e.printStackTrace();
            // A read failure reports the error and uploads nothing.
            media.isLoading = false;
            contentChooseListener.onParseUpload(new ParseException(e));
            return;

        }

        fileContent= new ParseFile("content",bytesContent);
        fileThumbnail = new ParseFile("content_thumbnail",bytesContentThumbnail);

        // Any failed step clears isLoading and passes its exception to onParseUpload, ending the
        // chain with no record saved.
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

                                // The record's type is the request code, MEDIA_HANDWRITING here.
                                parseMedia.setType(requestCode);
                                parseMedia.setContentUrl(fileContent);
                                parseMedia.setThumbnailUrl(fileThumbnail);
                                parseMedia.setMessageId(messageID);
                                parseMedia.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // isLoading and parseObject are set even when the record
                                        // save fails; the listener tells success from failure by
                                        // whether e is null.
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

}
