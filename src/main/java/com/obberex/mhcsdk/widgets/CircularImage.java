package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Square image view whose content is clipped to the inscribed circle.
 */
public class CircularImage extends ImageView {
    private final Path clip = new Path();

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sizes the view to size x size pixels and shows the image cropped to fill it.
     */
    public void initImageTile(int size, Drawable image) {
        // The view must already have layout params, as it does once added to a parent.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = size;
        lp.height = size;
        setLayoutParams(lp);
        setScaleType(ScaleType.CENTER_CROP);
        setImageDrawable(image);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // The radius is half the smaller side, so a non-square view gets the largest centred
        // circle: 100 x 60 gives radius 30 at (50, 30).
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore keep the clip to this view's content only.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
