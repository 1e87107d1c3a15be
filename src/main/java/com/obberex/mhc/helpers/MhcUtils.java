package com.obberex.mhc.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.caverock.androidsvg.SVG;
import com.obberex.mhc.BiometricAuthentication;
import com.obberex.mhc.FingerprintAuthentication;
import com.obberex.mhc.MenuItemListActivity;
import com.obberex.mhc.PhoneNavigationActivity;
import com.obberex.mhc.R;
import com.obberex.mhc.RecommendBiometricAuthActivity;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhcsdk.Config;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LoginUtil;
import com.obberex.mhcsdk.utils.MHCException;
import com.obberex.mhcsdk.utils.MhcWebService;
import com.obberex.mhcsdk.utils.RootCheckUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the app: combined API calls with theme caching, URL building, SSO
 * completion and app start, number and date formatting, JSON field reads and image storage.
 */
@SuppressLint("SimpleDateFormat")
public class MhcUtils {

	private static final String TAG = "Utils";
	/**
	 * Subject name of the certificate Android build tools use to sign debug builds; isDebuggable
	 * compares each signing certificate against it.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	/**
	 * This function allows for making calls to various API's on the server at the same time using a single http request
	 * @param callNames - Array-list of String containing all the api paths
	 * @param callParams - Array-list of all list of NameValuePair objects
	 * @return result - either success or failure. If success, then contains result of all API calls
	 */
	public static JSONObject makeCombinedAPICalls(ArrayList<String> callNames, ArrayList<List<NameValuePair>> callParams) throws JSONException, IOException, MHCException {
		// callNames and callParams are parallel lists: entry i of each describes one call, so
		// callParams must be at least as long as callNames. Each call becomes {"call": "/name/",
		// "params": {...}, "callbackData": ...}.
		JSONArray allCallsArray = new JSONArray();
		
		for(int i = 0; i < callNames.size(); i++) {
			JSONObject eachCallObject = new JSONObject();
			String callName = callNames.get(i);
			//adding call path
			eachCallObject.put("call", "/"+callNames.get(i)+"/");
			
			//now we add the parameter
			JSONObject callParamJSON = new JSONObject();
			List<NameValuePair> callParameters = callParams.get(i);
			if(callParameters != null) {
				for(NameValuePair nvp : callParameters) {
					// A repeated name in one call's parameters overwrites the earlier value,
					// because JSONObject.put replaces existing keys.
					callParamJSON.put(nvp.getName(), nvp.getValue());
				}
			}
			eachCallObject.put("params", callParamJSON);
			
			//for theme elements we also need pageId
			//callbackData should be same as pageId
			if(callName.equals("getThemeElements")) {
				// Theme results are matched back by pageId, so callbackData carries the pageId
				// here; if no pageId pair is given it is "".
				String pageId = "";
				for(NameValuePair nvp : callParameters) {
					if(nvp.getName().equals("pageId")) {
						pageId = nvp.getValue();
						break;
					}
				}
				eachCallObject.put("callbackData", pageId);
			} else {
				// For every other call the name itself is the callbackData, so two calls with the
				// same name in one batch cannot be told apart in the response.
				eachCallObject.put("callbackData", callName);
			}
			
			//add this eachCallObject into allCallsArray
			allCallsArray.put(eachCallObject);
		}
		// The whole batch goes out as a single POST whose only field is callDetails, e.g.
		// callDetails=[{"call":"/getProfile/","params":{},"callbackData":"getProfile"}].
		String url = MhcUtils.getUrlForApi("makeAPICalls/");
		List<NameValuePair> urlNvps = new ArrayList<NameValuePair>();
		urlNvps.add(new NameValuePair("callDetails", allCallsArray.toString()));
		JSONObject combinedCallResult = null;
		combinedCallResult = MhcUtils.getAPIResult(url, urlNvps);
		return combinedCallResult;
	}
	
	/**
	 * This function makes one API call and one Theme call using the combinedAPICall defined above
	 * @param apiCall
	 * @param params
	 * @param pageId
	 * @return resultJSONObject
	 * @throws JSONException
	 * @throws IOException
	 * @throws MHCException 
	 */
	public static JSONObject makePageAPIAndThemeCalls(String apiCall, List<NameValuePair> params, String pageId) throws JSONException, IOException, MHCException {
		// The page call is sent first and the theme call second, but results are matched by
		// callbackData, not by position.
		ArrayList<String> callNames = new ArrayList<>();
		ArrayList<List<NameValuePair>> nvpsArray = new ArrayList<>();
		
		callNames.add(apiCall);
		nvpsArray.add(params);
		
		//themes params
		List<NameValuePair> themeNvps = new ArrayList<NameValuePair>();
		themeNvps.add(new NameValuePair("pageId", pageId));
		themeNvps.add(new NameValuePair("formFactor", MhcAppUser.getInstance().getFormFactor()));
		
		callNames.add("getThemeElements");
		nvpsArray.add(themeNvps);
		
		JSONObject resultJSONObject = MhcUtils.makeCombinedAPICalls(callNames, nvpsArray);
		// The top-level status covers the batch request; each entry in data carries its own
		// status.
		String status = resultJSONObject.getString("status");
		
		if( status.equals("success")) {
			JSONObject extraData = resultJSONObject.getJSONObject("extraData");
			JSONArray resultArray = resultJSONObject.getJSONArray("data");
			JSONObject resultForThisCall = null;
			
			for(int i=0; i<resultArray.length(); i++) {
				JSONObject eachResult = resultArray.getJSONObject(i);
				String callbackData = eachResult.getString("callbackData");
				//if result is for this API call
				if(callbackData.equals(apiCall)) {
					resultForThisCall = eachResult;
				} else {
					// Any result not tagged with apiCall is taken as a theme result, so apiCall
					// must differ from the pageId. Failed theme results are skipped without
					// affecting the returned page result.
					if( eachResult.getString("status").equals("success")) {					
						//store the theme elements under their pageId
						JSONObject eachResultData = eachResult.getJSONObject("data");
						MhcUser mhcUser = MhcUser.getInstance();
						// Themes are cached in MhcUser keyed by pageId, replacing any earlier
						// entry for that page.
						mhcUser.getServerSideThemes().put(callbackData, eachResultData.getJSONObject("themeElements"));
					}
				}
			}
			//return the result object of the API call
			resultForThisCall.put("extraData", extraData);
			return resultForThisCall;
			
		} else {
			//return the response itself
			return resultJSONObject;
		}
	}
	
	/**
	 * This function makes one API call and multiple theme calls using the combinedAPICall defined above
	 * @param apiCall
	 * @param params
	 * @param pageIds
	 * @return resultJSONObject
	 * @throws JSONException
	 * @throws IOException
	 * @throws MHCException 
	 */
	public static JSONObject makeAPIAndMultipleThemeCalls(String apiCall, List<NameValuePair> params, String[] pageIds) throws JSONException, IOException, MHCException {
		ArrayList<String> callNames = new ArrayList<>();
		ArrayList<List<NameValuePair>> nvpsArray = new ArrayList<>();
		
		//go through all pageIds
		for(String pageId : pageIds) {
			//prepare themes params
			List<NameValuePair> themeNvps = new ArrayList<>();
			themeNvps.add(new NameValuePair("pageId", pageId));
			// The form factor is read once per pageId, so every theme call in this batch uses the
			// current value.
			themeNvps.add(new NameValuePair("formFactor", MhcAppUser.getInstance().getFormFactor()));
			
			nvpsArray.add(themeNvps);
			callNames.add("getThemeElements");
		}
		
		//adding the api call
		//adding pageIds at lower index in order to make API call last
		nvpsArray.add(params);
		callNames.add(apiCall);
		
		JSONObject resultJSONObject = makeCombinedAPICalls(callNames, nvpsArray);
		String status = resultJSONObject.getString("status");
		
		if( status.equals("success")) {
			// Same matching rule as makePageAPIAndThemeCalls: the entry tagged apiCall is returned
			// and every other successful entry is cached as a theme.
			JSONObject extraData = resultJSONObject.getJSONObject("extraData");
			JSONArray resultArray = resultJSONObject.getJSONArray("data");
			JSONObject resultForThisCall = null;
			
			MhcUser mhcUser = MhcUser.getInstance();
			
			for(int i=0; i<resultArray.length(); i++) {
				JSONObject eachResult = resultArray.getJSONObject(i);
				String callbackData = eachResult.getString("callbackData");
				//if result is for this API call
				if(callbackData.equals(apiCall)) {
					resultForThisCall = eachResult;
				} else {
					if( eachResult.getString("status").equals("success")) {					
						//store the theme elements under their pageId
						JSONObject eachResultData = eachResult.getJSONObject("data");
						mhcUser.getServerSideThemes().put(callbackData, eachResultData.getJSONObject("themeElements"));
					}
				}
			}
			//return the result object of the API call
			resultForThisCall.put("extraData", extraData);
			return resultForThisCall;
			
		} else {
			//return the response itself
			return resultJSONObject;
		}
	}
	
	/**
	 * Handles combined api calls and theme API calls when theme API calls are issued
	 * @param callNamesPre
	 * @param nvpsArrayPre
	 * @param pageIds
	 * @return
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws MHCException 
	 */
	public static HashMap<String, JSONObject> makeMultipleAPIAndThemeCalls(List<String> callNamesPre, ArrayList<List<NameValuePair>> nvpsArrayPre, String[] pageIds) throws JSONException, IOException, MHCException {
		// New lists are built so the caller's callNamesPre and nvpsArrayPre are never modified by
		// the theme calls appended below.
		ArrayList<String> callNames = new ArrayList<>();
		ArrayList<List<NameValuePair>> nvpsArray = new ArrayList<>();
		
		//add client side api calls
		callNames.addAll(callNamesPre);
		nvpsArray.addAll(nvpsArrayPre);
		
		//go through all pageIds
		for(String pageId : pageIds) {
			//prepare themes params
			List<NameValuePair> themeNvps = new ArrayList<>();
			themeNvps.add(new NameValuePair("pageId", pageId));
			themeNvps.add(new NameValuePair("formFactor", MhcAppUser.getInstance().getFormFactor()));
			
			nvpsArray.add(themeNvps);
			callNames.add("getThemeElements");
		}
		
		JSONObject resultJSONObject = makeCombinedAPICalls(callNames, nvpsArray);
				
		//now we know the results of the api call, we need to return it in a appropriate way
		HashMap<String, JSONObject> allResults = new HashMap<>();
		JSONObject statusJSON = new JSONObject();
		statusJSON.put("status", resultJSONObject.getString("status"));
		allResults.put("status", statusJSON);
		
		String status = resultJSONObject.getString("status");
		if( status.equals("success")) {
			JSONObject extraData = resultJSONObject.getJSONObject("extraData");
			JSONArray resultArray = resultJSONObject.getJSONArray("data");
			
			MhcUser mhcUser = MhcUser.getInstance();
			
			for(int i=0; i<resultArray.length(); i++) {
				JSONObject eachResult = resultArray.getJSONObject(i);
				String callbackData = eachResult.getString("callbackData");
				// Results whose callbackData is not one of the caller's call names are treated as
				// theme results keyed by pageId.
				if( callNamesPre.contains(callbackData)) {
					allResults.put(callbackData, eachResult);
				} else {
					if( eachResult.getString("status").equals("success")) {					
						//store the theme elements under their pageId
						JSONObject eachResultData = eachResult.getJSONObject("data");
						mhcUser.getServerSideThemes().put(callbackData, eachResultData.getJSONObject("themeElements"));
					}
				}
			}
			
			allResults.put("extraData", extraData);
		} else {
			//on failure add the whole result
			allResults.put("result", resultJSONObject);
		}
		
		return allResults;
	}
	
	/**
	 * This function creates a URL encoded string from list of NVP, posts it and returns the result as a JSONObject
	 * @param url
	 * @param postParameters
	 * @return
	 * @throws JSONException
	 * @throws IOException 
	 * @throws MHCException 
	 */
	public static JSONObject getAPIResult(String url, List<NameValuePair> postParameters) throws JSONException, IOException, MHCException {
		// Builds an application/x-www-form-urlencoded body; a null list sends an empty body.
		// Example: name "a b", value "x&y" gives "a+b=x%26y".
		StringBuilder postBody = new StringBuilder();
		
		if( postParameters != null) {
			boolean first = true;
			for(NameValuePair postParam : postParameters) {
				if( !first) {
					postBody.append("&");
				} else {
					first = false;
				}
				
				postBody.append(URLEncoder.encode(postParam.getName(), "UTF-8"))
				.append("=")
				.append(URLEncoder.encode(postParam.getValue(), "UTF-8"));
			}
		}
		
		//send post request
		String result = MhcWebService.sendPost(url, postBody.toString());
		// The response must be a JSON object; any other body throws JSONException to the caller.
		JSONObject resultJSON = new JSONObject(result);

		return resultJSON;
	}

	/**
	 * URL for the login server alternative
	 * @param path - api path
	 * @param loginServer - alternative login server, the configured one is used if empty
	 * @return string version of URL
	 */
	public static String getUrlForAltLoginServerApi(String path, String loginServer) {
		String url;
		if (loginServer != null && !loginServer.isEmpty()) {
			url = loginServer + "/api/v3/" + path;
		} else {
			url = Config.getLoginServer() + "/api/v3/" + path;
		}

		return url;
	}

	/**
	 * URL for calling api call with given path - which can be used with GET as well as POST
	 * @param path - api path
	 * @return string version of URL
	 */
	public static String getUrlForApi(String path, String appType, String appTypeId, boolean useLoginServer) {

		String server = Config.getServer();

		if (useLoginServer)
			server = Config.getLoginServer();

		String url = server + "/api/v3/" + path;

		// appType and appTypeId are appended only when both are non-empty, and they follow path
		// directly, so path must end in "/": ("getItems/", "store", "12") gives server +
		// "/api/v3/getItems/store/12/".
		if (appType != null && !appType.isEmpty() && appTypeId != null && !appTypeId.isEmpty()) {
			url += appType + "/" + appTypeId + "/";
		}

		return url;
	}
	
	/**
	 * URL for calling api call with given path - which can be used with GET as well as POST
	 * @param path - api path
	 * @return string version of URL
	 */
	public static String getUrlForApi(String path) {
		return getUrlForApi(path, null, null, false);
	}
	
	/**
	 * URL for calling api call at the login server with given path - which can be used with GET as well as POST
	 * @param path - api path
	 * @return string version of URL
	 */
	public static String getUrlForLoginServerApi(String path) {
		return getUrlForApi(path, null, null, true);
	}

	/**
	 * header must be non-null. Returns null when no pair matches.
	 */
	public static String getCookie(String cookieName, String header) {

		String cookie = null;

		String[] cookies = header.split(";");
		for (String cook : cookies) {
			String[] cookieString = cook.split("=");
			// Matching is by substring, so the first "name=value" segment whose text contains
			// cookieName is taken. Only the text between the first and second "=" is used.
			if (cookieString.length > 1 && cook.contains(cookieName)) {
				cookie = cookieString[1];
				break;
			}
		}

		if (cookie != null) {
			// Quotes are stripped, e.g. header "a=1; sid=\"xyz\"" with name "sid" gives xyz.
			cookie = cookie.replaceAll("\"", "");
		}
		return cookie;
	}

	public static void postSSOLogin(FragmentActivity activity, String urlString) {

		Uri uri = Uri.parse(urlString);
		// The host of the SSO redirect becomes the login server handed to LoginUtil for this
		// login.
		String loginServer = uri.getHost();

		/* Resolve WebA URLs: the query is inside the fragment */
		if (urlString.contains("/weba/")) {
			String fragment = uri.getFragment();
			String localFormat = "http://localhost";
			String urlFormat = fragment.substring(fragment.indexOf("?"));

			uri = Uri.parse(localFormat + urlFormat);
		}

		String auth = uri.getQueryParameter("auth");
		if (auth == null) auth = "";
		String appLink = uri.getQueryParameter("appLink");
		if (appLink == null) appLink = "";
		// A missing auth or appLink becomes "" rather than null. The code is stored encrypted
		// before the background login starts.
		MhcUIHelper.storeEncryptedValue(activity, "auth_code", auth);

		class CompleteSSOLoginTask extends MHCAsyncTask {

			String auth = "";
			FragmentActivity activity;
			String appLink = "";
			String errorMessage = "";
			RootCheckUtil rootCheckUtil;
			int loginStatus = LoginUtil.LOGIN_SUCCESS;
			String loginServer = "";

			public CompleteSSOLoginTask(FragmentActivity activity, String auth, String appLink, String loginServer) {
				super(activity);
				this.activity = activity;
				this.auth = auth;
				this.appLink = appLink;
				this.rootCheckUtil = new RootCheckUtil(activity);
				this.loginServer = loginServer;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					LoginUtil loginUtil = new LoginUtil(this.activity, rootCheckUtil);
					loginUtil.useLoginServer(loginServer);
					// Logs in with the SSO auth code alone; username and password are null.
					int loginResult = loginUtil.login(null, null, null, auth, false);

					/* Clear the stored auth code */
					MhcUIHelper.storeEncryptedValue(activity, "auth_code", "");

					if (loginResult == LoginUtil.LOGIN_SUCCESS) {
						// User modules are fetched here on the background thread, before
						// onPostExecute starts the app.
						MhcUIHelper.getUserModules();
					} else {
						this.errorMessage = loginUtil.getErrorMessage();
						return false;
					}
				} catch (Exception ex) {
					this.errorMessage = "Login failed";
					Log.e(TAG, "Exception finishing SSO Login >>> " + ex.toString());
					ex.printStackTrace();
					MhcUIHelper.storeValue(this.activity.getApplicationContext(), "server_name_key", Config.getServer());
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);

				if (loginStatus == LoginUtil.LOGIN_ROOTED) {
					MhcUIHelper.handleRootedDevice(this.activity, rootCheckUtil.getErrorCode());
				} else {
					// A failure with an empty error message shows no dialog.
					if (!success) {
						if (!errorMessage.isEmpty())
							MhcUIHelper.showMessageDialog(this.activity, this.errorMessage);
					} else {
						// A user who has not accepted the EULA sees the dialog first; the app
						// starts only from its agree callback.
						if (!MhcAppUser.getInstance().isEulaAccepted()) {
							showEULADialogAfterSSO(this.activity, this.appLink);
						} else {
							startApp(this.activity, this.appLink);
						}
					}
				}
			}
		}

		new CompleteSSOLoginTask(activity, auth, appLink, loginServer).execute();
	}

	public static void startApp(FragmentActivity activity, String navLink) {

		// Get regid from storage if not exists then register and save
		String regid = RegisterDevice.getRegistrationId(activity);

		if (regid.isEmpty()) {
			RegisterDevice.registerDeviceToken(activity);
		}

		doPostLoginSetup(activity);
		MhcThemeManager.loadTheme("0"); //load default theme for this formFactor
		MhcThemeManager.styleActionBar(activity.getActionBar(), ""); //with a default theme, since the theme will be loaded later in the menuItems

		Intent mCatalogIntent;

		if (MhcUIHelper.isTablet(activity)) {
			mCatalogIntent = new Intent(activity, MenuItemListActivity.class);
		} else {
			mCatalogIntent = new Intent(activity, PhoneNavigationActivity.class);
		}

		// Extras of the launching intent are forwarded. An existing from_login value is kept; it
		// is set to "yes" only when absent.
		Bundle bundle = activity.getIntent().getExtras();

		if (bundle != null) {
			if (!bundle.containsKey("from_login")) {
				bundle.putString("from_login", "yes");
			}

			mCatalogIntent.putExtras(bundle);
		} else {
			mCatalogIntent.putExtra("from_login", "yes");
		}

		// A pending app link stored on the user wins over navLink and is cleared so it is used
		// only once.
		String appLink = MhcAppUser.getInstance().getAppLinkToNavigate();
		if (appLink != null && !appLink.isEmpty()) {
			MhcAppUser.getInstance().setAppLinkToNavigate(null);
			navLink = appLink;
		}

		if (navLink != null && !navLink.isEmpty()) {
			mCatalogIntent.putExtra("nav_link", navLink);
		}

		// NEW_TASK with CLEAR_TASK removes the whole existing back stack, including this activity.
		// Calling overridePendingTransition(0, 0) both after startActivity and after finish
		// suppresses the opening and the closing animation.
		mCatalogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(mCatalogIntent);
		activity.overridePendingTransition(0, 0);
		activity.finish();
		activity.overridePendingTransition(0, 0);

		boolean hasBioAuth = true;
		// Below API 23 hasBioAuth is false, so no recommendation is shown there.
		String allowBioAuth = MhcUIHelper.getStoredValue(activity, "allow_bio_auth", "false");
		String storedBioSetting = MhcUIHelper.getStoredValue(activity, "use_bioauth");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			BiometricAuthentication biometricAuthentication = new BiometricAuthentication(activity, null);

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintAuthentication fingerprintAuthentication = new FingerprintAuthentication();
			hasBioAuth = fingerprintAuthentication.deviceSupportsFingerprintAuth(activity);
		} else {
			hasBioAuth = false;
		}

		// The recommendation appears only when the server allows biometrics, the user has not yet
		// chosen a setting, and the device supports it.
		if (allowBioAuth.equals("true") && storedBioSetting.isEmpty() && hasBioAuth) {
			activity.startActivity(new Intent(activity, RecommendBiometricAuthActivity.class));
			activity.overridePendingTransition(R.anim.slide_in_left, 0);
		}
	}

	public static void showEULADialog(final Activity activity, final AcknowledgeEULATask.AcknowledgeEULAResponse delegate) {
		// Not cancelable, so the user has to agree or disagree; back and outside taps do nothing.
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View mLayout = layoutInflater.inflate(R.layout.acknowledge_eula_layout, null);
		WebView webView = mLayout.findViewById(R.id.eulaWebView);
		webView.loadUrl(MhcAppUser.getInstance().getEulaURL());
		dialog.setTitle(activity.getResources().getString(R.string.eula));

		Button eulaAgreeButton = mLayout.findViewById(R.id.eula_agreeButton);
		eulaAgreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Acknowledgement runs after the dialog closes; the delegate receives the task's
				// result.
				new AcknowledgeEULATask(activity, delegate).execute();
			}
		});

		Button eulaDisagreeButton = mLayout.findViewById(R.id.eula_disagreeButton);
		eulaDisagreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Logout user to return to login screen
				MhcUIHelper.logout(activity);
			}
		});

		dialog.setContentView(mLayout);
		// Showing a dialog on a finishing activity has no valid window, so it is skipped then.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public static void showEULADialogAfterSSO(final FragmentActivity activity, final String appLink) {
		showEULADialog(activity, new AcknowledgeEULATask.AcknowledgeEULAResponse() {
			@Override
			public void processFinish(boolean response) {
				// Called after the acknowledgement task finishes; the response value is not
				// checked before starting the app.
				startApp(activity, appLink);
			}
		});
	}

    /**
	 * This function is used to populate new MhcAppUser instance after login
	 * or when user starts app but already has cookie and hence is logged in.
	 * @param context - Context or Activity from where the function is being called.
	 */
	public static void doPostLoginSetup(Context context) {
		MhcAppUser mhcAppUser = MhcAppUser.getInstance();

		//set any name we may have
		if(mhcAppUser.getFullName().contains("null")) {
			//use the stored full name
			String fullName = MhcUIHelper.getDecryptedValue(context, "fullname", "");
			String[] names = fullName.split(" ");

			// Only the first two words are used: "Ann Lee Smith" gives first name "Ann" and last
			// name "Lee". A single word, or "", becomes the first name and leaves the last name as
			// it was.
			if( names.length > 1 ) {
				//take first word as first name and second as last name
				mhcAppUser.setFirstName(names[0]);
				mhcAppUser.setLastName(names[1]);
			} else {
				mhcAppUser.setFirstName(fullName);
			}
		}

        //store the login status into shared-preferences
		MhcUIHelper.saveUserLoginStatus(context, "logged");

		//get device density
        float density = context.getResources().getDisplayMetrics().density;
        mhcAppUser.setDeviceDensity(density);
	}


	//NOTE: x.00 amounts will be shown as $x
	public static String formatAmountAsString(String balance) {
		// Example: "1234.5" gives "$1,234.50" and "1234" gives "$1,234". Input that is not a
		// number is returned unchanged.
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
		try {
			balance = nf.format(Double.valueOf(balance)).replaceAll("\\.00$", "");
		} catch (NumberFormatException e) { /* Do Nothing */ }
		return balance;
	}

	//NOTE: x.00 amounts will be shown as $x.00
	public static String formatAmountAsStringWithCents(String balance) {
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
		try {
			// Example: "1234" gives "$1,234.00". Input that is not a number is returned unchanged.
			balance = nf.format(Double.valueOf(balance));
		} catch (NumberFormatException e) { /* Do Nothing */ }
		return balance;
	}

	public static String formatMHCurrency(float balance, String currencySymbol) {
		// The float goes through its string form, e.g. 1234.5f with "$" gives "$1,234.5".
		String formattedCurrency = formatNumberString("" + balance);
		return currencySymbol + formattedCurrency;
	}

	public static String formatNumberString(String balance) {
		// The number format keeps at most three fraction digits and rounds half-even, e.g.
		// "1234.5678" gives "1,234.568". Input that is not a number is returned unchanged.
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		try {
			balance = nf.format(Double.valueOf(balance)).replaceAll("\\.00", "");
		} catch (NumberFormatException e) { /* Do Nothing */ }
		return balance;
	}

	public static String formatNumberAsString(int number) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// Grouped with commas, e.g. 1234567 gives "1,234,567".
		return nf.format(number);
	}

	public static String formatDateString(String date) {
		// null, "" and "None" are returned as given; a value that fails to parse becomes "".
		if (date != null && !date.isEmpty() && !date.equals("None")) {
			// Strip off time portion from combined date-time string
			String dateString = date.split(" ")[0];
			// The formatter is lenient by default, so out-of-range fields roll over instead of
			// failing.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date d = format.parse(dateString);
				date = format.format(d);
			} catch (ParseException e) {
				date = "";
				e.printStackTrace();
			}
		}
		return date;
	}

	public static String formatDateString(String date, String formatFrom, String formatTo) {
		if (date != null && !date.isEmpty() && !date.equals("None")) {
			// Parsing and formatting both use the default locale and time zone. applyPattern
			// reuses the same formatter for the output pattern.
			SimpleDateFormat sdf = new SimpleDateFormat(formatFrom);
			try {
				Date d = sdf.parse(date);
				sdf.applyPattern(formatTo);
				date = sdf.format(d);
			} catch (ParseException ex) {
				Log.e("Utils", "Exception", ex);
				date = "";
			}
		}
		return date;
	}

	public static Calendar formatStringToDate(String date) {
		// On a parse failure the calendar still holds the current time, so callers cannot tell a
		// failure from "now".
		Calendar calendarDate = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			calendarDate.setTime(dateFormat.parse(date));
		} catch (ParseException e) {
			Log.e("Utils", "Exception", e);
		}
		return calendarDate;
	}

	/**
	 * Returns the first object whose field equals id. Only fields declared on the object's own
	 * class are found, not inherited ones. Any failure (null list, missing field, non-String or
	 * null field value) ends the search and returns null.
	 */
	public static Object getObjectMatchingID(ArrayList list, String fieldToMatch, String id) {
		try {
			for (Object obj : list) {
				Field idField = obj.getClass().getDeclaredField(fieldToMatch);
				idField.setAccessible(true);
				String objId = (String) idField.get(obj);
				if (objId.equals(id)) {
					return obj;
				}
			}
		} catch (Exception e) { Log.e("Utils", "Exception", e); }

		return null;
	}

	public static boolean downloadPDF(String fileURL, File toDir) throws IOException {
		return downloadFile(fileURL, toDir, "application/pdf");
	}

	public static boolean downloadFile(String fileURL, File toDir, String contentType) throws IOException {
		boolean result = MhcWebService.downloadFileFromServer(fileURL, toDir);
		return result;
	}

	public static String getAPIResultString(String url, String postData) throws JSONException, IOException {
		String response = "";
		try {
			// Any failure is logged and an empty string is returned.
			response = MhcWebService.sendGet(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return response;
	}

	public static boolean validateDate(String date) {
		Pattern pattern;
		Matcher matcher;

		// Accepts m/d/yyyy with optional leading zeros, e.g. "3/7/2019" and "03/07/2019"; years
		// are limited to 1900–2099.
		String DATE_PATTERN = "(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/((19|20)\\d\\d)"; //mm/dd/yyyy

		pattern = Pattern.compile(DATE_PATTERN);
		matcher = pattern.matcher(date);

		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This function parses and returns the Error which was thrown by the server
	 *
	 * @param resultJSON      - JSON Object containing the result
	 * @param invalidCredMssg - any other message to be displayed
	 * @return - Error message to be displayed to user
	 */
	public static String getErrorMessage(JSONObject resultJSON, String invalidCredMssg) {
		String errorMessage = "";
		// The fallback message is used whenever no specific message is chosen below.
		if (invalidCredMssg == null || invalidCredMssg.isEmpty()) {
			invalidCredMssg = "Unable to perform operation. Please try again later.";
		}

		try {
			// A response without errorCode throws here and falls back to the default message, even
			// when it contains errorMessage.
			String errorCode = resultJSON.getString("errorCode");
			//error codes:
			//serverError
			//invalidCredential
			//invalidToken
			//upgradeRequired
			//inactive - account is inactive

			if (errorCode.equals("invalidCredential") || errorCode.equals("invalidToken")) {
				errorMessage = "Please verify your username and password and try again.";
			} else if (errorCode.equals("serverError")) {
				// the default message is used
			} else if (errorCode.equals("upgradeRequired")) {
				errorMessage = "New Version Required.\nTo perform this action, please download a new version of the app.";
			} else if (errorCode.equals("inactive")) {
				errorMessage = "Account is inactive.";
			} else if (errorCode.equals("orderFailed")) {
				// For orderFailed the server text is required; if it is missing, the default
				// message is used.
				errorMessage = resultJSON.getString("errorMessage");
			} else if (resultJSON.has("errorMessage") && !resultJSON.getString("errorMessage").isEmpty()) {
				errorMessage = resultJSON.getString("errorMessage");
			} else if (resultJSON.has("debugMessage")) {
				String debugMessage = resultJSON.getString("debugMessage");
				// Debug text is surfaced only for this exact message.
				if (debugMessage != null && debugMessage.equals("Can not find prices for given area")) {
					errorMessage = debugMessage;
				}
			}

		} catch (JSONException e) {
		}

		if (errorMessage.isEmpty())
			errorMessage = invalidCredMssg;

		return errorMessage;
	}


	/**
	 * This function checks to see if the given date is in future or not
	 *
	 * @param dateString - date string in the required format
	 * @param pattern    - string date format to be used for parsing
	 * @return - boolean value
	 */
	public static boolean isDateInFuture(String dateString, String pattern) {
		if (dateString != null && !dateString.isEmpty() && !dateString.equals("None")) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			try {
				// Compared with the current instant, so a date-only pattern parses to midnight and
				// today's date is never in the future. Unparsable input returns false.
				Date inputDate = sdf.parse(dateString);
				Calendar today = Calendar.getInstance();
				Date todayDate = today.getTime();
				if (inputDate.after(todayDate)) {
					return true;
				}
			} catch (ParseException ex) {
				Log.e("Utils", "Exception", ex);
			}
			return false;
		} else {
			return false;
		}
	}


	/**
	 * @param infoCode - infoCode which needs to be in the form of infoID_infoTitle.
	 *                 infoTitle is all lowercase and hyphen delimited
	 * @return INFO URL
	 */
	public static String getInfoURL(String infoCode) {
		return getUrlForApi("getInfoContent/" + infoCode + "/");
	}

	/**
	 * @param url           - url on which to send request
	 * @param postData      - name value pair containing the parameters and their values
	 * @param imageFilePath - the image file which needs to be uploaded
	 * @return JSONObject Result returned by the server
	 * @throws JSONException
	 * @throws IOException   This function uploads a given image file to the server and returns the result
	 */
	public static JSONObject uploadImageFileToServer(String url, List<NameValuePair> postData, File imageFilePath) throws IOException, JSONException {
		String result = MhcWebService.uploadMultipartData(url, postData, imageFilePath, "file", "file");

		JSONObject resultJSON = new JSONObject(result);
		return resultJSON;
	}


	/**
	 * @param url           - url of the server
	 * @param postData      - name value pair containing info parameters
	 * @param fileList      - list of files to be added to the request
	 * @return JSONObject   - result returned by the server
	 * @throws IOException
	 * @throws JSONException
	 */
	public static JSONObject uploadFilesToServer(String url, List<NameValuePair> postData, HashMap<String, File> fileList) throws IOException, JSONException {
		String defaultFieldName = "file";
		String result = MhcWebService.uploadMultipartData(url, postData, fileList, defaultFieldName);

		JSONObject resultJSON = new JSONObject(result);
		return resultJSON;
	}


	/**
	 * This function adds the value of unreportedPointChange from the resultJSON to
	 * the unreportedPointsChange of MhcAppUser
	 *
	 * @param resultJSON - JSON object containing the result of the API call
	 */
	public static void setUnReportedPoints(JSONObject resultJSON) {
		try {
			// Only a positive change is added to the running total; a missing key, zero or a
			// negative value leaves it unchanged.
			int unreportedPointsChange = resultJSON.getInt("unreportedPointChange");
			if (unreportedPointsChange > 0) {
				MhcAppUser mhcAppUser = MhcAppUser.getInstance();
				int newUnReportedPointChange = mhcAppUser.getUnreportedPointChange() + unreportedPointsChange;
				mhcAppUser.setUnreportedPointChange(newUnReportedPointChange);
			}
		} catch (JSONException e) {
		}
	}


	/**
	 * This function parses two date strings with the given pattern and
	 * returns a boolean value based on whether date1 is before date2
	 *
	 * @param date1 - date1 string
	 * @param date2 - date2 string
	 * @param pattern - pattern to be used
	 * @return boolean
	 */
	public static boolean isDate1BeforeDate2(String date1, String date2, String pattern) {
		if (date1 != null && !date1.isEmpty() && !date1.equals("None") && date2 != null && !date2.isEmpty() && !date2.equals("None")) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			try {
				// Equal dates return false; either date failing to parse also returns false.
				Date d1 = sdf.parse(date1);
				Date d2 = sdf.parse(date2);
				if (d1.before(d2)) {
					return true;
				}
			} catch (ParseException ex) {
				Log.e("Utils", "Exception", ex);
			}
			return false;
		} else {
			return false;
		}
	}



	/**
	 * This function is used to round (half up) to the given number of decimal places
	 * @param value value to be rounded off
	 * @param places number of decimal places
	 * @return rounded value
	 */
	public static float round(float value, int places) {
		// Float.toString gives the shortest decimal form, so round(2.675f, 2) gives 2.68. Building
		// the BigDecimal from the float itself would give 2.67499… and round to 2.67. A negative
		// places value rounds to tens, hundreds and so on.
		return new BigDecimal(Float.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	public static String formatTelephoneNumber(String phoneNumber, String countryCode) {
		try {
			// Any exception leaves the number as passed in.
			String formattedNumber = (PhoneNumberUtils.formatNumber(phoneNumber));
			phoneNumber = formattedNumber;
		} catch (Exception ex) {
			/* Phone Number Is Misformatted Don't Do Anything... */
		}
		return phoneNumber;
	}

	public static boolean isDebuggable(Context ctx) {
		boolean debuggable = false;

		try {
			// True if any signing certificate carries the debug subject. A missing package or an
			// unreadable certificate gives false.
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature signatures[] = pinfo.signatures;

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			for (int i = 0; i < signatures.length; i++) {
				ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
				if (debuggable)
					break;
			}
		} catch (PackageManager.NameNotFoundException | CertificateException e) {
			//debuggable variable will remain false
		}
		return debuggable;
	}


	/**
	 * This function saves the given bitmap to the given URL inside application
	 * specific folders
	 *
	 * @param bitmapImage - bitmap image which needs to be saved
	 * @param urlString   - url which contains the filename
	 */
	public static void saveToInternalStorage(Context context, String urlString, Bitmap bitmapImage) {
		//path will be root/mhc-downloads/12_sample-image.jpg
		String[] urlSegments = urlString.split("/");
		// The file is named after the last URL segment, e.g. "a/b/12_sample-image.jpg" gives
		// "12_sample-image.jpg". Two URLs ending in the same segment share one file, and
		// loadImageFromStorage relies on this same rule.
		String filename = urlSegments[urlSegments.length - 1];

		File directory = context.getFilesDir();
		File locationDir = new File(directory, "mhc-downloads");
		if (!locationDir.exists()) {
			// Only one level is created; the files directory itself already exists.
			locationDir.mkdir();
		}

		File mypath = new File(locationDir, filename);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath);

			// Use the compress method on the BitMap object to write image to the OutputSteam
			//PNG is a lossless format, the compression factor (100) is ignored
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			// Failures are only logged; the caller is not told whether the file was written.
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * this function converts the given URL to bitmap image
	 * @param context context from where the file is invoked
	 * @param urlString - string version of URL
	 * @return - Bitmap for corresponding file or null if any error
	 */
	public static Bitmap loadImageFromStorage(Context context, String urlString) {
		return loadImageFromStorage(context, urlString, false);
	}

	/**
	 * this function converts the given URL to bitmap image
	 *
	 * @param context   context from where the file is invoked
	 * @param urlString - string version of URL
	 * @param cacheURL  if the requested file should be cached before returning
	 * @return - Bitmap for corresponding file or null if any error
	 */
	public static Bitmap loadImageFromStorage(Context context, String urlString, boolean cacheURL) {
		String[] urlSegments = urlString.split("/");
		//path will be root/mhc-downloads/12_sample-image.jpg
		String filename = urlSegments[urlSegments.length - 1];


		try {
			MhcAppUser appUser = MhcAppUser.getInstance();

			// The memory cache is keyed by the full URL, while the file is keyed by the last
			// segment only. A cached null falls through to the disk read.
			if (cacheURL && appUser.appImages.containsKey(urlString)) {
				Bitmap bitmap = appUser.appImages.get(urlString);

				if (bitmap != null) {
					return bitmap;
				}
			}

			File directory = context.getFilesDir();
			File locationDir = new File(directory, "mhc-downloads");
			if (!locationDir.exists()) {
				locationDir.mkdir();
			}

			File file = new File(locationDir, filename);

			Bitmap bitmap;
			try (FileInputStream fis = new FileInputStream(file)) {
				// decodeStream gives null for undecodable data, and with cacheURL that null is
				// cached too. A missing file throws FileNotFoundException and returns null.
				bitmap = BitmapFactory.decodeStream(fis);
			}
			if (cacheURL) {
				appUser.appImages.put(urlString, bitmap);
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This function is used to parse a JSONobject to extract the value against a certain key
	 * @param resultJSON - JSONObject containing data
	 * @param key - key for which we need the value
	 * @param defaultValue - default value to be used in case key is not present or in case of any exception
	 * @return String - returns value against the key
	 * @sample: parseJSON(resultJSONObject, "errorMessage", "");
	 */
	public static String parseJSON(JSONObject resultJSON, String key, String defaultValue) {
		try {
			if (resultJSON.has(key)) {
				// An explicit JSON null returns defaultValue; getString would otherwise return the
				// text "null". Non-string values are returned in string form.
				if(resultJSON.isNull(key)) {
					return defaultValue;
				} else {
					return resultJSON.getString(key);
				}
			}
		} catch (Exception e) {
			//nothing can be done. defaultValue will get returned
		}
		return defaultValue;
	}

	/**
	 * This function is used to parse a JSONobject to extract the value against a certain key
	 * @param resultJSON - JSONObject containing data
	 * @param key - key for which we need the value
	 * @param defaultValue - default value to be used in case key is not present or in case of any exception
	 * @return boolean - returns value against the key
	 * @sample: parseJSONBoolean(resultJSONObject, "active", false);
	 */
	public static boolean parseJSONBoolean(JSONObject resultJSON, String key, boolean defaultValue) {
		try {
			if (resultJSON.has(key)) {
				if(resultJSON.isNull(key)) {
					return defaultValue;
				} else {
					// getBoolean also accepts the strings "true" and "false"; anything else gives
					// defaultValue.
					return resultJSON.getBoolean(key);
				}
			}
		} catch (Exception e) {
			//nothing can be done. defaultValue will get returned
		}
		return defaultValue;
	}

	/**
	 * This function is used to parse a JSONobject to extract the value against a certain key
	 * @param resultJSON - JSONObject containing data
	 * @param key - key for which we need the value
	 * @param defaultValue - default value to be used in case key is not present or in case of any exception
	 * @return int - returns value against the key
	 * @sample: parseJSONGetInt(resultJSONObject, "rating", 0);
	 */
	public static int parseJSONGetInt(JSONObject resultJSON, String key, int defaultValue) {
		try {
			if (resultJSON.has(key)) {
				if(resultJSON.isNull(key)) {
					return defaultValue;
				} else {
					// getInt also converts numeric strings and truncates fractions, e.g. 3.7 gives
					// 3.
					return resultJSON.getInt(key);
				}
			}
		} catch (Exception e) {
			//nothing can be done. defaultValue will get returned
		}
		return defaultValue;
	}


	/**
	 * This function is used to capitalize the first letter of given string
	 * @param str - string which needs to be capitalized
	 * @return String
	 */
	public static String capitalize(String str) {
		if(str != null && !str.isEmpty()) {
			// Upper-cases with the default locale.
			return str.substring(0, 1).toUpperCase() + str.substring(1);
		}
		return str;
	}

	/**
	 * This function is used to get today's date in the required pattern
	 * @param pattern - pattern to be used to format the date
	 * @return String
	 */
	public static String getTodayDate(String pattern) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(cal.getTime());
	}


	public static String getTodayDateInPacificTime() {
		// A fixed UTC-8 offset with no daylight saving: at 05:00 UTC the result is still the
		// previous day's date.
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		//subtract 8 hours
		calendar.add(GregorianCalendar.HOUR, -8);

		String todayDate = calendar.get(GregorianCalendar.YEAR) + "-";

		// Calendar months are zero-based; month and day are zero-padded to give yyyy-MM-dd.
		int monthNumber = calendar.get(GregorianCalendar.MONTH) + 1;
		if( monthNumber < 10)
			todayDate += "0" + monthNumber + "-";
		else
			todayDate += monthNumber + "-";

		int dayDigit = calendar.get(GregorianCalendar.DAY_OF_MONTH);
		if( dayDigit < 10)
			todayDate += "0" + dayDigit;
		else
			todayDate += dayDigit;

		return todayDate;
	}

	/**
	 * This function returns a bitmap image from URL containing the image data
	 * by decoding and processing first.
	 * @param imageDataURL - string URL containing the image data
	 * @return Bitmap image
	 */
	public static Bitmap getImageFromDataURI(String imageDataURL) {
		//imageDataURL sample: data:image/svg+xml;base64,PHN2ZyBpZD0iQ...
		if( !imageDataURL.contains(";")) {
			//not a valid image data-url
			return null;
		}

		//splitting the string by comma (,) to get the base64 encoded string
		//and only then use it decode the string
		String base64Data = imageDataURL.substring(imageDataURL.indexOf(",") + 1);
		byte[] decodedBytes = Base64.decode(base64Data.getBytes(), Base64.DEFAULT);

		//now we have to check is it a svg image or image/png or image/jpg etc.
		String encodingDataType = imageDataURL.split(";")[0];
		encodingDataType = encodingDataType.toLowerCase();

		Bitmap decodedBitmap = null;

		if( encodingDataType.contains("png")) {
			decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
		} else if( encodingDataType.contains("svg")) {
			//this is a SVG image
			String svgText = new String(decodedBytes, StandardCharsets.UTF_8);

			SVG svgImage = null;
			try {
				svgImage = SVG.getFromString(svgText);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return null;
			}
			if (svgImage == null) {
				return null;
			}
			float scaledWidth, scaledHeight;
			// An SVG without an intrinsic size reports -1 and is rendered at 500 by 500.
			// Fractional sizes are rounded up to whole pixels, e.g. 120.4 gives 121.
			if( svgImage.getDocumentWidth() != -1f) {
				scaledWidth = svgImage.getDocumentWidth();
			} else {
				scaledWidth = 500;
			}

			if( svgImage.getDocumentHeight() != -1f) {
				scaledHeight = svgImage.getDocumentHeight();
			} else {
				scaledHeight = 500;
			}
			//convert to a bitmap
			decodedBitmap = Bitmap.createBitmap((int)Math.ceil(scaledWidth), (int)Math.ceil(scaledHeight), Bitmap.Config.ARGB_8888);
			svgImage.renderToCanvas(new Canvas(decodedBitmap));
		}

		return decodedBitmap;
	}

	/**
	 * This function is used to create a unique filename for file on pictures
	 * directory which can be used to capture a photo from camera
	 * @param context current context or activity through which this function is called
	 * @return File - the created file
	 * @throws IOException error with creating the file
	 */
	public static File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// createTempFile appends random digits to the prefix, so two calls in the same second
		// still get distinct files.
		String imageFileName = "JPEG_" + timeStamp + "_";
		// getExternalFilesDir can return null when storage is unavailable; createTempFile then
		// uses the default temporary directory.
		File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	/**
	 * This function is used to get the file path from the URI
	 * @param context current Context or Activity from where this function is invoked
	 * @param contentUri - URI for the file
	 * @sample: getPathFromUri(activity, Uri.parse("imagePath"));
	 * @return String - path for the URI file
	 */
	@SuppressLint("ObsoleteSdkInt")
    public static String getPathFromUri(Context context, Uri contentUri) {
		if(contentUri == null)
			return null;

		String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;
		// Asks the provider for the DATA column. A null cursor falls back to the URI's own path,
		// and an empty cursor returns null.
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

		if(cursor != null){

			// Throws IllegalArgumentException if the provider has no DATA column.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				result = cursor.getString(column_index);
			}
			return result;
		} else {
			return contentUri.getPath();
		}
	}

	/**
	 * This function increments the stored integer value by 1
	 * @param context - current context
	 * @param key - key against which the number is saved in shared preferences
	 */
	public static void incrementStoredValue(Context context, String key) {
		// The count is stored as a string: a missing key counts as 0, so the first call stores
		// "1". A stored value that is not an integer throws NumberFormatException.
		String numberOfLaunches = MhcUIHelper.getStoredValue(context, key, "0");
		int value = Integer.parseInt(numberOfLaunches) + 1;
		MhcUIHelper.storeValue(context, key, ""+value);
	}

	/**
	 * This function returns a boolean value on whether the given link
	 * needs to be resolved to find the actual link from the content
	 * @param navLink - string version of link
	 * @return - returns true if link needs to be resolved
	 */
	public static boolean linkNeedsToBeResolved(String navLink) {
		if(navLink != null && !navLink.isEmpty()) {
			// Partner click and go links point at content that holds the real target link.
			if( navLink.contains("/partners/click/") || navLink.contains("/partners/go/")) {
				return true;
			}
		}
		return false;
	}
}
