/*
 * Draws one square dashboard tile whose look is chosen by its Type: a rounded background, then
 * nothing more (ICON), a stretched image (IMAGE), a circle-cropped image with two rings
 * (CIRCULAR_IMAGE), or a two-slice pie with a gradient first slice and a center hole (CHART). The
 * view must be attached to a parent before one of the init* methods is called. Each of those runs
 * init to load colors and set up the paint, then initView to store values, labels and size, write
 * the labels into sibling views and request a redraw. onDraw then reads only the stored fields,
 * and it draws nothing until an init* method has run.
 */
package com.obberex.mhc.widgets;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.widgets.Icon;

public class DonutChartView extends View {

    private static final String TAG = "DonutChartView";
    /**
     * Both objects are shared by every drawing step, so each step resets the path and sets the
     * color, style and shader it needs; a shader left on slicePaint would override the colors of
     * later fills.
     */
    private Paint slicePaint = new Paint();
    private Path path = new Path();
    private Drawable tileImage;

    public enum Type {
        CHART, IMAGE, CIRCULAR_IMAGE, ICON
    }

    /**
     * Picks the onDraw branch; only initColorTile and initImageTile assign it, so the other init
     * methods keep the previous type, CHART by default.
     */
    Type tileType = Type.CHART;

    int lightGray;
    int gray;
    int bgGray;
    int transparent;
    int tileBg;
    int tileShadow;
    int tabSelectedBg;
    int startColor;
    int endColor;
    /**
     * Recomputed in each onDraw from chartRadius and chartGrayRingWidth; drawImageTile reads both,
     * so it depends on onDraw having set them first.
     */
    int grayCircleRadius;
    int lightGrayCircleRadius;
    RectF chartF;
    RectF oval;
    int chartDarkGrayCircle;
    int chartLightGrayCircle;
    int chartGrayRingWidth;

    String centerLabel1;
    String centerLabel2;
    String bottomLabel1;
    String bottomLabel2;
    String imageURL;

    /**
     * Sizes of the two pie slices; only their ratio matters, because onDraw sweeps value1 /
     * (value1 + value2) of the full circle for the first slice.
     */
    float value1;
    float value2;

    boolean isTransparent = false;
    boolean isFullSize = false;
    boolean hasShadow = true;
    boolean isCircularButton = false;
    boolean isSelected = false;
    /**
     * Edge length in pixels that initView applies as both layout width and height; 0 leaves the
     * current layout size untouched.
     */
    int size = 0;
    float density;

    int chartRadius = 0;
    /**
     * Share of half the view's shorter side used as the pie radius, taken from chartFractionSize:
     * 0.6 for home and plain tiles, 0.7 for summary and 0.8 for detail tiles and buttons.
     */
    float fraction = 0.7f;
    /**
     * Becomes true only in init, so a view built by a constructor alone paints nothing.
     */
    boolean okToDraw = false;

    Context context;
    Paint shader = new Paint();

    public DonutChartView(Context context) {
        super(context);
        this.context = context;
        // Makes the framework call onDraw; colors and paint setup wait for init, which only the
        // init* methods call.
        setWillNotDraw(false);
    }

    public DonutChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setWillNotDraw(false);
    }

    /**
     * Reads the colors, density and ring width from resources and sets slicePaint to anti-aliased
     * fill. The detail-complete, detail-incomplete and circular-button variants pass on the green
     * start and end colors loaded here as the gradient colors.
     */
    private void init() {
        lightGray = context.getResources().getColor(R.color.lightgray);
        bgGray = context.getResources().getColor(R.color.background_gray);
        gray = context.getResources().getColor(R.color.gray);
        density = context.getResources().getDisplayMetrics().density;
        transparent = context.getResources().getColor(R.color.transparent);
        tileBg = context.getResources().getColor(R.color.tileBg);
        tileShadow = context.getResources().getColor(R.color.tileShadow);
        this.startColor = context.getResources().getColor(R.color.chartGreenStart);
        this.endColor = context.getResources().getColor(R.color.chartGreenEnd);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        slicePaint.setAntiAlias(true);
        slicePaint.setDither(true);
        slicePaint.setStyle(Paint.Style.FILL);

        okToDraw = true;
        chartF = new RectF();
        oval = new RectF();
        chartGrayRingWidth = (int) getResources().getDimension(R.dimen.chartGrayRingWidth);
        chartDarkGrayCircle = context.getResources().getColor(R.color.chartDarkGrayCircle);
        chartLightGrayCircle = context.getResources().getColor(R.color.chartLightGrayCircle);
        tabSelectedBg = context.getResources().getColor(R.color.tabSelectedBg);

    }

    /**
     * Label-only tile: values 0 and 0 become 0 and 1 in initView, so a CHART tile shows a full
     * white pie, while an ICON tile shows the title in the Icon view.
     */
    public void initColorTile(int size, String title, String description, Type tileType) {
        init();
        this.tileType = tileType;
        initView(size, 0, 0, 0, 0, title, "", description, "",0.6f, false, false, true);
    }

    /**
     * For CIRCULAR_IMAGE the drawable must be a BitmapDrawable, since drawImageTile casts it; for
     * IMAGE any drawable is stretched over the view.
     */
    public void initImageTile(int size, String description, Drawable tileImage, Type tileType) {
        init();
        this.tileImage = tileImage;
        this.tileType = tileType;
        initView(size, 0, 0, 0, 0, "", "", description, "",0.6f, false, false, true);
    }

    /**
     * Home tile: pie at 0.6 of the available radius, opaque background and default label styling.
     */
    public void initTileHome(int size, float value1, float value2, int startColor, int endColor,
                             String label1, String label2, String desc1, String desc2) {
        init();
        initView(size, value1, value2,startColor, endColor,
                label1, label2, desc1, desc2,0.6f, false, false, true);
    }

    /**
     * Summary tile: no background rectangle and the larger full-size center label in the chart
     * font color.
     */
    public void initTileSummary(int size, float value1, float value2, int startColor, int endColor,
                             String label1, String desc1) {
        init();
        initView(size, value1, value2,startColor, endColor,
                label1, "", desc1, "",0.7f, true, true, true);
    }

    /**
     * Detail tile: transparent background with the pie at 0.8 of the available radius.
     */
    public void initTileDetails(int size, float value1, float value2, int startColor, int endColor,
                                String label1, String desc1) {
        init();
        initView(size, value1, value2,startColor, endColor,
                label1, "", desc1, "",0.8f, true, false, false);
    }

    /**
     * 100 to 0 gives the gradient slice the whole circle, while the incomplete variant below
     * passes 0 to 100 for a full white pie.
     */
    public void initTileDetailsComplete(int size, String label1, String desc1) {
        init();
        initView(size, 100, 0, startColor, endColor, label1, "", desc1, "",0.8f, true, false, false);
    }

    public void initTileDetailsIncomplete(int size, String label1, String desc1) {
        init();
        initView(size, 0, 100, startColor, endColor, label1, "", desc1, "",0.8f, true, false, false);
    }

    /**
     * Both flags are set before initView, which reads them to color the center label; no other
     * init method resets them.
     */
    public void initCircularButton(int size, String label1, String desc1, boolean isSelected) {
        this.isCircularButton = true;
        this.isSelected = isSelected;
        init();
        initView(size, 0, 100, startColor, endColor, label1, "", desc1, "",0.8f, true, false, false);
    }

    /**
     * Normalizes the two values, stores the remaining arguments and pushes the labels into views
     * found through the parent, then sizes the view and asks both it and the parent to redraw.
     */
    public void initView(int size, float value1, float value2, int startColor, int endColor,
                         String centerLabel1, String centerLabel2, String bottomLabel1, String bottomLabel2,
                         float chartFractionSize, boolean isTransparent, boolean isFullSize, boolean hasShadow) {
        this.size = size;

        this.value1 = value1;
        this.value2 = value2;

        // Negative values are clamped to 0. When both arguments are exactly 0, value2 becomes 1,
        // so the pie shows a full white second slice instead of onDraw's zero-total fallback of a
        // full first slice.
        if (value1 < 0) {
            this.value1 = 0;
        }
        if (value2 < 0) {
            this.value2 = 0;
        }
        if ((value1 == 0) && (value2 == 0)) {
            this.value2 = 1;
        }

        this.startColor = startColor;
        this.endColor = endColor;

        this.centerLabel1 = centerLabel1;
        this.bottomLabel1 = bottomLabel1;

        this.centerLabel2 = centerLabel2;
        this.bottomLabel2 = bottomLabel2;

        this.isTransparent = isTransparent;
        this.isFullSize = isFullSize;
        this.hasShadow = hasShadow;
        this.fraction = chartFractionSize;

        // The labels are not children of this view but are looked up by id from the parent, so
        // getParent must not be null here.
        View parent = (View)getParent();

        TextView centerLabel = (TextView)parent.findViewById(R.id.chart_centerLabel);
        Icon tileIcon = (Icon)parent.findViewById(R.id.tile_iconView);
        // ICON tiles put centerLabel1 into the Icon view in white at size 50, in scaled pixels as
        // TextView's default unit, and onDraw draws only the background for them.
        if (tileType == Type.ICON) {
            tileIcon.setText(centerLabel1);
            tileIcon.setTextColor(Color.WHITE);
            tileIcon.setTextSize(50);
            tileIcon.setVisibility(View.VISIBLE);
        }
        else if (centerLabel != null) {
            if (isFullSize) {
                centerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.summaryChartLabelSize));
                centerLabel.setTextColor(context.getResources().getColor(R.color.chartFontColor));
            }
            // Applied after the full-size styling, so for a circular button the selection color
            // wins over the chart font color.
            if (isCircularButton) {
                if (isSelected) {
                    centerLabel.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    centerLabel.setTextColor(context.getResources().getColor(R.color.tabSelectedBg));
                }
            }
            centerLabel.setText(centerLabel1);
        }

        TextView bottomLabel = (TextView)parent.findViewById(R.id.chart_bottomLabel);
        if (bottomLabel != null) {
            if (isFullSize) {
                bottomLabel.setTextColor(context.getResources().getColor(R.color.chartFontColor));
            }
            bottomLabel.setText(bottomLabel1);
        }

        // Set the view to the chart size
        if (size > 0) {
            // Width and height are both set to size, keeping the view square.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            setLayoutParams(params);
        }

        // Refresh the layout.
        parent.invalidate();
        invalidate();
    }

    private void startAnimation(TextView label, String centerLabel1, String centerLabel2) {

        if (centerLabel2 != null && !centerLabel2.isEmpty()) {

            final TextView obj = label;
            ObjectAnimator flipInBottom = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.anim.flip);
            flipInBottom.setTarget(obj);
            flipInBottom.setDuration(2000);

            ValueAnimator loseBeforeAnim = ObjectAnimator.ofFloat(obj, "alpha", 1.0f, 0.0f);
            loseBeforeAnim.setDuration(1000);

            ValueAnimator beforeTextAnim = new ValueAnimator();
            beforeTextAnim.setDuration(0);
            beforeTextAnim.setObjectValues("", centerLabel2);
            beforeTextAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    obj.setText((CharSequence) animation.getAnimatedValue());
                }
            });
            beforeTextAnim.setEvaluator(new TypeEvaluator<CharSequence>() {
                @Override
                public CharSequence evaluate(float fraction, CharSequence startValue, CharSequence endValue) {
                    return endValue;
                }
            });

            ValueAnimator gainBeforeAnim = ObjectAnimator.ofFloat(obj, "alpha", 0.0f, 1.0f);
            gainBeforeAnim.setDuration(1000);

            ObjectAnimator flipOutBottom = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.anim.flip_back);
            flipOutBottom.setTarget(obj);
            flipOutBottom.setDuration(2000);

            ObjectAnimator flipInTop = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.anim.flip);
            flipInTop.setTarget(obj);
            flipInTop.setDuration(2000);

            ValueAnimator loseAfterAnim = ObjectAnimator.ofFloat(obj, "alpha", 1.0f, 0.0f);
            loseAfterAnim.setDuration(1000);

            ValueAnimator afterTextAnim = new ValueAnimator();
            afterTextAnim.setDuration(0);
            afterTextAnim.setObjectValues("", centerLabel1);
            afterTextAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    obj.setText((CharSequence) animation.getAnimatedValue());
                }
            });
            afterTextAnim.setEvaluator(new TypeEvaluator<CharSequence>() {
                @Override
                public CharSequence evaluate(float fraction, CharSequence startValue, CharSequence endValue) {
                    return endValue;
                }
            });

            ValueAnimator gainAfterAnim = ObjectAnimator.ofFloat(obj, "alpha", 0.0f, 1.0f);
            gainAfterAnim.setDuration(1000);

            ObjectAnimator flipOutTop = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.anim.flip_back);
            flipOutTop.setTarget(obj);
            flipOutTop.setDuration(2000);

            final AnimatorSet flipper = new AnimatorSet();

            flipper.play(flipInBottom);
            flipper.play(loseBeforeAnim).after(flipInBottom);
            flipper.play(beforeTextAnim).after(loseBeforeAnim);
            flipper.play(gainBeforeAnim).after(beforeTextAnim);

            flipper.play(flipInTop).after(gainBeforeAnim);
            flipper.play(loseAfterAnim).after(flipInTop);
            flipper.play(afterTextAnim).after(loseAfterAnim);
            flipper.play(gainAfterAnim).after(afterTextAnim);

            flipper.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Start the animation again.
                    flipper.start();
                }
            });

            flipper.start();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        // Set only by init, so drawing is skipped until one of the init* methods has run.
        if (!this.okToDraw) return;

        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();

        // Example: a 200 by 300 canvas gives smallDimension 200, chartSize 100 and, at fraction
        // 0.8, chartRadius 80 around center (100, 150).
        int smallDimension = (viewHeight < viewWidth) ? viewHeight : viewWidth;
        int chartSize = smallDimension / 2;

        // The integer halves are computed before widening to float, so an odd width of 201 puts
        // the center at 100.
        float x = viewWidth/2;
        float y = viewHeight/2;

        chartRadius = (int)(chartSize * fraction);
        chartF.set(x - chartRadius, y - chartRadius, x + chartRadius, y + chartRadius);
        // chartF is 2 * chartRadius wide, so the hole radius is about 0.71 of chartRadius: 160 /
        // 2.8 truncates to 57 for radius 80.
        int donutRadius = (int)(chartF.width()/2.8);

        grayCircleRadius = this.chartRadius + chartGrayRingWidth;
        lightGrayCircleRadius = this.chartRadius + chartGrayRingWidth - 3;

        // The 6 px rounded background is drawn before the type branches, so ICON and image tiles
        // get it too unless the tile is transparent.
        if (!isTransparent) {
            RectF tileF = new RectF();
            tileF.set(0, 0, viewWidth, viewHeight);
            slicePaint.setColor(tileBg);
            canvas.drawRoundRect(tileF, 6, 6, slicePaint);
        }

        if (tileType == Type.ICON) {
            return;
        }
        else if (tileType == Type.IMAGE) {
            // The image is stretched to the view size minus 3 px in width and 4 px in height, not
            // kept at its aspect ratio.
            tileImage.setBounds(0,0,viewWidth - 3, viewHeight - 4);
            tileImage.draw(canvas);
            return;
        }
        else if (tileType == Type.CIRCULAR_IMAGE) {
            RectF imageF = new RectF();
            // The photo radius is 8 px inside the inner ring on devices where MhcUIHelper.isTablet
            // is false, and reaches the inner ring otherwise.
            int temp = lightGrayCircleRadius - 8;
            if (MhcUIHelper.isTablet(context)) {
                temp = lightGrayCircleRadius;
            }
            int radius = temp;
            imageF.set(x - radius, y - radius, x + radius, y + radius);
            drawImageTile(canvas, imageF);
            return;
        }

        // This disk is larger than the pie by chartGrayRingWidth minus 3 px, so the slices drawn
        // over it leave that margin visible as a ring.
        slicePaint.setColor(chartLightGrayCircle);
        path.reset();
        path.addCircle(chartF.centerX(), chartF.centerY(), lightGrayCircleRadius, Path.Direction.CW);
        canvas.drawPath(path, slicePaint);

        // A circular button is this disk alone, filled with the selected or white color; it
        // returns before any slices are drawn.
        if (isCircularButton) {
            if (isSelected) {
                slicePaint.setColor(tabSelectedBg);
            } else {
                slicePaint.setColor(Color.WHITE);
            }
            path.reset();
            path.addCircle(chartF.centerX(), chartF.centerY(), lightGrayCircleRadius, Path.Direction.CW);
            canvas.drawPath(path, slicePaint);
            return;
        }

        //Draw the donuts
        float total = this.value1 + this.value2;

        // Create the gradient
        RadialGradient shader = new RadialGradient(x, y, chartRadius, this.endColor, this.startColor, Shader.TileMode.MIRROR);
        slicePaint.setColor(this.startColor);
        slicePaint.setShader(shader);

        // Canvas angles run clockwise from three o'clock, so 270 is twelve o'clock. Example:
        // values 30 and 70 give sweep1 = 108 and sweep2 = 252, starting at 378. The lineTo to the
        // center turns each arc into a filled wedge.
        float sweep1 = (total > 0) ? (value1 / total * 360) : 360;
        path.reset();
        path.addArc(chartF, 270, sweep1);
        path.lineTo(chartF.centerX(), chartF.centerY());
        canvas.drawPath(path, slicePaint);

        float startSlice2 = 270 + sweep1;
        slicePaint.setColor(Color.WHITE);
        // The shader is removed so the second slice is flat white and so later fills with this
        // shared paint, such as the next background, are not shaded.
        slicePaint.setShader(null);
        path.reset();
        float sweep2 = (total > 0) ? (value2 / total * 360) : 0;
        path.addArc(chartF, startSlice2, sweep2);
        path.lineTo(chartF.centerX(), chartF.centerY());

        canvas.drawPath(path, slicePaint);

        // Draw the donut hole
        slicePaint.setColor(chartLightGrayCircle);
        path.reset();
        path.addCircle(chartF.centerX(), chartF.centerY(), donutRadius, Path.Direction.CW);
        canvas.drawPath(path, slicePaint);


    }


    /**
     * Paints the circle-cropped tile image into imageF, or a plain disk when no bitmap is
     * available, and then strokes the outer and inner rings around it.
     */
    private void drawImageTile(Canvas canvas, RectF imageF) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        // This cast is why tileImage must be a BitmapDrawable for this type.
        Bitmap bitmap = ((BitmapDrawable) tileImage).getBitmap();
        if (bitmap != null) {
            Bitmap circularBitmap = getCroppedBitmap(bitmap);
            // Passing null as the source rectangle scales the whole square crop into imageF.
            canvas.drawBitmap(circularBitmap, null, imageF, paint);
        } else {
            paint.setColor(chartLightGrayCircle);
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, grayCircleRadius, paint);
        }

        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();
        float x = viewWidth/2;
        float y = viewHeight/2;

        // Draw the outer ring
        paint.setStyle(Paint.Style.STROKE);
        // Both rings are 2 px outlines: dark gray at grayCircleRadius and light gray 3 px inside
        // it.
        paint.setStrokeWidth(2.0f);
        paint.setColor(chartDarkGrayCircle);
        path.reset();
        path.addCircle(x, y, grayCircleRadius, Path.Direction.CW);
        canvas.drawPath(path, paint);

        // Draw the inner ring
        paint.setColor(chartLightGrayCircle);
        path.reset();
        path.addCircle(x, y, lightGrayCircleRadius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    /**
     * Takes the top-left square with the shorter side as its edge, because source and destination
     * rectangles are the same. Example: a 400 by 300 bitmap gives a 300 by 300 output from its
     * left part. The square is then masked to a circle.
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap) {

        // Crop to a square and mask it to a circle
        int dimension = bitmap.getWidth();
        if (bitmap.getWidth() > bitmap.getHeight()) {
            dimension = bitmap.getHeight();
        }

        Bitmap output = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, dimension, dimension);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        float radius = dimension/2;
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle already drew opaque pixels, so
        // the circle's color itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
