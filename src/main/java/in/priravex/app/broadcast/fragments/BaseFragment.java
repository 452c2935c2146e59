package in.priravex.app.broadcast.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;

import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the media pages. Each page gets its media in the arguments under "media" and keeps the
 * file of that media in the temp folder of external storage, as the activities do.
 */
public abstract class BaseFragment extends Fragment {

    protected ChannelMedia media;
    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        media = (ChannelMedia) getArguments().getSerializable("media");
    }

    /**
     * Creates the temp folder if it is missing and tells whether the named file is in it.
     */
    protected boolean isFileCached(String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/");

        if (!dir.exists())
            dir.mkdir();

        File file = new File(dir.getAbsolutePath() + "/" + fileName);
        return file.exists();
    }

    /**
     * Everything after the last '/', so "a/b/c.jpg" gives "c.jpg".
     */
    protected String getParseFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    protected boolean isConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info[] = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Fetches the Media row of this page again by its object id and writes its "url" file into the
     * temp folder under fileName, like AudioFragment.downloadFile. The callback hears the progress
     * in percent and, at the end, null or the failure.
     */
    protected void downloadFile(final DownloadCallBack downloadCallBack, final String fileName) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");
        query.getInBackground(media.getObjectID(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    downloadCallBack.done(e);
                    return;
                }
                object.getParseFile("url").getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        if (e != null) {
                            downloadCallBack.done(e);
                            return;
                        }
                        File dir = new File(Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/");
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(new File(dir, fileName));
                            fos.write(bytes);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            // A partly written file would pass for a cached one.
                            new File(dir, fileName).delete();
                            downloadCallBack.done(e1);
                            return;
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        downloadCallBack.done(null);
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer percent) {
                        downloadCallBack.progress(percent);
                    }
                });
            }
        });
    }

    public interface DownloadCallBack {
        void done(Exception e);

        void progress(Integer percent);
    }
}
