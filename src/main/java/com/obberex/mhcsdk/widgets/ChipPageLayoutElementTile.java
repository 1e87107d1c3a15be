/*
 * A filter chip tile that inflates its own layout into itself and shows an optional image above
 * its label, chosen by its selected state. Callers set a URL and a dp size for each state through
 * the setters before displayState runs. displayState picks the pair that matches isSelected, then
 * sizes and loads the image or hides it, and then calls ThemeManager.styleFilter to restyle the
 * chip. toPx converts dp with the density from MhcUser and turns zero or a negative value into
 * wrap-content. getFilterHeight measures the frame without limits and returns its natural height,
 * and setHeight fixes the frame's height in pixels.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ThemeManager;

/**
 * One chip of a chip filter: an optional state image above the label. Colours, border, corners
 * and padding come from ThemeManager.styleFilter; sizes given in dp.
 */
public class ChipPageLayoutElementTile extends PageLayoutElementTile {

    private static final String TAG = "ChipPageLayoutEleTile";

    String selectedImageURL;
    int selectedImageWidth;
    int selectedImageHeight;

    String deselectedImageURL;
    int deselectedImageWidth;
    int deselectedImageHeight;

    public ChipPageLayoutElementTile(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With the tile as root the layout is attached to the tile, so rootView is the tile itself
        // and the frame and label are looked up inside it.
        rootView = inflater.inflate(R.layout.lib_ple_chip_tile_layout, this);

        if(rootView != null) {
            tileFrame = (FrameLayout)rootView.findViewById(R.id.tile_frameView);
            centerLabel = (TextView)rootView.findViewById(R.id.textLabelView);
        }
    }

    /**
     * Shows the image of the current state (hidden when that state has none), then restyles the
     * chip for the state.
     */
    @Override
    public void displayState() {
        // Looked up again on every call, not kept in a field.
        AspectRatioImageView chipImageView = (AspectRatioImageView)rootView.findViewById(R.id.chipImageView);

        // Image settings are kept apart for each state; a null or empty URL hides the image view.
        String imageURL = isSelected() ? selectedImageURL : deselectedImageURL;
        if (imageURL != null && !imageURL.isEmpty()) {
            int width = isSelected() ? selectedImageWidth : deselectedImageWidth;
            int height = isSelected() ? selectedImageHeight : deselectedImageHeight;
            // A size of 0 is left to the image's aspect ratio.
            ViewGroup.LayoutParams lp = chipImageView.getLayoutParams();
            lp.width = toPx(width);
            lp.height = toPx(height);
            chipImageView.setLayoutParams(lp);
            // The dp values, not the pixel sizes, are passed to the loader.
            _loadImage(chipImageView, imageURL, width, height);
            chipImageView.setVisibility(VISIBLE);
        } else {
            chipImageView.setVisibility(GONE);
        }

        // Styling runs after the image step in both branches.
        ThemeManager.styleFilter(this);
    }

    private int toPx(int dp) {
        // E.g. with density 2.0, 24 dp gives 48 px, while 0 gives WRAP_CONTENT.
        if (dp <= 0) return ViewGroup.LayoutParams.WRAP_CONTENT;
        return (int) (MhcUser.getInstance().getDeviceDensity() * dp);
    }

    /** Minimum chip width, in dp. */
    public void setChipWidth(int chipWidth) {
        // Only a minimum; content can still make the frame wider.
        tileFrame.setMinimumWidth(toPx(chipWidth));
    }

    /** Height the chip needs for its current content, in px. */
    public int getFilterHeight() {
        // UNSPECIFIED in both directions lets the frame take its natural size whatever its parent
        // allows, so the result follows the chip's current content and styling.
        tileFrame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return tileFrame.getMeasuredHeight();
    }

    public void setHeight(int height) {
        // The height is in pixels, unlike the dp setters; the width always matches the parent, and
        // any earlier params, margins included, are replaced.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        tileFrame.setLayoutParams(params);
        invalidate();
    }

    public void setSelectedImageURL(String selectedImageURL) {
        this.selectedImageURL = selectedImageURL;
    }

    public void setSelectedImageWidth(int selectedImageWidth) {
        this.selectedImageWidth = selectedImageWidth;
    }

    public void setSelectedImageHeight(int selectedImageHeight) {
        this.selectedImageHeight = selectedImageHeight;
    }

    public void setDeselectedImageURL(String deselectedImageURL) {
        this.deselectedImageURL = deselectedImageURL;
    }

    public void setDeselectedImageWidth(int deselectedImageWidth) {
        this.deselectedImageWidth = deselectedImageWidth;
    }

    public void setDeselectedImageHeight(int deselectedImageHeight) {
        this.deselectedImageHeight = deselectedImageHeight;
    }
}
