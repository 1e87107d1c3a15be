/*
 * Draws a horizontal status bar with four segments. An incomplete-colored rounded background is
 * drawn first. A complete-colored fill then covers all of it when processed, half when pending, or
 * the first 15% otherwise. Last comes a rounded border with dividers at 15%, 50% and 85% of the
 * width. init must be called to set the colors, shared opacity, corner radius and state flags
 * before the drawn result reflects them.
 */
package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obberex.mhc.helpers.MhcUIHelper;

public class FulfillmentStatusBarView extends View {

    private static final String TAG = "FulfillmentStatusBarView";
    Context context;
    private Paint slicePaint = new Paint();


    int completeColor = Color.GREEN;
    int incompleteColor = Color.WHITE;
    int borderColor = Color.BLACK;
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

    /**
     * All three colors keep their RGB channels but take the opacity given here as a percentage,
     * which replaces their own alpha.
     */
    public void init(int completeColor, int incompleteColor, int borderColor, int alpha, int cornerRadius,
                     boolean isEarned, boolean isPending, boolean isProcessed) {
        this.isEarned = isEarned;
        this.isPending = isPending;
        this.isProcessed = isProcessed;
        this.cornerRadius = cornerRadius;
        // Converts the percentage to the 0–255 channel range with integer math, so 50 becomes 127
        // and 100 becomes 255.
        alpha = alpha * 255 / 100 ;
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
    protected void onDraw(Canvas canvas){
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Divider positions truncate to whole pixels, so a width of 200 gives 30, 100 and 170.
        int w0 = (int)(0.15*width);
        int w1 = (int)(0.5*width);
        int w2 = (int)(0.85*width);

        RectF tileF = new RectF();

        slicePaint.setColor(incompleteColor);
        slicePaint.setStyle(Paint.Style.FILL);
        tileF.set(0, 0, width, height);
        canvas.drawRoundRect(tileF, cornerRadius,cornerRadius, slicePaint);

        slicePaint.setColor(completeColor);
        // isProcessed takes priority over isPending. The partial fill ends exactly at w0 or w1,
        // where a divider line is stroked over its square right edge.
        if (isProcessed) {
            tileF.set(0, 0, width, height);
            canvas.drawRoundRect(tileF, cornerRadius,cornerRadius, slicePaint);
        } else {

            if (isPending) {
                tileF.set(0, 0, w1, height);
            } else {
                tileF.set(0, 0, w0, height);
            }

            // Use this function just to set a rounded left to the start of the status bar
            canvas.drawPath(MhcUIHelper.composeRoundedRectPath(tileF, cornerRadius, 0, 0, cornerRadius), slicePaint);
        }

        // With the default stroke width of 0 the border and dividers are drawn as hairlines on top
        // of both fills.
        slicePaint.setColor(borderColor);
        slicePaint.setStyle(Paint.Style.STROKE);
        tileF.set(0, 0, width, height);
        canvas.drawRoundRect(tileF, cornerRadius,cornerRadius, slicePaint);
        canvas.drawLine(w0, 0, w0, height, slicePaint);
        canvas.drawLine(w1, 0, w1, height, slicePaint);
        canvas.drawLine(w2, 0, w2, height, slicePaint);
    }
}
