/*
 * Image view that draws its image and then strokes a rounded-rectangle outline over its full
 * bounds, using a corner radius and border colour set by its owner.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedCornerImageView extends ImageView {
    private int cornerRadius = 0;
    private RectF rect;
    private int borderColor = 0;

    public RoundedCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Puts the view on a software layer, so its drawing, including the outline, is rendered by
        // the CPU into an offscreen bitmap.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        
        // A border colour of 0 leaves the Paint at its default colour rather than making the
        // stroke transparent.
        if (borderColor != 0) {
            paint.setColor(borderColor);
        }
        
        paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Rebuilt on each draw so the outline follows the view's current size.
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());

        // draw rectangle border with round corners
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Takes effect on the next draw; this setter does not request one.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setBorderColor(int borderColor) {this.borderColor = borderColor;}
}
