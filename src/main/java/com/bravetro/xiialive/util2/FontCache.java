package com.bravetro.xiialive.util2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Typefaces by the font ids of the view attributes, made once. The app ships no font files, so
 * each id is a system family; 0 or an unknown id gives null and the view keeps its face.
 */
public final class FontCache {

    private static final String[] FAMILIES = {null, "sans-serif-light", "sans-serif-condensed",
            "sans-serif-medium", "serif", "sans-serif-thin", "sans-serif-condensed", "monospace"};

    private static final SparseArray<Typeface> cache = new SparseArray<Typeface>();

    public static synchronized Typeface getTypeface(Context context, int id) {
        if (0 >= id || FAMILIES.length <= id) {
            return null;
        }
        Typeface typeface = cache.get(id);
        if (null == typeface) {
            typeface = Typeface.create(FAMILIES[id], Typeface.NORMAL);
            cache.put(id, typeface);
        }
        return typeface;
    }
}
