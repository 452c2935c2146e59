// Stand-in for the kbeanie image chooser library: what ImageChooserManager and VideoChooserManager
// share: the folder in external storage named by the manager, copying the chosen file there, and
// saving scaled JPEGs (thumbnails) beside it.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class ChooserManager {

    final Activity activity;
    final int type;
    final String folderName;
    final boolean shouldCreateThumbnails;

    ChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.folderName = folderName;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    File folder() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        return dir;
    }

    /** Copies the file the result's Uri (content: or file:) points at into the folder. */
    File copyToFolder(Intent data, String prefix, String defaultExtension) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new IOException("Nothing was chosen");
        }
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String extension = dot > 0 && name.length() - dot <= 5 ? name.substring(dot + 1) : defaultExtension;
        File out = new File(folder(), prefix + System.currentTimeMillis() + "." + extension);
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Could not open " + uri);
        }
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            in.close();
            os.close();
        }
        return out;
    }

    /**
     * Saves the bitmap as a JPEG beside the original, named "<original's name><suffix>.jpg" and
     * scaled down to at most maxSide pixels a side.
     */
    String saveScaled(Bitmap bitmap, File original, String suffix, int maxSide) throws IOException {
        float scale = Math.min(1f, maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        String name = original.getName();
        int dot = name.lastIndexOf('.');
        File out = new File(original.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + suffix + ".jpg");
        OutputStream os = new FileOutputStream(out);
        try {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 85, os)) {
                throw new IOException("Could not write " + out);
            }
        } finally {
            os.close();
        }
        return out.getPath();
    }
}
