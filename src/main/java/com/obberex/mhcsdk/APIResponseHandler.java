package com.obberex.mhcsdk;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a background API call reports back to the screen that started it.
 */
public interface APIResponseHandler {
    void setError(JSONObject response);

    void setAPIException();

    void showError();

    void setUnReportedPoints(JSONObject extraData);

    void displayEarnedPoints();

    void displayModalPageLayoutElement(JSONObject modalDialogLayoutElement);

    void handleClientActions(JSONArray clientActions);

    void navigateLink(String link);

    void navigateLink(FragmentActivity activity, String link, boolean addToStack, boolean replace, WebView webView);
}
