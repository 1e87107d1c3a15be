package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * When one layout dimension is 0 or wrap_content and the other is set, the free one is derived
 * from the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (d != null && lp != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            boolean freeWidth = lp.width == 0 || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT;
            boolean freeHeight = lp.height == 0 || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT;
            int padW = getPaddingLeft() + getPaddingRight();
            int padH = getPaddingTop() + getPaddingBottom();
            if (freeHeight && !freeWidth) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(width, (width - padW) * d.getIntrinsicHeight() / d.getIntrinsicWidth() + padH);
                return;
            }
            if (freeWidth && !freeHeight) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension((height - padH) * d.getIntrinsicWidth() / d.getIntrinsicHeight() + padW, height);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
