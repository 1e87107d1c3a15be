/*
 * Wraps another drawable and paints up to four solid border strips over it, inside the same
 * bounds. Each side setter stores a width and colour for that side and requests a redraw.
 * onBoundsChange passes the bounds on to the wrapped drawable, so both share one rectangle. draw
 * paints the wrapped drawable first and then each side whose width is positive, so borders are
 * painted over the wrapped content. Alpha and colour filter go to the wrapped drawable and also to
 * the border paint.
 */
package com.obberex.mhcsdk.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable, then a solid line of its own width and colour along each side that
 * was given one, inside the bounds.
 */
public class BorderDrawable extends Drawable {
    private final Drawable inner;
    private final Paint paint = new Paint();
    // widths and colours, in the order left, top, right, bottom
    private final int[] widths = new int[4];
    private final int[] colors = new int[4];
    /**
     * Alpha from setAlpha, 0 to 255; it scales each border colour's own alpha instead of replacing
     * it.
     */
    private int alpha = 255;

    public BorderDrawable(Drawable inner) {
        this.inner = inner;
    }

    public void setLeftBorder(int width, int color) { widths[0] = width; colors[0] = color; invalidateSelf(); }

    public void setTopBorder(int width, int color) { widths[1] = width; colors[1] = color; invalidateSelf(); }

    public void setRightBorder(int width, int color) { widths[2] = width; colors[2] = color; invalidateSelf(); }

    public void setBottomBorder(int width, int color) { widths[3] = width; colors[3] = color; invalidateSelf(); }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Keeps the wrapped drawable in the same rectangle; without this it would draw at its own
        // bounds.
        inner.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        inner.draw(canvas);
        Rect b = getBounds();
        // One rectangle per side, in the order of widths; strips overlap at the corners, so a
        // later side paints over an earlier one where they meet.
        int[][] sides = {
                {b.left, b.top, b.left + widths[0], b.bottom},
                {b.left, b.top, b.right, b.top + widths[1]},
                {b.right - widths[2], b.top, b.right, b.bottom},
                {b.left, b.bottom - widths[3], b.right, b.bottom}};
        for (int i = 0; i < 4; i++) {
            // A width of 0, the default, or below skips that side.
            if (widths[i] > 0) {
                paint.setColor(colors[i]);
                // setColor has already taken the colour's alpha; this multiplies it by the
                // drawable alpha, e.g. colour alpha 200 with alpha 128 gives 200*128/255 = 100.
                paint.setAlpha(Color.alpha(colors[i]) * alpha / 255);
                canvas.drawRect(sides[i][0], sides[i][1], sides[i][2], sides[i][3], paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        inner.setAlpha(alpha);
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        inner.setColorFilter(colorFilter);
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
