/*
 * Draws a horizontal risk bar of green, yellow and red segments whose filled length shows where a
 * value lies within three consecutive ranges. It also styles the heading and value labels found
 * through its parent. init must run once the view has a parent View, because it looks the labels
 * up through getParent. init stores the thresholds, reversing them for a decreasing scale, picks
 * the label style from the risk level, and loads the three chart colours. onDraw then splits the
 * width, draws the segments below the current level in full, and scales the current level's
 * segment with getRatio.
 */
package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhcsdk.utils.Theme;

public class RangeBarView extends View {
    private static final String TAG = "RangeBarView";
    Context context;
    /**
     * Green covers start1..end1, yellow covers end1..end2 and red covers end2..end3.
     */
    float start1,end1, end2, end3,value; // start1 = end3 if the scale is reverted.
    String name,riskDisplayString,riskLevel;
    int direction = 1; // 1 for increasing going to the right and -1 decreasing.
    private Paint slicePaint = new Paint();
    String count = "";
    int green,yellow,red,lightGray;


    public RangeBarView (Context context) {
        super(context);
        this.context = context;
        this.setWillNotDraw(false);
    }

    public RangeBarView (Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setWillNotDraw(false);
    }

    public void init(String name,String riskDisplayString,String riskLevel, float start1, float end1, float end2,
                     float end3, float value, int direction, boolean isUnknown){
        this.name = name;
        this.riskDisplayString = riskDisplayString;
        this.riskLevel = riskLevel;
        this.start1 = start1;
        this.end1 = end1;
        this.end2 = end2;
        this.end3 = end3;
        this.value = value;
        this.direction = direction;

        // Reads from the parameters rather than the fields, so the swap can't overwrite a value
        // before it is used. For example, 0,10,20,30 becomes start1=30, end1=20, end2=10, end3=0,
        // and getRatio then gets a negative range, so (25-30)/(20-30) = 0.5.
        if(direction == -1) { // flip the start1 and end3
            this.start1 = end3;
            this.end1 = end2;
            this.end2 = end1;
            this.end3 = start1;
        }

        // get the heading and label text views, update and style them if they exist.
        View v = (View)this.getParent();
        // getParent must return a View here; missing labels are skipped, but a null parent would
        // throw.
        TextView nameLabel = v.findViewById(R.id.bar_nameLabel);
        if(nameLabel != null) {
            MhcThemeManager.makeHeading2(nameLabel);
            nameLabel.setText(this.name);
        }

        TextView valueLabel = v.findViewById(R.id.bar_valueLabel);
        if(valueLabel != null) {
            // An unknown value hides the whole bar with GONE and makes the label read "Unknown";
            // this assigns the parameter, so the field keeps the string that was passed in.
            if (isUnknown) {
                MhcThemeManager.styleFont(valueLabel, Theme.FIGURES_LABEL_UNKNOWN);
                this.setVisibility(View.GONE);
                riskDisplayString = "Unknown";
            } else if(riskLevel.equals("high")){
                MhcThemeManager.styleFont(valueLabel, Theme.FIGURES_LABEL_HIGN);
            } else if(riskLevel.equals("borderline")){
                MhcThemeManager.styleFont(valueLabel, Theme.FIGURES_LABEL_BORDERLINE);
            } else{
                MhcThemeManager.styleFont(valueLabel, Theme.FIGURES_LABEL_GOOD);
            }
            valueLabel.setText(riskDisplayString);
        }

        green = this.context.getResources().getColor(R.color.barGreen);
        yellow = this.context.getResources().getColor(R.color.barYellow);
        red = this.context.getResources().getColor(R.color.barRed);

        // get the color scheme
        green = MhcThemeManager.getChartColor(Theme.RISK_CHART,Theme.GOOD_COLOR);
        yellow = MhcThemeManager.getChartColor(Theme.RISK_CHART,Theme.WARNING_COLOR);
        red = MhcThemeManager.getChartColor(Theme.RISK_CHART,Theme.DANGER_COLOR);

        slicePaint.setAntiAlias(true);
        slicePaint.setDither(true);
        slicePaint.setStyle(Paint.Style.FILL);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.invalidate();

    }

    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn when the display string marks the value as unknown.
        if(this.riskDisplayString != null
                && (this.riskDisplayString.equals("?") || this.riskDisplayString.equals("Unknown")))
            return;
        // draw the green, yellow and red segments of the bar from left to right
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The default split is half green, a quarter yellow and a quarter red; for example, a
        // width of 400 gives 200/100/100.
        int green_width = (width/2);
        int yellow_width = (width/4);
        int red_width = (width/4);
        // Equal end1 and end2 mean there is no yellow band, so green and red each take half.
        if(end1 == end2) { // only green and red.
            green_width = (width/2);
            red_width = (width/2);
            yellow_width = 0;
        }

        // riskLevel must not be null. The compound assignment truncates the float product to int;
        // for example, start1=0, end1=10, value=5 and width 400 give green 200*0.5 = 100.
        if(riskLevel.equals("low")) {
            yellow_width = 0;
            red_width = 0;
            green_width *= getRatio(start1,end1,value);
        } else if(riskLevel.equals("borderline")) { // full green + partial yellow
            red_width = 0;
            yellow_width *= getRatio(end1,end2,value);
        } else{ // full green and yellow + partial red
            red_width *= getRatio(end2,end3,value);
        }


        RectF rect = new RectF();
        rect.set(0,0,green_width,height); slicePaint.setColor(green); slicePaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect,slicePaint);


        if(yellow_width > 0){
            rect.set(green_width,0,green_width+yellow_width,height);
            slicePaint.setColor(yellow);
            canvas.drawRect(rect,slicePaint);
        }

        if(red_width > 0) {
            rect.set(green_width+yellow_width, 0, green_width+yellow_width + red_width, height);
            slicePaint.setColor(red);
            canvas.drawRect(rect, slicePaint);
        }
    }

    // position of value within [start, end], never less than 0.2
    private float getRatio(float start,float end,float value){
        // Float division never throws: a zero-length range gives infinity or NaN, and NaN passes
        // the 0.2 check unchanged.
        float diff = end-start;
        float ratio = (value - start)/diff;
        // Only a lower bound is applied, so a value past end gives a ratio above 1; for example,
        // 15 in 0..10 gives 1.5, and the segment grows past its share.
        if(ratio < 0.2) ratio = 0.2f;
        return ratio;
    }

}
