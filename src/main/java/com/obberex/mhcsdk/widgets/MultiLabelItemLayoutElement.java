/*
 * A list-row element with up to five text lines, a leading and a trailing slot that each show an
 * icon or an image, an optional divider colour, and a tap that follows an in-app link. loadData
 * copies JSON fields into the element's fields. getPageElementView inflates the row, creates the
 * view holder and binds this element into it through loadPageElementView. When a layout handler is
 * present, it also reports the row's first positive measured height under the element ID. Images
 * are decoded from a data URI, read from local storage, or fetched from the server, and are sized
 * by device density.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiLabelItemLayoutElement extends PageLayoutElement {
    private static final String TAG = "MultiLabelItemLE";

    /**
     * This element's own activity; _loadImage uses it to read and fetch images.
     */
    Context activity;
    private String label1;
    private String label2;
    private String label3;
    private String label4;
    private String label5;
    private String iconRightStr;
    private String iconLeftStr;

    private int iconLeftSize;
    private int iconLeftColor;
    private int iconRightSize;
    private int iconRightColor;

    String imageLeftURL;
    String imageRightURL;
    int imageLeftWidth, imageRightWidth;
    int imageLeftHeight, imageRightHeight;
    String inAppLink;

    /**
     * Every one of these ints defaults to 0 anyway, and _loadLabel treats 0 as "leave the layout's
     * max-line limit unchanged".
     */
    int numLines1, numLines2, numLines3, numLines4, numLines5 = 0;

    TextDrawable iconLeft, iconRight;
    /**
     * 0 means "not set": bindData only recolours the divider for a non-zero value, so fully
     * transparent black cannot be applied this way.
     */
    int dividerColor = 0;


    private MultiLabelItemViewHolder viewHolder;

    public MultiLabelItemLayoutElement(FragmentActivity ctx) {
        super(ctx);

        activity = ctx;
    }

    @Override
    public boolean loadData(JSONObject content) throws JSONException {
        super.loadData(content);

        // An image and an icon may both be given for a slot; bindData shows the icon and ignores
        // the image in that case.
        if (content.has("leadingImageURL")) {
            imageLeftURL = content.getString("leadingImageURL");
        }

        if (content.has("leadingImageWidth")) {
            imageLeftWidth = content.getInt("leadingImageWidth");
        }

        if (content.has("leadingImageHeight")) {
            imageLeftHeight = content.getInt("leadingImageHeight");
        }

        if (content.has("leadingIcon")) {
            iconLeftStr = content.getString("leadingIcon");
        }

        // Each itemLineN object must contain "text", or getString throws and the JSONException
        // leaves loadData before the trailing fields are read.
        if (content.has("itemLines")) {
            JSONObject lines = content.getJSONObject("itemLines");

            if (lines.has("itemLine1")) {
                JSONObject item = lines.getJSONObject("itemLine1");
                label1 = item.getString("text");
                if (item.has("numberOfLines"))
                    numLines1 = item.getInt("numberOfLines");

            }

            if (lines.has("itemLine2")) {
                JSONObject item = lines.getJSONObject("itemLine2");
                label2 = item.getString("text");
                if (item.has("numberOfLines"))
                    numLines2 = item.getInt("numberOfLines");
            }

            if (lines.has("itemLine3")) {
                JSONObject item = lines.getJSONObject("itemLine3");
                label3 = item.getString("text");
                if (item.has("numberOfLines"))
                    numLines3 = item.getInt("numberOfLines");
            }

            if (lines.has("itemLine4")) {
                JSONObject item = lines.getJSONObject("itemLine4");
                label4 = item.getString("text");
                if (item.has("numberOfLines"))
                    numLines4 = item.getInt("numberOfLines");
            }

            if (lines.has("itemLine5")) {
                JSONObject item = lines.getJSONObject("itemLine5");
                label5 = item.getString("text");
                if (item.has("numberOfLines"))
                    numLines5 = item.getInt("numberOfLines");
            }
        }

        if (content.has("trailingImageURL")) {
            imageRightURL = content.getString("trailingImageURL");
        }

        if (content.has("trailingImageWidth")) {
            imageRightWidth = content.getInt("trailingImageWidth");
        }

        if (content.has("trailingImageHeight")) {
            imageRightHeight = content.getInt("trailingImageHeight");
        }

        if (content.has("trailingIcon")) {
            iconRightStr = content.getString("trailingIcon");
        }

        if (content.has("inAppLink")) {
            inAppLink = content.getString("inAppLink");
        }

        return true;
    }

    @Override
    public View getPageElementView(FragmentActivity activity, int position) {
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.lib_ple_multilabelitem_layout, null);
        // The empty tag is replaced by layoutElementID below when a layout handler exists; the
        // height listener reads it back through getTag().
        pageLayoutElementView.setTag("");
        // The holder must exist before loadPageElementView runs, because that method binds through
        // it.
        viewHolder = new MultiLabelItemLayoutElement.MultiLabelItemViewHolder(pageLayoutElementView);
        final View layoutView = loadPageElementView(activity, position, pageLayoutElementView);
        if (layoutHandler != null) {
            layoutView.setTag(layoutElementID);
            // layoutView is the same view as pageLayoutElementView, because loadPageElementView
            // returns its argument.
            layoutView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int elementHeight = layoutView.getMeasuredHeight();
                            // Measured height is 0 until a layout pass has run, so the listener
                            // stays registered until a positive height arrives and then removes
                            // itself, reporting the height once.
                            if (elementHeight > 0) {
                                layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (layoutHandler != null) {
                                    layoutHandler.setElementHeight(layoutView.getTag().toString(), elementHeight);
                                }
                            }
                        }
                    });
        }
        return pageLayoutElementView;
    }

    @Override
    public void applyTheme() {
        // Uses the same shadow style as the view holder constructor and needs getPageElementView
        // to have inflated pageLayoutElementView first.
        ThemeManager.styleShadowContainer(pageLayoutElementView, Theme.MULTILABEL_ITEM_BOCK);
    }


    /**
     * Takes effect on the next bind only; a row that is already bound keeps its current divider
     * colour.
     */
    public void setDividerColor(int c){
        this.dividerColor = c;
    }



    static public class MultiLabelItemViewHolder extends PageLayoutElementViewHolder {

        public AspectRatioImageView leadingImage;
        public AspectRatioImageView trailingImage;
        public TextView label1;
        public TextView label2;
        public TextView label3;
        public TextView label4;
        public TextView label5;
        public Icon trailingIcon;
        public Icon leadingIcon;
        public View dividerView;
        public View div1, div2;


        public MultiLabelItemViewHolder(View v) {
            super(v);

            leadingImage = v.findViewById(R.id.leadingImageView);
            trailingImage = v.findViewById(R.id.trailingImageView);
            label1 = v.findViewById(R.id.textView1);
            label2 = v.findViewById(R.id.textView2);
            label3 = v.findViewById(R.id.textView3);
            label4 = v.findViewById(R.id.textView4);
            label5 = v.findViewById(R.id.textView5);
            trailingIcon = v.findViewById(R.id.trailingIconView);
            leadingIcon = v.findViewById(R.id.leadingIconView);
            dividerView = v.findViewById(R.id.dividerView);

            div1 = v.findViewById(R.id.div1);
            // LayoutParams sizes are in raw pixels, so these spacer widths are not scaled by
            // screen density.
            LinearLayout.LayoutParams v_para1 = new LinearLayout.LayoutParams(16, ViewGroup.LayoutParams.MATCH_PARENT);
            div1.setLayoutParams(v_para1);

            div2 = v.findViewById(R.id.div2);
            LinearLayout.LayoutParams v_para2 = new LinearLayout.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT);
            div2.setLayoutParams(v_para2);

            View shadowBlockView = v.findViewById(R.id.shadowBlockView);

            ThemeManager.styleFont(label1, Theme.ITEM_LINE1);
            ThemeManager.styleFont(label2, Theme.ITEM_LINE2);
            ThemeManager.styleFont(label3, Theme.ITEM_LINE3);
            ThemeManager.styleFont(label4, Theme.ITEM_LINE4);
            ThemeManager.styleFont(label5, Theme.ITEM_LINE5);
            ThemeManager.styleShadowContainer(v, Theme.MULTILABEL_ITEM_BOCK);
        }


        @Override
        public void bindData(PageLayoutElement element) {
            MultiLabelItemLayoutElement multiLabelItemLayoutElement = (MultiLabelItemLayoutElement)element;

            _loadLabel(label1, multiLabelItemLayoutElement.label1, multiLabelItemLayoutElement.numLines1);
            _loadLabel(label2, multiLabelItemLayoutElement.label2, multiLabelItemLayoutElement.numLines2);
            _loadLabel(label3, multiLabelItemLayoutElement.label3, multiLabelItemLayoutElement.numLines3);
            _loadLabel(label4, multiLabelItemLayoutElement.label4, multiLabelItemLayoutElement.numLines4);
            _loadLabel(label5, multiLabelItemLayoutElement.label5, multiLabelItemLayoutElement.numLines5);


            // The icon wins over the image. When the image path is taken instead, the trailing
            // image's visibility is left as the layout sets it, except that a server fetch sets it
            // VISIBLE when the fetch completes. With neither, both views keep their layout
            // defaults.
            if (multiLabelItemLayoutElement.iconRightStr != null) {
                ThemeManager.setIcon(trailingIcon, multiLabelItemLayoutElement.iconRightStr);
                trailingIcon.setVisibility(View.VISIBLE);
                trailingImage.setVisibility(View.GONE);
            } else if (multiLabelItemLayoutElement.imageRightURL != null) {
                multiLabelItemLayoutElement._loadImage(trailingImage, multiLabelItemLayoutElement.imageRightURL,
                                                        multiLabelItemLayoutElement.imageRightWidth, multiLabelItemLayoutElement.imageRightHeight);
            }

            if (multiLabelItemLayoutElement.iconLeftStr != null){
                ThemeManager.setIcon(leadingIcon, multiLabelItemLayoutElement.iconLeftStr);
                leadingIcon.setVisibility(View.VISIBLE);
                leadingImage.setVisibility(View.GONE);
            } else if (multiLabelItemLayoutElement.imageLeftURL != null) {
                multiLabelItemLayoutElement._loadImage(leadingImage, multiLabelItemLayoutElement.imageLeftURL,
                                                        multiLabelItemLayoutElement.imageLeftWidth, multiLabelItemLayoutElement.imageLeftHeight);
            }

            // Only the leading spacer is hidden when the leading slot is empty; div2 is never
            // hidden here.
            if (multiLabelItemLayoutElement.iconLeftStr == null && multiLabelItemLayoutElement.imageLeftURL == null)
                div1.setVisibility(View.GONE);

            // The listener reads inAppLink at click time, so a later change to the field affects
            // taps on an already-bound row.
            itemView.setOnClickListener(multiLabelItemLayoutElement.clickListener);

            if (multiLabelItemLayoutElement.dividerColor != 0)
                dividerView.setBackgroundColor(multiLabelItemLayoutElement.dividerColor);
        }


        /**
         * A null text hides the line entirely. Otherwise the text is shown, and a non-zero
         * numLines caps its height, e.g. 2 limits it to two lines.
         */
        void _loadLabel(TextView label, String text, int numLines) {
            if (text != null) {
                label.setText(text);
                if (numLines != 0)
                    label.setMaxLines(numLines);
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
        }
    }


    /*
     * Load the page element view with the given data.
     */
    public View loadPageElementView(FragmentActivity activity, int position, View v) {
        viewHolder.bindData(this);

        return v;
    }




    /**
     * Layout width and height are in density-independent units and are scaled to pixels. For
     * example, 40 by 30 at density 2.625 becomes Math.round(105.0) = 105 by Math.round(78.75) = 79
     * pixels.
     */
    private void _loadImage(final AspectRatioImageView image, String imageURL, final int layoutWidth, final int layoutHeight) {

        // Density is kept as a float, so a fractional density such as 2.625 is honoured when
        // sizing the image.
        float density = MhcUser.getInstance().getDeviceDensity();

        Bitmap pageImage = null;

        // A data URI is decoded in place and never looked up in local storage.
        if (imageURL.startsWith("data:")) {
            pageImage = Utils.getImageFromDataURI(imageURL);
        } else {
            pageImage = Utils.loadImageFromStorage(activity, imageURL);

            // Not cached locally: fetch it from the server
            if (pageImage == null) {
                // The callback runs when the fetch finishes. It applies the bitmap and size then,
                // and also makes the view visible.
                FetchServerSideImage.AsyncResponse fetchImageHander = new FetchServerSideImage.AsyncResponse() {
                    @Override
                    public void processFinish(boolean isSuccess, String requestedURL, Bitmap fetchedImage) {
                        if (image != null) {
                            image.setImageBitmap(fetchedImage);
                            image.getLayoutParams().width = Math.round(layoutWidth * density);
                            image.getLayoutParams().height = Math.round(layoutHeight * density);
                            image.setVisibility(View.VISIBLE);
                            image.requestLayout();
                        }
                    }
                };

                // Only the density-scaled width is passed to the fetch task; the height argument
                // is 0.
                FetchServerSideImage fetchBitmapTask =
                        new FetchServerSideImage(activity, imageURL, image,
                                                Math.round(layoutWidth * density), 0,
                                                fetchImageHander);
                fetchBitmapTask.execute();
            }
        }

        // This path runs only when a bitmap was available immediately. After starting a server
        // fetch, pageImage is still null here and the callback handles the result instead.
        if (pageImage != null) {
            image.setImageBitmap(pageImage);
            image.getLayoutParams().width = Math.round(layoutWidth * density);
            image.getLayoutParams().height = Math.round(layoutHeight * density);
            image.requestLayout();
        }
    }

    /**
     * A tap does nothing when the element has no inAppLink or no response handler.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((inAppLink != null) && (apiResponseHandler != null)) {
                apiResponseHandler.navigateLink(inAppLink);
            }
        }
    };

    public int elevation = 0;
}
