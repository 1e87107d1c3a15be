/*
 * Builds a selectable grid of tiles from JSON, tracks which tiles are chosen, and posts the chosen
 * item IDs to the server when a button is pressed or a tile is tapped in auto-submit mode.
 * loadData fills the configuration fields, and getPageElementView then inflates the layout and
 * calls loadPageElementView to build the grid, wire the buttons and equalise tile heights after
 * the first layout. Tile clicks update the selectionTiles list and the shared numSelections
 * counter, which setPrimaryButtonState and hasErrors read. processDataForSubmission collects the
 * selected IDs and runs SubmitSelectionsTask, whose result either navigates to a returned in-app
 * link or shows errors through apiResponseHandler.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionListLayoutElement extends PageLayoutElement {
    private static final String TAG = "SelectionListLE";

    /**
     * Raw item array; it stays null unless loadData runs for the SelectionListLayoutElement type,
     * and then no tiles are built.
     */
    private JSONArray selectionItems;

    String topText = "";
    String secondaryText = "";
    /**
     * Number of tiles per table row; each tile gets a weight of 1 / numberOfColumns, so 4 columns
     * gives 0.25 each.
     */
    int numberOfColumns = 1;
    boolean selectionRequired = false;
    boolean multipleSelectionAllowed = false;

    private String primaryButtonTitle = "";
    String primaryButtonID = "";
    PageLayoutElementButton primaryButton;

    private String secondaryButtonTitle = "";
    String secondaryButtonID = "";
    PageLayoutElementButton secondaryButton;

    private String progressIndicatorTitle = "";
    String submitOnSelectButtonID = "";

    /**
     * Set by loadData only when a submitOnSelectButtonID is present and multiple selection is off;
     * a tile tap then submits at once instead of waiting for a button.
     */
    boolean isAutoSubmit = false;

    ArrayList<PageLayoutElementTile> selectionTiles = new ArrayList<>();
    /**
     * Count of currently selected tiles, seeded from each item's "selected" flag and adjusted on
     * every non-auto tap; hasErrors and setPrimaryButtonState depend on it being accurate.
     */
    int numSelections = 0;

    public SelectionListLayoutElement(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Background opacity on the Drawable 0–255 scale (255 is opaque), kept in a field so the
     * asynchronous image callback can apply the same value later.
     */
    int alpha = 255;
    // Handle background image. If image not available locally, fetch it from the server
    public void styleBackground(String backgroundImage, int backgroundAlpha) {
        if (backgroundImage == null || backgroundImage.isEmpty()) {
            return;
        }
        alpha = backgroundAlpha;

        // A locally stored copy is used first; the local path writes to pageLayoutElementView
        // without a null check, so it expects the view to have been built already.
        Bitmap bitmap = Utils.loadImageFromStorage(context, backgroundImage);
        if (bitmap != null) {
            final Drawable d = new BitmapDrawable(context.getResources(), bitmap);
            pageLayoutElementView.setBackground(d);
            pageLayoutElementView.getBackground().setAlpha(backgroundAlpha);
        } else {
            FetchServerSideImage fssi = new FetchServerSideImage(context, backgroundImage, null, 0, 0, delegate);
            fssi.execute((Void) null);
        }
    }

    /**
     * Callback for the server image fetch: on failure nothing changes, and if the view no longer
     * exists the bitmap is dropped.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String imageURL, Bitmap bitmap) {
            if (! success) {
                return;
            }
            final Drawable d = new BitmapDrawable(context.getResources(), bitmap);
            if (pageLayoutElementView != null) {
                pageLayoutElementView.setBackground(d);
                pageLayoutElementView.getBackground().setAlpha(alpha);
            }
        }
    };



    /**
     * Lets the superclass read the common fields first, because the type check below depends on
     * layoutElementType being set by it. Every key is optional, so a missing key keeps the default
     * declared on the field.
     */
    @Override
    public boolean loadData(JSONObject jsonData) throws JSONException {
        super.loadData(jsonData);
        if (layoutElementType.equals(LayoutElementType.SelectionListLayoutElement)) {
            if (jsonData.has("selectionItems")) {
                selectionItems = jsonData.getJSONArray("selectionItems");
            }
        }
        if (jsonData.has("topText")) {
            topText = jsonData.getString("topText");
        }
        if (jsonData.has("secondaryText")) {
            secondaryText = jsonData.getString("secondaryText");
        }
        if (jsonData.has("numberOfColumns")) {
            numberOfColumns = jsonData.getInt("numberOfColumns");
        }
        if (jsonData.has("selectionRequired")) {
            selectionRequired = jsonData.getBoolean("selectionRequired");
        }
        if (jsonData.has("multipleSelectionAllowed")) {
            multipleSelectionAllowed = jsonData.getBoolean("multipleSelectionAllowed");
        }
        if (jsonData.has("primaryButtonTitle")) {
            primaryButtonTitle = jsonData.getString("primaryButtonTitle");
        }
        if (jsonData.has("primaryButtonID")) {
            primaryButtonID = jsonData.getString("primaryButtonID");
        }
        if (jsonData.has("secondaryButtonTitle")) {
            secondaryButtonTitle = jsonData.getString("secondaryButtonTitle");
        }
        if (jsonData.has("secondaryButtonID")) {
            secondaryButtonID = jsonData.getString("secondaryButtonID");
        }
        if (jsonData.has("progressIndicatorTitle")) {
            progressIndicatorTitle = jsonData.getString("progressIndicatorTitle");
        }
        if (jsonData.has("submitOnSelectButtonID")) {
            submitOnSelectButtonID = jsonData.getString("submitOnSelectButtonID");
        }
        // Auto-submit needs both a target button ID and single selection; with multiple selection
        // allowed, the tiles simply toggle and a button must submit.
        if (! submitOnSelectButtonID.isEmpty() && ! multipleSelectionAllowed) {
            isAutoSubmit = true;
        }

        return true;
    }

    /**
     * Restyles the block and then redraws each tile so its selected or unselected look follows the
     * current theme; tiles only exist after loadPageElementView has run.
     */
    @Override
    public void applyTheme() {
        ThemeManager.styleSelectionListBlock(this, pageLayoutElementView);
        for (PageLayoutElementTile tile: selectionTiles) {
            tile.displayState();
        }
    }

    @Override
    public View getPageElementView(FragmentActivity context, int elementNum) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        pageLayoutElementView = layoutInflater.inflate(R.layout.lib_ple_selectionlist_layout, null);
        // This empty tag is replaced with layoutElementID inside loadPageElementView, which the
        // layout listener later uses as the key for the element's height.
        pageLayoutElementView.setTag("");
        View v = loadPageElementView(context, elementNum, pageLayoutElementView);
        return v;
    }

    /**
     * Fills an inflated view: hides the title and body text views when their strings are empty,
     * builds the tile grid row by row, sets up the two buttons, and registers a one-shot layout
     * listener.
     */
    public View loadPageElementView(FragmentActivity activity, int elementNum, View v) {
        v.setTag(layoutElementID);
        TableLayout itemsTableView  = (TableLayout) v.findViewById(R.id.itemsTableView);

        v.setTag(layoutElementID);

        TextView titleView = (TextView) v.findViewById(R.id.titleTextView);
        if (! topText.isEmpty()) {
            titleView.setText(topText);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView secondaryTextView = (TextView) v.findViewById(R.id.bodyTextView);
        if (! secondaryText.isEmpty()) {
            secondaryTextView.setText(secondaryText);
        } else {
            secondaryTextView.setVisibility(View.GONE);
        }

        // Now begin processing the inputs and creating the tiles.
        if (selectionItems != null) {
            // Every tile shares this width-zero, weighted layout so the row splits evenly among
            // numberOfColumns cells.
            float layoutItemWeight = 1.0f/numberOfColumns;
            TableRow.LayoutParams tableRowTileLayout = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, layoutItemWeight);

            ViewGroup.LayoutParams horizontalDividerLayout = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);

            TableRow.LayoutParams verticalDividerLayout = new TableRow.LayoutParams(
                    1, ViewGroup.LayoutParams.MATCH_PARENT);


            ViewGroup.LayoutParams betweenRowDividerLayout = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 2);

            TableLayout itemsTable = (TableLayout) v.findViewById(R.id.itemsTableView);
            TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);


            // Each row is framed by three full-width strips: a one-pixel line tagged "vDiv", a
            // two-pixel strip tagged "divider", then another one-pixel "vDiv" line. The same group
            // is added before the first row and after every full row.
            View divider = new View(context);
            divider.setLayoutParams(horizontalDividerLayout);
            divider.setTag("vDiv");
            itemsTable.addView(divider);


            View divider1 = new View(context);
            divider1.setLayoutParams(betweenRowDividerLayout);
            divider1.setTag("divider");
            itemsTable.addView(divider1);

            divider1 = new View(context);
            divider1.setLayoutParams(horizontalDividerLayout);
            divider1.setTag("vDiv");
            itemsTable.addView(divider1);

            TableRow tableRowView = new TableRow(context);
            tableRowView.setLayoutParams(rowLayoutParams);

            itemsTable.addView(tableRowView);

            // Counts the tiles placed in the current row; reaching numberOfColumns closes the row.
            int layoutTileSizeNumber = 0;

            for (int layoutElementsLoop = 0; layoutElementsLoop < selectionItems.length(); layoutElementsLoop++) {
                try {
                    JSONObject selectionTileData = selectionItems.getJSONObject(layoutElementsLoop);
                    PageLayoutElementTile pageLayoutElementTile = new PageLayoutElementTile(context, true);
                    if (selectionTileData.has("itemLine1")) {
                        pageLayoutElementTile.setCenterText(selectionTileData.getString("itemLine1"));
                    }
                    if (selectionTileData.has("itemID")) {
                        pageLayoutElementTile.setItemID(selectionTileData.getString("itemID"));
                    }
                    if (selectionTileData.has("selected")) {
                        pageLayoutElementTile.setSelected(Utils.parseJSONBoolean(selectionTileData, "selected", false));
                    }
                    // Tiles marked selected in the JSON count towards numSelections, so a
                    // pre-selected item satisfies selectionRequired without any tap.
                    if (pageLayoutElementTile.isSelected()) {
                        numSelections += 1;
                    }
                    pageLayoutElementTile.setVisibility(View.VISIBLE);
                    selectionTiles.add(pageLayoutElementTile);
                    pageLayoutElementTile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PageLayoutElementTile tileView = (PageLayoutElementTile) view;

                            // Auto-submit makes a tap a single choice: the others are cleared,
                            // this tile is forced on (a tap never deselects it), and the
                            // submission skips the hasErrors check done for the primary button.
                            if (isAutoSubmit) {
                                clearOtherSelections(tileView);
                                tileView.setSelected(true);
                                tileView.displayState();
                                // Now submit the data as is.
                                processDataForSubmission(submitOnSelectButtonID);
                            } else {
                                // In manual mode the tap flips the tile and adjusts the count. In
                                // single-selection mode clearOtherSelections then resets the
                                // count, for example A selected (1), tap B gives 2, then A is
                                // cleared and the count becomes 1.
                                tileView.toggleState();
                                if (tileView.isSelected()) {
                                    numSelections += 1;
                                } else {
                                    numSelections -= 1;
                                }
                                if (! multipleSelectionAllowed) {
                                    clearOtherSelections(tileView);
                                }
                                setPrimaryButtonState();
                            }
                        }
                    });
                    pageLayoutElementTile.setLayoutParams(tableRowTileLayout);

                    tableRowView.addView(pageLayoutElementTile);
                    layoutTileSizeNumber++;
                    // A one-pixel vertical line tagged "hDiv" follows every tile except the last
                    // in a full row. With 3 columns and 5 items, row one is tile, line, tile,
                    // line, tile, and row two is tile, line, tile, line.
                    if (layoutTileSizeNumber != numberOfColumns) {
                        divider = new View(context);
                        divider.setTag("hDiv");
                        divider.setLayoutParams(verticalDividerLayout);
                        tableRowView.addView(divider);
                        continue;
                    }
                    // The row is full, so the three-strip separator is appended to the table below
                    // it.
                    divider = new View(context);
                    divider.setLayoutParams(horizontalDividerLayout);
                    divider.setTag("vDiv");
                    itemsTable.addView(divider);

                    divider1 = new View(context);
                    divider1.setLayoutParams(betweenRowDividerLayout);
                    divider1.setTag("divider");
                    itemsTable.addView(divider1);

                    divider1 = new View(context);
                    divider1.setLayoutParams(horizontalDividerLayout);
                    divider1.setTag("vDiv");
                    itemsTable.addView(divider1);

                    // A new row is opened only while items remain; with 6 items in 3 columns no
                    // empty trailing row is added after tile 6.
                    if (selectionTiles.size() < selectionItems.length()) {
                        tableRowView = new TableRow(context);
                        tableRowView.setLayoutParams(rowLayoutParams);
                        itemsTable.addView(tableRowView);
                    }
                    layoutTileSizeNumber = 0;
                } catch (Exception e) {
                    // A failure while closing a full row still starts a new row count
                    if (layoutTileSizeNumber == numberOfColumns) {
                        layoutTileSizeNumber = 0;
                    }
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }
            }

            // Pads a partial last row with empty weighted cells so its tiles keep the same width
            // as full rows. With 3 columns and 5 items the count is 2 here, so one blank cell and
            // one "hDiv" line are added.
            if (layoutTileSizeNumber != 0 && layoutTileSizeNumber < numberOfColumns) {
                for (; layoutTileSizeNumber < numberOfColumns; layoutTileSizeNumber++) {
                    View view = new View(context);
                    view.setLayoutParams(tableRowTileLayout);
                    tableRowView.addView(view);
                    view = new View(context);
                    view.setTag("hDiv");
                    view.setLayoutParams(verticalDividerLayout);
                    tableRowView.addView(view);
                }
            }
        }

        // The button views are always looked up, but they get text, ID tag, styling and listeners
        // only when a title was supplied.
        primaryButton = (PageLayoutElementButton) v.findViewById(R.id.primaryButtonView);
        if (! primaryButtonTitle.isEmpty()) {
            primaryButton.setText(primaryButtonTitle);
            primaryButton.setTag(primaryButtonID);
            ThemeManager.makePageLayoutElementButton(primaryButton, Theme.PRIMARY_BUTTON);
            primaryButton.setOnTouchListener(buttonTouchListener);
            primaryButton.setOnClickListener(onClickListener);
        }

        secondaryButton = (PageLayoutElementButton) v.findViewById(R.id.secondaryButtonView);
        if (! secondaryButtonTitle.isEmpty()) {
            secondaryButton.setText(secondaryButtonTitle);
            secondaryButton.setTag(secondaryButtonID);
            ThemeManager.makePageLayoutElementButton(secondaryButton, Theme.SECONDARY_BUTTON);
            secondaryButton.setOnTouchListener(buttonTouchListener);
            secondaryButton.setOnClickListener(onClickListener);
        }

        v.setTag(layoutElementID);

        // Fires on every layout pass until the view has a nonzero measured height, then removes
        // itself, so the work below runs once.
        v.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The measured height is reported to layoutHandler under the
                                // view's tag, which is layoutElementID.
                                int measuredPixels = v.getMeasuredHeight();
                                if (measuredPixels > 0) {
                                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    if (layoutHandler != null) {
                                        layoutHandler.setElementHeight(v.getTag().toString(), measuredPixels);
                                    }

                                    // Resize the tiles
                                    int maxHeight = 0;
                                    // Tile heights are equalised to the tallest centre label,
                                    // adding 40 for tiles drawn with a shadow. For example, labels
                                    // of 60 and 90 where the 90 one has a shadow give 130 for
                                    // every tile.
                                    for (PageLayoutElementTile tile : selectionTiles) {
                                        int labelHeight = tile.getCenterLabel().getHeight();
                                        if (tile.hasShadow(Theme.SELECTION_ITEM_BLOCK)) {
                                            labelHeight += 40;
                                        }
                                        if (labelHeight > maxHeight) {
                                            maxHeight = labelHeight;
                                        }
                                    }
                                    // apply height to all the tiles
                                    for (PageLayoutElementTile tile : selectionTiles) {
                                        tile.setSize(maxHeight);
                                    }


                                }
                            }
                        });

        v.clearFocus();
        return v;
    }

    /**
     * Only the manual tap path calls this, so the primary button is disabled whenever a selection
     * is required and none is made.
     */
    private void setPrimaryButtonState() {
        if (selectionRequired && (numSelections == 0)) {
            primaryButton.disable();
        } else {
            primaryButton.enable();
        }
    }

    /**
     * Deselects every other tile, then sets numSelections to 1 or 0 according to the given tile
     * alone, which is valid only in single-selection use.
     */
    private void clearOtherSelections(PageLayoutElementTile currentSelectionTile) {
        // unselect all others
        for (PageLayoutElementTile onTile : selectionTiles) {
            // Matching is by itemID, not by view, so any other tile carrying the same ID is left
            // as it is.
            if (onTile.getItemID().equals(currentSelectionTile.getItemID())) continue;
            if (onTile.isSelected()) {
                onTile.setSelected(false);
                onTile.displayState();
            }
        }
        numSelections = currentSelectionTile.isSelected() ? 1 : 0;
    }

    /**
     * True only when a selection is required and the count is zero; the primary button's click
     * handler checks this before submitting.
     */
    public boolean hasErrors() {
        if (selectionRequired && (numSelections == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Drives the pressed look of both buttons: down presses, and up or cancel releases.
     */
    View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PageLayoutElementButton button = (PageLayoutElementButton)v;
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    button.touch(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    button.touch(false);
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false;
        }
    };

    /**
     * The button's tag holds its configured ID. Only the primary button is blocked by hasErrors;
     * any other button submits whatever is selected.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String buttonID = v.getTag().toString();
            if (buttonID.equals(primaryButtonID)) {
                if (hasErrors()) {
                    return;
                }
            }
            processDataForSubmission(buttonID);
        }
    };

    /**
     * Sends {"selectedChoiceIDs": [...]} with the IDs of the selected tiles in grid order, tagged
     * with the button ID that triggered it.
     */
    private void processDataForSubmission(String buttonID) {

        try {
            JSONArray selectionIDs = new JSONArray();
            for (PageLayoutElementTile tile : selectionTiles) {
                if (tile.isSelected()) {
                    selectionIDs.put(tile.getItemID());
                }
            }
            JSONObject wrapper = new JSONObject();
            wrapper.put("selectedChoiceIDs", selectionIDs);

            SubmitSelectionsTask task = new SubmitSelectionsTask(context, buttonID, wrapper.toString());
            if (! progressIndicatorTitle.isEmpty()) {
                task.setStatusMessage(progressIndicatorTitle);
            }
            task.execute((Void) null);
        } catch (Exception e) {
            // Any failure while building the payload or starting the task shows a generic "Invalid
            // data" error with an empty error code instead of submitting.
            Log.e(TAG, "There is some error in the inputs. Aborting save!!!!" + e.toString());
            try {
                JSONObject errorData = new JSONObject();
                errorData.put("errorMessage", "Invalid data");
                errorData.put("errorCode", "");
                apiResponseHandler.setError(errorData);
                apiResponseHandler.showError();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Posts the selections and keeps whatever the server returns (an error array and an in-app
     * link) for onPostExecute to act on.
     */
    private class SubmitSelectionsTask extends MHCAsyncTask {

        String selections = "";
        JSONArray errors;
        String inAppLink = "";
        String buttonID = "";


        public SubmitSelectionsTask(Context context, String buttonID, String selecions) {
            super(context);
            this.selections = selecions;
            this.buttonID = buttonID;
        }

        /**
         * The request carries the element ID, button ID and serialised selections, plus
         * pageParameters only when they are non-empty.
         */
        @Override
        protected Boolean doInBackground(Void... v) {

            try {
                String url = Utils.getUrlForApi("provideUserSelections/");
                List<NameValuePair> params = new ArrayList<>();

                params.add(new NameValuePair("layoutElementID", layoutElementID+""));
                params.add(new NameValuePair("buttonID", buttonID+""));
                params.add(new NameValuePair("userSelections", selections));

                if (pageParameters != null && ! pageParameters.isEmpty()) {
                    params.add(new NameValuePair("pageParameters", pageParameters));
                }

                JSONObject results = Utils.getAPIResult(url, params);
                // The "status" key is required; if it is missing, getString throws and the
                // exception path below reports an API exception.
                String response = results.getString("status");

                // A "success" status can still carry data.errorMessages, which are shown later
                // instead of navigating. Any other status passes the whole response to the handler
                // as the error.
                if (response.equals("success")) {
                    results.has("extraData");
                    JSONObject data;
                    if (results.has("data")) {
                        data = results.getJSONObject("data");
                        if (data.has("errorMessages")) {
                            errors = data.getJSONArray("errorMessages");
                        }
                        if (data.has("inAppLink")) {
                            inAppLink = data.getString("inAppLink");
                        }
                    }
                } else {
                    if (apiResponseHandler != null) {
                        apiResponseHandler.setError(results);
                    }
                    return false;
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                if (apiResponseHandler != null) {
                    apiResponseHandler.setAPIException();
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // On success the flow navigates when no errorMessages array came back (inAppLink may
            // be empty), and shows the messages when the array is non-empty. An empty array leads
            // to neither.
            if (! success) {
                if (apiResponseHandler != null) {
                    apiResponseHandler.showError();
                }
               return;
            }
            // Navigate to the returned in-app link
            if (apiResponseHandler != null && errors == null) {
                apiResponseHandler.navigateLink(inAppLink);
            } else if (apiResponseHandler != null && errors.length() > 0) {
                // Show the error messages returned with a successful status
                showErrorMessages(errors, "");
            }

        }
    }

}
