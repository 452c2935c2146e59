package in.priravex.app.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Free-hand drawing surface on a white ground. Each finished stroke is drawn into a bitmap the size
 * of the view; the stroke under the finger is drawn on top of it. The eraser paints white with a
 * wider brush.
 */
public class DrawingView extends View {

    private Path drawPath;
    private Paint drawPaint, canvasPaint;
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;
    private boolean isEraserActive = false;
    private float brushSize, eraserSize;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        brushSize = 4 * density;
        eraserSize = 24 * density;
        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(Color.BLACK);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * A new size starts a new white bitmap, so a resize clears the drawing.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(canvasBitmap);
            drawCanvas.drawColor(Color.WHITE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvasBitmap != null) {
            canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                // The finished stroke goes into the bitmap and the path starts afresh.
                drawPath.lineTo(touchX, touchY);
                if (drawCanvas != null) {
                    drawCanvas.drawPath(drawPath, drawPaint);
                }
                drawPath.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public boolean isEraserActive() {
        return isEraserActive;
    }

    public void activateEraser() {
        isEraserActive = true;
        drawPaint.setColor(Color.WHITE);
        drawPaint.setStrokeWidth(eraserSize);
    }

    public void deactivateEraser() {
        isEraserActive = false;
        drawPaint.setColor(Color.BLACK);
        drawPaint.setStrokeWidth(brushSize);
    }

    /**
     * Clears the drawing back to the white ground; the pencil or eraser mode is kept.
     */
    public void reset() {
        drawPath.reset();
        if (drawCanvas != null) {
            drawCanvas.drawColor(Color.WHITE);
        }
        invalidate();
    }
}
