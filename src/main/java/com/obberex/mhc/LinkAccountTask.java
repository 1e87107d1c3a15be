/*
 * Asks the server to link an external app and then opens that app's authorization page.
 * doInBackground posts the app id and a callback URI, and reads back a mobile and a web
 * authorization URL. The callback URI is built from the given in-app link or a default, with
 * optional success and failure links appended as query parameters. onPostExecute opens the mobile
 * URL and falls back to the web URL if no app can start it. Errors and earned points go through
 * the APIResponseHandler, which both result paths call without a null check.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obberex.mhcsdk.APIResponseHandler;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class LinkAccountTask extends MHCAsyncTask
{
	private static final String TAG = "LinkAccountTask";
	String authURL, mobileAuthURL;
	String appID;
	String callbackURI;
	String successInAppLink, failureInAppLink;
	boolean relink = false;

	APIResponseHandler apiResponseHandler = null;	
	/**
	 * The given in-app link becomes the callback URI; no success or failure links are appended.
	 */
	public LinkAccountTask(Context context,		APIResponseHandler apiResponseHandler, String appID, String inAppLink)
	{
		super(context);
		this.relink      = this.relink;
		this.apiResponseHandler = apiResponseHandler;
		this.appID       = appID;
		this.callbackURI = inAppLink;
	}
	
	/**
	 * callbackURI is left unset here, so doInBackground uses the default URI and appends whichever
	 * of the two links are non-empty.
	 */
	public LinkAccountTask(Context context,	APIResponseHandler apiResponseHandler, String appID, String successInAppLink, String failureInAppLink)
	{
		super(context);
		this.relink           = this.relink;
		this.apiResponseHandler = apiResponseHandler;
		this.appID            = appID;
		this.successInAppLink = successInAppLink;
		this.failureInAppLink = failureInAppLink;
	}

	@Override
	protected Boolean doInBackground(Void... arg)
	{
		try
		{
			String url = MhcUtils.getUrlForApi("linkExternalApp/");

			List<NameValuePair> postData = new ArrayList<NameValuePair>();
			postData.add(new NameValuePair("appID",appID));

			if (callbackURI == null || callbackURI.isEmpty())
			{
				callbackURI = "com.obberex://ActivityDevicesApps/";
			}
			
			Uri.Builder b = Uri.parse(callbackURI).buildUpon();
			if (successInAppLink != null && !successInAppLink.isEmpty())
			{
				b.appendQueryParameter("successInAppLink", successInAppLink);
			}

			if(failureInAppLink != null && !failureInAppLink.isEmpty())
			{
				b.appendQueryParameter("failureInAppLink", failureInAppLink);
			}

			callbackURI = b.build().toString();
			postData.add(new NameValuePair("callbackURI",callbackURI));

			JSONObject jsonObject = MhcUtils.getAPIResult(url, postData);
			
			if(!jsonObject.getString("status").equals("success"))
			{
				// share error with feature fragment.
				apiResponseHandler.setError(jsonObject);
				return false;
			}
			if(jsonObject.has("extraData")){
			    apiResponseHandler.setUnReportedPoints(jsonObject.getJSONObject("extraData"));
			}	
			jsonObject = jsonObject.getJSONObject("data");
			// Both URL keys are required; if either is missing, getString throws and the task
			// returns false.
			authURL    = jsonObject.getString("authorizationURI");
			mobileAuthURL   = jsonObject.getString("mobileAuthorizationURI");
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
			return false;
		}
		return true;
	}

	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if(!result)
		{
			apiResponseHandler.showError();
		} else
		{
		    apiResponseHandler.displayEarnedPoints();
			// Open the URL; fall back to the web authorization URL if the app can't handle it
			String url = "";
			try
			{
				// startActivity throws when no installed app handles the mobile URI; the catch
				// then moves on to the web authorization URL.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mobileAuthURL));
				mContext.startActivity(i);
			} 
			catch (Exception ex)
			{
				Log.e(TAG, "Activity App is not installed");
				url = authURL;
			}
			
			if (url.isEmpty())
			{
				return;
			}
			
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(i);

		}
	}

	/**
	 * The handler replaces any given to the constructor; it must be non-null before the task runs.
	 */
	public void setApiResponseHandler(APIResponseHandler apiResponseHandler)
	{
		this.apiResponseHandler = apiResponseHandler;
	}
}
