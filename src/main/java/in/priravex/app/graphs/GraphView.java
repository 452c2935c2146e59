/*
 * Draws a bar chart with one equal-width column per BarData item. Each column has an icon square
 * at the bottom, a coloured bar above it scaled against the largest value, and the value's text
 * near the top. show() stores the list, creates the paints and the reusable icon rectangle, and
 * asks for a redraw; onDraw then lays out every column from the current canvas size. show() must
 * run before a non-empty list is drawn, because the paints and rectIcon exist only after it.
 */
package in.priravex.app.graphs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import in.priravex.app.utils.Utils;

import java.util.ArrayList;

public class GraphView extends View {


    Paint paint, paintIcon, pText;
    RectF rectIcon;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private int maxBarHeight;
    private int barWidth;
    private int barWidthSpacing;
    private int width;
    private int height;
    private Context context;
    /**
     * Starts empty, so onDraw returns before touching the still-null paints until show() supplies
     * data.
     */
    private ArrayList<BarData> barDatas = new ArrayList<BarData>();

    public GraphView(Context context) {
        super(context);
        this.context = context;
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = canvas.getWidth();
        height = canvas.getHeight();
        Log.v("onDraw", "onDraw");
        if (barDatas.isEmpty()) {
            return;
        }
        Log.v("GraphView", "getMaxValue: " + getMaxValue());
        barWidth = width / barDatas.size();
        for (int i = 0; i < barDatas.size(); i++) {
            BarData data = barDatas.get(i);
            // Worked example: width 300 with 3 items gives barWidth 100; spacing 10dp at density 2
            // is 20px, so barWidthSpacing is 80. Column 1 then spans left 110 to right 190, and
            // with height 400, maxBarHeight is 400 - 140 = 260.
            barWidthSpacing = barWidth - convertDpToPixel(data.getSpacing());
            maxBarHeight = (int) (height - barWidthSpacing * 1.75);
            // Pixels per unit of value, e.g. 260 / 13 = 20 when the largest value is 13, so the
            // largest bar fills maxBarHeight.
            float units = maxBarHeight / getMaxValue();
            float left = barWidth * i + convertDpToPixel(data.getSpacing() / 2.0F);
            float right = left + barWidthSpacing;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), data.getResID());
            // The icon is a square with side barWidthSpacing, half a spacing above the bottom
            // edge, and the bar ends half a spacing above the icon; with the figures above, the
            // icon spans 310..390 and the bar bottom is 300.
            rectIcon.left = left;
            rectIcon.right = right;
            rectIcon.bottom = height - convertDpToPixel(data.getSpacing() / 2.0F);
            rectIcon.top = rectIcon.bottom - barWidthSpacing;
            float bottom = rectIcon.top - convertDpToPixel(data.getSpacing() / 2.0F);
            float top = bottom - units * data.getValue();
            paint.setColor(data.getColor());
            // decodeResource gives null when the resource can't be decoded, and the bar and text
            // are still drawn without an icon.
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, rectIcon, paintIcon);
            }
            canvas.drawRect(left, top, right, bottom, paint);
            pText.setTextSize(0.35F * barWidthSpacing);
            pText.setColor(data.getColor());
            pText.setTypeface(data.getTypeface());
            // The text is centred on the column (Align.CENTER) and its baseline sits a third of
            // barWidthSpacing from the top, e.g. y 26 and text size 28 for 80; the integer
            // division truncates.
            float x = left + barWidthSpacing / 2;
            float y = barWidthSpacing / 3;
            canvas.drawText(Utils.valueCount(data.getValue()), x, y, pText);
            Log.v("Rect", "left: " + left);
            Log.v("Rect", "right: " + right);
            Log.v("Rect", "top: " + top);
            Log.v("Rect", "bottom: " + bottom);
        }

    }

    public void show(ArrayList<BarData> barDatas) {
        this.barDatas = barDatas;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paintIcon = new Paint();
        paintIcon.setAntiAlias(true);
        paintIcon.setDither(true);
        pText = new Paint();
        pText.setAntiAlias(true);
        pText.setDither(true);
        pText.setTextAlign(Paint.Align.CENTER);
        rectIcon = new RectF();
        invalidate();
    }

    /**
     * Returns the largest value and keeps the first item on ties; it expects a non-empty list,
     * which onDraw checks before calling it.
     */
    private float getMaxValue() {
        BarData maxDataValue = null;
        for (BarData data : barDatas) {
            if (maxDataValue == null) {
                maxDataValue = data;
            }
            if (maxDataValue.getValue() < data.getValue()) {
                maxDataValue = data;
            }
        }
        return maxDataValue.getValue();
    }

    /**
     * Truncates toward zero, e.g. 5dp at density 1.5 gives 7.5, which becomes 7.
     */
    public int convertDpToPixel(float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        return (int) px;
    }


}
