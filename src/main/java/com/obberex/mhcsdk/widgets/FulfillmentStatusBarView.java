/*
 * A custom view that draws a three-stage horizontal progress bar. init sets the state flags, the
 * corner radius and three colors that share one opacity, then requests a redraw. onDraw fills the
 * whole bar with the incomplete color. It then overlays the complete color across the full width
 * when processed, the left half when pending, or the first 15% otherwise. Last it strokes the
 * border and divider lines at 15%, 50% and 85% of the width. Until init is called, the defaults
 * are opaque colors and the pending state.
 */
package com.obberex.mhcsdk.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obberex.mhcsdk.utils.UIHelper;

public class FulfillmentStatusBarView extends View {
    private final static String TAG = "FulfillmentStatusBarView";

    private Paint slicePaint = new Paint();
    Context context;

    int completeColor = 0xff00ff00;
    int incompleteColor = 0xffffffff;
    int borderColor = 0xff000000;

    boolean isEarned = false;
    boolean isPending = true;
    boolean isProcessed = false;

    int cornerRadius = 0;

    public FulfillmentStatusBarView(Context context) {
        super(context);
        this.context = context;
        setWillNotDraw(false);
    }

    public FulfillmentStatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setWillNotDraw(false);
    }

    public void init(int completeColor, int incompleteColor, int borderColor, int opacity, int cornerRadius, boolean isEarned, boolean isPending, boolean isProcessed) {
        this.isEarned = isEarned;
        this.isPending = isPending;
        this.isProcessed = isProcessed;
        this.cornerRadius = cornerRadius;

        // Make opacity value compatible with the Android Color calls
        int alpha = (opacity * 255) / 100;

        this.completeColor = Color.argb(alpha, Color.red(completeColor), Color.green(completeColor), Color.blue(completeColor));
        this.incompleteColor = Color.argb(alpha, Color.red(incompleteColor), Color.green(incompleteColor), Color.blue(incompleteColor));
        this.borderColor = Color.argb(alpha, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor));

        slicePaint.setAntiAlias(true);
        slicePaint.setDither(true);
        slicePaint.setStyle(Paint.Style.FILL);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        final int   imageWidth        = canvas.getWidth();       //Get the width of the image
        final int   imageHeight       = canvas.getHeight();      //Get the height of the image

        // Divider positions are fractions of the canvas width, truncated; a 200px canvas gives 30,
        // 100 and 170.
        int leftRegionEnd = (int) (imageWidth * 0.15);
        int middleRegionEnd = (int) (imageWidth * 0.50);
        int rightRegionEnd = (int) (imageWidth * 0.85);

        RectF bounds = new RectF();

        // No matter what, do the incomplete
        slicePaint.setColor(incompleteColor);
        slicePaint.setStyle(Paint.Style.FILL);

        bounds.set(0, 0, imageWidth, imageHeight);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, slicePaint);

        // Now, show the completes...
        slicePaint.setColor(completeColor);
        // Processed overrides pending, so a processed bar is fully filled whatever isPending
        // holds.
        if (isProcessed) {
            bounds.set(0, 0, imageWidth, imageHeight);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, slicePaint);
        } else {
            if (isPending) {
                bounds.set(0, 0, middleRegionEnd, imageHeight);
            } else {
                bounds.set(0, 0, leftRegionEnd, imageHeight);
            }
            // The partial fill is a path from UIHelper that has the radius on two of its four
            // corners and 0 on the other two.
            canvas.drawPath(UIHelper.composeRoundedRectPath(bounds, cornerRadius, 0, 0, cornerRadius), slicePaint);
        }

        // Do the borders...
        slicePaint.setColor(borderColor);
        slicePaint.setStyle(Paint.Style.STROKE);

        // Show the whole border.
        bounds.set(0, 0, imageWidth, imageHeight);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, slicePaint);

        // Now, draw the region dividers.
        canvas.drawLine(leftRegionEnd, 0, leftRegionEnd, imageHeight, slicePaint);
        canvas.drawLine(middleRegionEnd, 0, middleRegionEnd, imageHeight, slicePaint);
        canvas.drawLine(rightRegionEnd, 0, rightRegionEnd, imageHeight, slicePaint);
    }
}
