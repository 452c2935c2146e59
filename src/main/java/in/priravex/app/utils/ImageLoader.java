package in.priravex.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import in.priravex.app.R;

/**
 * Loads an image from a URL into an ImageView with Picasso. The view always ends up holding a
 * BitmapDrawable (Picasso's own drawable is one), so callers can read the bitmap back from it.
 */
public class ImageLoader {

    private Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * A null url, or a load that fails, leaves the app logo as a bitmap in the view.
     */
    public void DisplayImage(String url, ImageView imageView) {
        BitmapDrawable placeholder = getPlaceholder();
        Picasso.with(context)
                .load(url)
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView);
    }

    /**
     * Draws the logo drawable into a bitmap, since the drawable itself need not be a bitmap.
     */
    private BitmapDrawable getPlaceholder() {
        Drawable logo = context.getResources().getDrawable(R.drawable.ic_action_logo);
        // A drawable without its own size, such as a plain shape, is drawn at 96 x 96 pixels.
        int width = logo.getIntrinsicWidth() > 0 ? logo.getIntrinsicWidth() : 96;
        int height = logo.getIntrinsicHeight() > 0 ? logo.getIntrinsicHeight() : 96;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        logo.setBounds(0, 0, width, height);
        logo.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
