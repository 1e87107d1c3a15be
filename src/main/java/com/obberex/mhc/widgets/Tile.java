/*
 * Builds a square tile from an inflated layout that holds a circular progress chart, top, center
 * and bottom text labels, an icon label and image views, and styles these parts from theme JSON
 * and from its own fields. Callers are expected to call setSize first, because the chart, label
 * and circular image methods all scale their geometry by this.size. The corner, border, colour,
 * image URL and opacity setters only store values; styleBackground and _setImage read them later,
 * so they must be set before those calls. styleBackground shows a stored image, starts a fetch
 * whose callback shows the image when it arrives, or paints a rounded colour background.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.CircularImage;
import com.obberex.mhcsdk.widgets.Icon;
import com.obberex.mhcsdk.widgets.RoundedCornerImageView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class implements the MHC Tile view.
 */
public class Tile extends RelativeLayout {
    private static final String TAG = "Tile";

    /**
     * Inflating with this as root attaches the layout to the tile and returns the tile itself, so
     * all lookups search the tile's own children.
     */
    View rootView;
    /**
     * Side length of the square tile, stored by setSize; it stays 0 until then, which makes every
     * size-scaled margin and offset 0.
     */
    int size;
    /**
     * Alpha from 0 to 255 derived from opacity; it stays fully opaque until setOpacity is called,
     * even though opacity starts at 0.
     */
    int alpha = 255;

    /**
     * Keys that styleLabel compares with equals to choose which label to style.
     */
    public static String CENTER_LABEL = "center";
    public static String BOTTOM_LABEL = "bottom";
    public static String TOP_LABEL = "top";
    public static String ICON_LABEL = "icon";

    CircularProgressBar chart;
    TextView centerLabel;
    TextView bottomLabel;
    TextView topLabel;
    TextView iconLabel;


    /**
     * Styling values read by _setImage and styleBackground; a borderColor of 0 means no stroke on
     * the colour background.
     */
    int cornerRadius = 0;
    int borderColor = 0;
    int bgColor = 0;
    /**
     * An empty URL makes styleBackground paint bgColor instead of an image.
     */
    String bgImageURL = "";
    /**
     * Opacity as a percentage, kept only for getOpacity; alpha holds the value actually applied.
     */
    int opacity = 0;

    public Tile(Context context) {
        super(context);
        init(context);
    }

    public Tile(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Tile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        rootView = mInflater.inflate(R.layout.tile_layout, this);
        if (rootView != null) {
            chart = (CircularProgressBar) rootView.findViewById(R.id.control);
            centerLabel = (TextView) rootView.findViewById(R.id.tile_centerLabel);
            bottomLabel = (TextView) rootView.findViewById(R.id.tile_bottomLabel);
            topLabel = (TextView) rootView.findViewById(R.id.tile_topLabel);
            iconLabel = (TextView) rootView.findViewById(R.id.tile_iconView);
        }
        MhcUIHelper.addTouchFeedback(this);
    }

    /**
     * Called to initialize a chart
     */
    public void initChartTile(int dataRatio, int color, int inactiveColor, int borderColor, float sizeRatio, float thicknessRatio, float xOffset, float yOffset) {

        // Float equality maps only the exact values 0.05f and 0.15f; any other ratio, 0.1f
        // included, uses the 10 percent thickness.
        int thicknessRatio_value = CircularProgressBar.THICKNESS_RATIO_10;
        if (thicknessRatio == 0.05f) {
            thicknessRatio_value = CircularProgressBar.THICKNESS_RATIO_5;
        } else if (thicknessRatio == 0.15f) {
            thicknessRatio_value = CircularProgressBar.THICKNESS_RATIO_15;
        }
        chart.setThicknessRatio(thicknessRatio_value);
        chart.setSize(this.size, sizeRatio);

        int chartSize = this.size;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chart.getLayoutParams();
        // Offsets are fractions of the tile size: with size 200, yOffset 0.1 gives topMargin -20,
        // which shifts the chart up, and xOffset 0.05 gives leftMargin 10. The cast requires the
        // chart's parent to be a FrameLayout.
        params.topMargin = (int) (-1 * chartSize * yOffset);
        params.leftMargin = (int) (chartSize * xOffset);

        chart.setProgress(dataRatio);
        chart.setProgressBarColor(color);
        chart.setBackgroundBarColor(inactiveColor);
        chart.setBorderColor(borderColor);
        chart.setVisibility(VISIBLE);
    }


    /**
     * Called to initialize a tile icon
     */
    public void styleIcon(JSONObject tileDetails, String icon) {
        // This id is the same one init stored in iconLabel, so styleLabel with ICON_LABEL styles
        // this same view.
        Icon iView = (Icon) rootView.findViewById(R.id.tile_iconView);
        iView.setVisibility(VISIBLE);
        // Hides the center label so that the icon takes the center of the tile.
        centerLabel.setVisibility(GONE);
        iView.setText(icon);
        styleLabel(tileDetails, ICON_LABEL);
    }


    /**
     * Shared by initImageTile, styleBackground and the fetch callback; it applies the current
     * cornerRadius and a border tinted with the current alpha.
     */
    private void _setImage(RoundedCornerImageView view, Drawable img) {
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setCornerRadius(cornerRadius);
        view.setBorderColor(MhcThemeManager.getAlphaColor(borderColor, alpha));
        view.setImageDrawable(img);
        view.setVisibility(VISIBLE);
    }

    /**
     * Called to initialize a tile image
     */
    public void initImageTile(Drawable img) {
        RoundedCornerImageView view = (RoundedCornerImageView) rootView.findViewById(R.id.tile_image);
        _setImage(view, img);
    }

    /**
     * Called to initialize a circular tile image
     */
    public void initCircularImageTile(Drawable img) {
        CircularImage ci = (CircularImage) rootView.findViewById(R.id.tile_circularImg);
        // Passes this.size so that the circular image matches the tile's side.
        ci.initImageTile(this.size, img);
        ci.setVisibility(VISIBLE);
    }

    /**
     * Called to set the size of the tile
     */
    public void setSize(int size) {
        this.size = size;
        // The cast requires the tile to sit inside a LinearLayout with layout params already set;
        // width and height both become size, which keeps the tile square.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
        params.height = size;
        params.width = size;
        this.setLayoutParams(params);
        this.invalidate();

        // Set tile chart parameters
        chart.setSize(size);
    }

    /**
     * Called to set the opacity for the view
     *
     * @param opacity value between 0 and 100
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
        // Integer math truncates: opacity 50 gives 12750 / 100 = 127, and 100 gives 255.
        alpha = (opacity * 255) / 100;
    }

    /**
     * Called to style the tile
     */
    public void styleBackground() {
        if (!bgImageURL.isEmpty()) {

            // Check if we have already downloaded the image
            Bitmap img = MhcUtils.loadImageFromStorage(this.getContext(), bgImageURL);
            // A stored copy is shown at once; otherwise a fetch is started with the tile size, and
            // the delegate shows the bitmap when the fetch finishes.
            if (img != null) {
                Drawable d = new BitmapDrawable(this.getContext().getResources(), img);
                RoundedCornerImageView view = (RoundedCornerImageView) rootView.findViewById(R.id.tile_bgimage);
                _setImage(view, d);
                view.setAlpha(alpha);
            } else {
                (new FetchServerSideImage(this.getContext(), bgImageURL, null, this.size, 0, delegate)).execute((Void) null);
            }
        } else {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // GradientDrawable takes an x and y radius for each of the four corners, so the same
            // radius appears eight times.
            gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
            gradientDrawable.setColor(bgColor);
            // The border is 2 pixels wide.
            if (borderColor != 0) {
                gradientDrawable.setStroke(2, borderColor);
            }
            // setBackground exists only from API 16; earlier versions need setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                setBackground(gradientDrawable);
            } else {
                setBackgroundDrawable(gradientDrawable);
            }
            // Applies the tile alpha to the drawable that was just set.
            getBackground().setAlpha(alpha);
        }
    }

    /**
     * Called to style the label attributes
     */
    public void styleLabel(JSONObject tileDetails, String whichLabel) {
        // If whichLabel matches no key, these defaults leave topLabel selected with left gravity
        // and an empty JSON key.
        int gravity = Gravity.LEFT;
        String textAlign = "center";
        HashMap<String, Integer> attr = new HashMap<>();
        Theme theme = MhcUser.getInstance().theme;
        String textObjectName = "";
        TextView selectedLabel = topLabel;

        if (whichLabel.equals(TOP_LABEL)) {
            gravity = Gravity.TOP;
            selectedLabel = topLabel;
            textAlign = MhcUtils.parseJSON(tileDetails, "topTextAlignment", "center");
            textObjectName = "topText";
        } else if (whichLabel.equals(CENTER_LABEL)) {
            gravity = Gravity.CENTER_VERTICAL;
            selectedLabel = centerLabel;
            textAlign = MhcUtils.parseJSON(tileDetails, "centerTextAlignment", "center");
            textObjectName = "centerText";
        } else if (whichLabel.equals(BOTTOM_LABEL)) {
            gravity = Gravity.BOTTOM;
            selectedLabel = bottomLabel;
            textAlign = MhcUtils.parseJSON(tileDetails, "bottomTextAlignment", "center");
            textObjectName = "bottomText";
        } else if (whichLabel.equals(ICON_LABEL)) {
            gravity = Gravity.CENTER_VERTICAL;
            selectedLabel = iconLabel;
            textAlign = MhcUtils.parseJSON(tileDetails, "iconTextAlignment", "center");
            textObjectName = "iconText";
        }

        // A missing text object, or any other failure, leaves attr as an empty map, so no font
        // attributes are applied.
        try {
            attr = theme._loadAttributes(tileDetails.getJSONObject(textObjectName));
        } catch (Exception e) {
        }

        MhcThemeManager._applyFontAttributes(selectedLabel, attr);
        selectedLabel.setGravity(gravity);
        // Fresh params replace whatever the label had, placing it full width at the chosen
        // vertical gravity.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);

        selectedLabel.setLayoutParams(params);
        // Measuring with UNSPECIFIED specs gives the label's natural text width, used to centre or
        // right-align it by margin.
        selectedLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int textWidth = selectedLabel.getMeasuredWidth();

        // With size 200 and text width 80, "center" gives a margin of 60 and "right" gives 120;
        // any other alignment keeps 0 (left). Text wider than the tile makes the margin negative,
        // and it is then clamped to 0.
        int margin = 0;
        if (textAlign.equals("center")) {
            margin = (this.size - textWidth) / 2;
        } else if (textAlign.equals("right")) {
            margin = this.size - textWidth;
        }
        if (margin < 0) {
            margin = 0;
        }

        // Offsets are fractions of size and are parsed with Float.valueOf, which throws on a
        // non-numeric value: with size 200, an x offset of 0.1 adds 20 to the left margin and a y
        // offset of 0.05 gives topMargin -10, moving the label up. The bottom branch uses a
        // positive bottomMargin, which also moves the label up. Center and icon labels share the
        // center offsets.
        if (whichLabel.equals(TOP_LABEL)) {
            // Apply the configured text offsets
            int x = (int) (this.size * Float.valueOf(MhcUtils.parseJSON(tileDetails, Theme.TOPTEXT_X_OFFSET, "0")));
            int y = (int) (this.size * Float.valueOf(MhcUtils.parseJSON(tileDetails, Theme.TOPTEXT_Y_OFFSET, "0")));
            params.leftMargin = margin + x;
            params.topMargin = -1 * y;
        } else if (whichLabel.equals(BOTTOM_LABEL)) {
            // Apply the configured text offsets
            int x = (int) (this.size * Float.valueOf(MhcUtils.parseJSON(tileDetails, Theme.BOTTOMTEXT_X_OFFSET, "0")));
            int y = (int) (this.size * Float.valueOf(MhcUtils.parseJSON(tileDetails, Theme.BOTTOMTEXT_Y_OFFSET, "0")));
            params.leftMargin = margin + x;
            params.bottomMargin = y;
        } else {
            // Apply the configured text offsets
            int x = (int) (this.size * Float.valueOf(MhcUtils.parseJSON(tileDetails, Theme.CENTER_X_OFFSET, "0")));
            int y = (int) (this.size * Float.valueOf(MhcUtils.parseJSON(tileDetails, Theme.CENTER_Y_OFFSET, "0")));
            params.leftMargin = margin + x;
            params.topMargin = -1 * y;
        }
    }

    public void setTopText(String text) {
        this.topLabel.setText(text);
    }

    public void setCenterText(String text) {
        this.centerLabel.setText(text);
    }

    public void setBottomText(String text) {
        this.bottomLabel.setText(text);
    }

    public void setTopTextColor(int color) {
        this.topLabel.setTextColor(color);
    }

    public void setCenterTextColor(int color) {
        this.centerLabel.setTextColor(color);
    }

    public void setBottomTextColor(int color) {
        this.bottomLabel.setTextColor(color);
    }

    /**
     * TextView.setTextSize with one argument reads the value as scaled pixels; the other two size
     * setters below do the same.
     */
    public void setTopTextSize(int size) {
        this.topLabel.setTextSize(size);
    }

    public void setCenterTextSize(int size) {
        this.centerLabel.setTextSize(size);
    }

    public void setBottomTextSize(int size) {
        this.bottomLabel.setTextSize(size);
    }

    public TextView getTopLabel() {
        return topLabel;
    }

    public TextView getCenterLabel() {
        return centerLabel;
    }

    public TextView getBottomLabel() {
        return bottomLabel;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Takes effect only on the next styleBackground or image call.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public String getBgImageURL() {
        return bgImageURL;
    }

    /**
     * Must not be null, because styleBackground calls isEmpty on it.
     */
    public void setBgImageURL(String bgImageURL) {
        this.bgImageURL = bgImageURL;
    }

    public int getOpacity() {
        return opacity;
    }

    /**
     * Called when a background fetch started by styleBackground finishes. A failed fetch leaves
     * the background unchanged, and a successful one is shown with the current corner, border and
     * alpha settings.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {

        @Override
        public void processFinish(boolean ok, String info, Bitmap img) {
            RoundedCornerImageView view = (RoundedCornerImageView) rootView.findViewById(R.id.tile_bgimage);
            if (!ok) {
                return;
            }
            BitmapDrawable d = new BitmapDrawable(getContext().getResources(), img);

            if (view != null) {
                _setImage(view, d);
                view.setAlpha(alpha);
            }
        }
    };

}
