/*
 * Shows either a remote page or inline HTML in a WebView as a page element, optionally sized from
 * the page height. loadData reads the HTML and URL strings. getPageElementView inflates a fresh
 * layout with an empty tag and passes it to loadPageElementView, which loads content only when the
 * view's tag does not already match this element's ID. When a layout handler is set, the first
 * non-zero measured height is reported under the element ID.
 */
package com.obberex.mhcsdk.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class HTMLLayoutElement extends PageLayoutElement {

    private static final String TAG = "HTMLLayoutElement";

    /**
     * Both default to empty, which loadPageElementView treats as absent; when both are set, the
     * URL is used.
     */
    private String htmlContent = "";
    private String url = "";

    public HTMLLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject jsonObject) throws JSONException {
        super.loadData(jsonObject);

        if (jsonObject.has("HTML")) {
            htmlContent = jsonObject.getString("HTML");
        }

        if (jsonObject.has("URL")) {
            url = jsonObject.getString("URL");
        }

        return true;
    }

    @Override
    public void applyTheme() {
    }

    @Override
    public View getPageElementView(final FragmentActivity activity, int pageHeight) {
        // inflate the layout
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.lib_page_element_layout, null);
        pageLayoutElementView.setTag("");

        return loadPageElementView(activity, pageHeight, pageLayoutElementView);
    }

    public View loadPageElementView(final FragmentActivity activity, int pageHeight, View mBaseView) {
        View mContentView = mBaseView.findViewById(R.id.inputBlockView);
        WebView mwebView = (WebView) mBaseView.findViewById(R.id.element_webView);
        mwebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        // Check anyways if height is set -- might not be in URL link case
        int mHeight = (int) (pageHeight * heightMultiplier);

        // A view already tagged with this element's ID is returned as is, without loading content
        // or registering another height listener.
        if (mBaseView.getTag().toString().equals(layoutElementID)) {
            // already loaded for this element
            return mBaseView;
        } else {
            if (layoutElementType.equals(LayoutElementType.HTMLLayoutElement)) {
                if (! url.isEmpty()) {
                    // JavaScript and a plain WebViewClient apply only to the URL path, which keeps
                    // link loads inside the WebView; inline HTML goes through UIHelper with the
                    // navigation handler and app interface.
                    mwebView.getSettings().setJavaScriptEnabled(true);
                    mwebView.setWebViewClient(new WebViewClient());
                    mwebView.loadUrl(url);
                } else if (! htmlContent.isEmpty()) {
                    UIHelper.loadWebView(activity, mwebView, htmlContent, navigationHandler, appInterface);
                    mwebView.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                if (mHeight > 0) {
                    LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeight);
                    mwebView.setLayoutParams(mParams);
                    mBaseView.setLayoutParams(mParams);
                }

                // The input block is hidden so that only the web view occupies the element.
                mContentView.setVisibility(View.GONE);
                mwebView.setVisibility(View.VISIBLE);
            }
        }

        mBaseView.setTag(layoutElementID);

        if (layoutHandler != null) {
            mBaseView.setTag(layoutElementID);
            final View thisView = mBaseView;
            // Removed after the first positive height, so the report happens once per loaded view.
            mBaseView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = thisView.getMeasuredHeight();
                    if (height > 0) {
                        thisView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (layoutHandler != null) {
                            layoutHandler.setElementHeight(thisView.getTag().toString(), height);
                        }
                    }
                }
            });
        }
        mBaseView.clearFocus();
        return mBaseView;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
