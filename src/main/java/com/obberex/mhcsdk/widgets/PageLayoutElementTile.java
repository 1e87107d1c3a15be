/*
 * A square tile view that inflates a shared layout, shows a centre label, and can show a
 * background image plus leading and trailing icons or images. Callers first store style values
 * (corner radius, border colour, opacity, background URL, icon names, image URLs) through plain
 * setters, which only save them. The visuals are applied later by setSize, setBackgroundImage,
 * initImageTile and displayState. Selection lives in the selected flag, which toggleState and
 * setSelected change before displayState redraws the icons. A background image comes from local
 * storage when present; otherwise an asynchronous FetchServerSideImage fills the view through the
 * delegate callback when it finishes.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;

import java.util.HashMap;

public class PageLayoutElementTile extends RelativeLayout {
    private static final String TAG = "PageLayoutElementTile";

    public FrameLayout tileFrame;
    TextView centerLabel;
    View rootView;

    // style attributes
    int alpha = 255;
    /**
     * Applied to image views only inside _setImage, so a change reaches an image only if it is
     * made before that image is set.
     */
    int cornerRadius = 0;
    int  borderColor = 0;
    int bgColor = 0;
    String bgImageURL = "";
    /**
     * Treated by setOpacity as a percentage; the derived 0–255 value is kept in alpha, which the
     * image calls read.
     */
    int opacity = 0;
    boolean selected = false;
    String itemID = "";
    /**
     * Decides in init which label view becomes centerLabel and whether the list item block is
     * shown; only the boolean constructor sets it, and it does so before init runs.
     */
    boolean isSelectionListItem = false;
    String tileType = DEFAULT_TYPE;

    public static String DEFAULT_TYPE = "default";
    public static String SEGMENT_TYPE = "segment";
    public static String CHIP_TYPE = "chip";
    
    int leadingSelectedImageWidth;
    int leadingSelectedImageHeight;
    int leadingDeselectedImageWidth;
    int leadingDeselectedImageHeight;

    int trailingSelectedImageWidth;
    int trailingSelectedImageHeight;
    int trailingDeselectedImageWidth;
    int trailingDeselectedImageHeight;

    String leadingSelectedIcon;
    String leadingDeselectedIcon;
    String trailingSelectedIcon;
    String trailingDeselectedIcon;
    String leadingSelectedImageURL;
    String leadingDeselectedImageURL;
    String trailingSelectedImageURL;
    String trailingDeselectedImageURL;

    String internalValue;

    /**
     * Tile edge in pixels as last passed to setSize. It is also the requested width for background
     * fetches and the value passed to CircularImage.initImageTile, and it stays 0 until setSize is
     * called.
     */
    int size;

    // callback for the background image fetched from the server
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String imageName, Bitmap myBitmap) {

            // The view is looked up when the fetch completes, and a failed fetch leaves it as it
            // was. alpha is read at this point, so an opacity change made while the fetch was
            // running is used.
            RoundedCornerImageView bgImageView = (RoundedCornerImageView) rootView.findViewById(R.id.tile_bgimage);
            if (!success) return;

            Drawable drw = new BitmapDrawable(getContext().getResources(), myBitmap);
            if (bgImageView != null) {
                _setImage(bgImageView, drw);
                bgImageView.setAlpha(alpha);
            }
        }
    };
    
    public PageLayoutElementTile(Context context) {
        super(context);
        init(context);
    }

    public PageLayoutElementTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageLayoutElementTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The flag is stored before init because init reads it to choose between the list-item label
     * and the plain centre label; setting it after init would not change which views are used.
     */
    public PageLayoutElementTile(Context context, boolean isSelectionListItem) {
        super(context);
        this.isSelectionListItem = isSelectionListItem;
        init(context);
    }

    /**
     * Copies the tile's current corner radius and border colour onto the image view, with the
     * border colour given the tile alpha through ThemeManager.getAlphaColor. setCornerRadius,
     * setBorderColor and setOpacity therefore have to run before any call that reaches here.
     */
    protected void _setImage(RoundedCornerImageView bgImageView, Drawable image) {
        bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgImageView.setCornerRadius(cornerRadius);
        int alphaColor = ThemeManager.getAlphaColor(this.borderColor, alpha);
        bgImageView.setBorderColor(alphaColor);

        bgImageView.setImageDrawable(image);
        bgImageView.setVisibility(VISIBLE);
    }

    protected void init(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this tile as parent, the layout's views become children of this RelativeLayout, and
        // rootView is the tile itself.
        rootView = inflater.inflate(R.layout.lib_ple_tile_layout, this);
        if (rootView != null) {
            tileFrame = (FrameLayout)rootView.findViewById(R.id.tile_frameView);
            // List items use listItemLabelView and show the item block; other tiles use
            // tile_centerLabel and hide the block entirely.
            if (this.isSelectionListItem) {
                centerLabel = (TextView)rootView.findViewById(R.id.listItemLabelView);
                View itemBlockView = rootView.findViewById(R.id.listItemBlockView);
                itemBlockView.setVisibility(View.VISIBLE);
            } else {
                this.centerLabel = (TextView) rootView.findViewById(R.id.tile_centerLabel);
                View itemBlockView = rootView.findViewById(R.id.listItemBlockView);
                itemBlockView.setVisibility(View.GONE);
            }
            // Whichever label was chosen is made visible; setCenterText and the colour and size
            // setters all act on this one view.
            centerLabel.setVisibility(View.VISIBLE);            
        }

        UIHelper.addTouchFeedback(this);
    }

    public void initImageTile(Drawable image) {
        // Shows the drawable in the square image view with the same corner and border styling as
        // the background.
        RoundedCornerImageView squareImg = rootView.findViewById(R.id.tile_image);
        _setImage(squareImg, image);
    }
    
    public void initCircularImageTile(Drawable image) {
        CircularImage circularImg = rootView.findViewById(R.id.tile_circularImg);
        // Uses the size field, so setSize must come first or the circular image is given 0.
        circularImg.initImageTile(size, image);
        circularImg.setVisibility(View.VISIBLE);
    }
    
    public void setSize(int size) {
        this.size = size;

        // The tile must already have LinearLayout.LayoutParams, as it does once added to a
        // LinearLayout, or this cast fails.
        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams)getLayoutParams();
        rl.height = size;
        rl.width = size;
        this.setLayoutParams(rl);

        // resize the frame
        RelativeLayout.LayoutParams tileFrameLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, size);
        // The frame spans the tile's width and is exactly size tall; for example, size 300 gives a
        // 300px-tall frame inside a 300x300 tile.
        tileFrame.setLayoutParams(tileFrameLP);

        invalidate();
    }

    /**
     * Keeps the tile's own size but replaces the frame params with a square of chipHeight scaled
     * by device density, centred in the tile; whichever of setSize and setChipSize runs last sets
     * the frame.
     */
    public void setChipSize(int chipHeight) {
        double density = MhcUser.getInstance().getDeviceDensity();
        // The cast applies to the product, so density 2.75 with height 32 gives 88.
        int chipHeightFinal = (int)(density * chipHeight);
        
        RelativeLayout.LayoutParams tileFrameLP = new RelativeLayout.LayoutParams(
                chipHeightFinal, chipHeightFinal); // height, width
        
        tileFrameLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        tileFrame.setLayoutParams(tileFrameLP);

        invalidate();
    }
    
    public void setOpacity(int opacity) {
        this.opacity = opacity;
        // Integer arithmetic truncates: 50 gives 12750 / 100 = 127, and 100 gives 255. No view
        // changes here; only images set afterwards pick up the new alpha.
        this.alpha = 255 * this.opacity / 100;
    }
    
    /**
     * Reads the theme entry named by passedStyleName, and a missing entry means no shadow. A
     * selected tile uses the highlighted variant of the same style instead. The result is true
     * only for a SHADOW_ELEVATION above 0, and a missing key counts as 0.
     */
    public boolean hasShadow(String passedStyleName) {
        Theme theme = MhcUser.getInstance().theme;

        String styleName = passedStyleName;
        HashMap<String, Integer> style = theme.getElement(styleName);
        if (style == null) return false;
        
        if (isSelected()) {
            styleName = passedStyleName;
            style = theme.getElement(styleName, Theme.HIGHLIGHTED);
        } 
        
        int iElev = 0;
        if (style.containsKey(Theme.SHADOW_ELEVATION)) {
            iElev = style.get(Theme.SHADOW_ELEVATION);
        }
        
        return (iElev > 0);
    }
    
    public void setBackgroundImage() {
        RoundedCornerImageView bgImageView = (RoundedCornerImageView) rootView.findViewById(R.id.tile_bgimage);
            
        // An empty URL hides the background view. The field starts as an empty string, and a null
        // set through setBgImageURL would throw here.
        if (!bgImageURL.isEmpty()) {
            // A copy already in local storage is shown at once; otherwise the image arrives later
            // through the delegate field.
            Bitmap myBitmap = Utils.loadImageFromStorage(getContext(), bgImageURL);
            if (myBitmap != null) {
                Drawable drw = new BitmapDrawable(getContext().getResources(), myBitmap);
                this._setImage(bgImageView, drw);
                bgImageView.setAlpha(alpha);
            } else {
                // The tile size set by setSize is passed as the requested width, and 0 as the
                // requested height.
                int reqWidthPx = size;
                int reqHeightPx = 0;

                // Returns before the image is loaded, and the background view keeps its previous
                // state until delegate.processFinish runs.
                new FetchServerSideImage(this.getContext(), bgImageURL,
                        null,
                        reqWidthPx,
                        reqHeightPx,
                        delegate).execute((Void) null);
            }
        } else {
            bgImageView.setVisibility(View.GONE);
        }
    }
    
    public void toggleState() {
        selected = !selected;
        displayState();
    }
    
    /**
     * For each side the icon name wins over the image URL. An icon shows the icon view and hides
     * the image; a URL alone shows the image view, whose picture this method does not set; neither
     * hides both. The selected flag picks which set of names and URLs is read.
     */
    public void displayState() {
        AspectRatioImageView leadingImageView = rootView.findViewById(R.id.leadingImageView);
        Icon leadingIconView = rootView.findViewById(R.id.leadingIconView);

        AspectRatioImageView trailingImageView = rootView.findViewById(R.id.trailingImageView);
        Icon trailingIconView = rootView.findViewById(R.id.trailingIconView);

        if (isSelected()) {
            if (leadingSelectedIcon != null) {
                ThemeManager.setIcon(leadingIconView, leadingSelectedIcon);
                leadingIconView.setVisibility(View.VISIBLE);
                leadingImageView.setVisibility(View.GONE);
            } else if (leadingSelectedImageURL != null) {
                leadingIconView.setVisibility(View.GONE);
                leadingImageView.setVisibility(View.VISIBLE);
            } else {
                leadingImageView.setVisibility(View.GONE);
                leadingIconView.setVisibility(View.GONE);
            }
            
            if (trailingSelectedIcon != null) {
                ThemeManager.setIcon(trailingIconView, trailingSelectedIcon);
                trailingIconView.setVisibility(View.VISIBLE);
                trailingImageView.setVisibility(View.GONE);
            } else if (trailingSelectedImageURL != null) {
                trailingIconView.setVisibility(View.GONE);
                trailingImageView.setVisibility(View.VISIBLE);
            } else {
                trailingImageView.setVisibility(View.GONE);
                trailingIconView.setVisibility(View.GONE);
            }
        } else {
            if (leadingDeselectedIcon != null) {
                ThemeManager.setIcon(leadingIconView, leadingDeselectedIcon);
                leadingIconView.setVisibility(View.VISIBLE);
                leadingImageView.setVisibility(View.GONE);
            } else if (leadingDeselectedImageURL != null) {
                leadingIconView.setVisibility(View.GONE);
                leadingImageView.setVisibility(View.VISIBLE);
            }  else {
                leadingImageView.setVisibility(View.GONE);
                leadingIconView.setVisibility(View.GONE);
            }
            if (trailingDeselectedIcon != null) {
                ThemeManager.setIcon(trailingIconView, trailingDeselectedIcon);
                trailingIconView.setVisibility(View.VISIBLE);
                trailingImageView.setVisibility(View.GONE);
            } else if (trailingDeselectedImageURL != null) {
                trailingIconView.setVisibility(View.GONE);
                trailingImageView.setVisibility(View.VISIBLE);
            } else {
                trailingImageView.setVisibility(View.GONE);
                trailingIconView.setVisibility(View.GONE);
            }
        }
        // Runs on every state change so the item block styling follows the current selection.
        ThemeManager.styleSelectionItemBlock(this, this.isSelectionListItem);          
    }
    
    public void setCenterText(String strText) {
        this.centerLabel.setText(strText);
        // The content description is the text plus " button"; for example, "Save" gives "Save
        // button". A later setAccessibilityText replaces it, and a later setCenterText replaces
        // that in turn.
        this.setContentDescription(strText + " button");
    }
    
    public void setCenterTextColor(int textColor) {
        this.centerLabel.setTextColor(textColor);
    }

    public void setCenterTextSize(int textSize) {
        this.centerLabel.setTextSize(textSize);
    }

    public TextView getCenterLabel() {return this.centerLabel;}

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public int getBorderColor() {return borderColor;}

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

    public void setBgImageURL(String bgImageURL) {
        this.bgImageURL = bgImageURL;
    }

    public int getOpacity() {
        return opacity;
    }
    
    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean isSelected) {
        // Redraws even when the value is unchanged.
        this.selected = isSelected;
        displayState();
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public void setLeadingSelectedImageWidth(int leadingSelectedImageWidth) {
        this.leadingSelectedImageWidth = leadingSelectedImageWidth;
    }

    public void setLeadingSelectedImageHeight(int leadingSelectedImageHeight) {
        this.leadingSelectedImageHeight = leadingSelectedImageHeight;
    }

    public void setLeadingDeselectedImageWidth(int leadingDeselectedImageWidth) {
        this.leadingDeselectedImageWidth = leadingDeselectedImageWidth;
    }

    public void setLeadingDeselectedImageHeight(int leadingDeselectedImageHeight) {
        this.leadingDeselectedImageHeight = leadingDeselectedImageHeight;
    }

    public void setTrailingSelectedImageWidth(int trailingSelectedImageWidth) {
        this.trailingSelectedImageWidth = trailingSelectedImageWidth;
    }

    public void setTrailingSelectedImageHeight(int trailingSelectedImageHeight) {
        this.trailingSelectedImageHeight = trailingSelectedImageHeight;
    }

    public void setTrailingDeselectedImageWidth(int trailingDeselectedImageWidth) {
        this.trailingDeselectedImageWidth = trailingDeselectedImageWidth;
    }

    public void setTrailingDeselectedImageHeight(int trailingDeselectedImageHeight) {
        this.trailingDeselectedImageHeight = trailingDeselectedImageHeight;
    }

    public void setLeadingSelectedIcon(String leadingSelectedIcon) {
        this.leadingSelectedIcon = leadingSelectedIcon;
    }

    public void setLeadingDeselectedIcon(String leadingDeselectedIcon) {
        this.leadingDeselectedIcon = leadingDeselectedIcon;
    }

    public void setTrailingSelectedIcon(String trailingSelectedIcon) {
        this.trailingSelectedIcon = trailingSelectedIcon;
    }

    public void setTrailingDeselectedIcon(String trailingDeselectedIcon) {
        this.trailingDeselectedIcon = trailingDeselectedIcon;
    }

    public void setLeadingSelectedImageURL(String leadingSelectedImageURL) {
        this.leadingSelectedImageURL = leadingSelectedImageURL;
    }

    public void setLeadingDeselectedImageURL(String leadingDeselectedImageURL) {
        this.leadingDeselectedImageURL = leadingDeselectedImageURL;
    }

    public void setTrailingSelectedImageURL(String trailingSelectedImageURL) {
        this.trailingSelectedImageURL = trailingSelectedImageURL;
    }

    public void setTrailingDeselectedImageURL(String trailingDeselectedImageURL) {
        this.trailingDeselectedImageURL = trailingDeselectedImageURL;
    }

    public String getInternalValue() {
        return internalValue;
    }

    public void setInternalValue(String internalValue) { this.internalValue = internalValue;}

    public void setTileType(String tileType) {
        this.tileType = tileType;
    }

    public String getTileType() {
        return this.tileType;
    }

    /**
     * Gets a bitmap in one of three ways: a data: URI is decoded inline, a stored image is read
     * from local storage, and anything else is fetched asynchronously. imgURL must not be null,
     * since startsWith is called on it.
     */
    protected void _loadImage(AspectRatioImageView imgView, String imgURL, int width, int height) {
        Bitmap myBitmap = null;
        double density = MhcUser.getInstance().getDeviceDensity();

        if (imgURL.startsWith("data:")) { // data uri
            myBitmap = Utils.getImageFromDataURI(imgURL);
        } else {
            myBitmap = Utils.loadImageFromStorage(getContext(), imgURL);
            if (myBitmap == null) {
                // delegate callback
                FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
                    @Override
                    public void processFinish(boolean success, String imageName, Bitmap bitmap) {
                        // bitmap may be null if the server side image could not be fetched
                        if (imgView != null) {
                            // Unlike the direct path, this callback also makes the view visible,
                            // and it sets the bitmap even when it is null, which leaves the view
                            // without an image.
                            imgView.setImageBitmap(bitmap);
                            imgView.setVisibility(VISIBLE);
                        }
                    }
                };

                // The width in dp is scaled to pixels; for example, density 3 and width 24 give
                // 72. A height of 0 is passed to the fetch.
                int widthPx = (int) (density * width);
                new FetchServerSideImage(this.getContext(),
                        imgURL, imgView, widthPx, 0, delegate).execute((Void) null);
            }
        }

        // Only the data URI and storage paths reach this with a bitmap, because after a fetch
        // starts myBitmap is still null and the callback sets the image later. Visibility is not
        // changed on this path.
        if (myBitmap != null) {
            imgView.setImageBitmap(myBitmap);
        }
    }
    
    public void setAccessibilityText(String accessibilityText) {
        this.setContentDescription(accessibilityText);
    }
}
