/*
 * Renders a text through a StaticLayout built from one TextPaint. Each setter that changes size or
 * line layout (text, text size, alignment, typeface), and each bounds change, rebuilds the layout
 * through measure; colour, alpha and colour filter only change the paint and redraw. The intrinsic
 * width is the text's desired width and the intrinsic height is the layout's height, and draw
 * centres the layout vertically in the bounds.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Drawable that draws a line of text (e.g. a FontAwesome glyph); its intrinsic size is the size
 * of the text, and the text is centred vertically and aligned horizontally in the bounds.
 */
public class TextDrawable extends Drawable {
    private final DisplayMetrics metrics;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;

    public TextDrawable(Context context) {
        metrics = context.getResources().getDisplayMetrics();
        paint.density = metrics.density;
        paint.setColor(Color.BLACK);
        // Default size 15 sp, converted with the display metrics so it follows the user's font
        // scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, metrics));
        // Builds the first layout, so getIntrinsicHeight and draw never meet a null layout.
        measure();
    }

    public void setText(CharSequence text) {
        // Null becomes an empty text, so the layout can still be built.
        this.text = text == null ? "" : text;
        measure();
    }

    public void setTextSize(int unit, float size) {
        // unit is a TypedValue COMPLEX_UNIT_ constant such as COMPLEX_UNIT_DIP, and size is
        // converted to pixels.
        paint.setTextSize(TypedValue.applyDimension(unit, size, metrics));
        measure();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment align) {
        this.align = align;
        measure();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        measure();
    }

    // The layout is as wide as the bounds when they are wider than the text, so alignment applies.
    private void measure() {
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        // E.g. a text 40 px wide in bounds 100 px wide gives a 100 px layout, so ALIGN_CENTER
        // places it 30 px in; with empty bounds the width stays 40.
        width = Math.max(width, getBounds().width());
        layout = new StaticLayout(text, paint, width, align, 1f, 0f, false);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        measure();
    }

    @Override
    public int getIntrinsicWidth() {
        // Uses the text's width, not the layout's, so it does not grow with the bounds.
        return (int) Math.ceil(Layout.getDesiredWidth(text, paint));
    }

    @Override
    public int getIntrinsicHeight() {
        return layout.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.save();
        // Vertical centring: bounds 60 px high and a layout 20 px high move the text 20 px down
        // from the top.
        canvas.translate(b.left, b.top + (b.height() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
