/*
 * Draws a filled triangle along the view's top and right edges, with the top-right corner rounded
 * by cornerRadius, and writes a count string over it. Callers set the colour, radius and font size
 * through the setters and then call init with the text, which sets up the fill paint and requests
 * a redraw. The setters only store values, so their changes appear at the next draw. onDraw reuses
 * one Paint and one Path for both the shape and the text.
 */
package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MessageCountView extends View {
    private static final String TAG = "MessageCountView";
    private Paint slicePaint = new Paint();
    Context context;
    private Path path = new Path();
    String count = "";
    int bgColor = 0xFF888888;
    int cornerRadius = 0;
    int fontSize = 16;
    int fontColor = 0xFFFFFFFF;


    public MessageCountView(Context context) {
        super(context);
        this.context = context;
        this.setWillNotDraw(false);
    }

    public MessageCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setWillNotDraw(false);
    }

    public void init(String count) {
        this.count = count;

        slicePaint.setAntiAlias(true);
        slicePaint.setDither(true);
        slicePaint.setStyle(Paint.Style.FILL);

        this.invalidate();

    }

    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        RectF rect = new RectF(0,0,getWidth(),getHeight());

        // draw a triangle along the top and right edges, with the top-right corner rounded by cornerRadius.

        slicePaint.setColor(this.bgColor);

        // Resetting first makes each draw start an empty path; otherwise the new triangle would be
        // added to the contours from earlier draws.
        path.reset();
        path.moveTo(rect.left,rect.top);
        // The top edge stops cornerRadius short of the right edge, and the quadratic curve, with
        // its control point at the corner, ends cornerRadius down the right edge; with a radius of
        // 0 both points fall on the corner, giving a sharp corner.
        path.lineTo(rect.right-cornerRadius,rect.top);
        path.quadTo(rect.right,rect.top,rect.right,rect.top + cornerRadius);
        path.lineTo(rect.right,rect.bottom);
        // Closing the path draws the diagonal from bottom-right back to top-left, which makes the
        // shape a triangle.
        path.close();

        canvas.drawPath(path, slicePaint);

        slicePaint.setColor(this.fontColor);
        slicePaint.setTextSize(this.fontSize);

        slicePaint.setStrokeWidth(1);
        slicePaint.setTextAlign(Paint.Align.LEFT);

        // With left alignment the text starts at the horizontal centre, and its baseline sits at
        // height/2.5; for example, a height of 50 puts the baseline at 20.
        canvas.drawText(this.count, width/2, (float)(height/2.5), slicePaint);

    }
    public int getCornerRadius(){
        return this.cornerRadius;
    }
    public void setCornerRadius(int cornerRadius){
        this.cornerRadius = cornerRadius;
    }
    public void setBgColor(int color,int alpha){
        // Keeps the red, green and blue of color and replaces its alpha, which is expected in
        // 0–255.
        this.bgColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
    public void setFontSize(int size){
        // Converts the size from dp to pixels and rounds to the nearest integer; for example, 16
        // at density 2.0 gives 32.5, which truncates to 32.
        this.fontSize = (int) (size * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
    public void setFontColor(int color){
        this.fontColor = color;
    }
}
