/*
 * Schedules a modal dialog built from JSON, with a title, a body and one button per entry, to
 * appear presentationDelay seconds after the element's view is requested. Tapping a button
 * dismisses the dialog and sends the button's ID, the element ID and any page parameters to the
 * provideSelectedModalButtonID API on a background task. The task's response may carry a follow-up
 * modal element, error messages or navigation details. onStop cancels a show that is still
 * pending. getPageElementView returns the inflated layout, while loadPageElementView returns a
 * blank View.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModalDialogLayoutElement extends PageLayoutElement {
    private static final String TAG = "ModalDialogLayoutEle";

    ArrayList<Button> buttons;
    String title;
    String body;
    /**
     * Held in seconds; 0 posts the show with no delay.
     */
    float presentationDelay = 0;

    MHCDialog dialog;
    Handler handler;

    public ModalDialogLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject jsonObject) throws JSONException {
        super.loadData(jsonObject);

        if (jsonObject.has("title")) {
            title = jsonObject.getString("title");
        }

        if (jsonObject.has("body")) {
            body = jsonObject.getString("body");
        }

        if (jsonObject.has("presentationDelay") && (! jsonObject.isNull("presentationDelay"))) {
            // getLong drops any fraction, so 1.5 becomes 1 second and, after the multiplication by
            // 1000 below, 1000 ms; a null value keeps the previous delay.
            presentationDelay = jsonObject.getLong("presentationDelay");
        }

        if (jsonObject.has("buttons")) {
            Button bt;
            // Buttons are built here, before any view exists; each carries its buttonID as its
            // tag, which the click listener sends, and a missing buttonID or title throws out of
            // loadData.
            buttons = new ArrayList<>();
            JSONArray jsonButtons = jsonObject.getJSONArray("buttons");
            for (int i=0; i<jsonButtons.length(); i++) {
                JSONObject jsonButton = jsonButtons.getJSONObject(i);
                bt = new Button(context);
                bt.setTag(jsonButton.getString("buttonID"));
                bt.setText(jsonButton.getString("title"));
                buttons.add(bt);
            }
        }

        return true;
    }

    @Override
    public void applyTheme() {
    }

    @Override
    public View getPageElementView(final FragmentActivity activity, int pageHeight) {
        // inflate the layout
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.lib_modaldialog_element_layout, null);
        pageLayoutElementView.setTag("");

        loadPageElementView(activity, pageHeight, pageLayoutElementView);
        return pageLayoutElementView;
    }

    public View loadPageElementView(final FragmentActivity activity, int pageHeight, View mBaseView) {
        // A new dialog is built on each call, and the shared click listener dismisses whichever
        // dialog the field holds at tap time.
        dialog = new MHCDialog(context, MHCDialog.DialogType.MODAL_PLE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts before the dialog is dismissed, and the task carries only the
                // tapped button's ID.
                new ProvideUserButtonIDTask(context, v.getTag().toString()).execute((Void) null);
                dialog.dismiss();
            }
        };

        dialog.setTitle(title);
        dialog.setMessage(body);
        if (buttons != null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
            dialog.setButtons(buttons);
        }

        // One Handler is kept so that onStop's removeCallbacksAndMessages(null) can cancel every
        // pending show posted through it.
        if (handler == null)
            handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        },(int)(presentationDelay*1000));
        return new View(context);
    }

    @Override
    public void onStop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * AsyncTask to asynchronously provide button choice to the server and get
     * the response for the selected button.
     */
    private class ProvideUserButtonIDTask extends MHCAsyncTask {

        JSONObject modalDialogLayoutElement;
        JSONArray layoutElements;
        String buttonID;
        JSONArray errors;
        String inAppLink;
        /**
         * Defaults to true, so navigation happens unless the response sets
         * noRefetchWithoutInAppLink to true.
         */
        boolean reloadPage = true;

        public ProvideUserButtonIDTask(Context context, String newButtonID) {
            super(context);
            buttonID = newButtonID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = Utils.getUrlForApi("provideSelectedModalButtonID/");

                /* Build the data payload containing the layoutElementID from which to take action and
                 * the button of this LayoutElement to execute.
                 */
                List<NameValuePair> dataPairs = new ArrayList<>();
                dataPairs.add(new NameValuePair("layoutElementID", ModalDialogLayoutElement.this.layoutElementID + ""));
                dataPairs.add(new NameValuePair("buttonID", buttonID));
                if ((pageParameters != null) && (! pageParameters.isEmpty())) {
                    dataPairs.add(new NameValuePair("pageParameters", pageParameters));
                }

                // Invoke the API
                JSONObject jsonResult = Utils.getAPIResult(url, dataPairs);
                // A response without a status key throws, and the catch handles it as an API
                // exception.
                if (!jsonResult.getString("status").equals("success")) {
                    if (apiResponseHandler != null)
                        apiResponseHandler.setError(jsonResult);
                    return false;
                } else if (jsonResult.has("extraData")) {
                    JSONObject extraData = jsonResult.getJSONObject("extraData");
                    if (extraData.has("modalDialogLayoutElement")) {
                        modalDialogLayoutElement = extraData.getJSONObject("modalDialogLayoutElement");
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
                        // Inverted: true in the response turns reloading off, so navigation then
                        // needs a non-empty inAppLink; for example, true with inAppLink "" does
                        // nothing.
                        reloadPage = ! data.getBoolean("noRefetchWithoutInAppLink");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);

                if (apiResponseHandler != null)
                    apiResponseHandler.setAPIException();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // A false result comes from a non-success status or an exception; both end in
            // showError when a handler exists.
            if (!success) {
                if (apiResponseHandler != null)
                    apiResponseHandler.showError();
                return;
            } else if (apiResponseHandler != null) {
                // The follow-up modal is shown before the error or navigation step, so a single
                // response can both open a modal and navigate.
                if (modalDialogLayoutElement != null) {
                    apiResponseHandler.displayModalPageLayoutElement(modalDialogLayoutElement);
                }

                // Returned errors cancel navigation and are shown instead.
                if (errors == null) {
                    // Navigate unless reloading is disabled and no app link is set
                    if (reloadPage || ((inAppLink != null) && (! inAppLink.isEmpty()))) {
                        apiResponseHandler.navigateLink(inAppLink);
                        return;
                    }
                } else if (errors.length() > 0) {
                    showErrorMessages(errors, "");
                }
            }
        }
    }
}
