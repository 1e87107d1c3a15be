/*
 * Calls the logout API with no post data on a background thread. The call's result decides only
 * whether a failure line is logged; onPostExecute always performs the local logout.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;

import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import org.json.JSONObject;

public class LogoutTask extends MHCAsyncTask
{
	private static final String TAG = "LogoutTask";
	/**
	 * Protected so subclasses can fill them; they start empty and appear only in the failure log
	 * line.
	 */
	protected String errorCode = "";
	protected String errorMessage = "";

	public LogoutTask(Context context)
	{
		super(context);
	}

	@Override
	protected Boolean doInBackground(Void... param)
	{
		try
		{
			String url = MhcUtils.getUrlForApi("logout/");
			JSONObject jsonObject = MhcUtils.getAPIResult(url, null);
			if(!jsonObject.getString("status").equals("success"))
			{
				return false;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception", ex);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if(!result)
		{
			Log.e(TAG, this.errorCode+":"+this.errorMessage);
		}
		// the local logout happens even if the server call failed
		MhcUIHelper.logout(mContext);
	}
}
