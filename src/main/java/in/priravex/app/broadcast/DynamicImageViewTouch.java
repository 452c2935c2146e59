package in.priravex.app.broadcast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * A zoomable image inside a list row. A list gives its rows no height, so the view takes the width
 * it is offered and the height the picture needs at that width. Zoom gestures consume the touches,
 * so a single tap is handed on as a click.
 */
public class DynamicImageViewTouch extends ImageViewTouch {

    public DynamicImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A 400x300 picture offered 800 px of width measures 800x600. Without a picture yet the view is
     * square, so a loader that waits for a size (Picasso's fit) gets one.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        } else {
            setMeasuredDimension(width, width);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        performClick();
        return true;
    }
}
