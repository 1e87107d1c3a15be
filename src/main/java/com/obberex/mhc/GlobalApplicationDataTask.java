package com.obberex.mhc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches global application data and stores the unread message count and a logo sized for the
 * screen density on MhcAppUser. On failure the server error is shown.
 */
public class GlobalApplicationDataTask extends AsyncTask<Void, Void, Boolean> {
	
	private static final String TAG = "GlobalAppDataTask";
	
	Activity activity; 
	String errorCode = "";
	String errorMessage = "";
	private String currentLogoUrl;
	
	public GlobalApplicationDataTask(Activity activity) {
		super();

		this.activity = activity;
	}
	
	@Override
	protected Boolean doInBackground(Void... args) {

		boolean success = true;

		MhcAppUser currentUser = MhcAppUser.getInstance();
		
		// Taken before the request so onPostExecute can tell whether the logo URL changed.
		currentLogoUrl = currentUser.getLogoURL();
		
		try {
			
			JSONObject apiResult = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("getGlobalApplicationData/"), null);
			
			String status = apiResult.getString("status");

			if (!status.equals("success")) {
				// If either key is absent, getString throws and the catch reports failure with the
				// values set so far.
				errorCode = apiResult.getString("errorCode");
				errorMessage = apiResult.getString("errorMessage");

				// If there is a debugMessage, symply use that as the error message
				if (apiResult.has("debugMessage")) {
					errorMessage = apiResult.getString("debugMessage");
				}
          			
       			success = false;
       			
			} else {
				
				JSONObject data = apiResult.getJSONObject("data");
				
				// this sets notification count only
				currentUser.setUnreadMessageCount(data.getInt("unreadUserMessageCount"));
				
                // get logo based on device density if available
				String logoURL = "";
				// Density below 1.5 uses the small logo, and 1.5 or above uses the large one. If
				// only the other size is present, logoURL stays empty; e.g. density 2.0 with only
				// logoSmallURL gives "".
				if (data.has("logoSmallURL") && currentUser.getDeviceDensity() < 1.5) {
					logoURL = data.getString("logoSmallURL");
				} else if (data.has("logoLargeURL") && currentUser.getDeviceDensity() >= 1.5) {
					logoURL = data.getString("logoLargeURL");
				}

				// The logo is only downloaded when its URL differs from the stored one.
				if (!logoURL.isEmpty() && !logoURL.equals(currentLogoUrl)) {
					// if new logo exists and not the same as existing one get it and cache it
                    InputStream is = (InputStream) new URL(logoURL).getContent();

                    // cache logo
                    Bitmap bMap = BitmapFactory.decodeStream(is);
                    
                    // save logo to file
                    if (bMap != null) {
                        MhcUtils.saveToInternalStorage(activity, logoURL, bMap);
                    }
                    
                    // the stream has been consumed by the decoder, so build the drawable from the bitmap
                    Drawable logo = bMap != null ? new BitmapDrawable(activity.getResources(), bMap) : null;
                    currentUser.setLogo(logo);
                    currentUser.setLogoURL(logoURL);
				}
                // This also runs when logoURL is empty, so the stored URL is cleared when no logo
                // matches the density.
                currentUser.setLogoURL(logoURL);
				
			}
       			

		} catch (Exception e) {
            Log.e(TAG, "Exception: " +e.toString());
			success = false;
		}

		return success;

	}

	@Override
	protected void onPostExecute(Boolean success) {
        // This runs on the UI thread, where the menu adapter is notified and the unread counter is
        // redrawn.
        super.onPostExecute(success);

        if (!success) {
        	MhcUIHelper.showError(activity, errorCode, errorMessage);
        } else {

        	MhcAppUser user = MhcAppUser.getInstance();
            // if logo has changed for current user notify menu
            // adapter to update views
            if (!currentLogoUrl.equals(user.getLogoURL()) && user.getMenuAdapter() != null) {
				user.getMenuAdapter().notifyDataSetChanged();
			}
            
            // update the counter bubble with the count of unread messages
            MhcUIHelper.refreshUnreadMessageCount();
  		}
	}
}
