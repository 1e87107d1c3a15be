package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obberex.mhc.R;

/**
 * A ProgressBar rotated so its fill starts at the top, whose drawable is picked by a thickness
 * ratio and whose size is a fraction of a given size.
 */
public class CircularProgressBar extends ProgressBar {

    // Thickness ratios of the bar in the view
    static int THICKNESS_RATIO_5 = 1;
    static int THICKNESS_RATIO_10 = 2;
    static int THICKNESS_RATIO_15 = 3;

    // Min and max values, and chart size relative to the view
    int minVal = 0;
    int maxVal = 100;
    float chartSizePercent = 0.7f;  // 70% of view size

    // Thickness ratios
    int thicknessRatio = THICKNESS_RATIO_10;

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setIndeterminate(false);
        // A -90 degree rotation moves the start of the progress sweep from the 3 o'clock position
        // to 12 o'clock.
        setRotation(-90);

        Drawable drawable = getResources().getDrawable(R.drawable.progressbar);
        setProgressDrawable(drawable);

        // The max is set from maxVal once, at construction, so changing maxVal later has no effect
        // unless setMax is called again.
        setMax(maxVal);
        setProgress(0);
    }


    /**
     * Set the relative chart size (0-1) and resize the view for the given size
     *
     * @param size
     * @param chartSizePercent
     */
    public void setSize(int size, float chartSizePercent) {
        this.chartSizePercent = chartSizePercent;
        setSize(size);
    }

    /**
     * Set the relative chart size (0-1)
     *
     * @param chartSizePercent
     */
    public void setChartSize(float chartSizePercent) {
        this.chartSizePercent = chartSizePercent;
    }

    /**
     * Set the thickness ratio and load the matching progress drawable
     *
     * @param thicknessRatio
     */
    public void setThicknessRatio(int thicknessRatio) {
        this.thicknessRatio = thicknessRatio;

        // Any value other than the three ratio constants keeps the field but leaves the current
        // drawable unchanged.
        if (thicknessRatio == THICKNESS_RATIO_5) {
            setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_5));
        }
        else if (thicknessRatio == THICKNESS_RATIO_10) {
            setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_10));
        }
        else if (thicknessRatio == THICKNESS_RATIO_15) {
            setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_15));
        }
    }

    /**
     * Set the relative size (size * chartSizePercent) of the view
     *
     * @param size
     */
    public void setSize(int size) {

        // The new size is truncated toward zero, so 300 at 0.7 gives 210. Negative values of size
        // or chartSizePercent are not checked.
        int newSize = (int)(size * chartSizePercent);

        // Resize view for specified size
        ViewGroup.LayoutParams viewParams = getLayoutParams();
        viewParams.height = newSize;
        viewParams.width = newSize;
        setLayoutParams(viewParams);

        invalidate();
    }

    /**
     * Set the progress bar color (from XML layer)
     *
     * @param color
     */
    public void setProgressBarColor(int color) {
        // The casts assume the progress drawable is a LayerDrawable whose layers include
        // GradientDrawables with these ids. Otherwise a ClassCastException or NullPointerException
        // is thrown.
        LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable().mutate();
        GradientDrawable progress = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.pb_progress);
        progress.setColor(color);

        invalidate();
    }

    /**
     * Set the background bar color (from XML layer)
     *
     * @param color
     */
    public void setBackgroundBarColor(int color) {
        LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable().mutate();
        GradientDrawable progress = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.pb_background);
        progress.setColor(color);

        invalidate();
    }

    /**
     * Set the background bar border color (from XML layer)
     *
     * @param color
     */
    public void setBorderColor(int color) {
        LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable().mutate();
        // The border is the stroke of the background layer, so calling setBackgroundBarColor
        // afterwards keeps this stroke.
        GradientDrawable progress = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.pb_background);

        // Sets border color only
        progress.setStroke(1, color);

        invalidate();
    }

    /**
     * Refresh the progress bar value
     *
     * @param progress value
     */
    @Override
    public synchronized void setProgress(int progress) {
        // Setting the same value again is ignored by ProgressBar, so the value is moved to 0 and
        // then to 100 first to force a redraw.
        super.setProgress(0);

        // That trick forces to refresh progress value & color
        super.setProgress(100);
        super.setProgress(progress);

        // onSizeChanged is called with the current size so the drawable bounds are recomputed with
        // the new level.
        onSizeChanged(getWidth(), getHeight(), 0, 0);

        invalidate();
    }
}
