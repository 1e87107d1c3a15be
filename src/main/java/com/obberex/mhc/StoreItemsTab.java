/*
 * Builds the store's item grid from a JSON response. getContent inflates the layout, fills the
 * welcome text and balance from the "data" object, then passes its "items" array to loadList.
 * loadList builds rows of 2 tiles, or 4 in two-pane mode, and tags each tile by position. It fills
 * one tile per item and leaves the rest of the last row as blank, sized tiles. A missing image
 * bitmap is fetched asynchronously, and the delegate routes the result back to the right view
 * through tileImages. getContent must run before loadList, because loadList reads contentView.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.Tile;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.widgets.AspectRatioImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemsTab {
    public static String TAG = "StoreItemsTab";
    View contentView;
    JSONObject storeData;
    boolean mTwoPane = false;
    boolean biometricsCompleted = false;
    FragmentActivity activity;
    /**
     * Written by loadList as 60% of the tile size and read again by the delegate when a download
     * finishes, so every tile image shares one width.
     */
    int tileImageWidth;
    /**
     * Maps an image URL to the view waiting for that download; if two items share a URL, the later
     * view replaces the earlier entry.
     */
    HashMap<String, ImageView> tileImages = new HashMap<String, ImageView>();

    public StoreItemsTab(FragmentActivity act, boolean twoPane) {
        this.activity = act;
        this.mTwoPane = twoPane;
    }

    public View getContent(JSONObject json) {

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.store_items_layout, null);

        try {
            // A missing "data" object throws here; the catch below logs it and the inflated but
            // unfilled view is still returned.
            this.storeData = json.getJSONObject("data");

            View contentBlock = this.contentView.findViewById(R.id.contentBlock);
            
            MhcThemeManager.makeContentBlock(contentBlock);

            TextView msgTextView = (TextView) this.contentView.findViewById(R.id.storeDescView);
            MhcThemeManager.makeBody(msgTextView);
            
            String welcomeMessage = MhcUtils.parseJSON(storeData, "welcomeMessage", "");
            msgTextView.setText(welcomeMessage);

            TextView userBalanceView = (TextView) this.contentView.findViewById(R.id.userBalanceView);
            MhcThemeManager.styleEmphasisBlock(userBalanceView);
            MhcThemeManager.makeBodyEmphasis(userBalanceView);
            
            String balanceString = MhcUtils.parseJSON(storeData, "balanceString", "");
            // The "Balance: " prefix is fixed here rather than taken from resources.
            userBalanceView.setText("Balance: " + balanceString);

            // A missing "items" array skips loadList entirely, so the tile container stays empty.
            JSONArray sections = storeData.getJSONArray("items");

            loadList(sections);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return this.contentView;
    }

    public void loadList(JSONArray sectionArray) {

        LinearLayout container = (LinearLayout) this.contentView.findViewById(R.id.tiles_container);

        // Clears rows from any earlier call so a second loadList does not stack a new grid under
        // the old one.
        container.removeAllViews();
        container.refreshDrawableState();

        MhcThemeManager.makeStoreTileBlock(container);


        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int tileColCount = mTwoPane ? 4 : 2;

        // The float cast keeps the division from truncating before the ceiling; 5 items in 2
        // columns gives ceil(2.5) = 3 rows and 6 tiles, and in 4 columns gives 2 rows and 8 tiles.
        int rowCount = (int) Math.ceil((float) sectionArray.length() / tileColCount);
        int tileCount = rowCount * tileColCount;

        try {

            // Tiles are tagged "Tile-1", "Tile-2", ... in row order so items can be matched by index
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {

                View rowView = inflater.inflate(R.layout.store_row_layout, null, false);

                // Tags run in row-major order: with 4 columns, rowIndex 1 gets Tile-5 through
                // Tile-8.
                rowView.findViewById(R.id.tile1).setTag("Tile-" + (1 + (rowIndex * tileColCount)));
                rowView.findViewById(R.id.tile2).setTag("Tile-" + (2 + (rowIndex * tileColCount)));
                if (mTwoPane) {
                    rowView.findViewById(R.id.tile3).setTag(
                            "Tile-" + (3 + (rowIndex * tileColCount)));
                    rowView.findViewById(R.id.tile4).setTag(
                            "Tile-" + (4 + (rowIndex * tileColCount)));
                }

                container.addView(rowView);
            }

            int deviceWidth = MhcUIHelper.getDeviceWidth(activity);

            if (mTwoPane) {
                deviceWidth = (int) (((double) deviceWidth) * 0.8);
            }

            int dp_margin = mTwoPane ? 14 : 4;
            // Worked example: a 1000 px screen in two-pane mode becomes 800 px, minus the 14 dp
            // margin (say 28 px) to give 772, so tileSize is 193; single-pane keeps 1000, minus 4
            // dp (say 8 px) to give 992, so tileSize is 496.
            deviceWidth = deviceWidth - (int) MhcUIHelper.convertDpToPixel(dp_margin, activity);

            int tileSize = mTwoPane ? (deviceWidth / 4) : (deviceWidth / 2);

            for (int itemIndex = 0; itemIndex < sectionArray.length(); itemIndex++) {

                JSONObject item = sectionArray.getJSONObject(itemIndex);

                // getString throws if a key is missing, which ends the loop; later items and the
                // padding tiles are then never set up.
                final String storeItemID = item.getString("storeItemID");


                // Item index i maps to tag i+1, which matches the row-major tags set above.
                View tileView = container.findViewWithTag("Tile-" + (itemIndex + 1));
                final Tile tile = (Tile) tileView;

                tile.setSize(tileSize);
                tile.setTopText(item.getString("name"));
                tile.setBottomText(item.getString("priceString"));

                MhcThemeManager.makeStoreTile(tile);

                tile.setVisibility(View.VISIBLE);

                String imageURL = MhcUtils.parseJSON(item, "imageURL", "");
                if (!imageURL.isEmpty()) {
                    AspectRatioImageView imageView = (AspectRatioImageView)tileView.findViewById(R.id.smallImageView);

                    // For a 193 px tile this gives an image width of 115 px.
                    tileImageWidth =  (int) (((double)tileSize) * 0.6);

                    // When a stored bitmap is found, it is shown right away and no download
                    // starts.
                    Bitmap image = MhcUtils.loadImageFromStorage(activity, imageURL);
                    if(image != null){
                        imageView.setImageBitmap(image);

                        imageView.getLayoutParams().width = tileImageWidth;
                        imageView.setVisibility(View.VISIBLE);

                        imageView.requestLayout();

                    }else{
                        // The view is registered before the fetch starts so the delegate can find
                        // it by URL when the result arrives.
                        tileImages.put(imageURL, imageView);
                        new FetchServerSideImage(activity, imageURL, imageView, tileImageWidth, 0, delegate).execute((Void) null);
                    }
                }

                // storeItemID is final so the listener captures this item's ID; the click opens
                // the StoreItemDetail screen with it.
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Bundle arguments = new Bundle();
                        arguments.putString("detail_type", "StoreItemDetail");
                        arguments.putString("user_item_id", storeItemID);
                        arguments.putString("param2", "Incentives");
                        MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);
                    }
                });
                
                MhcUIHelper.addTouchFeedback(tile);
            }

            // Remaining tiles in the last row stay as empty placeholders
            for (int emptyTileIndex = sectionArray.length(); emptyTileIndex < tileCount; emptyTileIndex++) {

                // The tag continues the same numbering: with 5 items in 2 columns, index 5
                // addresses Tile-6.
                View tileView = container.findViewWithTag("Tile-" + (emptyTileIndex + 1));
                Tile tile = (Tile) tileView;

                // Padding tiles get the same size as filled ones but no text, image or click
                // handler.
                tile.setSize(tileSize);
                tileView.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }
    
    /**
     * Handles each finished download: the target view is looked up by URL, a failed download hides
     * it, and a success sets the bitmap at the tileImageWidth current at callback time.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {

        @Override
        public void processFinish(boolean success, String imageUrl, Bitmap output){

            ImageView imageView = tileImages.get(imageUrl);

            if (!success) {
                imageView.setVisibility(View.GONE);
                return;
            }

            if (imageView != null) {

                imageView.setImageBitmap(output);

                imageView.getLayoutParams().width = tileImageWidth;
                imageView.setVisibility(View.VISIBLE);

                imageView.requestLayout();
            }
        }
    };
}
