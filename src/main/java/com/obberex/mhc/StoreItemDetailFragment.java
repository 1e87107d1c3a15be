/*
 * Shows one store item and lets the user order it. onActivityCreated starts StoreItemDetailTask,
 * which fetches the item in the background and then fills the views and wires the order link. A
 * click on that link reads the typed values into this fragment's fields, computes cost and
 * remaining balance, and checks them. If the checks pass, it opens the confirmation dialog, whose
 * confirm link runs PurchaseItemTask. That task posts the same fields to the server and then
 * navigates to the order page or back to the item page, so these fields are the state shared by
 * the load task, the click handler, the dialog and the purchase task.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.AspectRatioImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment representing the detail view of a store item
 */
public class StoreItemDetailFragment extends MhcFragment {
    /**
     * Tag used for error logging in both background tasks.
     */
    private static final String TAG = "StoreItemDetailFragment";
    private View rootView;
    /**
     * Read from the "user_item_id" argument in onCreateView and sent as "storeItemID" by both the
     * detail request and the purchase request; it stays null if the argument is missing.
     */
    String itemID;
    String itemName;
    /**
     * The "data" object of the detail response; written on the background thread and read in
     * onPostExecute once the load has succeeded.
     */
    JSONObject data;

    //user input
    int quantity = 1;
    /**
     * Text of the input field captured on each order-link click; the dialog shows it and
     * PurchaseItemTask sends it.
     */
    String userInput;
    /**
     * Starts from the server's "amount" (default "1"); when the user may enter an amount, each
     * click overwrites it with the typed value, or with 0 if that value does not parse.
     */
    float amount = 1;
    /**
     * Numeric unit price from "price" (default "0"), used only to compute totalCost; the displayed
     * price text comes from "priceString".
     */
    float price = 1;
    /**
     * Recomputed on each click as amount * price, or quantity * price otherwise; for example,
     * amount 2.5 at price 4 gives 10.
     */
    float totalCost = 0;
    float balance = 0;
    /**
     * balance - totalCost; for example, balance 8 with totalCost 10 gives -2, which blocks the
     * order with the insufficient-funds message.
     */
    float remainingBalance = 0;
    String currencyPrefix = "";
    /**
     * Taken from "userCanEnterAmount" (default false); it selects amount mode over fixed-quantity
     * mode in the cost, the checks and the dialog.
     */
    boolean userCanEnterAmount = false;
    /**
     * Starts true and is set false only when a last available date is present and falls before
     * today.
     */
    boolean inOrderWindow = true;
    /**
     * Null until the load task succeeds; the dialog calls isEmpty on it, which works because the
     * dialog is only reachable through the order link, and that link is wired after this is
     * assigned.
     */
    String inputPrompt;
    /**
     * -1 means no usable stock count, either because "inventoryCount" is absent or because it does
     * not parse as an int; -1 turns the stock check off.
     */
    int numInStock = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        //set data specific to this page
        setTitle(getResources().getString(R.string.store_item));
        // The page id is passed to the combined API and theme call and to loadTheme.
        setPageId("107");

        rootView = inflater.inflate(R.layout.store_item_detail_layout, container, false);
        // getArguments() must be non-null here; only the item id is taken from it.
        if (getArguments().containsKey("user_item_id")) {
            itemID = getArguments().getString("user_item_id");
        }
        return rootView;
    }

    /**
     * Starts the detail load once the activity exists, because the task and its result handlers
     * need the context.
     */
    public void onActivityCreated(Bundle b){
        super.onActivityCreated(b);
        // The task is kept in the inherited task field.
        task= new StoreItemDetailTask(context);
        task.execute((Void) null);
    }

    /**
     * Hides the info action, which this page does not offer.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        //remove buttons not present on this page
        menu.findItem(R.id.action_infoContent).setVisible(false);
    }

    /**
     * This method displays a dialog for the user to confirm their order
     */
    private void displayOrderConfirmationDialog(){

        // All labels are resolved before the dialog is built, and each one is prefixed to its
        // value below.
        String item_txt = getResources().getString(R.string.item);
        String store_amount_txt  = getResources().getString(R.string.store_amount);
        String store_quantity_txt  = getResources().getString(R.string.store_quantity);
        String store_total_cost_txt  = getResources().getString(R.string.store_total_cost);
        String user_balance_txt  = getResources().getString(R.string.user_remaining_balance);
        String order_confirm_txt  = getResources().getString(R.string.order_confirm_txt);
        String order_confirm_warning_txt  = getResources().getString(R.string.order_confirm_warning);

        // No title bar, because styleDialog supplies the heading.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //set the content to that of the confirmation div
        dialog.setContentView(R.layout.store_order_confirmation_layout);

        //do some additional setup of the content
        final TextView itemNameView = (TextView) dialog.findViewById(R.id.itemNameView);
        MhcThemeManager.makeBody(itemNameView);
        itemNameView.setText(item_txt+itemName);

        //display quantity
        final TextView quantityView = (TextView) dialog.findViewById(R.id.quantityView);
        MhcThemeManager.makeBody(quantityView);
        // In amount mode the typed amount is formatted; otherwise a literal "1" is shown, which
        // matches quantity because this class never reassigns quantity.
        if(userCanEnterAmount){
            quantityView.setText(store_amount_txt+ MhcUtils.formatNumberString(""+amount));
        }
        else{
            quantityView.setText(store_quantity_txt+"1");
        }

        //display total cost
        final TextView totalCostView = (TextView) dialog.findViewById(R.id.totalCostView);
        MhcThemeManager.makeBody(totalCostView);
        totalCostView.setText(store_total_cost_txt+MhcUtils.formatMHCurrency(totalCost, currencyPrefix));

        //user input
        if(!inputPrompt.isEmpty()){
            final TextView inputPromptView = (TextView) dialog.findViewById(R.id.inputPromptView);
            MhcThemeManager.makeBody(inputPromptView);
            inputPromptView.setText(inputPrompt);
            inputPromptView.setVisibility(View.VISIBLE);

            final TextView userInputView = (TextView) dialog.findViewById(R.id.userInputView);
            MhcThemeManager.makeBody(userInputView);
            userInputView.setText(userInput);
            userInputView.setVisibility(View.VISIBLE);
        }

        //display remaining balance
        final TextView remainingBalanceView = (TextView) dialog.findViewById(R.id.remainingBalanceView);
        MhcThemeManager.makeBody(remainingBalanceView);
        remainingBalanceView.setText(user_balance_txt+MhcUtils.formatMHCurrency(remainingBalance, currencyPrefix));

        //instructions
        final TextView confirmInstrView = (TextView) dialog.findViewById(R.id.confirmInstrView);
        MhcThemeManager.makeBody(confirmInstrView);
        confirmInstrView.setText(order_confirm_txt);

        //display warning
        final TextView warningView = (TextView) dialog.findViewById(R.id.warningView);
        MhcThemeManager.styleBlockWithBorder(warningView, Theme.EMPHASIS_BLOCK);
        MhcThemeManager.makeBodyEmphasis(warningView);
        warningView.setText(order_confirm_warning_txt);

        final TextView confirmLink = (TextView)dialog.findViewById(R.id.confirmLink);
        MhcThemeManager.makeLink(confirmLink);
        // Confirming starts the purchase and then closes the dialog; the task reads the fields as
        // they stand when it runs in the background.
        confirmLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new PurchaseItemTask(context).execute((Void) null);
                dialog.dismiss();
            }
        });

        // Cancel only closes the dialog, so the user can change the input and click the order link
        // again.
        final TextView cancelLink = (TextView)dialog.findViewById(R.id.cancelLink);
        MhcThemeManager.makeLink(cancelLink);
        cancelLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Applies the theme and title, then shows the dialog.
        MhcThemeManager.styleDialog(dialog,context.getResources().getString(R.string.store_order_conf));
        dialog.show();

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Load content tasks
    ////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Represents an asynchronous task used to load the page
     */
    private class StoreItemDetailTask extends MHCAsyncTask {

        /**
         * Loads item details; doInBackground only fetches and stores data, and all view work
         * happens in onPostExecute on the main thread.
         */
        public StoreItemDetailTask(Context pContext){ super(pContext);}

        /**
         * Returns false either when the response status is not "success" (after setError records
         * the response) or when any exception occurs, such as a missing "status" or a failed call;
         * both lead to showError.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                //get page data from server
                final List<NameValuePair> post_params = new ArrayList<NameValuePair>();
                post_params.add(new NameValuePair("storeItemID", itemID)); //item id

                //make the API call and theme call
                JSONObject jObj = MhcUtils.makePageAPIAndThemeCalls("getStoreItemDetail", post_params,pageId);
                // A missing "status" key throws and is handled by the catch below.
                if(!jObj.getString("status").equals("success")){
                    setError(jObj);
                    return false;
                }
                else {
                    // Stored on the fragment so onPostExecute can read it.
                    data = jObj.getJSONObject("data");

                    //get the currency for all displays
                    if (data.has("currency")) {
                        JSONObject currencyObj = data.getJSONObject("currency");
                        // If there is no currency object or it has no prefix, the prefix stays ""
                        // and amounts are formatted without one.
                        currencyPrefix = MhcUtils.parseJSON(currencyObj, "prefix", "");
                    }

                    //handle points
                    if (jObj.has("extraData"))
                        setUnReportedPoints(jObj.getJSONObject("extraData"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }

            //success
            return true;
        }

        /**
         * On success, fills every view from data and wires the order link last, so a click cannot
         * happen before the values it uses are set.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if(success){
                // If the activity is gone or finishing, it stops before touching resources or
                // views.
                if((getActivity() == null) || (getActivity().isFinishing())) {
                    return;
                }

                // The theme is loaded first so that the styling calls below use it.
                loadTheme(pageId);

                //handle updated points
                displayEarnedPoints();

                //get labels
                String available_until_txt = getResources().getString(R.string.item_available_until);
                String prices_txt = getResources().getString(R.string.store_price);
                String inStockLabel = getResources().getString(R.string.in_stock);
                String user_balance_txt  = getResources().getString(R.string.user_balance);

                //style the content block for whole page
                MhcThemeManager.makeContentBlock(rootView.findViewById(R.id.contentBlockView));

                //set the title
                itemName = MhcUtils.parseJSON(data,"name", "");
                TextView title = (TextView) rootView.findViewById(R.id.nameView);
                MhcThemeManager.makeFiguresLabel(title);
                title.setText(itemName);

                //display last available date
                final String last_available_date = MhcUtils.parseJSON(data,"lastAvailableDate", null);
                // If the date is present, it is shown, and an order is allowed only when today
                // equals it or comes before it.
                if( last_available_date != null){
                    TextView lastAvailableDateView = (TextView) rootView.findViewById(R.id.availableUntilView);
                    MhcThemeManager.makeBody(lastAvailableDateView);
                    lastAvailableDateView.setText(available_until_txt+last_available_date);
                    lastAvailableDateView.setVisibility(View.VISIBLE);

                    //set whether or not order is in window
                    String today_date = MhcUtils.getTodayDateInPacificTime();

                    //determine if the last available date is in future
                    boolean last_after_today = MhcUtils.isDate1BeforeDate2(
                            today_date, last_available_date, "yyyy-MM-dd");
                    // isDate1BeforeDate2(today, last) is false when the last date is today or
                    // earlier; the equality test keeps the same day open, so only a last date
                    // before today closes the window.
                    if(!today_date.equals(last_available_date) && !last_after_today){
                        inOrderWindow = false;
                    }
                }

                //display price
                amount = Float.parseFloat(MhcUtils.parseJSON(data, "amount", "1")); //amount received for a single order
                price = Float.parseFloat(MhcUtils.parseJSON(data, "price", "0"));
                TextView priceView = (TextView) rootView.findViewById(R.id.priceView);
                MhcThemeManager.makeBody(priceView);
                priceView.setText(prices_txt+MhcUtils.parseJSON(data,"priceString",""));

                //display in store details
                final String numStock = MhcUtils.parseJSON(data,"inventoryCount", null);
                if( numStock != null){
                    TextView inStockView = (TextView) rootView.findViewById(R.id.inStockView);
                    MhcThemeManager.makeBody(inStockView);
                    inStockView.setText(inStockLabel+ numStock);
                    inStockView.setVisibility(View.VISIBLE);

                    //special logic for limited number left
                    try{
                        numInStock = Integer.parseInt(numStock);
                    }
                    catch (Exception e){
                        //nothing
                    }
                }

                //display balance
                balance = Float.parseFloat(MhcUtils.parseJSON(data, "balance", "0"));
                TextView balanceView = (TextView) rootView.findViewById(R.id.balanceView);
                MhcThemeManager.styleBlockWithBorder(balanceView, Theme.EMPHASIS_BLOCK);
                MhcThemeManager.makeBodyEmphasis(balanceView);
                balanceView.setText(user_balance_txt+MhcUtils.parseJSON(data, "balanceString", ""));

                //if an amount can be specified
                userCanEnterAmount = MhcUtils.parseJSONBoolean(data, "userCanEnterAmount", false);
                if(userCanEnterAmount){
                    TextView amountLblView = (TextView) rootView.findViewById(R.id.amountLblView);
                    MhcThemeManager.makeBody(amountLblView);

                    EditText amountInput = (EditText) rootView.findViewById(R.id.amount_inputView);
                    MhcThemeManager.styleField(amountInput);

                    rootView.findViewById(R.id.amountLayout).setVisibility(View.VISIBLE);
                }

                //set description
                WebView descriptionWebView = (WebView) rootView.findViewById(R.id.descView);
                MhcUIHelper.loadWebView(getActivity(), descriptionWebView,
                        MhcUtils.parseJSON(data,"itemDescription", ""));

                //set thumbnail
                final String thumb_file_name = MhcUtils.parseJSON(data,"imageURL", "");
                // The cached local copy is used first; if it is not there, the image is fetched
                // from the server at the same height.
                if(!thumb_file_name.isEmpty()){
                    //check if image exists in local storage
                    final AspectRatioImageView rewardImageView = (AspectRatioImageView)
                            rootView.findViewById(R.id.rewardImageView);
                    Bitmap localImage = MhcUtils.loadImageFromStorage(context,thumb_file_name);
                    // The height is a quarter of the device height; for example, a 1920-pixel-high
                    // device gives 480.
                    int height = (int) (MhcUIHelper.getDeviceHeight(getActivity()) * 0.25);
                    if(localImage != null) {
                        //set the image as the content of the image view
                        rewardImageView.setImageBitmap(localImage);
                        (rewardImageView.getLayoutParams()).height = height;
                        rewardImageView.requestLayout();

                    }
                    else{
                        //load the image from remote storage
                        task = new FetchServerSideImage(context, thumb_file_name,
                                rewardImageView, 0, height, null);
                        task.execute((Void) null);
                    }
                }

                //display the input prompt & input
                inputPrompt = MhcUtils.parseJSON(data, "userInputPrompt","");
                if(!inputPrompt.isEmpty()){
                    final TextView userPromptView = (TextView) rootView.findViewById(R.id.userPromptView);
                    MhcThemeManager.makeBody(userPromptView);
                    userPromptView.setText(inputPrompt);
                    userPromptView.setVisibility(View.VISIBLE);

                    // Pre-filled with any earlier answer from the server's "userInput"; this local
                    // name shadows the field.
                    final EditText userInput = (EditText) rootView.findViewById(R.id.userInputEditView);
                    MhcThemeManager.styleField(userInput);
                    userInput.setText(MhcUtils.parseJSON(data, "userInput",""));
                    userInput.setVisibility(View.VISIBLE);
                }

                //set link
                final View dividerView = rootView.findViewById(R.id.dividerView);
                MhcThemeManager.styleDivider(dividerView, Theme.ARTICLE_DIVIDER);

                final TextView orderLinkView = (TextView) rootView.findViewById(R.id.orderLinkView);
                MhcThemeManager.makeLink(orderLinkView);
                // Each click recomputes the costs from the current inputs and then either shows
                // the first failing check or the confirmation dialog.
                orderLinkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //gather user input
                        final EditText userInput = (EditText) rootView.findViewById(R.id.userInputEditView);
                        final String userInputStr = userInput.getText().toString();
                        // Qualified because the local EditText above shadows the field.
                        StoreItemDetailFragment.this.userInput = userInputStr;

                        //determine quantity and total cost
                        if(userCanEnterAmount){
                            //determine amount
                            try {
                                final EditText amountInput = (EditText) rootView.findViewById(R.id.amount_inputView);
                                amount =  Float.parseFloat(amountInput.getText().toString());
                            } catch (Exception ignored) {
                                // Unparseable or empty input becomes 0, which the first check then
                                // rejects.
                                amount = 0;
                            }
                            totalCost = amount * price;
                        }
                        else{
                            totalCost = quantity * price;
                        }
                        remainingBalance = balance - totalCost;

                        //validate
                        if(userCanEnterAmount && amount <= 0){
                            String title = context.getResources().getString(R.string.try_again);
                            String message = context.getResources().getString
                                    (R.string.zero_cost_mesg);
                            MhcUIHelper.showMessageDialog(context, title, message);
                        }
                        else if(userCanEnterAmount && numInStock != -1 && amount > numInStock){
                            String title = context.getResources().getString(R.string.try_again);
                            String message = context.getResources().getString
                                    (R.string.exceeds_stock)+" <= "+numInStock;
                            MhcUIHelper.showMessageDialog(context, title, message);
                        }
                        else if(remainingBalance < 0){
                            String title = context.getResources().getString(R.string.insufficient_funds_title);
                            String message = context.getResources().getString
                                    (R.string.insufficient_funds_mesg);
                            MhcUIHelper.showMessageDialog(context, title, message);
                        }
                        else if(!inOrderWindow){
                            String title = context.getResources().getString(R.string.unavailable_title);
                            String message = context.getResources().getString
                                    (R.string.item_unavailable);
                            MhcUIHelper.showMessageDialog(context, title, message);
                        }
                        else{
                            displayOrderConfirmationDialog();
                        }
                    }
                });
                // The order link stays hidden until the item has loaded successfully.
                orderLinkView.setVisibility(View.VISIBLE);

            }
            else{
                // On failure none of the views are filled, and the recorded error is shown.
                showError();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Process order task
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class PurchaseItemTask extends MHCAsyncTask {

        /**
         * Set only when the server answers with a non-success status; after an exception it stays
         * null.
         */
        String errorCode;
        String orderID;
        String message = context.getResources().getString(R.string.changes_saved);
        String title = context.getResources().getString(R.string.completed_lbl);

        public PurchaseItemTask(Context pContext){ super(pContext);}

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                //send the order to the server
                final List<NameValuePair> post_params = new ArrayList<NameValuePair>();
                // Sends the same fields the dialog showed; quantity goes as "1", and amount goes
                // as a float string such as "2.5" or "1.0".
                post_params.add(new NameValuePair("storeItemID", itemID)); //item id
                post_params.add(new NameValuePair("userInput", userInput)); //user input
                post_params.add(new NameValuePair("quantity", ""+quantity)); //default quantity
                post_params.add(new NameValuePair("amount", ""+amount)); //if an precise amount was required

                //make the API call
                JSONObject jObj = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("purchaseStoreItem/"),post_params);
                if(!jObj.getString("status").equals("success")){
                    errorCode = MhcUtils.parseJSON(jObj,"errorCode","");
                    setError(jObj);
                    return false;
                }
                else{
                    JSONObject data = jObj.getJSONObject("data");
                    // Defaults to "" when the response has no purchase id.
                    orderID = MhcUtils.parseJSON(data, "userPurchaseID", "");
                    //handle points
                    if (jObj.has("extraData"))
                        setUnReportedPoints(jObj.getJSONObject("extraData"));
                }
            } catch (Exception e) {
                // The exception is logged and the task returns false, with errorCode still null.
                Log.e(TAG, e.toString());
                return false;
            }

            //success
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            //successful if no error was thrown
            super.onPostExecute(success);

            // After showing the error, the page navigates back to the item page to reload it,
            // unless errorCode is "invalidSession"; the constant-first equals also handles a null
            // errorCode.
            if(!success) {
                showError();
                if(!"invalidSession".equals(errorCode)){
                    String pageUrl = "Store/item-"+itemID;
                    MhcUIHelper.navigateLink(getActivity(),pageUrl,mTwoPane);
                }
            }
            else{
                //handle updated points
                displayEarnedPoints();

                //navigate to order page on purchase success
                String pageUrl = "Store/order-"+orderID;
                MhcUIHelper.navigateLink(getActivity(),pageUrl,mTwoPane);
            }
        }
    }
}
