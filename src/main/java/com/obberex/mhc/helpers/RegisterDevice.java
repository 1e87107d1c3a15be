/*
 * Keeps the server's copy of this device's Firebase instance ID token in step with the copy cached
 * in application preferences. registerDeviceToken fetches the token asynchronously and compares it
 * with the cached one. Only when they differ, or the cache is empty or was written by another app
 * version, does it post the token to setDeviceToken in an AsyncTask. The token and version code
 * are cached together only after the server reports success, so a failed send is retried the next
 * time registerDeviceToken runs.
 */
package com.obberex.mhc.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obberex.mhcsdk.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterDevice {
    public final static String PROPERTY_REG_ID = "registration_id";

    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String TAG = "RegisterDevice";
    static String SENDER_ID = "YOUR_SENDER_ID";

    /*
     * Get device token.
     */
    public static void registerDeviceToken(final Activity activity) {
        // The fetch is asynchronous and the listener runs later; a failed task only logs, and
        // nothing is sent or stored.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "Could not obtain device token");
                        return;
                    }
                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    String regid = getRegistrationId(activity);
                    // Because getRegistrationId returns "" after a version change, an app update
                    // triggers a resend even when the token itself has not changed.
                    if (regid.isEmpty() || !regid.equals(token)) {
                        sendRegistrationIdToBackend(activity, token);
                    }
                }
            });
    }

    private static void storeRegistrationId(String registrationId, Activity activity) {
        final SharedPreferences prefs = MhcUIHelper.getApplicationPreferences(activity);
        int appVersion = getAppVersion(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // The id and version are written together so getRegistrationId can tell which app version
        // stored the id. commit() blocks, but it runs here from the background work.
        editor.commit();
    }

    /**
     * Gets the stored registration ID for the application.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(Activity activity) {
        final SharedPreferences prefs = MhcUIHelper.getApplicationPreferences(activity);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        // The Integer.MIN_VALUE default means an id saved without a version never matches a real
        // version code. With version 12 stored and 13 installed, this returns "" but leaves both
        // stored values in place until the next successful send overwrites them.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The NameNotFoundException is rethrown unchecked, so it reaches whichever caller
            // asked for the version.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends the registration ID to the server over HTTP.
     */
    private static void sendRegistrationIdToBackend(final Activity activity, final String regid) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    String urlString = MhcUtils.getUrlForApi("setDeviceToken/");
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new NameValuePair("androidDeviceToken", regid));
                    nameValuePairs.add(new NameValuePair("appName", "MHC"));
                    JSONObject jsonResult = MhcUtils.getAPIResult(urlString, nameValuePairs);
                    // A missing status or errorCode key throws a JSONException, which the catch
                    // below logs.
                    if (!jsonResult.getString("status").equals("success")) {
                        Log.e(TAG, jsonResult.getString("errorCode") + ":Registration ID save failed.");
                    } else {
                        storeRegistrationId(regid, activity);
                    }
                    // This message is logged whether or not the server accepted the token; what
                    // differs is that the token is cached only on success.
                    msg = "Registration ID saved.";
                } catch (Exception e) {
                    msg = "Error :" + e.getMessage();
                    Log.e(TAG, "ERROR", e);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg);
            }
        }.execute(null, null, null);
    }

    // Not called; registration goes through registerDeviceToken()
    private static void registerInBackground(Activity activity) {}
}
