/*
 * Turns a JSON description into one full-width button on a page. Unless a caller supplies its own
 * click listener, a tap is sent to the executeButtonAction API on a background task. loadData
 * stores the title and an optional list of input element IDs. getPageElementView inflates the
 * button, binds it through the view holder and wires the click handler in loadPageElementView;
 * when a layout handler is set, it also reports the button's height once. On a tap, values for
 * each listed ID are collected from the parent page, and the task's response decides whether
 * per-element errors are shown or a link is followed.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a wrapper for a button that is not restricted to particular width.
 */
public class FullWidthButtonLayoutElement extends PageLayoutElement {
    private static final String TAG = "FullWidthButtonLE";

    /**
     * Created fresh in each getPageElementView call, and loadPageElementView dereferences it, so
     * getPageElementView must run before loadPageElementView is called directly.
     */
    private FullWidthButtonViewHolder viewHolder;

    private String buttonTitle = "";
    private boolean isMultiSubmit = false;
    /**
     * When non-null it replaces the default API-submitting handler; it must be set before the view
     * is built, since it is only attached in bindData and loadPageElementView.
     */
    View.OnClickListener clickListener;
    /**
     * IDs of input elements whose values go with the tap; its mere presence turns on multi-submit
     * mode in the task, even when the array is empty.
     */
    JSONArray submitUserInputs;

    public FullWidthButtonLayoutElement(FragmentActivity context) {
        super(context);

        layoutElementType = LayoutElementType.FullWidthButtonLayoutElement;
        clickListener = null;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setButtonTitle(String newButtonTitle) {
        buttonTitle = newButtonTitle;
    }

    @Override
    public boolean loadData(JSONObject jsonObject) throws JSONException {
        // Absent keys leave the current values untouched, so a description without a title keeps
        // the empty default.
        super.loadData(jsonObject);

        if (jsonObject.has("title")) {
            buttonTitle = jsonObject.getString("title");
        }

        if (jsonObject.has("submitUserInputs")) {
            submitUserInputs = jsonObject.getJSONArray("submitUserInputs");
        }

        return true;
    }

    @Override
    public void applyTheme() {
        // pageLayoutElementView is null until getPageElementView runs, so theming before then does
        // nothing.
        PageLayoutElementButton mButton = (PageLayoutElementButton) pageLayoutElementView;
        if (mButton != null) {
            ThemeManager.makePageLayoutElementButton(mButton, Theme.MARGINS_WIDTH_BUTTON);
        }
    }

    @Override
    public View getPageElementView(final FragmentActivity activity, int pageHeight) {
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.lib_ple_fullwidthbutton_layout, null);
        // The empty tag is replaced by the element ID in loadPageElementView; the height listener
        // later reads the tag as the key it reports under.
        pageLayoutElementView.setTag("");

        viewHolder = new FullWidthButtonViewHolder(pageLayoutElementView);
        loadPageElementView(activity, pageHeight, pageLayoutElementView);

        if (layoutHandler != null) {
            final View thisView = pageLayoutElementView;
            thisView.setTag(layoutElementID);
            // Fires on each layout pass until the button has a non-zero measured height, then
            // unregisters itself, so the height is reported once and zero-height passes are
            // skipped.
            thisView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = thisView.getMeasuredHeight();
                    if (height > 0) {
                        thisView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // The field is read again at layout time rather than when the listener was
                        // added, so a handler cleared in between is not called.
                        if (layoutHandler != null) {
                            layoutHandler.setElementHeight(thisView.getTag().toString(), height);
                        }
                    }
                }
            });
        }
        return pageLayoutElementView;
    }

    public View loadPageElementView(final FragmentActivity activity, int pageHeight, View mBaseView) {
        viewHolder.bindData(this);

        mBaseView.getTag().toString().equals(layoutElementID);

        PageLayoutElementButton mButton = (PageLayoutElementButton) mBaseView;
        // bindData already applied the title and any caller listener; this step repeats the title
        // and picks the handler.
        mButton.setText(buttonTitle);
        if (clickListener != null)
            mButton.setOnClickListener(clickListener);
        else
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays null unless every listed ID yields values; a null here makes the task
                    // stop before calling the API.
                    String inputsToSubmit = null;
                    if (submitUserInputs != null) {
                        boolean missingValues = false;
                        JSONArray userValues = new JSONArray();
                        // Example: IDs ["5","9"] where 9 returns null sets missingValues, so
                        // nothing is submitted even though 5 had values; an ID that throws is only
                        // logged and skipped, leaving missingValues unchanged.
                        for (int i=0; i<submitUserInputs.length(); i++) {
                            try {
                                String layoutElementID=submitUserInputs.getString(i);
                                JSONArray userInputValues = parentPage.getUserInputValues(layoutElementID);
                                if (userInputValues != null) {
                                    JSONObject nextUserInput = new JSONObject();
                                    // The ID is sent as a JSON number rather than a string; a
                                    // non-numeric ID throws here and is skipped by the catch.
                                    nextUserInput.put("layoutElementID", Double.parseDouble(layoutElementID));
                                    nextUserInput.put("values", userInputValues);
                                    userValues.put(nextUserInput);
                                } else {
                                    missingValues = true;  // values empty or invalid
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        // An empty submitUserInputs array also leaves inputsToSubmit null, because
                        // userValues then has no entries.
                        if ((! missingValues) && (userValues.length() > 0)) {
                            inputsToSubmit = userValues.toString();
                        }
                    }

                    // Does action on performance of button
                    new InvokeActionTask(context, (submitUserInputs != null), inputsToSubmit).execute((Void) null);
                }
            });

        mBaseView.setTag(layoutElementID);
        mBaseView.clearFocus();
        return mBaseView;
    }

    /**
     * ViewHolder for the Full Width Button Layout Element
     */
    public static class FullWidthButtonViewHolder extends PageLayoutElementViewHolder {

        public View elementView;

        public FullWidthButtonViewHolder(View view) {
            super(view);
            this.elementView = view;
            PageLayoutElementButton mElementView = (PageLayoutElementButton) elementView;
            ThemeManager.makePageLayoutElementButton(mElementView, Theme.MARGINS_WIDTH_BUTTON);
        }

        @Override
        public void bindData(PageLayoutElement pageLayoutElement) {
            FullWidthButtonLayoutElement fullWidthButtonLayoutElement = (FullWidthButtonLayoutElement) pageLayoutElement;
            String buttonTitle = fullWidthButtonLayoutElement.buttonTitle;

            PageLayoutElementButton mButton = (PageLayoutElementButton) elementView;
            mButton.setText(buttonTitle);

            // With no caller listener, the current handler is left in place, and
            // loadPageElementView installs the default one right after.
            if (fullWidthButtonLayoutElement.clickListener != null) {
                mButton.setOnClickListener(fullWidthButtonLayoutElement.clickListener);
            }
        }
    }

    /**
     * AsyncTask to asynchronously invoke button actions
     */
    private class InvokeActionTask extends MHCAsyncTask {

        JSONArray layoutElements;
        JSONArray errors;
        String inAppLink;
        /**
         * Defaults to true, so a response without noRefetchWithoutInAppLink leads to navigation.
         */
        boolean reloadPage = true;
        /**
         * True whenever the element has submitUserInputs; it both aborts the request when inputs
         * are missing and enables per-element error display.
         */
        boolean multiSubmit = false;
        String inputsToSubmit;

        public InvokeActionTask(Context context, boolean multiSubmit, String inputs) {
            super(context);
            inputsToSubmit = inputs;
            this.multiSubmit = multiSubmit;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Multi-submit with no collected inputs fails without a network call; setError is
                // not called, and onPostExecute then calls showError.
                if ((multiSubmit) && (inputsToSubmit == null)) {
                    return false;
                }

                String url = Utils.getUrlForApi("executeButtonAction/");

                /* Build the data payload containing the layoutElementID of this button
                 * and the user inputs to submit.
                 */
                List<NameValuePair> dataPairs = new ArrayList<>();
                dataPairs.add(new NameValuePair("layoutElementID", FullWidthButtonLayoutElement.this.layoutElementID + ""));
                if ((pageParameters != null) && (! pageParameters.isEmpty())) {
                    dataPairs.add(new NameValuePair("pageParameters", pageParameters));
                }
                if (inputsToSubmit != null) {
                    dataPairs.add(new NameValuePair("submitUserInputs", inputsToSubmit));
                }

                // Invoke the API
                JSONObject jsonResult = Utils.getAPIResult(url, dataPairs);
                // A response without a status key throws JSONException, which the catch below
                // treats as an API exception.
                if (!jsonResult.getString("status").equals("success")) {
                    if (apiResponseHandler != null) {
                        apiResponseHandler.setError(jsonResult);
                    }
                    return false;
                } else if (jsonResult.has("extraData")) {
                    if (apiResponseHandler != null) {
                        JSONObject extraData = jsonResult.getJSONObject("extraData");
                        // Only success responses pass extraData to the handler, before
                        // onPostExecute calls displayEarnedPoints.
                        apiResponseHandler.setUnReportedPoints(extraData);
                    }
                }

                if (jsonResult.has("data")) {
                    JSONObject data = jsonResult.getJSONObject("data");

                    if (data.has("errorMessages")) {
                        errors = data.getJSONArray("errorMessages");
                    }

                    if (data.has("inAppLink")) {
                        inAppLink = data.getString("inAppLink");
                    }

                    if (data.has("noRefetchWithoutInAppLink")) {
                        // The flag is inverted: true in the response turns reloading off, so
                        // navigation then needs a non-empty inAppLink.
                        reloadPage = ! data.getBoolean("noRefetchWithoutInAppLink");
                    }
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

            // Any false result, whether from the early abort, a non-success status or an
            // exception, ends in showError when a handler exists.
            if (! success) {
                if (apiResponseHandler != null) {
                    apiResponseHandler.showError();
                }
                return;
            } else if (apiResponseHandler != null) {
                apiResponseHandler.displayEarnedPoints();

                // Any errorMessages array, even an empty one, stops navigation; per-element
                // messages are only routed when multiSubmit is true, otherwise nothing is shown
                // for them.
                if (errors != null) {
                    if (multiSubmit) {
                        for (int index = 0; index < errors.length(); index++) {
                            try {
                                // Each entry needs layoutElementID and errorMessages; a malformed
                                // entry is skipped silently and the loop goes on.
                                JSONObject errorProporpties = errors.getJSONObject(index);
                                String layoutElementID = errorProporpties.getString("layoutElementID");
                                JSONArray errorMessages = errorProporpties.getJSONArray("errorMessages");
                                parentPage.displayErrorsInElement(layoutElementID, errorMessages);
                            } catch (Exception e) {
                            }
                        }
                    }
                    return;
                }

                // Example: noRefetchWithoutInAppLink true with inAppLink "" gives no navigation,
                // while the default reloadPage true navigates even with a null link.
                if (reloadPage || ((inAppLink != null) && (! inAppLink.isEmpty()))) {
                    apiResponseHandler.navigateLink(inAppLink);
                    return;
                }
            }
        }
    }
}
