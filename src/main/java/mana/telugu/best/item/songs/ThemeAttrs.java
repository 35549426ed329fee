package mana.telugu.best.item.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    public static int getColor(Context c, int attrRes) {
        TypedArray a = c.obtainStyledAttributes(new int[]{ attrRes });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** 0 when the theme lacks the attribute. */
    public static int getResourceId(Context c, int attrRes) {
        TypedArray a = c.obtainStyledAttributes(new int[]{ attrRes });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** A context that applies the given theme on top of c's. */
    public static Context getThemeColor(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    public static int getForegroundColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** activeColor at half opacity. */
    public static int getInactiveColor(Context themed, int activeColor) {
        return activeColor & 0x00FFFFFF | 0x80000000;
    }
}
