package in.priravex.app.graphs;

import android.graphics.Typeface;

/**
 * One bar of a GraphView: its value, the icon drawn under it, its colour, the spacing around it in
 * dp, and the typeface of its value text.
 */
public class BarData {

    private float value;
    private int spacing;
    private int resID;
    private int color;
    private Typeface typeface;

    /**
     * The style is a Typeface style (Typeface.NORMAL 0, Typeface.BOLD 1, ...) for the value text.
     */
    public BarData(float value, int style) {
        this.value = value;
        this.typeface = Typeface.defaultFromStyle(style);
    }

    public float getValue() {
        return value;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getResID() {
        return resID;
    }

    public void setResID(int resID) {
        this.resID = resID;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
