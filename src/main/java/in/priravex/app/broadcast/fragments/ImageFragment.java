/*
 * Displays one image attachment, with zoom, from a copy in the external temp folder. If the copy
 * is cached, onCreateView shows it at once. Otherwise, while connected, it calls the inherited
 * downloadFile and shows the image only when the callback reports no error. Offline with no copy,
 * the view stays empty.
 */
package in.priravex.app.broadcast.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import in.priravex.app.R;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.utils.Constants;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

public class ImageFragment extends BaseFragment {
    private ImageViewTouch imgContent;

    private String tag = "ImageFragment";
    private String fileName;

    public static ImageFragment newInstance(int position, ChannelMedia media) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putSerializable("media",media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);

        imgContent = (ImageViewTouch)view.findViewById(R.id.imgContent);
        // A double tap zooms the image in and out.
        imgContent.setDoubleTapEnabled(true);

        // ".png" is appended to the content URL before getParseFileName; downloadFile receives
        // this name and displayContent reads it.
        fileName = getParseFileName(media.getContentUrl()+".png");

        if(!isFileCached(fileName)){
            if(isConnected()){
                downloadFile(new DownloadCallBack() {
                    @Override
                    public void done(Exception e) {
                        if(e == null){
                            displayContent();
                        }
                    }

                    @Override
                    public void progress(Integer percent) {
                        // Progress is only logged; nothing on screen shows it.
                        Log.v(tag,"progress "+percent);
                    }
                }, fileName);
            }
        } else{
            displayContent();
        }
        return view;
    }

    /**
     * Reads external storage, then the temp folder, then fileName; fit and centerInside scale the
     * whole image to sit inside the view.
     */
    private void displayContent(){
        String filePath = Environment.getExternalStorageDirectory() + "/"+Constants.tempFolder+"/" + fileName;
        File file = new File(filePath);
        Picasso
                .with(context)
                .load(file)
                .fit()
                .centerInside()
                .into(imgContent);
    }


}
