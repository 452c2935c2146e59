package in.priravex.app.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base of the media pickers that MediaFactory creates. A picker starts its chooser in
 * pickUpContent, takes the result in onActivityResult, reports the chosen item to the listener and
 * uploads it in parseUpload as a Media row under messageID.
 */
public abstract class MediaAbstract {

    protected Context context;
    protected Activity activity;
    protected ContentChooseListener contentChooseListener;
    /**
     * The message the uploaded Media row belongs to; MediaFactory sets it before pickUpContent.
     */
    protected String messageID;
    protected ParseFile fileContent;
    protected ParseFile fileThumbnail;

    public MediaAbstract(Context context, Activity activity, ContentChooseListener contentChooseListener) {
        this.context = context;
        this.activity = activity;
        this.contentChooseListener = contentChooseListener;
    }

    /**
     * Starts the chooser; requestCode is the media type code, also used for the result.
     */
    public abstract void pickUpContent(int requestCode);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Uploads the chosen files and the Media row, then calls onParseUpload on the listener.
     */
    public abstract void parseUpload();

    /**
     * Reads the whole file at path into memory.
     */
    protected byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        try {
            input.readFully(bytes);
        } finally {
            input.close();
        }
        return bytes;
    }
}
