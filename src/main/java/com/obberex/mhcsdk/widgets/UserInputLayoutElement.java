/*
 * Builds a form of one or more user inputs from a JSON layout object and sends the answers to a
 * server endpoint. loadData reads the header, the inputs, the button titles and the flags, and
 * registers this object as the text watcher and value listener of each input. getPageElementView
 * then builds the view from those inputs and wires the save and cancel buttons, so loadData must
 * run first. Save validates every input, then runs SubmitPageElementTask, which posts the answers
 * (as a multipart upload when image files exist) and then either shows the server's field errors
 * or follows a returned link. Button states are cached in isSaveEnabled and isCancelEnabled and
 * updated from text edits, value-changed callbacks and the unknown checkbox.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserInputLayoutElement class manages the user input. It can process one or more data inputs
 * and guides the user to fill data.
 */
@SuppressWarnings("unchecked")
public class UserInputLayoutElement extends PageLayoutElement implements TextWatcher {

    /**
     * Log tag for the errors logged on the save path and in the submit task.
     */
    private final static String TAG = "UserInputLayoutElement";

    /** Data Variables */
    /** Fields specific to this layout */
    private String header = "";
    /**
     * An empty title means the button gets no text, theme or click handler in loadPageElementView;
     * the same holds for the cancel title below.
     */
    private String saveButtonTitle = "";
    private String cancelButtonTitle = "";
    /**
     * Only when non-empty is this set as the submit task's status message.
     */
    private String progressIndicatorTitle = "";
    /**
     * When false, no path ever disables the save button for lack of a value, because both disable
     * checks require this flag.
     */
    private boolean inputRequired = true;
    /**
     * Recomputed in loadData when inputs are present; false if any input is boolean-typed, and
     * then neither button is disabled by the disable methods.
     */
    private boolean supportsDisabledButtons = true;
    /**
     * Cached button state: disableSaveButton and enableSaveButton return at once when the cache
     * already matches, so it must be updated with every enable() or disable() call. It starts true
     * so the first disable check at view build actually runs.
     */
    private boolean isSaveEnabled = true;
    /**
     * Same caching rule as isSaveEnabled, for the cancel button.
     */
    private boolean isCancelEnabled = true;
    /**
     * Passed to each input's validate call when save is pressed.
     */
    private boolean validateRequiredInputs = true;
    protected LayoutElementType layoutElementType = LayoutElementType.MultiUserInputLayoutElement;
    /**
     * Kept in JSON order, which sets the on-screen order, the order of submitted answers and which
     * failing input gets focus.
     */
    public ArrayList<UserInputElement> userInputs = new ArrayList<UserInputElement>();
    private ArrayList<UserInputLayoutElement> elements = new ArrayList<UserInputLayoutElement>();

    /* UI related items*/
    View pageLayoutElementView;
    /**
     * Reset at the start of each validation pass, so afterwards it holds the earliest failing
     * input in list order, or null.
     */
    UserInputElement firstError; //Stores the first error. This is used for setting focus() on the field
    PageLayoutElementButton saveButton;
    PageLayoutElementButton cancelButton;

    public UserInputLayoutElement(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Each input JSON object becomes a UserInputElement wired to this object as TextWatcher and to
     * fresh listener instances, so an edit in any input drives this element's button state. Keys
     * that are absent keep the field defaults; a key of the wrong type throws JSONException to the
     * caller. Returns true whenever nothing throws.
     */
    @Override
    public boolean loadData(JSONObject layoutObject) throws JSONException {

        /* Load the base layout element info
        **/
        super.loadData(layoutObject);
        if (layoutObject.has("topText")) {
            header = layoutObject.getString("topText");
        }

        /*load all user input data objects
        **/
        if (layoutObject.has("inputs")) {
            JSONArray inputArray = layoutObject.getJSONArray("inputs");
            for (int k = 0; k < inputArray.length(); k++) {
                JSONObject inputObject = inputArray.getJSONObject(k);
                UserInputElement userInputElement = new UserInputElement();
                userInputElement.loadData(inputObject);
                userInputElement.setTextWatcher(this);
                userInputElement.setUnknownListener(new UnknownListener());
                userInputElement.setValueChangedListener(new ValueChangedListener());
                this.userInputs.add(userInputElement);
            }
            // Evaluated only when "inputs" exists, after every input is loaded; without inputs the
            // flag keeps its default of true.
            supportsDisabledButtons = supportsDisabledButtons();
        }

        if (layoutObject.has("saveButtonTitle")) {
            this.saveButtonTitle = layoutObject.getString("saveButtonTitle");
        }
        if (layoutObject.has("cancelButtonTitle")) {
            this.cancelButtonTitle = layoutObject.getString("cancelButtonTitle");
        }
        if (layoutObject.has("progressIndicatorTitle")) {
            this.progressIndicatorTitle = layoutObject.getString("progressIndicatorTitle");
        }

        if (layoutObject.has("inputRequired")) {
            this.inputRequired = layoutObject.getBoolean("inputRequired");
        }

        if (layoutObject.has("validateRequiredInputs")) {
            this.validateRequiredInputs = layoutObject.getBoolean("validateRequiredInputs");
        }

        return true;
    }

    /**
     * Not used for this layout.
     */
    @Override
    public void applyTheme() {
    }

    /**
     * Inflates a fresh layout on each call and gives it a non-null tag before loading, because
     * loadPageElementView calls getTag().toString() on it.
     */
    @Override
    public View getPageElementView(FragmentActivity activity, int parentHeight) {
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.lib_page_element_layout, null);
        pageLayoutElementView.setTag("");
        loadPageElementView(activity, parentHeight, pageLayoutElementView);
        return pageLayoutElementView;
    }

    /**
     * The view's tag records which element built it: a second call with a view already tagged with
     * this layoutElementID returns at once without rebuilding, so later changes to titles or
     * inputs don't reach that view.
     */
    public View loadPageElementView(final FragmentActivity activity, int parentHeightSpec, final View elementView) {
        int thisHeight = 0;

        View inputBlockView = elementView.findViewById(R.id.inputBlockView);
        WebView contenttWebView = (WebView) elementView.findViewById(R.id.element_webView);

        // The cast truncates toward zero: a parent height of 1000 with multiplier 0.45 gives 450,
        // and 333 with 0.5 gives 166.
        thisHeight = (int) (parentHeightSpec * heightMultiplier);

        /*If the view has already been loaded for this element, return
         * */
        if (elementView.getTag().toString().equals(this.layoutElementID)) {
            return elementView;
        }

        LinearLayout singleUserInputElemement = (LinearLayout) elementView.findViewById(R.id.single_ele_uiView);
        LinearLayout multiUserInputElements = (LinearLayout) elementView.findViewById(R.id.multi_ele_uiView);

        TextView headerView = (TextView) elementView.findViewById(R.id.ui_header);

        if (!header.isEmpty()) {
            ThemeManager.makeHeading1(headerView);
            headerView.setText(header);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }

        // One input is built inside the single container, which is passed as its parent. Zero or
        // several inputs go into the multi container, each followed by a divider; with zero inputs
        // only an empty multi container shows. The multi container is emptied first so a rebuild
        // doesn't duplicate rows.
        if (userInputs.size() == 1) {
            UserInputElement ele = userInputs.get(0);
            multiUserInputElements.setVisibility(View.GONE);
            ele.createOrLoadUserInputElement(activity, singleUserInputElemement);
            singleUserInputElemement.setVisibility(View.VISIBLE);
        } else {
            singleUserInputElemement.setVisibility(View.GONE);
            multiUserInputElements.removeAllViews();
            for (UserInputElement ele : userInputs) {
                View v= ele.createOrLoadUserInputElement(activity, null);
                multiUserInputElements.addView(v);
                View divider = LayoutInflater.from(activity).inflate(R.layout.lib_page_element_divider_view, null);
                multiUserInputElements.addView(divider);
            }
            multiUserInputElements.setVisibility(View.VISIBLE);
        }

        // The click handler is attached only when a save title was loaded.
        saveButton = (PageLayoutElementButton) elementView.findViewById(R.id.ui_save);
        if (!saveButtonTitle.isEmpty()) {
            saveButton.setText(saveButtonTitle);
            saveButton.setContentDescription(saveButtonTitle + " Button");
            ThemeManager.makePageLayoutElementButton(saveButton, Theme.PRIMARY_BUTTON);
            saveButton.setOnTouchListener(this.buttonTouchListener);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {

                    // Validation runs on every input first, and each input shows or clears its own
                    // error. Then focus moves to the first failing input by clearing its focus and
                    // requesting it again.
                    if (hasErrorsInInputValues()) {
                        if (firstError != null) {
                            firstError.clearFocus();
                            firstError.requestFocus();
                        }
                        return;
                    } else {
                        ViewGroup parent = (ViewGroup) buttonView.getParent();
                        parent = (ViewGroup) parent.getParent();
                        View pageLayoutElementView = (View) parent;
                        try {
                            // Answers are collected when the button is clicked and passed to the
                            // task as a JSON string. Any exception from collecting them or
                            // starting the task is logged and reported through apiResponseHandler
                            // as a generic invalid-data error, and no request is sent.
                            JSONArray inputAnswers = getUserInputValues();
                            SubmitPageElementTask submitTask = new SubmitPageElementTask(activity, inputAnswers.toString());
                            if (!progressIndicatorTitle.isEmpty()) {
                                submitTask.setStatusMessage(progressIndicatorTitle);
                            }
                            submitTask.execute((Void) null);
                        } catch (Exception ex) {
                            Log.e(TAG, "There is some error in the inputs. Aborting save!!!!" + ex.toString());
                            try {
                                JSONObject errorObject = new JSONObject();
                                errorObject.put("errorMessage", "Invalid data in input field");
                                errorObject.put("errorCode", "");
                                apiResponseHandler.setError(errorObject);
                                apiResponseHandler.showError();
                            } catch (Exception exm) {
                                exm.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
        cancelButton = (PageLayoutElementButton) elementView.findViewById(R.id.ui_cancel);
        if (!cancelButtonTitle.isEmpty()) {
            cancelButton.setText(cancelButtonTitle);
            cancelButton.setContentDescription(cancelButtonTitle + " Button");
            ThemeManager.makePageLayoutElementButton(cancelButton, Theme.SECONDARY_BUTTON);
            cancelButton.setOnTouchListener(this.buttonTouchListener);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {

                    // Every input is reset first, so hasUserInputChanged and hasAnyValue see the
                    // reset values. After that, cancel is disabled if nothing now differs and the
                    // save state is recomputed in both directions.
                    clearUserInputValues();
                    // This is the field set in getPageElementView, not the elementView parameter.
                    pageLayoutElementView.clearFocus();
                    disableCancelButton();
                    setSaveButtonState();

                }
            });
        }

        // Both buttons begin disabled when their conditions hold: save when no input has a value,
        // cancel when no input has changed.
        disableSaveButton();
        disableCancelButton();
        ThemeManager.makeInputBlock(inputBlockView);

        // A non-positive height keeps the layout params that came from inflation.
        if (thisHeight > 0) {
            inputBlockView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thisHeight));
        }
        inputBlockView.setVisibility(View.VISIBLE);

        // The shared layout also holds a web view; this element shows only the input block.
        contenttWebView.setVisibility(View.GONE);

        // Tagging after the build makes later calls with the same view stop at the loaded check
        // above.
        elementView.setTag(this.layoutElementID);

        if (layoutHandler != null) {
            /*Report the measured height of the view to the layout handler after layout
             */

            elementView.setTag(this.layoutElementID);
            final View v = elementView;
            // The global layout callback fires on every layout pass. It removes itself only after
            // the first non-zero measured height, then reports that height keyed by the view's
            // tag.
            elementView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = v.getMeasuredHeight();
                    if (height > 0) {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (layoutHandler != null) {
                            layoutHandler.setElementHeight(v.getTag().toString(), height);
                        }
                    }
                }
            });
        }

        //Clear any focus left inside the element
        elementView.clearFocus();

        return elementView;
    }

    /*sets the state of save button, enabled or disabled depending upon the input value*/
    private void setSaveButtonState() {
        if (saveButton == null) {
            return;
        }

        if (supportsDisabledButtons && inputRequired && !hasAnyValue()) {
            saveButton.disable();
            isSaveEnabled = false;
        } else {
            saveButton.enable();
            isSaveEnabled = true;
        }
    }

    /*Disables save button if no input has a value*/
    private void disableSaveButton() {
        // It returns early when the cache already says disabled. Nothing is disabled when either
        // supportsDisabledButtons or inputRequired is false.
        if (isSaveEnabled == false) return;

        if (saveButton == null) {
            return;
        }

        if (supportsDisabledButtons && inputRequired && !hasAnyValue()) {
            saveButton.disable();
            isSaveEnabled = false;
        }
    }

    /*Enables save button if any input values are present*/
    private void enableSaveButton() {
        // Enabling requires inputRequired and a value in some input. When inputRequired is false,
        // no disable path ever turns the button off, so there is nothing to undo.
        if (isSaveEnabled == true) {
            return;
        }

        if (inputRequired && hasAnyValue()) {
            saveButton.enable();
            isSaveEnabled = true;
        }
    }

    /**
     * Cancel is disabled only while no input reports a changed value, and only when disabled
     * buttons are supported.
     */
    private void disableCancelButton() {
        if (isCancelEnabled == false) return;

        if (cancelButton == null) {
            return;
        }

        if (supportsDisabledButtons && !hasUserInputChanged()) {
            cancelButton.disable();
            isCancelEnabled = false;
        }
    }

    private void enableCancelButton() {
        if (isCancelEnabled == true) {
            return;
        }

        // Any single changed input is enough to enable cancel.
        if (hasUserInputChanged()) {
            cancelButton.enable();
            isCancelEnabled = true;
        }
    }
    /*Returns false if any input is of boolean type.
     * This determines whether the buttons may be disabled*/

    private boolean supportsDisabledButtons() {
        // Example: inputs of type text then boolean give false at the second input; an empty input
        // list gives true.
        boolean doSupport = true;
        for (final UserInputElement ele : userInputs) {
            String dataType = ele.getDataType();
            if (dataType.equals("boolean")) {
                doSupport = false;
                break;
            }
        }
        return doSupport;
    }

    /**
     * True as soon as one input reports a change; an empty list gives false.
     */
    private boolean hasUserInputChanged() {
        for (final UserInputElement ele : userInputs) {
            if (ele.hasValueChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emptiness is judged on each input's text form: if every input returns "", this is false, and
     * the save button can then be disabled.
     */
    public boolean hasAnyValue() {
        for (final UserInputElement ele : userInputs) {
            if (!ele.getValueAsText().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inputs whose formatted answer is null are skipped, so the array can be shorter than
     * userInputs. Exceptions from getFormattedAnswer reach the save handler's catch.
     */
    public JSONArray getUserInputValues() throws Exception {
        JSONArray userInputValues = new JSONArray();
        for (final UserInputElement ele : userInputs) {
            JSONObject userInputValue = ele.getFormattedAnswer();
            if (userInputValue == null) {
                continue;
            }
            userInputValues.put(userInputValue);
        }
        return userInputValues;
    }

    /**
     * Files are keyed by item id, so two image inputs with the same id keep only the later file.
     * An empty map makes the submit task use the plain API call instead of the upload.
     */
    public HashMap<String, File> getFilesToUpload() {
        HashMap<String, File> imageFiles = new HashMap<String, File>();
        for (final UserInputElement ele : userInputs) {
            String dataType = ele.getDataType();
            if (dataType.equals("image")) {
                if (ele.getImageFileToSave() != null) {
                    imageFiles.put(ele.getItemId(), ele.getImageFileToSave());
                }
            }
        }
        return imageFiles;
    }

    /**
     * Only the values are reset; the cancel handler recomputes the button states afterwards.
     */
    public void clearUserInputValues() {
        for (final UserInputElement ele : userInputs) {
            ele.resetValue();
        }
    }

    /**
     * Every input is visited even after an error is found, so all messages show at once. An empty
     * validation string means the input is valid. An empty list returns false.
     */
    public boolean hasErrorsInInputValues() {
        boolean hasError = false;
        /*Clear any previous errors*/
        firstError = null;
        for (final UserInputElement ele : userInputs) {
            String validationError = ele.validate(this.validateRequiredInputs);
            if (validationError.isEmpty()) {
                ele.clearError();
                continue;
            } else {
                hasError = true;
                if (firstError == null) {
                    firstError = ele;
                }
                ele.displayError(validationError);
            }
        }
        return hasError;
    }

    /**
     * Each server error goes to the first input whose item id equals its "itemID", which then
     * shows its "errorMessage". Errors with no matching id are ignored, and a malformed entry is
     * logged and skipped. Focus goes to the input of the first matched error in array order.
     * Errors already on screen are not cleared here.
     */
    public void displayErrors(JSONArray errors) {
        UserInputElement firstErrorViewInput = null;
        for (int i = 0; i < errors.length(); ++i) {
            try {
                JSONObject error = errors.getJSONObject(i);
                for (final UserInputElement ele : userInputs) {
                    if (ele.getItemId().equals(error.getString("itemID"))) {
                        if (firstErrorViewInput == null) {
                            firstErrorViewInput = ele;
                        }
                        ele.displayError(error.getString("errorMessage"));
                        break;
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (firstErrorViewInput != null) {
            firstErrorViewInput.clearFocus();
            firstErrorViewInput.requestFocus();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after an edit in any watched input. When that field becomes empty, disableSaveButton
     * checks all inputs, so save stays on if another input still has a value. The enable calls
     * then re-check from scratch, so the order gives a consistent final state.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().length() == 0) {
            disableSaveButton();
        }
        enableSaveButton();
        enableCancelButton();
    }

    @Override
    public float getHeightMultiplier() {
        return heightMultiplier;
    }

    @Override
    public void setHeightMultiplier(float height) {
        // The new value applies only on the next build; a view already tagged for this element is
        // returned without recomputing its height.
        this.heightMultiplier = height;
    }

    public String getSaveButtonTitle() {
        return saveButtonTitle;
    }

    public void setSaveButtonTitle(String saveButtonTitle) {
        this.saveButtonTitle = saveButtonTitle;
    }

    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    public void setCancelButtonTitle(String cancelButtonTitle) {
        this.cancelButtonTitle = cancelButtonTitle;
    }

    public String getProgressIndicatorTitle() {
        return progressIndicatorTitle;
    }

    public void setProgressIndicatorTitle(String progressIndicatorTitle) {
        this.progressIndicatorTitle = progressIndicatorTitle;
    }

    /**
     * Shows the press state on the button: touch(true) on down, touch(false) on up or cancel.
     * Returning false leaves the event unconsumed, so the click listener still fires. The cast
     * requires the touched view to be a PageLayoutElementButton.
     */
    View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PageLayoutElementButton button = (PageLayoutElementButton) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    button.touch(true);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    {
                        button.touch(false);
                        break;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Posts the answers for this element. It records the outcome in errors and inAppLink for
     * onPostExecute, and sends failures to apiResponseHandler.
     */
    private class SubmitPageElementTask extends MHCAsyncTask {
        String userInputAnswers;
        String inAppLink = "";
        JSONArray errors;

        public SubmitPageElementTask(Context context, String userInputAnswers) {
            super(context);
            this.userInputAnswers = userInputAnswers;
        }

        @Override
        protected Boolean doInBackground(Void... args) {

            try {
                String apiURL = Utils.getUrlForApi("provideUserInput/");
                List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
                // The request carries the element id, the answers JSON string and, when non-empty,
                // the page parameters.
                apiParams.add(new NameValuePair("layoutElementID", layoutElementID + ""));
                apiParams.add(new NameValuePair("userInputs", userInputAnswers));

                if (pageParameters != null && !pageParameters.isEmpty()) {
                    apiParams.add(new NameValuePair("pageParameters", pageParameters));
                }
                JSONObject result = null;
                // With files to upload the same call goes out as a multipart upload.
                if (getFilesToUpload().size() <= 0) {
                    result = Utils.getAPIResult(apiURL, apiParams);
                } else {
                    result = Utils.uploadFilesToServer(apiURL, apiParams, getFilesToUpload());
                }
                // Any status other than "success" passes the whole result to the handler as the
                // error. A missing "status" key throws and takes the exception path instead.
                String apiStatus = result.getString("status");
                if (!apiStatus.equals("success")) {
                    if (apiResponseHandler != null) {
                        apiResponseHandler.setError(result);
                    }
                    return false;
                }
                // Extra data is handed to the handler before the data block is read, even when the
                // data carries field errors.
                if (result.has("extraData") && apiResponseHandler != null) {
                    apiResponseHandler.setUnReportedPoints(result.getJSONObject("extraData"));
                }

                // Whether "errorMessages" is present decides between showing field errors and
                // navigating. inAppLink stays "" when the key is absent.
                if (result.has("data")) {
                    JSONObject dataObject = result.getJSONObject("data");
                    if (dataObject.has("errorMessages")){
                        errors = dataObject.getJSONArray("errorMessages");
                    }
                    if (dataObject.has("inAppLink")) {
                        inAppLink = dataObject.getString("inAppLink");
                    }
                }

            } catch (Exception e) {
                // Any exception in the request or in parsing the result marks an API exception and
                // reports failure.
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
            if (success == false) {
                if (apiResponseHandler != null) {
                    apiResponseHandler.showError();
                }
                return;
            }
            if (apiResponseHandler != null) {
                apiResponseHandler.displayEarnedPoints();
                if (errors != null) {
                    displayErrors(errors);
                } else {
                    apiResponseHandler.navigateLink(inAppLink);
                }
            }
        }
    }

    /**
     * Enables or disables the save button when the "unknown" checkbox of an input is toggled.
     */
    private class UnknownListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Checking goes through enableSaveButton, which still needs inputRequired and a
            // non-empty value in some input. Unchecking re-runs the disable check over all inputs.
            CheckBox cb = (CheckBox) v;
            if (cb.isChecked()) {
                enableSaveButton();
            } else {
                disableSaveButton();
            }
        }
    }

    /**
     * Handles value changes reported by inputs themselves. Clearing every value may disable save,
     * but it never disables cancel; only the cancel handler does that.
     */
    private class ValueChangedListener implements UserInputElement.ValueChangedListener {

        @Override
        public void processValueChanged() {
            if (hasAnyValue()) {
                enableSaveButton();
                enableCancelButton();
            } else {
                disableSaveButton();
            }
        }
    }

}
