// Stand-in for the kbeanie image chooser library: choose() starts the gallery
// (ChooserType.REQUEST_PICK_PICTURE) or the camera (ChooserType.REQUEST_CAPTURE_PICTURE);
// submit() copies the picked image, or saves the camera's picture to the file choose() named,
// in external storage under the folder name, saves two thumbnails and calls the listener.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class ImageChooserManager extends ChooserManager {

    private static final int THUMBNAIL_SIDE = 400;
    private static final int THUMBNAIL_SMALL_SIDE = 200;

    private ImageChooserListener listener;
    private String capturePath;

    public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        super(activity, type, folderName, shouldCreateThumbnails);
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /** @return the file the camera's picture is saved to, or null for a gallery pick */
    public String choose() throws Exception {
        Intent intent;
        if (type == ChooserType.REQUEST_PICK_PICTURE) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        } else if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
            // No EXTRA_OUTPUT: for a target SDK under 30 the framework turns a file: output into a
            // MediaStore entry, which hosts without a media provider cannot make. The camera's
            // picture comes back in the result and submit saves it to this file.
            capturePath = new File(folder(), "IMG_" + System.currentTimeMillis() + ".jpg").getPath();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            throw new IllegalArgumentException("Unknown chooser type " + type);
        }
        activity.startActivityForResult(intent, type);
        return capturePath;
    }

    /** Gives back the camera's picture file, as choose() returned it, to a manager made anew. */
    public void reinitialize(String path) {
        capturePath = path;
    }

    public void submit(int requestCode, Intent data) {
        ChosenImage image;
        try {
            if (requestCode != type) {
                throw new IOException("Request code " + requestCode + " is not " + type);
            }
            File original;
            Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
            if (type == ChooserType.REQUEST_CAPTURE_PICTURE && photo != null && capturePath != null) {
                original = new File(capturePath);
                saveScaled(photo, original, "", Integer.MAX_VALUE);
            } else {
                // A gallery pick, or a camera that gave back a Uri.
                original = copyToFolder(data, "IMG_", "jpg");
            }
            String thumbnail = null;
            String thumbnailSmall = null;
            if (shouldCreateThumbnails) {
                Bitmap bitmap = BitmapFactory.decodeFile(original.getPath());
                if (bitmap == null) {
                    throw new IOException("Not an image: " + original);
                }
                thumbnail = saveScaled(bitmap, original, "_thumb", THUMBNAIL_SIDE);
                thumbnailSmall = saveScaled(bitmap, original, "_thumb_small", THUMBNAIL_SMALL_SIDE);
            }
            image = new ChosenImage(original.getPath(), thumbnail, thumbnailSmall);
        } catch (IOException e) {
            listener.onError(e.getMessage());
            return;
        }
        listener.onImageChosen(image);
    }
}
