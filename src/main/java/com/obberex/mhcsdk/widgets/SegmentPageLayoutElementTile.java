/*
 * Draws one segment of a segmented filter bar whose look comes from the FILTER_SEG_BLOCK theme
 * entry. init inflates the tile and builds a selected and a deselected GradientDrawable from theme
 * colors, opacity and corner radius; setFirst and setLast rebuild both so only the outer ends are
 * rounded. For the current selection state, displayState uses an image URL first, then the
 * matching background, and otherwise hides the image view. Images come from local storage or,
 * failing that, a background fetch whose callback sets the drawable later.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.HashMap;

public class SegmentPageLayoutElementTile extends PageLayoutElementTile {

    private static final String TAG = "SegPageLayoutEleTile";

    int deselectedColor;
    String deselectedImageURL;
    int deselectedOpacity;

    int selectedColor;
    String selectedImageURL;
    int selectedOpacity;

    boolean isFirst = false;
    boolean isLast = false;

    /**
     * -1 means no border: getDrawable adds a stroke only when the theme supplied a border color.
     */
    int selectedBorderColor = -1;
    int deselectedBorderColor = -1;

    GradientDrawable selectedBg;
    GradientDrawable deselectedBg;


    public SegmentPageLayoutElementTile(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.lib_ple_seg_tile_layout, this);

        if(rootView != null) {
            tileFrame = (FrameLayout)rootView.findViewById(R.id.tile_frameView);
            centerLabel = (TextView)rootView.findViewById(R.id.textLabelView);
        }

        initBackground();
    }

    @Override
    public void displayState() {
        AspectRatioImageView tileImageView = (AspectRatioImageView)rootView.findViewById(R.id.segImageView);
        tileImageView.setVisibility(VISIBLE);

        // An image URL, even an empty one, takes priority over the background drawable;
        // _setStateImage hides the view for an empty URL.
        if(isSelected()) {
            if (selectedImageURL != null) {
                _setStateImage(selectedImageURL);
            } else if(selectedBg != null) {
                tileImageView.setImageDrawable(selectedBg);
            } else {
                // The view stays hidden until a later state change with an image or background
                // makes it visible again.
                tileImageView.setVisibility(GONE);
            }
        } else {
            if (deselectedImageURL != null) {
                _setStateImage(deselectedImageURL);
            } else if(deselectedBg != null) {
                tileImageView.setImageDrawable(deselectedBg);
            } else {
                tileImageView.setVisibility(GONE);
            }
        } // else


        ThemeManager.styleFilter(this);
    }

    private void _setStateImage(String imageURL) {
        AspectRatioImageView tileImageView = (AspectRatioImageView)rootView.findViewById(R.id.segImageView);

        if(!imageURL.isEmpty()) {
            // A stored copy is shown at once; otherwise the image is fetched and imageLoaded
            // applies it if the fetch succeeds.
            Bitmap bitmap = Utils.loadImageFromStorage(getContext(), imageURL);
            if(bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                tileImageView.setImageDrawable(drawable);
                tileImageView.setAlpha(alpha);

            } else {
                FetchServerSideImage fetcher = new FetchServerSideImage(getContext(), imageURL, null, 0, 0, imageLoaded);
                fetcher.execute((Void)null);
            }
        } else {
            tileImageView.setVisibility(GONE);
        }
    }

    private void initBackground() {
        setAttributesFromTheme();
        selectedBg = getDrawable(true);
        deselectedBg = getDrawable(false);
    }

    private GradientDrawable getDrawable(boolean selected) {
        GradientDrawable bgDrawable = new GradientDrawable();

        bgDrawable.setShape(GradientDrawable.RECTANGLE);

        // Radii go in pairs for top-left, top-right, bottom-right and bottom-left, so the first
        // segment rounds its left corners and the last its right; a tile that is both first and
        // last gets only the left ones.
        if(isFirst) {
            bgDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
        } else if(isLast) {
            bgDrawable.setCornerRadii(new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
        } else {
            bgDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        }

        if (selected) {
            bgDrawable.setColor(selectedColor);
            if(selectedBorderColor != -1)
                bgDrawable.setStroke(1, selectedBorderColor);
            // Theme opacity is a percentage scaled to 0–255 with integer division, so 50 gives
            // 127.
            bgDrawable.setAlpha(selectedOpacity * 255 / 100);
        } else {
            if(deselectedBorderColor != -1)
                bgDrawable.setStroke(1, deselectedBorderColor);
            bgDrawable.setColor(deselectedColor);
            bgDrawable.setAlpha(deselectedOpacity * 255 / 100);

        }

        return bgDrawable;
    }


    @Override
    public void setBackgroundImage() {
        // Let's not do any thing here. Going to override it based upon theme
    }


    public boolean isFirst() {
        return isFirst;
    }

    /**
     * Changing position rebuilds both backgrounds; displayState must run again for the image view
     * to show them.
     */
    public void setFirst(boolean first) {
        isFirst = first;
        initBackground();
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean last) {
        isLast = last;
        initBackground();
    }

    public void setHeight(int height) {
        // Replaces the frame's layout params with full width and the given height in pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        tileFrame.setLayoutParams(params);
        invalidate();
    }

    public void setSelectedImageURL(String selectedImageURL) {
        this.selectedImageURL = selectedImageURL;
    }

    public void setDeselectedImageURL(String deselectedImageURL) {
        this.deselectedImageURL = deselectedImageURL;
    }

    public void setAttributesFromTheme() {
        Theme theme = MhcUser.getInstance().theme;

        // BGCOLOR, CORNER_RADIUS and OPACITY must be present, since a missing key unboxes null and
        // throws a NullPointerException.
        HashMap<String, Integer> element = theme.getElement(Theme.FILTER_SEG_BLOCK);
        deselectedColor = element.get(Theme.BGCOLOR);
        cornerRadius = element.get(Theme.CORNER_RADIUS);
        deselectedOpacity = element.get(Theme.OPACITY);

        if(element.containsKey(Theme.BORDER_COLOR)) {
            deselectedBorderColor = element.get(Theme.BORDER_COLOR);
        }

        // Without a HIGHLIGHTED entry, the selected color and opacity stay 0, so the selected
        // background is fully transparent.
        if(theme.getRawElement(Theme.FILTER_SEG_BLOCK).has(Theme.HIGHLIGHTED)) {
            element = theme.getElement(Theme.FILTER_SEG_BLOCK, Theme.HIGHLIGHTED);
            selectedColor = element.get(Theme.BGCOLOR);
            selectedOpacity = element.get(Theme.OPACITY);

            if(element.containsKey(Theme.BORDER_COLOR)) {
                selectedBorderColor = element.get(Theme.BORDER_COLOR);
            }
        }
    }

    /**
     * A failed fetch leaves the current image in place; the null check covers a tile whose image
     * view is not found.
     */
    FetchServerSideImage.AsyncResponse imageLoaded = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String imageURL, Bitmap bitmap) {
            if(!success) {
                return;
            }

            AspectRatioImageView tileImageView = (AspectRatioImageView)rootView.findViewById(R.id.segImageView);

            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);

            if(tileImageView != null) {
                tileImageView.setImageDrawable(drawable);
                tileImageView.setAlpha(alpha);
            }
        }
    };
}
