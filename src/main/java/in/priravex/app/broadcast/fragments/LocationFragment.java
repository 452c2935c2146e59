/*
 * Shows a shared location as a static map image with an optional address, and opens it in a maps
 * app on tap. The map is cached in the external temp folder under a name built from the
 * coordinates. When that file is absent and the device is online, an AsyncTask streams
 * media.getLocation(), with a size appended, into the file and reports percentage progress.
 * onPostExecute draws the image only if no error message came back, and getCacheFile resolves the
 * file for both the download and displayContent.
 */
package in.priravex.app.broadcast.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.squareup.picasso.Picasso;

import in.priravex.app.R;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.utils.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LocationFragment extends BaseFragment {
    private ImageView imgContent;
    private TextView txtAddresss;
    private LinearLayout llProgress;
    private CircularProgressView pbProgress;
    private TextView txtProgress;

    /**
     * Set in onCreateView before any download starts; getCacheFile depends on it.
     */
    private String fileName;

    public static LocationFragment newInstance(int position, ChannelMedia media) {
        LocationFragment fragment = new LocationFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putSerializable("media", media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);

        imgContent = (ImageView) view.findViewById(R.id.imgContent);
        txtAddresss = (TextView) view.findViewById(R.id.txtAddresss);
        llProgress = (LinearLayout) view.findViewById(R.id.llProgress);
        pbProgress = (CircularProgressView) view.findViewById(R.id.pbProgress);
        txtProgress = (TextView) view.findViewById(R.id.txtProgress);

        // The address line is shown only when it is non-empty.
        if(media.getAddress()!=null && !TextUtils.isEmpty(media.getAddress())) {
            txtAddresss.setVisibility(View.VISIBLE);
            txtAddresss.setText(media.getAddress());
        }

        // Plain concatenation of the two coordinate strings: "12.5" and "77.6" give
        // "12.577.6.png".
        fileName = media.getLattitude() + media.getLongitude() + ".png";


        if (!isFileCached(fileName)) {
            llProgress.setVisibility(View.VISIBLE);
            txtProgress.setVisibility(View.VISIBLE);
            // Offline, the progress area keeps showing this message and no download is tried.
            if (!isConnected()) {
                txtProgress.setText("No internet connection");
            } else {
                pbProgress.setVisibility(View.VISIBLE);
                txtProgress.setText("Please wait..");
                new AsyncTask<Void, String, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            // The size is joined with "&", so the stored location URL must already
                            // carry a query string.
                            URL url = new URL((media.getLocation() + "&size=480x600"));
                            URLConnection conection = url.openConnection();
                            // Taken from the response header; it is -1 when the server does not
                            // send a length.
                            int lenghtOfFile = conection.getContentLength();
                            InputStream input = new BufferedInputStream(url.openStream(), 8192);
                            OutputStream output = new FileOutputStream(getCacheFile());

                            byte data[] = new byte[1024];
                            long total = 0;
                            int count;
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                // A reply without a length (-1) or with 0 gives no percentage.
                                if (lenghtOfFile > 0) {
                                    // 512 of 2048 bytes gives 25. total is a long, so total * 100
                                    // does not overflow for large files.
                                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                                }
                                output.write(data, 0, count);
                            }
                            output.flush();
                            output.close();
                            input.close();

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            // The URL is parsed before the output stream opens, so at this point
                            // no file has been created.
                            return e.getLocalizedMessage();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A partly written map would pass for a cached one.
                            try {
                                getCacheFile().delete();
                            } catch (IOException ignored) {
                            }
                            // Any non-null return marks a failure for onPostExecute.
                            return e.getLocalizedMessage();
                        }

                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(String... values) {
                        super.onProgressUpdate(values);
                        // publishProgress sends strings, so each value is parsed back to an int
                        // here.
                        pbProgress.setProgress(Integer.parseInt(values[0]));
                    }

                    @Override
                    protected void onPostExecute(String errorMessage) {
                        super.onPostExecute(errorMessage);
                        pbProgress.setVisibility(View.INVISIBLE);
                        // On failure the progress area stays visible with its "Please wait.."
                        // text, and no image is drawn.
                        if(errorMessage == null) {
                            llProgress.setVisibility(View.INVISIBLE);
                            displayContent();
                        }
                    }
                }.execute();
            }
        } else {
            displayContent();
        }

        imgContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates are parsed only on tap; a non-numeric string throws
                // NumberFormatException at that point.
                double lat = Double.parseDouble(media.getLattitude());
                double lon = Double.parseDouble(media.getLongitude());
                String label = media.getAddress();
                String uriBegin = "geo:" + lat + "," + lon;
                String query = lat + "," + lon + "(" + label + ")";
                String encodedQuery = Uri.encode(query);
                // A geo URI centred on the point, with the address as the pin label and zoom 16,
                // e.g. geo:12.5,77.6?q=12.5%2C77.6(Main%20St)&z=16, since Uri.encode escapes the
                // comma and spaces but keeps the parentheses.
                String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                Uri uri = Uri.parse(uriString);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });

        return view;
    }

    /**
     * Resolves fileName inside the temp folder and throws IOException when its canonical path
     * falls outside it, for example a name containing "../". The trailing separator keeps a
     * sibling folder whose name shares the prefix from passing.
     */
    private File getCacheFile() throws IOException {
        File baseDir = new File(Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/");
        File file = new File(baseDir, fileName);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * If the path check throws, nothing is drawn; otherwise the image loads at its own size,
     * without fit.
     */
    private void displayContent() {
        File file;
        try {
            file = getCacheFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Picasso
                .with(context)
                .load(file)
                .into(imgContent);
    }


}
