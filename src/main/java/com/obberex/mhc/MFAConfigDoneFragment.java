/*
 * Shows the confirmation after a new MFA destination has been verified, with text picked by
 * "mfaType". Done either pops back to the "MFAConfigList" back-stack entry or, in pre-auth mode,
 * finishes logging in. With "data" present it strips "MFAInfo" from that JSON and runs
 * ShardLoginTask, which completes the login, saves login status and screen density, loads user
 * modules, and then starts the app, showing the EULA dialog first if it is not yet accepted.
 * Without data it opens LoginActivity with a setup-complete message.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.AcknowledgeEULATask;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.LoginUtil;
import com.obberex.mhcsdk.utils.RootCheckUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MFAConfigDoneFragment extends MhcFragment {

    private static final String TAG = "MFAConfigDone";
    String mfaType = "SMS";
    boolean preAuth = false;
    /**
     * JSON string forwarded from the verification result; null when that extra was absent.
     */
    String data;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            if (getArguments().containsKey("mfaType")) {
                mfaType = getArguments().getString("mfaType");
            }
            if (getArguments().containsKey("preauth")) {
                preAuth = getArguments().getBoolean("preauth");
            }
            if (getArguments().containsKey("data")) {
                data = getArguments().getString("data");
            }
        }
        String headerTitle = LocalizedStrings.get(getActivity(), "auth_confirmed");
        // The SMS text is the default, used for any type other than "email" or "totp".
        String instr = LocalizedStrings.get(getActivity(), "mfa_sms_done_txt");
        if (mfaType.equals("email")) {
            instr = LocalizedStrings.get(getActivity(), "mfa_email_done_txt");
        } else if (mfaType.equals("totp")) {
            instr = LocalizedStrings.get(getActivity(), "mfa_authapp_done_txt");
        }
        setTitle(headerTitle);
        View rootView = inflater.inflate(R.layout.mfa_config_complete_layout, container, false);
        TextView txtVw = (TextView) rootView.findViewById(R.id.auth_conf_txt);
        txtVw.setText(instr);
        TextView txtVw2 = (TextView) rootView.findViewById(R.id.all_set);
        txtVw2.setText(LocalizedStrings.get(getActivity(), "you_are_set"));
        Button okButton = (Button) rootView.findViewById(R.id.mfa_done_button);
        okButton.setText(LocalizedStrings.get(getActivity(), "done_lbl"));
        okButton.setOnClickListener(view -> {
            mfaConfigDone();
        });
        return rootView;
    }

    void mfaConfigDone() {
        if (preAuth) {
            initiateLoginProcess();
        }
        else {
            // Flag 0 pops every entry above the named one but keeps "MFAConfigList" itself on top.
            getActivity().getSupportFragmentManager().popBackStackImmediate("MFAConfigList", 0);
        }
    }
    private void initiateLoginProcess() {
        if (data != null) {
            try {
                // If data is not valid JSON, the error is logged and the string is passed to the
                // login task unchanged.
                JSONObject jUserData = new JSONObject(data);
                if (jUserData.has("MFAInfo")) {
                    jUserData.remove("MFAInfo");
                    data = jUserData.toString();
                }
            }catch (JSONException e) {
                Log.e(TAG, "Exception processing data after MFA saved. "+e);
            }
            new ShardLoginTask(getActivity(), data).execute((Void) null);
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("login_instr", LocalizedStrings.get(getActivity(), "mfa_setup_complete"));
            startActivity(intent);
        }
    }

    /**
     * The callback ignores eulaAccepted and starts the app in both cases.
     */
    public void showEULADialog() {
        AcknowledgeEULATask.AcknowledgeEULAResponse callback = new AcknowledgeEULATask.AcknowledgeEULAResponse() {
            @Override
            public void processFinish(boolean eulaAccepted) {
                MhcUtils.startApp(getActivity(), "");
            }
        };
        MhcUtils.showEULADialog(getActivity(), callback);
    }

    private class ShardLoginTask extends MHCAsyncTask {
        String data;
        String message = "";
        RootCheckUtil rootCheckUtil;
        /**
         * Overwritten inside the condition below, so onPostExecute can tell a rooted-device result
         * from other failures.
         */
        int loginStatus = LoginUtil.LOGIN_SUCCESS;

        public ShardLoginTask(Context context, String data) {
            super(context);
            this.data = data;
        }

        @Override
        protected Boolean doInBackground(Void... uids) {
            try {
                // Created before the login call, so it is non-null whenever loginStatus is
                // LOGIN_ROOTED.
                rootCheckUtil = new RootCheckUtil(getActivity());
                LoginUtil loginUtil = new LoginUtil(getActivity(), rootCheckUtil);
                if ((loginStatus = loginUtil.processDataAndCompleteShardLogin(data)) != LoginUtil.LOGIN_SUCCESS) {
                    message = loginUtil.getErrorMessage();
                    return false;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Login Exception!"+e);
                message = LocalizedStrings.get(getActivity(), "err_connecting_server");
                return false;
            }

            // Reached only after the shard login succeeded.
            MhcUIHelper.saveUserLoginStatus(getActivity(), "logged");

            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            float density = metrics.density;
            MhcAppUser.getInstance().setDeviceDensity(density);

            // A failure to load modules turns the whole login into a failure with a connection
            // error message.
            try {
                MhcUIHelper.getUserModules();
            }catch (Exception err) {
                Log.e(TAG, "UserModules Exception", err);
                message = LocalizedStrings.get(getActivity(), "err_connecting_server");
                return false;
            }
            return true;

        }
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // Unaccepted EULA goes through the dialog first; its callback then starts the app.
                if (!MhcAppUser.getInstance().isEulaAccepted()) {
                    showEULADialog();
                }
                else {
                    MhcUtils.startApp(getActivity(), "");
                }
            }
            else {
                if (loginStatus == LoginUtil.LOGIN_ROOTED) {
                    MhcUIHelper.handleRootedDevice(getActivity(), rootCheckUtil.getErrorCode());
                }
                else if (!message.isEmpty()){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        }
    }
}
