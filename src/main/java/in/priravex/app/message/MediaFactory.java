/*
 * Creates the media handler for a requested attachment type, starts its picking flow and keeps it
 * so activity results can be passed on. pickContent replaces the stored handler for every type it
 * has a case for. onActivityResult forwards to whichever handler was created last, so a result
 * reaches the most recent pick.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaFactory {

    /**
     * Each constant serves both as a media type and as the request code given to pickUpContent;
     * the values are distinct so results can be told apart.
     */
    public static final int MEDIA_CONTACT = 1002;
    public static final int MEDIA_VIDEO = 1001;
    public static final int MEDIA_IMAGE = 1000;
    public static final int MEDIA_HANDWRITING = 1003;
    public static final int MEDIA_LOCATION = 1004;
    public static final int MEDIA_AUDIO = 1005;
    public static final int MEDIA_CAMERA = 1010;

    private Activity activity;
    private Context context;
    private MediaAbstract media;
    public MediaFactory(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
    }

    /**
     * messageID is set on the new handler so its later upload stores it. A type with no case,
     * MEDIA_CONTACT among them, starts nothing and leaves the previous handler in place.
     */
    public void pickContent(int type,String messageId,ContentChooseListener chooseListener){

        switch (type){
            case MediaFactory.MEDIA_CAMERA:
                media = new MediaCamera(context,activity,chooseListener);
                media.messageID = messageId;
                media.pickUpContent(MediaFactory.MEDIA_CAMERA);
                break;
            case MediaFactory.MEDIA_IMAGE:
                media = new MediaImage(context,activity,chooseListener);
                media.messageID = messageId;
                media.pickUpContent(MediaFactory.MEDIA_IMAGE);
                break;
            case MediaFactory.MEDIA_VIDEO:
                media = new MediaVideo(context,activity,chooseListener);
                media.messageID = messageId;
                media.pickUpContent(MediaFactory.MEDIA_VIDEO);
                break;
            case MediaFactory.MEDIA_HANDWRITING:
                media = new MediaHandwriting(context,activity,chooseListener);
                media.messageID = messageId;
                media.pickUpContent(MediaFactory.MEDIA_HANDWRITING);
                break;
            case MediaFactory.MEDIA_LOCATION:
                media = new MediaLocation(context,activity,chooseListener);
                media.messageID = messageId;
                media.pickUpContent(MediaFactory.MEDIA_LOCATION);
                break;
            case MediaFactory.MEDIA_AUDIO:
                media = new MediaVoice(context,activity,chooseListener);
                media.messageID = messageId;
                media.pickUpContent(MediaFactory.MEDIA_AUDIO);
                break;
        }
    }

    /**
     * This needs an earlier pickContent with a handled type; otherwise media is null and this call
     * throws.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                media.onActivityResult(requestCode,resultCode,data);
        Log.d("MediaOnAcitvity","CALLED");
    }



}
