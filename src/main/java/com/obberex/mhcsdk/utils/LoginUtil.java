/*
 * Signs a user in through two servers: login builds the first request from whichever credential it
 * gets (caller-built parameters, an auth token, an encrypted username with a password or access
 * token, or an auto-login flag), posts it, and either stops with an MFA status or hands the
 * returned data to completeShardLogin. completeShardLogin stores the returned tokens and server
 * name, applies the lock, password-reset and rooted-device flags, then posts the token to
 * shardLogin and fills the MhcUser singleton. State passes between calls through instance fields:
 * callers read errorMessage, passwordPolicy and mfaData after a call returns, and useLoginServer
 * must run before login to change the first server. validatePassword,
 * processDataAndCompleteShardLogin, authenticateUsingIdentifiers and refreshAccessToken reuse
 * these same steps.
 */
package com.obberex.mhcsdk.utils;

import android.content.Context;
import android.util.Log;

import com.obberex.mhcsdk.AESCipher;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expected outcomes come back as the int codes below rather than as exceptions; only JSON, I/O and
 * SDK errors are thrown.
 */
public class LoginUtil {

    /**
     * checkMFA uses 0 to mean no MFA step, a value outside this set of codes.
     */
    public static int LOGIN_SUCCESS = 1;
    public static int LOGIN_FAILURE = 2;
    public static int LOGIN_RESET_PASSWORD = 3;
    public static int LOGIN_LOCKED = 4;
    public static int LOGIN_ROOTED = 5;
    public static int PASSWORD_VALID = 6;
    public static int MFA_REQUIRED = 7;
    public static int MFA_CONFIG_REQUIRED = 8;
    private static final String TAG = "LoginUtil";

    Context context;
    /**
     * login sets this to a placeholder, a failure replaces it with the server's message, and a
     * successful shard login empties it.
     */
    String errorMessage = "";
    String passwordPolicy = "";
    /**
     * Empty means no alternate server; it is passed to the globalLogin URL builder and, when
     * non-empty, saved under login_server after a successful shard login.
     */
    String newLoginServer = "";
    String mfaData = "";
    /**
     * Set only by the three-argument login; it stays on the instance and goes out with any later
     * password login made through the same object.
     */
    String userEnteredCode = null;
    /**
     * Null with the first constructor, and then the server's rooted-device rule is not enforced.
     */
    private RootCheckUtil rootCheckUtil;

    public LoginUtil(Context context) {
        this.context = context;
    }

    public LoginUtil(Context context, RootCheckUtil rootCheckUtil) {
        this.context = context;
        this.rootCheckUtil = rootCheckUtil;
    }

    public void useLoginServer(String loginServer) {
        if (loginServer != null && !loginServer.isEmpty()) {
            // Reset first so that a second call replaces the earlier server instead of appending
            // to it.
            newLoginServer = "";
            if (!loginServer.startsWith("https://")) {
                newLoginServer = "https://";
            }
            newLoginServer += loginServer;
        }
    }

    /**
     * Password login that also sends the MFA code the user entered.
     */
    public int login(String username, String password, String userEnteredCode) throws JSONException, IOException, MHCException {
        // Set before delegating so that the password branch of the seven-argument login sends it.
        this.userEnteredCode = userEnteredCode;
        // Passing false here also turns off the refresh-and-retry after an invalidToken failure.
        return login(username, password, null, null, false);
    }

    public int login(String username, String password, String accessToken, String authToken, boolean isAutoLogin) throws JSONException, IOException, MHCException {
        // The flag asks for auto-login, which is sent only with a username and neither a password
        // nor an access token, and for one refresh and retry after an invalidToken failure.
        return login(username, password, accessToken, authToken, isAutoLogin, isAutoLogin, null);
    }

    /**
     * Precedence is params, then authToken, then the username branch, where password wins over
     * accessToken and accessToken wins over auto-login. Returns LOGIN_FAILURE with no request when
     * the username branch has no username, or has none of password, access token or auto-login.
     */
    public int login(String username, String password, String accessToken, String authToken, boolean isAutoLogin, boolean retryWithRefreshedToken, List<NameValuePair> params) throws JSONException, IOException, MHCException {

		 /*
		  * singleton holding the properties of the logged in user
		  */
        MhcUser mhcUser = MhcUser.getInstance();

        // Stays in place if a later step throws, so getErrorMessage after an exception returns
        // this text.
        errorMessage = "Action not completed...";
        String url = Utils.getUrlForAltLoginServerApi("globalLogin/", newLoginServer);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        String encryptedUsername = "";
        String encryptedPassword = "";
        String secretIV = "";
        AESCipher cipher = new AESCipher();

        if (params != null) {
            // The caller's list is posted as it is, with no checkEULA added, and newLoginServer
            // does not affect this URL.
            url = Utils.getUrlForLoginServerApi("sdkAuthenticate/");
            nameValuePairs = params;
        } else if (authToken != null && !authToken.isEmpty()) {
            nameValuePairs.add(new NameValuePair("auth", authToken));
            nameValuePairs.add(new NameValuePair("checkEULA", "true"));
        } else {
            if (username != null && ! username.isEmpty()) {
                // If encryption throws, the error is only logged, any value not yet set stays an
                // empty string, and the branches below still build and send the request.
                try {
                    //encrypt the username and send it
                    String[] usernameEncrypted = cipher.encrypt(username);
                    // Index 0 holds the ciphertext and index 1 the IV; only the username's IV is
                    // kept, and the password call's second element is dropped.
                    encryptedUsername = usernameEncrypted[0];
                    secretIV = usernameEncrypted[1];
                    encryptedPassword = "";
                    if (password != null && !password.isEmpty()) {
                        encryptedPassword = cipher.encrypt(password)[0];
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error encrypting data: " + e.toString());
                }
                if (password != null && !password.isEmpty()) {
                    nameValuePairs.add(new NameValuePair("ou", encryptedUsername));
                    nameValuePairs.add(new NameValuePair("op", encryptedPassword));
                    nameValuePairs.add(new NameValuePair("shio", secretIV));
                    nameValuePairs.add(new NameValuePair("checkEULA", "true"));
                    if (userEnteredCode != null)
                        nameValuePairs.add(new NameValuePair("userEnteredCode", userEnteredCode));
                } else if (accessToken != null && !accessToken.isEmpty()) {
                    nameValuePairs.add(new NameValuePair("accesstoken", accessToken));
                    nameValuePairs.add(new NameValuePair("checkEULA", "true"));
                } else if (isAutoLogin) {
                    nameValuePairs.add(new NameValuePair("autologin", "true"));
                } else {
                    return LOGIN_FAILURE;
                }
            } else {
                return LOGIN_FAILURE;
            }
        }

        JSONObject json = Utils.getAPIResult(url, nameValuePairs);
        MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_LOW, "globalLogin status: " + json.optString("status"), null);

        // getString throws JSONException when status is absent; the log line above uses optString,
        // so logging itself cannot throw.
        if (json.getString("status").equals("success")) {
            JSONObject data = json.getJSONObject("data");

            // Any MFA status returns before a token is stored. On the params and authToken paths
            // the kept credentials are empty strings.
            int mfaStatus = checkMFA(data);
            if (mfaStatus != 0) {
                // kept for the pre-auth MFA calls (sendMFACode, saveMFAInfo, ...), which resend them
                HashMap<String, String> credentials = new HashMap<>();
                credentials.put("ou", encryptedUsername);
                credentials.put("op", encryptedPassword);
                credentials.put("shio", secretIV);
                mhcUser.setCredentials(credentials);
                return mfaStatus;
            }
            return completeShardLogin(data, username, authToken, encryptedUsername, secretIV);
        } else {
            // A failure response without errorCode makes getString throw, so the method exits with
            // JSONException instead of LOGIN_FAILURE.
            if (json.getString("errorCode").equals("invalidToken")){
                // Cleared before any retry; the retry then reads back whatever refreshAccessToken
                // stored, or this empty value if the refresh failed.
                UIHelper.storeEncryptedValue(context, "access_token", "");
                // refresh the access token and retry once
                if(retryWithRefreshedToken){
                    refreshAccessToken();
                    // Retries once with the refreshed access token. The five-argument overload
                    // passes its last argument on as isAutoLogin and retryWithRefreshedToken, and
                    // this call gives it false, so the retried login never refreshes and recurses
                    // again.
                    return  login(username, password, UIHelper.getDecryptedValue(context, "access_token", ""), authToken, false);
                }
            }
            errorMessage = Utils.getErrorMessage(json, "");
            return LOGIN_FAILURE;
        }

    }

    /**
     * Finishes a login from globalLogin-style data (JSON text), e.g. returned after an MFA setup,
     * resending the credentials kept when MFA was asked for.
     */
    public int processDataAndCompleteShardLogin(String data) throws JSONException, IOException, MHCException {
        // The map is null when no MFA step stored credentials; ou and shio are then empty and
        // completeShardLogin sends a username instead.
        HashMap<String, String> credentials = MhcUser.getInstance().getCredentials();
        String ou = credentials == null ? "" : credentials.get("ou");
        String shio = credentials == null ? "" : credentials.get("shio");
        // The null authToken sends completeShardLogin to its ou/shio branch whenever ou is
        // non-empty. The null username means only a userName in the data can fill loginUsername.
        return completeShardLogin(new JSONObject(data), null, null, ou, shio);
    }

    /**
     * Checks the password (and the MFA code, if given) of the user. Returns PASSWORD_VALID,
     * MFA_REQUIRED, MFA_CONFIG_REQUIRED or LOGIN_FAILURE with errorMessage set.
     */
    public int validatePassword(String username, String password, String userEnteredCode) throws Exception {
        // Unlike login, encryption errors propagate to the caller, and the URL comes from
        // getUrlForApi, the builder shardLogin uses, not the login-server builders.
        AESCipher cipher = new AESCipher();
        String[] usernameEncrypted = cipher.encrypt(username);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("ou", usernameEncrypted[0]));
        nameValuePairs.add(new NameValuePair("op", cipher.encrypt(password)[0]));
        nameValuePairs.add(new NameValuePair("shio", usernameEncrypted[1]));
        if (userEnteredCode != null)
            nameValuePairs.add(new NameValuePair("userEnteredCode", userEnteredCode));
        JSONObject json = Utils.getAPIResult(Utils.getUrlForApi("validatePassword/"), nameValuePairs);
        if (!json.getString("status").equals("success")) {
            errorMessage = Utils.getErrorMessage(json, "");
            return LOGIN_FAILURE;
        }
        // optJSONObject returns null for missing data, which checkMFA maps to 0, so a success
        // without data yields PASSWORD_VALID.
        int mfaStatus = checkMFA(json.optJSONObject("data"));
        return mfaStatus != 0 ? mfaStatus : PASSWORD_VALID;
    }

    /**
     * MFA_REQUIRED or MFA_CONFIG_REQUIRED when the response data asks for it, else 0. Keeps the
     * data's MFAInfo for getMFAdata().
     */
    private int checkMFA(JSONObject data) {
        // Returns before touching mfaData, so the MFAInfo of an earlier response stays readable.
        if (data == null)
            return 0;
        // Overwritten on every non-null call, even when no MFA is asked for, and becomes empty
        // when MFAInfo is absent.
        mfaData = data.optString("MFAInfo");
        // Checked first, so when both flags are true the result is MFA_REQUIRED.
        if (data.optBoolean("MFARequired"))
            return MFA_REQUIRED;
        return data.optBoolean("MFAConfigRequired") ? MFA_CONFIG_REQUIRED : 0;
    }

    /**
     * Second half of login: stores what globalLogin returned and logs in at the shard with its
     * token. Returns one of the LOGIN_* codes.
     */
    private int completeShardLogin(JSONObject data, String username, String authToken, String encryptedUsername, String secretIV) throws JSONException, IOException, MHCException {
        MhcUser mhcUser = MhcUser.getInstance();
        String url;
        List<NameValuePair> nameValuePairs;
        JSONObject json;

        // token, timestamp and hostname are required: getString throws if any is absent, and it
        // does so before anything is stored.
        String token = data.getString("token");
        String timestamp = data.getString("timestamp");

        // Falls back to the caller's username, which is null for processDataAndCompleteShardLogin
        // and identifier logins unless the data carries userName.
        String loginUsername = username;
        if (data.has("userName")) {
            loginUsername = data.getString("userName");
        }

        String serverName = data.getString("hostname");
        // Tokens and the server name are stored before the lock, reset and root checks, so they
        // stay stored even when those statuses are returned.
        UIHelper.storeValue(context, "server_name_key", serverName);

        if(data.has("accessToken")){
            UIHelper.storeEncryptedValue(context, "access_token", ""+data.getString("accessToken"));
        }

        if(data.has("accessTokenExpiration")){
            UIHelper.storeValue(context, "access_token_exp", ""+data.getString("accessTokenExpiration"));
        }

        if(data.has("refreshToken")){
            UIHelper.storeEncryptedValue(context, "refresh_token", ""+data.getString("refreshToken"));
        }

        if(data.has("refreshTokenExpiration")){
            UIHelper.storeValue(context, "refresh_token_exp", ""+data.getString("refreshTokenExpiration"));
        }

        boolean isAccountLocked = false;
        if (data.has("accountLocked")) {
            isAccountLocked = data.getBoolean("accountLocked");
        }

        boolean isPasswordResetRequired = false;
        if (data.has("passwordResetRequired")) {
            isPasswordResetRequired = data.getBoolean("passwordResetRequired");
        }

        if (data.has("passwordPolicy")) {
            passwordPolicy = data.getString("passwordPolicy");
        }

        boolean disallowGUICaching = false;
        if (data.has("disallowGUICaching")) {
            disallowGUICaching = data.getBoolean("disallowGUICaching");
        }
        // Written on every call, as "false" when the flag is absent, so an earlier "true" does not
        // carry over.
        UIHelper.storeValue(context, "|no|guich|", disallowGUICaching + "");

        boolean disallowRootedDevices = false;
        if (data.has("disallowRootedDevices")) {
            disallowRootedDevices = data.getBoolean("disallowRootedDevices");
            // Runs only when the server disallows rooted devices and a RootCheckUtil was supplied.
            // It comes before the lock check, so a rooted device on a locked account gets
            // LOGIN_ROOTED.
            if (disallowRootedDevices && null != rootCheckUtil && rootCheckUtil.isRooted()) {
                return LOGIN_ROOTED;
            }
        }


        /**
         * A locked account returns LOGIN_LOCKED with an error message;
         * a required password reset returns LOGIN_RESET_PASSWORD.
         */
        if (isAccountLocked) {
            errorMessage = "Account is locked";
            return LOGIN_LOCKED;
        }
        else if (isPasswordResetRequired) {
            // errorMessage is left as it was, which after login is the "Action not completed..."
            // placeholder.
            return LOGIN_RESET_PASSWORD;
        }

		/*
		 * Second step: log in at the shard with the token from the login server
		 */
        url = Utils.getUrlForApi("shardLogin/");
        nameValuePairs = new ArrayList<NameValuePair>();

        // With an auth token, send the username. Otherwise, use ou/shio when available
        if (authToken != null && !authToken.isEmpty()) {
            nameValuePairs.add(new NameValuePair("username", loginUsername));
        } else {
            // On the params path encryptedUsername is empty, so the request carries loginUsername
            // instead.
            if (encryptedUsername != null && !encryptedUsername.isEmpty()) {
                nameValuePairs.add(new NameValuePair("ou", encryptedUsername));
                nameValuePairs.add(new NameValuePair("shio", secretIV));
            } else {
                nameValuePairs.add(new NameValuePair("username", loginUsername));
            }
        }

        // token and timestamp are forwarded exactly as globalLogin returned them.
        nameValuePairs.add(new NameValuePair("token", token));
        nameValuePairs.add(new NameValuePair("timestamp", timestamp));
        nameValuePairs.add(new NameValuePair("checkEULA", "true"));
        json = Utils.getAPIResult(url, nameValuePairs);

        MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_LOW, "shardLogin status: " + json.optString("status"), null);
        if (json.getString("status").equals("success")) {
            data = json.getJSONObject("data");

            data.remove("eulaHTML");

            if(data.has("shio") && data.has("ou")){
                try{
                    // If decryption throws, userName is used only when present; otherwise the
                    // singleton keeps its earlier username.
                    String decryptedUsername = AESCipher.decrypt(data.getString("ou"), data.getString("shio"));
                    mhcUser.setUsername(decryptedUsername);
                }catch(Exception e){
                    if (data.has("userName")) {
                        mhcUser.setUsername(data.getString("userName"));
                    }
                }
            }else{
                // getString throws when neither ou/shio nor userName came back.
                mhcUser.setUsername(data.getString("userName"));
            }

            if (data.has("clientGUID")) {
                UIHelper.storeValue(context, "cguid", data.getString("clientGUID"));
            }
            // These fields are required; a missing one throws JSONException after the username is
            // already set on the singleton, leaving it partly filled.
            mhcUser.setFirstName(data.getString("firstName"));
            mhcUser.setLastName(data.getString("lastName"));
            mhcUser.setDob(data.getString("dob"));
            mhcUser.setGender(data.getString("gender"));
            mhcUser.setEulaAccepted(data.getBoolean("eulaAcknowledged"));
            mhcUser.setEulaURL(data.getString("eulaURL"));
            // getFullName is read after the first and last names are set just above, so these
            // lines must keep this order.
            UIHelper.storeEncryptedValue(context, "fullname", mhcUser.getFullName());
            //Store application context and device density
            MhcUser.getInstance().setContext(context.getApplicationContext());
            MhcUser.getInstance().setDeviceDensity(context.getResources().getDisplayMetrics().density);

            // Holds the caller's username unless the globalLogin data supplied userName.
            UIHelper.storeEncryptedValue(context, "username_key", loginUsername);

            UIHelper.storeEncryptedValue(context, "auth_code", "");

            if (data.has("allowAutoLogin")) {
                UIHelper.storeValue(context, "allow_auto_login", data.getString("allowAutoLogin"));

            }
            if (data.has("allowBiometricAuthentication")) {
                UIHelper.storeValue(context, "allow_bio_auth", data.getString("allowBiometricAuthentication"));
            }


            if (data.has("displayUsername")) {
                UIHelper.storeValue(context, "prepop_username", data.getString("displayUsername"));
            }

            if (data.has("sessionKey")) {
                // serverName comes from the globalLogin hostname, not from the shard response.
                UIHelper.handleSessionKey(context, data.getString("sessionKey"), serverName);
                MhcUser.getInstance().setSessionKey(data.getString("sessionKey"));
            }

            if (newLoginServer != null && !newLoginServer.isEmpty()) {
                UIHelper.storeValue(context, "login_server", newLoginServer);
            }
            // Cleared only on this path; every other return leaves the placeholder or an error
            // text.
            errorMessage = "";
            return LOGIN_SUCCESS;
        } else {
            errorMessage = Utils.getErrorMessage(json, "");
            return LOGIN_FAILURE;
        }
    }

    /**
     * Posts the stored refresh token (empty if none) to the login server. On success it overwrites
     * whichever of the four token values the response carries. A non-success status or any
     * exception leaves everything stored unchanged and reports nothing, so callers see the outcome
     * only by reading access_token again.
     */
    public void refreshAccessToken(){
        String url = Utils.getUrlForLoginServerApi("refreshToken/");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String refreshToken = UIHelper.getDecryptedValue(context, "refresh_token", "");
        nameValuePairs.add(new NameValuePair("refreshtoken", refreshToken));
        try {
            JSONObject json = Utils.getAPIResult(url, nameValuePairs);
            if (json.getString("status").equals("success")) {
                JSONObject data = json.getJSONObject("data");
                if(data.has("accessToken")){
                    UIHelper.storeEncryptedValue(context, "access_token", ""+data.getString("accessToken"));
                }

                if(data.has("accessTokenExpiration")){
                    UIHelper.storeValue(context, "access_token_exp", ""+data.getString("accessTokenExpiration"));
                }

                if(data.has("refreshToken")){
                    UIHelper.storeEncryptedValue(context, "refresh_token", ""+data.getString("refreshToken"));
                }

                if(data.has("refreshTokenExpiration")){
                    UIHelper.storeValue(context, "refresh_token_exp", ""+data.getString("refreshTokenExpiration"));
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Sends the eight identifiers through login's params branch, so the request goes to
     * sdkAuthenticate. The true auto-login flag has no effect there, and false turns off the
     * refresh-and-retry. Any exception is logged and turned into LOGIN_FAILURE with the exception
     * text as errorMessage.
     */
    public int authenticateUsingIdentifiers(String userIdentifier, String userIdentifierType, String clientIdentifier, String clientIdentifierType, String authTimestamp, String authKeySignature,String authMethod, String apiKey) {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair("userIdentifier", userIdentifier));
        params.add(new NameValuePair("userIdentifierType", userIdentifierType));
        params.add(new NameValuePair("clientIdentifier", clientIdentifier));
        params.add(new NameValuePair("clientIdentifierType", clientIdentifierType));
        params.add(new NameValuePair("authenticationTimestamp", authTimestamp));
        params.add(new NameValuePair("authenticationSignature", authKeySignature));
        params.add(new NameValuePair("authenticationType", authMethod));
        params.add(new NameValuePair("apiKey", apiKey));

        try{
            return login(null, null, null, null, true, false, params);
        }catch(Exception e){
            MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_HIGH, "Exception during authenticateUsingIdentifiers: "+e.toString(), null );
            errorMessage = e.toString();
            return LOGIN_FAILURE;
        }
    }

    /**
     * Must be called before login for the rooted-device rule to be enforced.
     */
    public void setRootCheckUtil(RootCheckUtil rootCheckUtil) {
        this.rootCheckUtil = rootCheckUtil;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Updated only when the globalLogin data carries passwordPolicy, so otherwise it keeps the
     * value from an earlier login on this instance.
     */
    public String getPasswordPolicy() {
        return passwordPolicy;
    }

    /**
     * MFAInfo (JSON text) of the last response that asked for MFA.
     */
    public String getMFAdata() {
        // checkMFA rewrites this on every response that has data, so after a login without MFA it
        // holds that response's MFAInfo or an empty string.
        return mfaData;
    }
}
