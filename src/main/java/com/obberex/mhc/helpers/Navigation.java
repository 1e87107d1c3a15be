/*
 * Static helpers that take deep-link URIs apart and turn named links into navigable URLs. The
 * first methods read the page parameters, rebuild an in-app path and decide whether a URI names a
 * link. getNamedLinkFromUri strips the scheme to produce the string sent for resolution.
 * resolveNamedLink posts that string to the resolveLandingURL API in a task, then either navigates
 * to the returned redirect URL through MhcUIHelper or shows the server's error.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.DialogIf;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Navigation {
    public static final String TAG = "Navigation";

    public static String getPageParametersFromLink(Uri uri) {
        // getQueryParameter already decodes once, so the second decode below unwraps a value that
        // was encoded twice. For example, id%253D5 arrives here as id%3D5 and leaves as id=5. A
        // missing parameter gives "".
        String pageParametersStr = uri.getQueryParameter("pageParameters");
        if (pageParametersStr == null) {
            return "";
        }
        try {
            // URLDecoder also turns each + into a space. A malformed % sequence throws
            // IllegalArgumentException, and then the once-decoded value is returned.
            pageParametersStr = URLDecoder.decode(pageParametersStr, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // pageParametersStr is left as it is
        }
        return pageParametersStr;
    }

    public static String getInAppLink(Uri uri) {
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        String inAppLink = host + "/";
        StringBuilder data = new StringBuilder();
        // Join the segments
        for (String s : segments) {
            data.append(s).append('/');
        }
        inAppLink += data.toString();
        return inAppLink;
    }

    public static boolean isNamedLink(Uri uri) {
        String host = uri.getHost();
        // The host match ignores case. For a URI without a host, such as mhc:/NamedLink/promo, the
        // path test below matches instead.
        if (host != null && host.toLowerCase().equals("namedlink")) {
            return true;
        }
        // Without a host, the named link indicator may appear in the path
        // namedlink/<named link>
        String path = uri.getPath();
        return host == null && path != null
                && path.toLowerCase().contains("namedlink" + "/");
    }

    public static String getNamedLinkFromUri(Uri uri) {
        // If named links use just the path, the resolver can accept it.
        // Otherwise, populate it appropriately
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.scheme(null);
        // The URI string starts with '//' from buildUri(). Remove it
        String resolverUri = uriBuilder.build().toString();
        if (resolverUri.startsWith("//")) {
            resolverUri = resolverUri.replaceFirst("//", "");
        }
        return resolverUri;
    }

    public static void resolveNamedLink(final FragmentActivity activity, String linkUri,
                                        final boolean mTwoFrame, final boolean direct, final WebView webview,
                                        final DialogIf dialog,
                                        final DialogInterface.OnDismissListener dismissListener) {
        // Returns without any request or message when there is no activity.
        if (activity == null) return;
        class ResolveNamedLinkTask extends MHCAsyncTask {
            String resolvedUrl = "";
            private static final String TAG = "ResolveNamedLinkTask";
            String namedLink;
            String errorMessage;
            String errorCode;
            public ResolveNamedLinkTask(Context context) {
                super(context);
            }
            public void setData(String linkUri) {
                namedLink = getNamedLinkFromUri(Uri.parse(linkUri));
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                try {
                    String urlString = MhcUtils.getUrlForApi("resolveLandingURL/");
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new NameValuePair("namedLink", namedLink));
                    JSONObject jsonResult = MhcUtils.getAPIResult(urlString, nameValuePairs);
                    if (!jsonResult.getString("status").equals("success")) {
                        errorMessage = MhcUtils.getErrorMessage(jsonResult, "");
                        errorCode = MhcUtils.parseJSON(jsonResult, "errorCode", "");
                        return false;
                    }
                    // A success reply without data or redirectURL still returns true and leaves
                    // resolvedUrl as "", which is then passed to navigateLink.
                    if ( jsonResult.has("data") ) {
                        JSONObject dataObj = jsonResult.getJSONObject("data");
                        if (dataObj.has("redirectURL")) {
                            resolvedUrl = dataObj.getString("redirectURL");
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a reply with no status key, is reported as
                    // invalidLink, not as the server's error.
                    errorCode = "invalidLink";
                    errorMessage = "Invalid Link.";
                    Log.e(TAG, e.toString());
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    // Navigate to the resolved URL
                    MhcUIHelper.navigateLink(activity,resolvedUrl, mTwoFrame,
                        direct, webview, dialog, dismissListener, true);
                } else {
                    MhcUIHelper.showError(activity, errorCode, errorMessage);
                }
            }
        }

        ResolveNamedLinkTask resolveNamedLinkTask = new ResolveNamedLinkTask(activity);
        resolveNamedLinkTask.showProgress(false);
        // setData must run before execute, because the request reads namedLink. The mTwoFrame,
        // direct, webview, dialog and dismissListener arguments only reach navigateLink on
        // success.
        resolveNamedLinkTask.setData(linkUri);
        resolveNamedLinkTask.execute((Void) null);
    }
}
