/*
 * Sets a view's background drawable by reflection, calling setBackground on API level 16 and later
 * and setBackgroundDrawable on older levels.
 */
package com.bravetro.xiialive.widget;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

public final class ViewBackgroundUtil {

    /** Convenience function to update the given View's background Drawable */
    @SuppressWarnings({"deprecation", "JavaReflectionMemberAccess"})
    public static void setViewBackground(View view, Drawable drawable) {
        // Any exception from the lookup or from the call itself is swallowed, so on failure the
        // background simply stays as it was.
        try {
            final Method method;
            if (Build.VERSION.SDK_INT >= 16) {
                method = View.class.getMethod("setBackground", Drawable.class);
            } else {
                method = View.class.getMethod("setBackgroundDrawable", Drawable.class);
            }
            method.invoke(view, drawable);
        } catch (Exception ignored) {}
    }
}
