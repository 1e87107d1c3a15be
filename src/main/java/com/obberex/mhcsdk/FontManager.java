package com.obberex.mhcsdk;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Maps theme font family names to ids and loads their typefaces from assets/fonts (cached).
 * Unknown families, and fonts whose file is missing, fall back to the system default.
 */
public class FontManager {
    private static final String TAG = "FontManager";

    public static final int DEFAULT = 0;
    public static final int ARIMO = 1;
    public static final int FONT_AWESOME = 11;

    // Arimo files by Typeface style: NORMAL, BOLD, ITALIC, BOLD_ITALIC
    private static final String[] ARIMO_FILES = {"Arimo-Regular", "Arimo-Bold", "Arimo-Italic", "Arimo-BoldItalic"};

    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static int getFontId(String familyName) {
        if ("Arimo".equalsIgnoreCase(familyName))
            return ARIMO;
        if ("FontAwesome".equalsIgnoreCase(familyName))
            return FONT_AWESOME;
        return DEFAULT;
    }

    public static Typeface getTypeface(Context context, int fontId) {
        return getTypeface(context, fontId, false, false);
    }

    public static synchronized Typeface getTypeface(Context context, int fontId, boolean bold, boolean italic) {
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        String file;
        if (fontId == ARIMO)
            file = ARIMO_FILES[style];
        else if (fontId == FONT_AWESOME)
            file = "FontAwesome";
        else
            return Typeface.defaultFromStyle(style);

        String key = file + style;
        Typeface typeface = cache.get(key);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + file + ".ttf");
                // FontAwesome has one face; bold or italic is synthesised
                if (fontId == FONT_AWESOME && style != Typeface.NORMAL)
                    typeface = Typeface.create(typeface, style);
            } catch (RuntimeException e) {
                Log.e(TAG, "Font " + file + " not found: " + e);
                typeface = Typeface.defaultFromStyle(style);
            }
            cache.put(key, typeface);
        }
        return typeface;
    }
}
