/*
 * Shows one channel video as a thumbnail with a play/download button, and on tap either opens a
 * locally cached mp4 in an external player or downloads it first. onCreateView derives fileName
 * from the media content and wires up the button. downloadFile runs two chained background Parse
 * calls, first fetching the Media row and then its file bytes, and writes the bytes under the
 * external temp folder. The cache check, the play path and the download write all resolve the same
 * folder plus fileName, so changing the naming or the folder in one place means changing it in all
 * three. A finished download does not start playback; the user taps again.
 */
package in.priravex.app.broadcast.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;
import com.squareup.picasso.Picasso;

import in.priravex.app.R;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.utils.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoFragment extends BaseFragment {

    private String tag = VideoFragment.class.getSimpleName();
    private ImageView btnPlayDownload;
    /**
     * Set once in onCreateView and read later from the click handler and the download callback, so
     * it must be assigned before either of them can run.
     */
    String fileName = "";
    ImageView imgContent;

    /**
     * Held in a field because the nested Parse callbacks dismiss it, not downloadFile itself. Each
     * error branch and the success path call dismiss.
     */
    private ProgressDialog progressDialog;

    /**
     * Stores position and media in the arguments bundle under the keys "position" and "media".
     * Arguments survive fragment recreation, unlike constructor parameters.
     */
    public static VideoFragment newInstance(int position, ChannelMedia media) {
        VideoFragment fragment = new VideoFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putSerializable("media", media);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video, container, false);
        imgContent = (ImageView) view.findViewById(R.id.imgContent);
        imgContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // media and context are inherited fields; they are not assigned in this class.
        String thumbnailUrl = media.getThumbnailUrl();
        Log.v(tag, "getThumbnailUrl" + media.getThumbnailUrl());
        // isFileCached later looks up this same name, and it is also the on-disk file name, so
        // both must see this exact string.
        fileName = getParseFileName(media.getContentUrl() + ".mp4");

        Picasso.with(container.getContext())
                .load(thumbnailUrl)
                .fit()
                .centerCrop()
                .into(imgContent);



        btnPlayDownload = (ImageView) view.findViewById(R.id.btnPlayDownload);
        btnPlayDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.v(tag, "btnPlayDownload onClick");

                // Either branch ends the click. After a download finishes, a second tap reaches
                // the play branch only if isFileCached then reports the file.
                if (!isFileCached(fileName)) {
                    Log.v(tag, "downloadFile " + fileName);
                    downloadFile();

                } else {

                    Log.v(tag, "btnPlayDownload " + fileName);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Built from the same parts as the directory in downloadFile, so the player
                    // opens exactly the file the download wrote.
                    String mediaFileString = Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/" + fileName;
                    File file = new File(mediaFileString);
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, "video/mp4");
                    startActivity(intent);
                }


            }
        });


        return view;
    }

    public void downloadFile() {

        progressDialog = ProgressDialog.show(getActivity(), "", "Please wait");

        // Looks the row up by object id in the Parse "Media" class and reads its "url" file field.
        // That is the same key the Media model uses for its content file.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");
        // Retrieve the object by id
        query.getInBackground(media.getObjectID(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {

                if (e != null) {
                    progressDialog.dismiss();
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                object.getParseFile("url").getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {

                        if (e != null) {
                            progressDialog.dismiss();
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }

                        File writeFile;
                        // mkdir creates only the last folder, so this relies on the external
                        // storage root already existing.
                        File dir = new File(Environment.getExternalStorageDirectory() + "/" + Constants.tempFolder + "/");
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        writeFile = new File(dir.getAbsolutePath() + "/" + fileName);

                        // An existing file is kept and then overwritten by FileOutputStream, which
                        // truncates it, so an older copy under the same name is replaced.
                        if (!writeFile.exists()) {
                            try {
                                writeFile.createNewFile();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                Toast.makeText(context, e1.getMessage(), Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                                return;
                            }
                        }

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(writeFile);
                            fos.write(bytes);
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                            Toast.makeText(context, e1.getMessage(), Toast.LENGTH_LONG).show();
                            // A partly written file would pass for a downloaded one.
                            writeFile.delete();
                            progressDialog.dismiss();
                            return;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            Toast.makeText(context, e1.getMessage(), Toast.LENGTH_LONG).show();
                            writeFile.delete();
                            progressDialog.dismiss();
                            return;
                        } finally {
                            // fos stays null when the stream could not be opened. A failure on
                            // close is swallowed, and the success toast still follows.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }

                        Toast.makeText(context, "Download Finished", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();

                    }
                }, new ProgressCallback() {
                    // Progress is only logged; the dialog shows fixed text and no percentage.
                    @Override
                    public void done(Integer percent) {
                        Log.v(tag, "Progress: " + percent);
                    }
                });
            }
        });

    }

}
