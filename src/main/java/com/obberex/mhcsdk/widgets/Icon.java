package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A FontAwesome glyph shown as text; glyph, colour, size and typeface come from the theme
 * through ThemeManager.setIcon.
 */
public class Icon extends TextView {

    /**
     * The constructors only pass through. The glyph and its styling are applied later by
     * ThemeManager.setIcon.
     */
    public Icon(Context context) {
        super(context);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Icon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
