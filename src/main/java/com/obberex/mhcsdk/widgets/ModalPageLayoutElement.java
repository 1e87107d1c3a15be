/*
 * A page element with no visible content of its own: building its view schedules navigation to a
 * configured in-app link, and it can report to the server when the presented dialog is dismissed.
 * loadData reads the link, a delay in seconds and a callback flag from the element JSON.
 * getPageElementView posts the navigation on a Handler, passes onDismiss as the dismiss callback,
 * and returns an empty placeholder View. When the flag is set, onDismiss starts ExecuteActionTask,
 * which calls the action API in the background and then, on the main thread, shows an error or
 * earned points and may navigate.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModalPageLayoutElement extends PageLayoutElement implements DialogInterface.OnDismissListener
{
    String modalPresentationLink;
    float presentationDelay = 0;
    boolean callAPIWhenDismissed = false;
    Handler handler;
    private static final String TAG = "ModalPageLayoutElement";

    public ModalPageLayoutElement(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public boolean loadData(JSONObject content) throws JSONException {
        super.loadData(content);

        if (content.has("modalPresentationLink")) {
            modalPresentationLink = content.getString("modalPresentationLink");
        }
        if (content.has("callAPIWhenDismissed")) {
            callAPIWhenDismissed = content.getBoolean("callAPIWhenDismissed");
        }
        if (content.has("presentationDelay") && !content.isNull("presentationDelay")) {
            // getLong returns a whole number, so the stored delay has no fractional part; a null
            // value keeps the default of 0 (present immediately).
            presentationDelay = content.getLong("presentationDelay");
        }
        return true;

    }

    @Override
    public View getPageElementView(FragmentActivity activity, int position) {
        // Each call creates a new Handler on the calling thread's looper and posts another
        // presentation. The delay in seconds becomes milliseconds, so a delay of 3 gives 3000 ms.
        handler =  new Handler();

        /*
         * If presentation delay is given then present Modal after the given delay
         * otherwise present it immediately.
         */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is checked when the delayed runnable fires, not when it is posted. If no
                // navigation handler is set by then, nothing is presented and onDismiss is never
                // reached.
                if (navigationHandler != null) {
                    navigationHandler.navigateInAppLink(modalPresentationLink, null, ModalPageLayoutElement.this::onDismiss);
                }
            }
        }, (int)(presentationDelay* 1000));

        // An empty View is returned so the page has a view for this position, even though the
        // modal appears elsewhere.
        View view = new View(activity);

        return view;
    }


    @Override
    public void applyTheme() {

    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (callAPIWhenDismissed) {
            // Runs only if callAPIWhenDismissed was true in the loaded JSON; otherwise a dismissal
            // has no effect.
            new ModalPageLayoutElement.ExecuteActionTask(context).execute();
        }
    }

    /**
     * inAppLink and reloadPage are set in doInBackground and read in onPostExecute, which runs
     * after it.
     */
    private class ExecuteActionTask extends MHCAsyncTask {

        String inAppLink = null;
        /**
         * Defaults to true, so navigateLink is called, with a null link if the server sent none,
         * unless the response sets noRefetchWithoutInAppLink.
         */
        boolean reloadPage = true;

        public ExecuteActionTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                String url_select = Utils.getUrlForApi("executeLayoutElementAction/");

                List <NameValuePair> pairs = new ArrayList<>();

                pairs.add(new NameValuePair("layoutElementID", "" + layoutElementID));

                if (pageParameters != null && !pageParameters.isEmpty()) {
                    pairs.add(new NameValuePair("pageParameters", pageParameters));
                }

                JSONObject response = Utils.getAPIResult(url_select, pairs);

                // A response without "status" throws a JSONException. The catch below reports it
                // as an API exception and returns false.
                if (!response.getString("status").equals("success")) {
                    if (apiResponseHandler != null)
                        apiResponseHandler.setError(response);
                    return false;
                }

                if (response.has("extraData")) {
                    if (apiResponseHandler != null) {
                        JSONObject extraData = response.getJSONObject("extraData");
                        apiResponseHandler.setUnReportedPoints(extraData);
                    }
                }

                if (response.has("data")) {

                    JSONObject data = response.getJSONObject("data");
                    if (data.has("inAppLink"))
                        inAppLink = data.getString("inAppLink");
                    if (data.has("noRefetchWithoutInAppLink"))
                        reloadPage = !data.getBoolean("noRefetchWithoutInAppLink");
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                if (apiResponseHandler != null)
                    apiResponseHandler.setAPIException();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                if (apiResponseHandler != null)
                    apiResponseHandler.showError();
                return;
            }

            if (apiResponseHandler != null) {
                apiResponseHandler.displayEarnedPoints();
                // For example, with noRefetchWithoutInAppLink true and no inAppLink, neither part
                // holds and no navigation happens.
                if (reloadPage || (inAppLink != null && !inAppLink.isEmpty()))
                    apiResponseHandler.navigateLink(inAppLink);
            }
        }
    }
}
