package in.priravex.app.utils;

import android.graphics.drawable.Drawable;

/**
 * One app in the share grid: the label shown, the package started and its icon.
 */
public class ApplicationPackageDetail {

    private CharSequence label;
    private String packageName;
    private Drawable icon;

    public ApplicationPackageDetail(CharSequence label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    public CharSequence getLabel() {
        return label;
    }

    /**
     * The package name, which the share grid sets on the intent.
     */
    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
