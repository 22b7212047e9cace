package com.velraria.dictomate.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The text weights the screens use, taken from the platform's font families.
 */
public class TypefaceUtil {

    public static Typeface getTypefaceLight(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface getTypefaceThin(Context context) {
        return Typeface.create("sans-serif-thin", Typeface.NORMAL);
    }

    public static Typeface getTypefaceRegular(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
