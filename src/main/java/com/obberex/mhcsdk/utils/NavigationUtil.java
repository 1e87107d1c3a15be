/*
 * Routes a link string to one of several destinations: another app or a web view for a link with a
 * foreign scheme, a server round trip for landing-page and named links, the host's SDK event
 * callback, back navigation, or a PageLayout fragment from FragmentFactory shown in a container or
 * as a modal dialog. getAndLoadFragmentForLink is the entry point. The two resolver tasks call it
 * again with the server's redirect and landingUrlAlreadyResolved set to true. Static MHCSDK state
 * supplies the default container id, the current page link and the event callback. postSSOLogin
 * separately completes a single sign-on on a background task and then hands control to the host
 * app through AppOperationsIf.
 */
package com.obberex.mhcsdk.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obberex.mhcsdk.AppOperationsIf;
import com.obberex.mhcsdk.DialogIf;
import com.obberex.mhcsdk.FragmentFactory;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.ModalPageLayoutFragment;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NavigationUtil {

    /**
     * Log tag for this class; the two resolver tasks declare their own TAG fields, which shadow
     * this one inside them, while CompleteSSOLoginTask has none and logs under this one.
     */
    public static final String TAG = "NavigationUtil";
    /**
     * Uses the SDK-wide container id and passes no web view, dialog or dismiss listener, so a
     * foreign-scheme link always leaves the app through an intent.
     */
    public static void getAndLoadFragmentForLink(FragmentActivity activity, String pageLink) {
        getAndLoadFragmentForLink(activity, pageLink, MHCSDK.getContainerId(), null, null, null);
    }
    /**
     * Takes the links that have not yet been through the landing-URL resolver.
     */
    public static void getAndLoadFragmentForLink(FragmentActivity activity, String pageLink, int containerId, WebView webView, DialogIf dialogIf, DialogInterface.OnDismissListener dismissListener) {
        getAndLoadFragmentForLink(activity, pageLink, containerId, webView, dialogIf, dismissListener, false);
    }
    /**
     * Null or empty input is ignored. The order of checks matters: landing-URL resolution comes
     * first, then the scheme chooses between leaving the app and in-app routing. Inside the app,
     * named links, sdkEvent links and Navigate/Back links are each handled and returned from
     * before any page fragment is built.
     */
    public static void getAndLoadFragmentForLink(FragmentActivity activity, String pageLink, int containerId, WebView webView, DialogIf dialogIf, DialogInterface.OnDismissListener dismissListener, boolean landingUrlAlreadyResolved) {
        if ( activity == null )
            return;
        if ( pageLink == null || pageLink.isEmpty() )
            return;

        pageLink = pageLink.replace("newtab:", "");

        // Links with these markers go to the server first. The flag stops the resolved redirect
        // from being sent back again, which would otherwise repeat if the redirect still contained
        // a marker.
        if ( !landingUrlAlreadyResolved && (pageLink.contains("/partners/click/") || pageLink.contains("/partners/go/") || pageLink.contains("mhclink")) ) {
            resolveLandingUrl(activity, pageLink, containerId, webView, dialogIf, dismissListener);
            return;
        }

        Uri uri = Uri.parse(pageLink);
        String scheme = uri.getScheme();
        if ( scheme != null && !scheme.isEmpty() && !"com.obberex://".startsWith(scheme) ) {

            // a pdf that could not be opened falls back to an external viewer, never the web view
            WebView targetView = null;
            if ( pageLink.contains(".pdf") ) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setDataAndType(uri, "application/pdf");
                    activity.startActivity(intent);

                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Cannot open pdf doc on the phone. There is possibly no pdf reader installed.");
                }
            } else {
                targetView = webView;
            }


            // Only a link starting with "http" goes into the supplied web view. Everything else,
            // including any link when no web view was given, is offered to other apps through
            // ACTION_VIEW, and a missing handler is only logged.
            if ( targetView != null && pageLink.startsWith("http") ) {
                targetView.loadUrl(pageLink);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "No app found to handle the navigation link: " + pageLink);
                }

            }
        } else {
            // Named links are resolved on the server and re-enter this method with the redirect,
            // so nothing below runs for them.
            if ( isNamedLink(uri) ) {
                resolveNamedLink(activity, pageLink, containerId, webView, dialogIf, dismissListener);
                return;
            }


            // Recorded before the early returns below, so sdkEvent and Navigate/Back links also
            // become the current page link.
            MHCSDK.setCurrentPageLink(pageLink);
            MhcUser.getInstance();

            Bundle args = new Bundle();
            // getQueryParameter already decodes once, and this second pass decodes again, e.g.
            // "%2520" becomes "%20" and then a space; URLDecoder also turns '+' into a space. On a
            // malformed escape the once-decoded value is kept and the error is logged.
            String pageParameters = uri.getQueryParameter("pageParameters");
            if ( pageParameters != null && !pageParameters.isEmpty() ) {
                try {
                    pageParameters = URLDecoder.decode(pageParameters, StandardCharsets.UTF_8.name());
                } catch ( UnsupportedEncodingException | IllegalArgumentException e ) {
                    MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_MED, e.toString(), e);
                }
            }

            // Matched case-insensitively anywhere in the link, path or query, so "SDKEVENT" also
            // qualifies. An open dialog is closed before the event fires.
            if ( pageLink.toLowerCase().contains( "sdkEvent".toLowerCase() ) ) {
                if ( dialogIf != null ) {
                    dialogIf.closeDialog();
                }
                generateSDKEvent(pageLink);
                return;
            }

            boolean displayAsModal = false;
            HashMap<String, String> modalAttrs = null;

            // action=modal hides the toolbar, shows the page in a dialog, and reads the modal
            // settings from the same query.
            String action = uri.getQueryParameter("action");
            if ( action != null && action.equals("modal") ) {
                args.putBoolean("display_toolbar", false);
                displayAsModal = true;
                modalAttrs = getModalAttrs(uri);
            }

            // Whatever UIHelper.sanitizeInAppLink returns is cut at the first '?', and only the
            // part before it is routed.
            String relativePath = UIHelper.sanitizeInAppLink(pageLink);
            String[] arrLevels = null;
            String[] arrParams = relativePath.split("[?]");
            String mainPath = arrParams[0];

            // Checked before any dialog is closed, so navigateBack itself decides whether to close
            // the dialog or go back in the activity.
            if ( mainPath.toLowerCase().contains( "Navigate/Back".toLowerCase() ) ) {
                navigateBack(activity, uri, dialogIf);
                return;
            }

            // A modal link leaves the current dialog open and shows the new modal over it.
            if ( !displayAsModal && dialogIf != null ) {
                //if we're not displaying a modal experience, we should close any existing modal
                dialogIf.closeDialog();
            }


            // The relative url is now broken up into its most basic elements
            String rootUrl = "";
            // A path without '/' leaves arrLevels null. No level checks then run, and a plain
            // PageLayout page is built with no item id.
            if ( mainPath.contains("/") ) {
                arrLevels = mainPath.split("/");
                rootUrl = arrLevels[0];
            }

            // Only the second level is examined. For example, "root/page-481-nk/x" gives arrPage
            // ["page","481","nk"] and pageId "481", and segments after it are ignored.
            if ( arrLevels != null && arrLevels.length > 1 && !arrLevels[1].isEmpty() ) {
                //deferred page can be page-481-nk/partnerData
                String[] arrPage = arrLevels[1].split("-");
                String pageId = "";
                if ( arrPage.length == 0 && arrPage[0].equalsIgnoreCase("back") ) {
                    activity.onBackPressed();
                    return;
                }
                else if ( arrPage.length > 1 ) {
                    pageId = arrPage[1];
                }



                // Any second level that does not start with "page" ends the call with nothing
                // loaded. "page" on its own loads PageLayout without user_item_id.
                if ( arrPage[0].equalsIgnoreCase("page") ) {
                    args.putString("detail_type", "PageLayout");
                    if ( !pageId.isEmpty() ) {
                        args.putString("user_item_id", pageId);
                    }
                } else {
                    return;
                }
            }

            if ( pageParameters != null && !pageParameters.isEmpty() ) {
                args.putString("pageParameters", pageParameters);
            }

            // Set again here because the page branch above is skipped for single-level paths;
            // every fragment built by this method is a PageLayout.
            args.putString("detail_type", "PageLayout");
            Fragment fragment = FragmentFactory.createFragment(args);

            // Only the modal path receives the dismiss listener; the plain path replaces the
            // container content.
            if ( displayAsModal ) {
                loadModalPage(activity, fragment, modalAttrs, containerId, dismissListener);
            } else {
                loadFragment(activity, fragment, containerId);
            }
        }

    }

    /** The modal attributes of an action=modal link (modalWidth, modalCloseButtonTitle, modalShowCloseIcon, modalStyle). */
    public static HashMap<String, String> getModalAttrs(Uri uri) {
        // Absent parameters are stored as null values rather than left out, so all four keys are
        // always present.
        HashMap<String, String> modalAttrs = new HashMap<>();
        modalAttrs.put("modalWidth", uri.getQueryParameter("modalWidth"));
        modalAttrs.put("modalCloseButtonTitle", uri.getQueryParameter("modalCloseButtonTitle"));
        modalAttrs.put("modalShowCloseIcon", uri.getQueryParameter("modalShowCloseIcon"));
        modalAttrs.put("modalStyle", uri.getQueryParameter("modalStyle"));
        return modalAttrs;
    }

    /**
     * A Navigate/Back link: closes the modal page shown (the page under it is refreshed unless the link says
     * refreshRevealedPage=false), or goes back when there is none.
     */
    public static void navigateBack(FragmentActivity activity, Uri uri, DialogIf dialogIf) {
        if ( dialogIf != null ) {
            // A missing or empty value counts as true. Any other value except "true" in any case,
            // such as "no", turns the refresh off.
            String refreshRevealedPage = uri.getQueryParameter("refreshRevealedPage");
            if ( refreshRevealedPage == null || refreshRevealedPage.isEmpty() ) {
                refreshRevealedPage = "true";
            }
            if ( refreshRevealedPage.toLowerCase().equals("true") ) {
                // Set before closeDialog so the flag is already in place when the dialog closes.
                dialogIf.setUserStateAffected(true);
            }
            dialogIf.closeDialog();
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Asks the resolveLandingURL endpoint for the redirect of landingUrl on a background task. On
     * success it feeds the redirect back into getAndLoadFragmentForLink marked as resolved. Any
     * failure is only logged, and nothing is shown to the user.
     */
    public static void resolveLandingUrl(FragmentActivity activity, String landingUrl, int containerId, WebView webView,DialogIf dialogIf, DialogInterface.OnDismissListener dismissListener) {
        if ( activity == null )
            return;

        // Declared locally so onPostExecute can use this method's parameters directly.
        class ResolveLandingUrlTask extends MHCAsyncTask {

            private String urlToResolve;
            /**
             * Stays empty when a successful response has no data.redirectURL, and an empty link
             * makes the re-entered method return at once.
             */
            private String redirectUrl = "";
            private final String TAG = "ResolveLandingUrlTask";

            public ResolveLandingUrlTask(Context context) {
                super(context);
            }

            public void setData(String url) {
                urlToResolve = url;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String url = Utils.getUrlForApi("resolveLandingURL/");
                    List<NameValuePair> requestParams = new ArrayList<>();
                    requestParams.add(new NameValuePair("url", urlToResolve));
                    JSONObject jsonResponse = Utils.getAPIResult(url, requestParams);

                    // Any status other than "success" fails the task. A missing status key throws
                    // and ends in the catch block.
                    String status = jsonResponse.getString("status");
                    if( !status.equals("success")) {
                        return false;
                    } else {
                        if (jsonResponse.has("data")) {
                            JSONObject jsonObj = jsonResponse.getJSONObject("data");
                            if (jsonObj.has("redirectURL")) {
                                redirectUrl = jsonObj.getString("redirectURL");
                            }
                        }
                    }
                } catch (Exception ex) {
                    MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_HIGH, ex.toString(), ex);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                if (!success) {
                    return;
                }

                getAndLoadFragmentForLink(activity, redirectUrl, containerId, webView, dialogIf, dismissListener, true);
            }
        } //End of ResolveLandingUrlTask

        ResolveLandingUrlTask task = new ResolveLandingUrlTask(activity);
        task.setData(landingUrl);
        task.execute((Void) null);
    }
    /**
     * This method is responsible for loading any {@link Fragment} into the application's container
     *
     * @param activity {@link FragmentActivity} to search for the {@link FragmentManager}
     * @param fragment the {@link Fragment} to add to the backstack & replace any
     *                 existing with the activity's container.
     */
    public static void loadFragment(FragmentActivity activity, Fragment fragment, int containerId) {
        if ( fragment != null ) {
            // The current fragment is looked up first so that the first fragment put into an empty
            // container is not added to the back stack. Later replacements are added under the tag
            // "native", so Back returns to the previous page.
            Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(containerId);
            FragmentManager manager = activity.getSupportFragmentManager();

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(containerId, fragment);
            if ( currentFragment != null) {
                if ( fragment != currentFragment ) {
                    String backstackTag = "native";
                    transaction.addToBackStack(backstackTag);
                }
            }
            // commit schedules the change rather than running it at once, and it throws if the
            // activity has already saved its state.
            transaction.commit();
        }
    }

    /**
     * Wraps the page fragment in a ModalPageLayoutFragment dialog, shown under the tag
     * "dialog_frag" with the given modal settings and dismiss listener.
     */
    public static void loadModalPage(FragmentActivity activity, Fragment fragment, HashMap<String, String> modalAttrs, int containerId, DialogInterface.OnDismissListener dismissListener) {
        ModalPageLayoutFragment modalPage = new ModalPageLayoutFragment();
        modalPage.setFragmentActivity(activity);
        modalPage.setFragment(fragment);
        modalPage.setModalAttrs(modalAttrs);
        modalPage.setDismissListener(dismissListener);
        modalPage.show(activity.getSupportFragmentManager(), "dialog_frag");
    }

    /**
     * Rebuilds the fragment in the SDK container by detaching and then attaching it in two
     * separate commits. Nothing happens when that container is empty.
     */
    public static void reloadCurrentFragment(FragmentActivity activity) {
        Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(MHCSDK.getContainerId());
		if ( currentFragment == null )
			return;

        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			transaction.setReorderingAllowed(false);
		}

		fragmentManager.beginTransaction().detach(currentFragment).commit();
		fragmentManager.beginTransaction().attach(currentFragment).commit();
    }
    /**
     * True for a host of "namedlink" in any case, e.g. "//NamedLink/offer". Also true for a
     * hostless link whose path contains "namedlink/", e.g. "namedlink/offer".
     */
    public static boolean isNamedLink(Uri uri) {
        String host = uri.getHost();
        if ( host != null && host.toLowerCase().equals("namedlink") ) {
            return true;
        } else {
            String path = uri.getPath();
            if ( host == null && path != null && path.toLowerCase().contains("namedlink/") ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Makes the same server round trip as resolveLandingUrl, but sends the link without its scheme
     * as namedLink. On failure it shows an error dialog with the server's code and message, or
     * "invalidLink" after an exception.
     */
    public static void resolveNamedLink(FragmentActivity activity, String link, int containerId, WebView webView, DialogIf dialogIf, DialogInterface.OnDismissListener dismissListener) {
        if ( activity == null )
            return;

        class ResolveNamedLinkTask extends MHCAsyncTask {

            private String namedLink;
            private String redirectUrl = "";
            private String errorCode;
            private String errorMessage;

            private final String TAG = "ResolveNamedLinkTask";

            public ResolveNamedLinkTask(Context context) {
                super(context);
            }

            /**
             * Parses the link when the task is set up, so the background step only sends the
             * stored scheme-less form.
             */
            public void setData(String linkUri) {
                Uri uri = Uri.parse(linkUri);
                namedLink = getNamedLinkFromUri(uri);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String url = Utils.getUrlForApi("resolveLandingURL/");
                    List<NameValuePair> requestParams = new ArrayList<>();
                    requestParams.add(new NameValuePair("namedLink", namedLink));
                    JSONObject jsonResponse = Utils.getAPIResult(url, requestParams);

                    String status = jsonResponse.getString("status");
                    if( !status.equals("success")) {
                        // A non-success status keeps the server's message and code for the error
                        // dialog, with "" passed as the defaults.
                        errorMessage = Utils.getErrorMessage(jsonResponse, "");
                        errorCode = Utils.parseJSON(jsonResponse,"errorCode","");
                        return false;
                    } else {
                        if (jsonResponse.has("data")) {
                            JSONObject jsonObj = jsonResponse.getJSONObject("data");
                            if (jsonObj.has("redirectURL")) {
                                redirectUrl = jsonObj.getString("redirectURL");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception, including a missing status key, replaces whatever error was
                    // recorded with a fixed invalid-link code and message.
                    errorCode = "invalidLink";
                    errorMessage = "Invalid Link.";
                    MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_MED, ex.toString(), ex);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                if (!success) {
                    UIHelper.showError(activity, errorCode, errorMessage);
                    return;
                }

                getAndLoadFragmentForLink(activity, redirectUrl, containerId, webView, dialogIf, dismissListener, true);
            }
        } //End of ResolveNamedLinkTask

        ResolveNamedLinkTask task = new ResolveNamedLinkTask(activity);
        task.setData(link);
        task.execute((Void) null);
    }

    public static String getNamedLinkFromUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        builder.scheme(null);
        String namedLink = builder.build().toString();

        if ( namedLink.startsWith("//") ) {
            namedLink = namedLink.replaceFirst("//", "");
        }
        return namedLink;
    }

    /**
     * Passes the name and data of the JSON in eventPayload to the host callback. For example,
     * eventPayload={"name":"x","data":"y"} calls onEvent("x", "y", false). A missing payload,
     * callback, name or data sends nothing, and JSON that fails to parse is only logged.
     */
    public static void generateSDKEvent(String eventLink) {
        MHCSDK.MHCLog(TAG, "Encountered an event link: " + eventLink);
        String eventPayload = null;
        Uri uri = Uri.parse(eventLink);
        eventPayload = uri.getQueryParameter("eventPayload");
        if ( eventPayload != null && !eventPayload.isEmpty() ) {
            if ( MHCSDK.getEventCallback() != null ) {
                try {
                    JSONObject jsonEvent = new JSONObject(eventPayload);
                    if ( jsonEvent.has("name") ) {
                        if ( jsonEvent.has("data") ) {
                            String eventName = jsonEvent.getString("name");
                            String eventDataString = jsonEvent.getString("data");
                            MHCSDK.getEventCallback().onEvent(eventName, eventDataString, false);
                        }
                    }
                } catch ( Exception ex ) {
                    MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_MED, "Exception generating SDK Event: " + ex.toString(), ex);
                }
            }
        }

    }

    /**
     * Takes auth and appLink from the link and stores the auth code encrypted. It then logs in
     * against the link's host on a background task, which clears the stored code once login
     * returns.
     */
    public static void postSSOLogin(FragmentActivity activity, String link, AppOperationsIf appInterface) {
        Uri uri = Uri.parse(link);
        String domain = uri.getHost();

        if(link.contains("/weba/")){
            String hash = uri.getFragment();
            hash = hash.substring(hash.indexOf("?")); //slice beyond the question mark
            hash = "http://localhost" + hash;
            uri = Uri.parse(hash);
        }
        String authCode = uri.getQueryParameter("auth");
        String appLink = uri.getQueryParameter("appLink");

        // Missing values become empty strings, so neither the stored value nor the task receives
        // null.
        if ( authCode == null ) {
            authCode = "";
        }
        if ( appLink == null ) {
            appLink = "";
        }

        UIHelper.storeEncryptedValue(activity, "auth_code", authCode);

        // Its activity and appLink fields shadow the outer variables of the same names, and the
        // constructor copies the values in.
        class CompleteSSOLoginTask extends MHCAsyncTask {

            String errorMessage = "";
            String auth = "";
            String appLink = "";
            String loginServer = "";
            FragmentActivity activity;
            RootCheckUtil rootCheckUtil;
            /**
             * Starts as success, so an exception inside login leaves it unchanged and the failure
             * shows only in the false result and the "Login failed" message.
             */
            int loginStatus = LoginUtil.LOGIN_SUCCESS;
            public CompleteSSOLoginTask(FragmentActivity activity, String authCode, String appLink, String domain) {
                super(activity);
                this.activity = activity;
                auth = authCode;
                this.appLink = appLink;
                this.rootCheckUtil = new RootCheckUtil(activity);
                loginServer = domain;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    LoginUtil loginUtil = new LoginUtil(activity,rootCheckUtil);
                    loginUtil.useLoginServer(loginServer);
                    loginStatus = loginUtil.login(null, null, null, auth, false);
                    UIHelper.storeEncryptedValue(activity, "auth_code", "");
                    if (loginStatus != LoginUtil.LOGIN_SUCCESS) {
                        errorMessage = loginUtil.getErrorMessage();
                        return false;
                    }
                } catch (Exception ex) {
                    errorMessage = "Login failed";
                    MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_MED, ex.toString(), ex);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                // Rooted status is checked first, so it takes priority over a failure result. The
                // host receives the error code of the RootCheckUtil that was given to LoginUtil,
                // and with no host interface nothing happens.
                if(loginStatus == LoginUtil.LOGIN_ROOTED){
                    if(appInterface!=null){
                        appInterface.handleRootedDevice(activity,rootCheckUtil.getErrorCode());
                    }

                }
                else if (!success) {
                    // An empty message means the failure is silent.
                    if (!errorMessage.isEmpty()) {
                        UIHelper.showMessageDialog(activity, errorMessage);
                    }
                } else{
                    if(appInterface!=null) {
                        // A user who has not accepted the EULA is shown it first, with the same
                        // appLink. Otherwise the app starts directly.
                        if ( !MhcUser.getInstance().isEulaAccepted() ) {
                            appInterface.showEULADialogAfterSSO(activity,appLink);
                        } else {
                            appInterface.startApp(activity, appLink);
                        }
                    }

                }

            }
        }

        CompleteSSOLoginTask task = new CompleteSSOLoginTask(activity,authCode, appLink, domain);
        task.execute((Void) null);
    }
}
