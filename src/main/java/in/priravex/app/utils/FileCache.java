package in.priravex.app.utils;

import android.os.Environment;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps media files in the temp folder on external storage, where isFileCached looks for them.
 */
public class FileCache {

    private static String tag = "FileCache";

    /**
     * Blocks until the Media row and its "url" file are fetched and written to the temp folder
     * under fileName. On any failure the file is left absent, so callers see it as not cached.
     */
    public static void downloadFromParse(String fileName, String mediaObjectId) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }
        File file = new File(mediaStorageDir.getAbsolutePath() + "/" + fileName);
        try {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");
            ParseObject media = query.get(mediaObjectId);
            ParseFile parseFile = media.getParseFile("url");
            byte[] bytes = parseFile.getData();
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }
            Log.v(tag, "downloaded " + file.getAbsolutePath());
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file would pass for a cached one.
            file.delete();
        }
    }
}
