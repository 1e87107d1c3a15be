/*
 * Holds the SDK's process-wide state in one lazily created instance and exposes it through static
 * methods that embed server pages in a host activity. A host calls authenticate first. It records
 * the API key and event callback, optionally builds a pinned-certificate trust manager, resolves
 * the login server into the configuration map and waits for a login task. loadPage checks that the
 * target container view exists and that MhcUser holds a session key before handing the link to
 * NavigationUtil; the page link and container it records let a later successful authenticate
 * replay the request. deauthenticate and clearSDKSettings drop dialogs, cookies, the session key
 * and the recorded page state.
 */
package com.obberex.mhcsdk;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.tasks.SDKLoginTask;
import com.obberex.mhcsdk.utils.NavigationUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.TrustManagerFactory;

public class MHCSDK {
    public static String TAG = "MHCsdk";
    public static String LOG_DEBUG = "debug";
    public static String LOG_DEFAULT = "default";
    public static String SEVERITY_HIGH = "high";
    public static String SEVERITY_LOW = "low";
    public static String SEVERITY_MED = "med";

    /**
     * authenticate sets this on every call: null when no "certificates" entry is passed, otherwise
     * whatever doSSLPinning builds.
     */
    public static TrustManagerFactory trustManagerFactory;
    public static String MHC_ANIM = "mhcAnimation";
    public static String LOTTIE_ANIM = "lottieAnimation";

    public static String AUTH_SUCCEEDED = "authenticationSucceeded";
    /**
     * Returned by authenticate whenever login does not report success, including when the login
     * task throws.
     */
    public static String AUTH_FAILED = "";

    public static String DEAUTH_SUCCEEDED = "deauthenticationSucceeded";

    public static String EVENT_AUTH_ERR="authenticationRequired";
    public static String EVENT_CONN_ERR="connectionError";
    public static String EVENT_RUNTIME_ERR="runtimeError";
    public static String EVENT_TRANSFER_USER="MHCTransferUser";

    /**
     * The single instance behind every static accessor, so all per-instance fields below are
     * shared process-wide.
     */
    private static MHCSDK mhcSdk;

    /**
     * String settings keyed by name, for example "login_server" written by authenticate and
     * "app_name" read by getAppName; clearSDKSettings does not empty it.
     */
    private Map<String, String> configurationMap = new HashMap<>();
    Dialog messageDialog;
    FragmentActivity fragmentActivity;

    /**
     * Read and written only through getSession and setSession; loadPage checks MhcUser's session
     * key instead.
     */
    private String session = "";
    private Context mContext;
    private boolean useLocalStorage = false;
    private boolean hasMenu = false;
    private boolean supportsToolBar = true;

    private String animationType = LOTTIE_ANIM;
    private String logLevel = LOG_DEFAULT;
    private String currentPageLink;
    /**
     * Zero after clearSDKSettings; authenticate passes the stored value back into loadPage when
     * replaying a page.
     */
    private int containerId;
    private String apiKey ="";

    public static MHCEventCallback eventCallback;

    public interface MHCEventCallback{
        void onEvent(String eventType, String message, boolean fromRemote);
    }

    /**
     * Lets the host hide its bottom navigation while a full-screen SDK page (e.g. a feed post) shows.
     */
    public interface OnBottomNavDisplayListener {
        void onHideBottomNav();
        void onRestoreBottomNav();
    }
    private OnBottomNavDisplayListener onBottomNavDisplayListener;

    private MHCSDK() {
    }

    /**
     * Created on first use and then reused, so settings made before init or authenticate are kept.
     */
    public static MHCSDK getInstance() {
        if (mhcSdk == null)
            mhcSdk = new MHCSDK();

        return mhcSdk;
    }

    public void init(Context context) {
        this.mContext = context;
    }

    // Authenticate the user using the parameters we've received
    public static String authenticate(FragmentActivity fragmentActivity,
                                      String apiKey,
                                      String clientIdentifier,
                                      String userIdentifier,
                                      String authenticationSignature,
                                      String authenticationTimestamp,
                                      HashMap<String, Object> mapObject,
                                      MHCEventCallback _eventCallback) {
        MHCSDK.MHCLog(TAG, "Request received to authenticate proxyID: " + userIdentifier);
        // The key is stored before any other step, so it stays set even if login later fails.
        setApiKey(apiKey);
        //
        // setup event callback listener
        //
        setEventCallback(_eventCallback);
        //
        // If provided SSL pinning, get the certificates
        // and do certificate pinning
        //
        if (mapObject != null && mapObject.containsKey("certificates")) {
            // The entry must be an ArrayList of certificate text, such as PEM; any other type
            // makes this cast throw out of authenticate.
            ArrayList<String> pinSet = (ArrayList<String>) mapObject.get("certificates");
            String[] stringArray = pinSet.toArray(new String[pinSet.size()]);
            doSSLPinning(stringArray);
        } else{
            // Clears pinning left by an earlier call, so a login without certificates does not
            // reuse old pins.
            trustManagerFactory =  null;
        }
        //
        // if we received the log level, set it
        //
        if (mapObject != null && mapObject.containsKey("logLevel")) {
            setLogLevel(mapObject.get("logLevel").toString());
        }
        //
        // If a hostname is provided, interpret it,
        // otherwise set it to the default of www.obberex.com
        //
        String myHost = null;
        if (mapObject != null && mapObject.containsKey("hostname") && !mapObject.get("hostname").toString().isEmpty()) {
            myHost = mapObject.get("hostname").toString();
            if (!myHost.contains(".")) {
                myHost = myHost + ".obberex.com";
            }
            if (!myHost.contains("http")){
                myHost = "https://" + myHost;
            }
        }
        // A missing or empty hostname entry, or no map at all, lands here.
        if (myHost == null || myHost.isEmpty())
            myHost = "https://www.obberex.com";

        // Stored whether or not login succeeds, and it overwrites any earlier server.
        MHCSDK.storeValue("login_server", myHost);

        String myStatus = MHCSDK.AUTH_FAILED;
        try {
            //
            // do not show/create the progress bar -- just authenticate hidden
            //
            SDKLoginTask loginTask = new SDKLoginTask(fragmentActivity);
            // Login runs with no progress UI, so the caller sees only the returned status.
            loginTask.showProgress(false);
            loginTask.setApiKey(apiKey);
            loginTask.setUserIdentifier(userIdentifier);
            loginTask.setClientIdentifier(clientIdentifier);
            loginTask.setAuthenticationSignature(authenticationSignature);
            loginTask.setAuthenticationTimestamp(authenticationTimestamp);
            // get() makes this call wait for the task's result; an ExecutionException or
            // InterruptedException only prints a trace and leaves the status failed.
            Boolean isAuthenticated = loginTask.execute((Void) null).get();
            if (isAuthenticated) {
                myStatus = MHCSDK.AUTH_SUCCEEDED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (myStatus.equals(MHCSDK.AUTH_SUCCEEDED)){
            // loadPage records the link and container before it checks the session, so a page
            // asked for before login is loaded here once login succeeds.
            if (getCurrentPageLink() != null) {
                loadPage(fragmentActivity, getInstance().containerId, getInstance().currentPageLink, null, _eventCallback);
            }
        }

        return myStatus;
    }


    public static String deauthenticate() {
        //Clear all support fragment dialogs from the current Activity
        MHCLog(MHCSDK.TAG, "Request received to deauthenticate current user");
        // This is the activity recorded by the last loadPage; it is null if no page was loaded or
        // settings were already cleared, and then only the settings are reset.
        FragmentActivity fragmentActivity = MHCSDK.getFragmentActivity();
        if (fragmentActivity != null) {
            List<Fragment> fragments = fragmentActivity.getSupportFragmentManager().getFragments();
            // Each DialogFragment is removed in its own committed transaction; other fragments
            // stay.
            for (Fragment frag : fragments) {
                if (frag != null && frag instanceof DialogFragment)
                    fragmentActivity.getSupportFragmentManager().beginTransaction().remove(frag).commit();
            }
            Dialog messageDialog = MHCSDK.getMessageDialog();
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
        }
        // Runs after the UI cleanup because it drops the stored activity that the cleanup needs.
        clearSDKSettings();
        return DEAUTH_SUCCEEDED;
    }

    private static void clearSDKSettings(){
        MHCLog(MHCSDK.TAG, "Clearing SDK settings ...");
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every WebView cookie the app holds, not only those for the login server.
        cookieManager.removeAllCookie();
        MhcUser.getInstance().setSessionKey("");
        MHCSDK.setFragmentActivity(null);
        MHCSDK.setEventCallback(null);
        MHCSDK.setCurrentPageLink(null);
        MHCSDK.setContainerId(0);
    }

    /**
     * True only when a view with this id is in the activity's current view hierarchy.
     */
    private boolean containerExists(FragmentActivity fragmentActivity, int containerId) {
        View containerView = fragmentActivity.findViewById(containerId);
        if (containerView != null)
            return true;
        else
            return false;
    }

    public static void loadPage(FragmentActivity fragmentActivity, int containerId, String pageLink, Map<String, Object> mapObject, MHCEventCallback _eventCallback) {
        MHCLog(MHCSDK.TAG, MHCSDK.SEVERITY_LOW,  "Request received to load page: " + pageLink);
        // A missing container clears cookies and the session key as well, so later page loads
        // report that authentication is required until authenticate runs again.
        if (!MHCSDK.getInstance().containerExists(fragmentActivity,  containerId)) {
            MHCLog(MHCSDK.TAG,  "No container view found with id:" + containerId);
            MHCSDK.clearSDKSettings();
            return;
        }
        setEventCallback(_eventCallback);
        // Recorded before the session check so that authenticate can replay this request.
        MHCSDK.setCurrentPageLink(pageLink);
        MHCSDK.setContainerId(containerId);
        MHCSDK.setFragmentActivity(fragmentActivity);
        //
        // if we received the log level, set it
        //
        if (mapObject != null && mapObject.containsKey("logLevel")) {
            setLogLevel(mapObject.get("logLevel").toString());
        }
        // An empty or missing session key stops loading and tells the caller through the callback
        // passed to this call rather than loading the page.
        String mySession = MhcUser.getInstance().getSessionKey();
        if (mySession == null || mySession.isEmpty()){
            _eventCallback.onEvent(EVENT_AUTH_ERR,  "user authentication required", true);
            return;
        }
        NavigationUtil.resolveLandingUrl(fragmentActivity,pageLink,containerId, null,null,null);
    }

    /**
     * Builds a trust manager factory that trusts only the given certificates, storing it in the
     * static field.
     */
    private static void doSSLPinning(String[] certificates) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Loading with a null stream creates an empty key store to receive the pinned
            // certificates.
            keyStore.load(null, null);
            for (String cert : certificates) {
                InputStream caInput = new ByteArrayInputStream(cert.getBytes(StandardCharsets.UTF_8));
                // Each string is parsed from its UTF-8 bytes. Two certificates with subject "CN=A"
                // get the aliases "CN=A#0" and "CN=A#1", because the store grows by one each time.
                Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
                // The alias is the certificate's subject name plus its position, so two certificates
                // with the same subject are both kept.
                keyStore.setCertificateEntry(((X509Certificate)ca).getSubjectX500Principal().getName() + "#" + keyStore.size(), ca);
            }

        }  catch (KeyStoreException e) {
            // A parse or store failure is only logged; certificates added before it stay in the
            // key store.
            Log.e(TAG, "KEYSTORE EXCEPTION >>> " + e.toString());
            e.printStackTrace();
        } catch (CertificateException e) {
            Log.e(TAG, "CERT EXCEPTION >>> " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "GENERAL EXCEPTION >>> " + e.toString());
            e.printStackTrace();
        }

        // Runs even after a failure above, so the factory is built from whatever the key store
        // holds at that point.
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Low severity reaches logcat only when the log level is not the default.
     */
    public static void MHCLog(String tag, String msg) {
        MHCLog(tag, SEVERITY_LOW, msg, null);
    }

    public static void MHCLog(String tag, String severity, String msg) {
        MHCLog(tag, severity, msg, null);
    }

    public static void MHCLog(String tag, String severity, String msg, Exception exception){
        // With log level "debug" and tag "MHCsdk" the tag is "MHCdebug:111321:MHCsdk", so the
        // current level is part of every tag.
        String MESSAGE_TAG = "MHC" + MHCSDK.getInstance().logLevel + ":111321:" + tag;
        // High severity always goes to the error log, whatever the log level.
        if (severity.equals(MHCSDK.SEVERITY_HIGH))
            Log.e(MESSAGE_TAG, msg);

        // debug output for any log level other than the default
        if (!MHCSDK.getLogLevel().equals(MHCSDK.LOG_DEFAULT))
            Log.d(MESSAGE_TAG, msg);

    }

    public static boolean isLottieAnimation() {
        // Matches by suffix, so the default "lottieAnimation" is true and "mhcAnimation" is false.
        return getInstance().animationType.endsWith(LOTTIE_ANIM);
    }

    // Get/Set Config methods
    public static void storeValue(String key, String value) {
        getInstance().configurationMap.put(key, value);
    }

    /**
     *  Returns the value of the key provided. If the key does not exist,
     *  then the default is returned.
     * @param key
     * @param defaultValue
     * @return String value of key or defaultValue
     */
    public static String getValue(String key, String defaultValue) {
        // A key stored with a null value is present, so null is returned instead of the default.
        if (getInstance().configurationMap.containsKey(key)) {
            return getInstance().configurationMap.get(key);
        }
        return defaultValue;
    }

    public static String getSession() {
        return getInstance().session;
    }

    public static void setSession(String session) {
        getInstance().session = session;
    }

    public static boolean isUseLocalStorage() {
        return getInstance().useLocalStorage;
    }

    public static void setUseLocalStorage(boolean useLocalStorage) {
        getInstance().useLocalStorage = useLocalStorage;
    }

    public static boolean hasMenu() {
        return getInstance().hasMenu;
    }

    public static void setHasMenu(boolean hasMenu) {
        getInstance().hasMenu = hasMenu;
    }

    public static boolean isSupportsToolBar() {
        return getInstance().supportsToolBar;
    }

    public static void setSupportsToolBar(boolean supportsToolBar) {
        getInstance().supportsToolBar = supportsToolBar;
    }

    public static void setCurrentPageLink(String currentPageLink){getInstance().currentPageLink = currentPageLink;}

    public static String getCurrentPageLink(){return getInstance().currentPageLink;}

    public static void setContainerId (int containerId){ getInstance().containerId = containerId;}

    public static int getContainerId(){return getInstance().containerId;}

    public static MHCEventCallback getEventCallback(){return getInstance().eventCallback;}

    public static void setEventCallback(MHCEventCallback eventCallback){getInstance().eventCallback = eventCallback;}

    public static void setAnimationType(String animationType){getInstance().animationType = animationType;}

    public static String getLogLevel(){return getInstance().logLevel;}

    public static void setLogLevel(String logLevel){
        // Logged before the change, so the message is filtered and tagged under the old level.
        MHCSDK.MHCLog(TAG, "Setting log level to: " + logLevel);
        getInstance().logLevel = logLevel;
    }

    public static String getApiKey() {
        return getInstance().apiKey;
    }

    public static void setApiKey(String apiKey) {
        getInstance().apiKey = apiKey;
    }

    public static FragmentActivity getFragmentActivity(){return getInstance().fragmentActivity;}

    public static void setFragmentActivity(FragmentActivity fragmentActivity){getInstance().fragmentActivity = fragmentActivity;}

    public static Dialog getMessageDialog(){return getInstance().messageDialog;}

    public static void setMessageDialog(Dialog messageDialog){getInstance().messageDialog = messageDialog;}

    public static OnBottomNavDisplayListener getOnBottomNavDisplayListener(){return getInstance().onBottomNavDisplayListener;}

    public static void setOnBottomNavDisplayListener(OnBottomNavDisplayListener listener){getInstance().onBottomNavDisplayListener = listener;}

    /**
     * BCP 47 tag of the device locale, e.g. "en-US".
     */
    public static String getCurrentLocale(){return Locale.getDefault().toLanguageTag();}

    /**
     * Name shown to users outside the app (e.g. the issuer in an authenticator app).
     */
    public static String getAppName(){return getValue("app_name", "MHC");}

}
