/*
 * Opens the location attach screen and copies the coordinates, address and map URL it returns into
 * a Media object. It tells the listener, then saves them as one broadcast Media record on Parse.
 * No files are uploaded; the single record save ends the flow.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseException;
import com.parse.SaveCallback;

public class MediaLocation extends MediaAbstract {

    public MediaLocation(Context context, Activity activity, ContentChooseListener contentChooseListener) {
        super(context, activity, contentChooseListener);
        media.mediaType = MediaFactory.MEDIA_LOCATION;
        requestCode = MediaFactory.MEDIA_LOCATION;
        // location is created up front because onActivityResult writes its fields directly.
        media.location = new Location();
    }

    private Media media = new Media();
    int requestCode;

    @Override
    public void pickUpContent(int requestCode) {
        Intent intent = new Intent(context, AttachLocationActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == this.requestCode) && resultCode == Activity.RESULT_OK) {
            // The same URL is kept as both thumbnail and content, and parseUpload stores it as the
            // location URL.
            media.thumbnailUrl = data.getStringExtra(AttachLocationActivity.CONTENT_URL);
            media.contentUrl = media.thumbnailUrl;
            // Missing extras give 0.0 coordinates and a null address.
            media.location.lat = data.getDoubleExtra(AttachLocationActivity.LATITUDE, 0.0);
            media.location.lon = data.getDoubleExtra(AttachLocationActivity.LONGITUDE, 0.0);
            media.location.address = data.getStringExtra(AttachLocationActivity.ADDRESS);
            contentChooseListener.onContentChoose(null, media);
            parseUpload();
        } else {
            // Cancellation or a different request code reports null media and no error.
            contentChooseListener.onContentChoose(null, null);
        }


    }

    @Override
    public void parseUpload() {
        final in.priravex.app.broadcast.models.Media parseMedia = new in.priravex.app.broadcast.models.Media();
        parseMedia.setType(requestCode);
        parseMedia.setMessageId(messageID);
        parseMedia.setAddress(media.location.address);
        // The contact fields are set to empty strings rather than left unset.
        parseMedia.setContactName("");
        parseMedia.setContactNo("");
        parseMedia.setLat(media.location.lat);
        parseMedia.setLong(media.location.lon);
        parseMedia.setLocationUrl(media.contentUrl);
        parseMedia.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Runs on success and failure; the listener gets e, which is null on success.
                media.isLoading = false;
                media.parseObject = parseMedia;


                contentChooseListener.onParseUpload(e);
            }
        });


    }

}
