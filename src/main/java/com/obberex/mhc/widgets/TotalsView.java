/*
 * Draws a white rectangle centred in the view, half its width and half its height, and surrounds
 * it with a blurred light-gray glow, while init writes the count text onto a label found through
 * the parent view. init has to run after the view is attached, since it reads getParent, and
 * before drawing, since it loads the glow colour and sets up the paint.
 */
package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obberex.mhc.R;

/**
 * Custom view to display a summary count
 */
public class TotalsView extends View {

    private static final String TAG = "TotalView";
    Context context;
    private Paint slicePaint = new Paint();
    int value;
    String count = "";
    int lightGray;

    public TotalsView(Context context) {
        super(context);
        this.context = context;
        // Clears the no-draw flag so that onDraw is called for this view.
        setWillNotDraw(false);
    }

    public TotalsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setWillNotDraw(false);
    }

    public void init(String text) {
        count = text;

        // getParent returns null until the view is attached, and the cast then fails; the label is
        // looked up among the parent's descendants.
        View parent = (View) this.getParent();
        TextView centerLabel = (TextView) parent.findViewById(R.id.centerLabel);
        if (centerLabel != null) {
            // The dimension resource is already in pixels, so the PX unit avoids scaling the size
            // a second time.
            centerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.summaryChartLabelSize));
            centerLabel.setText(count);
        }
        lightGray = context.getResources().getColor(R.color.lightgray);

        this.slicePaint.setAntiAlias(true);
        this.slicePaint.setDither(true);
        this.slicePaint.setStyle(Paint.Style.FILL);
        // BlurMaskFilter is not supported by hardware acceleration, so the view draws in a
        // software layer to render the glow.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        invalidate();
    }


    /**
     * Draws the view
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        slicePaint.setColor(Color.WHITE);
        slicePaint.setMaskFilter(null);
        // With a 400 by 200 canvas the rectangle spans x 100 to 300 and y 50 to 150.
        RectF oval = new RectF();
        int centerX = width / 2;
        int centerY = height / 2;
        int rWidth = width / 4;
        int rHeight = height / 4;
        oval.set(centerX - rWidth, centerY - rHeight, centerX + rWidth, centerY + rHeight);
        slicePaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(oval, slicePaint);
        slicePaint.setStyle(Paint.Style.STROKE);
        slicePaint.setColor(lightGray);
        // With the OUTER style and a radius of 15, the blur is drawn only outside the stroked
        // edge, which gives a glow around the white fill.
        slicePaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.OUTER));
        canvas.drawRect(oval, slicePaint);
    }
}
