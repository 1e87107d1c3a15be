/*
 * Shows a security screen that lists each allowed multi-factor type as a row with either a setup
 * button or, if that type is already configured, a switch that turns it off. The allowed types and
 * configured entries come from the "allowedMFATypes" argument, in which case nothing counts as
 * configured, or else from a background user-information request, and _setupMFAList inflates one
 * row per allowed type. A row tap records selectedMFAType and selectedAction, then opens either
 * the configuration start screen directly in pre-auth mode or password validation. The
 * "passwordValidation" result reads those two fields to choose between configuring and a confirmed
 * delete, and DeleteUserMFATask refreshes mfaList and swaps the tagged switch and setup button.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentResultListener;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LocalizedStrings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFAConfigListFragment extends MhcFragment {
    private static final String TAG = "MFAConfigurationSetup";
    private static final String ACTION_CONFIGURE = "configure";
    private static final String ACTION_DELETE = "delete";
    private View rootView;

    /**
     * selectedMFAType and selectedAction carry the row choice across the password validation round
     * trip; the result listener reads them, so a row must set both before calling
     * startPasswordValidation.
     */
    String selectedMFAType = "SMS";
    String selectedAction = ACTION_CONFIGURE;

    /**
     * Compared against "required" to block turning off the last configured method;
     * getUserMFAInfoTask overwrites it when the server returns a value.
     */
    String MFASetting = "available";
    /**
     * Configured entries as JSON objects carrying a "type" field; _setupMFAList rebuilds it from
     * scratch and DeleteUserMFATask replaces it after a delete.
     */
    JSONArray mfaList;
    /**
     * When true, the Done button is hidden, setup skips password validation, and the flag is
     * forwarded to the start screen.
     */
    boolean preAuth = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(LocalizedStrings.get(getActivity(), "security"));
        rootView = inflater.inflate(R.layout.mfaconfig_list_layout, container, false);
        Button doneButton = rootView.findViewById(R.id.mfa_done_button);
        doneButton.setText(LocalizedStrings.get(getActivity(), "done_lbl"));

        if (getArguments() != null && getArguments().containsKey("preauth")) {
            preAuth = getArguments().getBoolean("preauth");
        }

        // With the argument present, the list is built immediately with a null mfaInfo, so every
        // row shows its setup button; otherwise rows appear only after the server call finishes.
        if (getArguments() != null && getArguments().containsKey("allowedMFATypes")) {
            String allowedMFATypesData = getArguments().getString("allowedMFATypes");
            _setupMFAList(allowedMFATypesData, null);
        } else {
            new getUserMFAInfoTask(getActivity()).execute((Void) null);
        }

        if (preAuth) {
            doneButton.setVisibility(View.GONE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(v -> onBackPressed());
        }

        TextView setupVerificationHdr = rootView.findViewById(R.id.setupVerification);
        setupVerificationHdr.setText(LocalizedStrings.get(getActivity(), "setup_verification"));
        TextView setupVerificationInfo = rootView.findViewById(R.id.verificationDescr);
        setupVerificationInfo.setText(LocalizedStrings.get(getActivity(), "mfa_setup_mesg"));

        // The listener is tied to this fragment's lifecycle; only a "passwordValid" result acts,
        // and any other value leaves the screen unchanged.
        getParentFragmentManager().setFragmentResultListener("passwordValidation", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                if ("passwordValid".equals(bundle.getString("result"))) {
                    if (selectedAction.equals(ACTION_CONFIGURE)) {
                        startMFAConfiguration(selectedMFAType);
                    } else {
                        MHCDialog dlg = new MHCDialog(getActivity(), MHCDialog.DialogType.CONFIRM);
                        dlg.setTitle(LocalizedStrings.get(getActivity(), "are_you_sure"));
                        dlg.setMessage(LocalizedStrings.get(getActivity(), "deletemfa_conf_mesg"));
                        dlg.setPositiveButtonLabel(LocalizedStrings.get(getActivity(), "turn_off"));
                        dlg.setNegativeButtonLabel(LocalizedStrings.get(getActivity(), "cancel"));
                        dlg.setPositiveListener((View view) -> {
                            dlg.dismiss();
                            // The dialog closes before the task starts, and the task receives the
                            // selectedMFAType value current at the moment of confirmation.
                            new DeleteUserMFATask(getActivity(), selectedMFAType).execute((Void) null);
                        });
                        dlg.show();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem info = menu.findItem(R.id.action_infoContent);
        // Hide the info content button
        if(info != null){info.setVisible(false);}
    }

    /**
     * Opens the password validation detail; its outcome returns through the "passwordValidation"
     * listener registered in onCreateView.
     */
    void startPasswordValidation() {
        Bundle bundle = new Bundle();
        bundle.putString("detail_type", "PasswordValidation");
        MhcUIHelper.startNewActivity(getActivity(), bundle, mTwoPane);
    }

    /**
     * Opens the "MFAConfigStart" detail with the chosen type and preAuth, so the next screen stays
     * in the same mode.
     */
    void startMFAConfiguration(String mfaType) {
        Bundle bundle = new Bundle();
        bundle.putString("detail_type", "MFAConfigStart");
        bundle.putString("mfaType", mfaType);
        bundle.putBoolean("preauth", preAuth);
        MhcUIHelper.startNewActivity(getActivity(), bundle, mTwoPane);
    }

    /**
     * Fetches user information in the background and stores MFASetting on the fragment plus the
     * allowed types and MFA info on the task for onPostExecute. mfaEnabled defaults to true, so
     * the list is still built when the request fails or omits the flag; with no allowed types
     * read, the list stays empty.
     */
    private class getUserMFAInfoTask extends MHCAsyncTask {
        private static final String TAG = "getUserMFAInfoTask";
        String allowedMFATypesData;
        String mfaInfo;
        boolean mfaEnabled = true;

        public getUserMFAInfoTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = MhcUtils.getUrlForApi("getUserInformation/");
                JSONObject jsonObject = MhcUtils.getAPIResult(url, null);

                // A non-"success" status returns before any field is read, leaving every value
                // null or at its default.
                String status = jsonObject.getString("status");
                if (!status.equals("success")) {
                    return false;
                }
                JSONObject dataObject = jsonObject.getJSONObject("data");

                if (dataObject.has("MFAEnabled")) {
                    mfaEnabled = dataObject.getBoolean("MFAEnabled");
                }

                // Also fetch MFASetting and allowedMFATypes in the same call
                if (dataObject.has("MFASetting")) {
                    MFASetting = dataObject.getString("MFASetting");
                }

                if (dataObject.has("allowedMFATypes")) {
                    allowedMFATypesData = dataObject.getString("allowedMFATypes");
                }

                if (dataObject.has("MFAInfo")) {
                    mfaInfo = dataObject.getString("MFAInfo");
                }

                if (dataObject.has("email")) {
                    // As a side effect, the email is stored in the MhcAppUser singleton.
                    MhcAppUser.getInstance().setEmail(dataObject.getString("email"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean bRet) {
            super.onPostExecute(bRet);
            // If MFA is enabled, show the setup list
            if (mfaEnabled) {
                // bRet is not consulted; after a failure, the null fields simply produce an empty
                // list.
                _setupMFAList(allowedMFATypesData, mfaInfo);
            }
        }
    }

    /**
     * Sends the type as "MFAType" to deleteMFAType and keeps any returned MFAInfo string, then on
     * the main thread replaces mfaList and flips that type's row back to its setup button.
     */
    private class DeleteUserMFATask extends MHCAsyncTask {
        private static final String TAG = "DeleteUserMFATask";
        String mfaInfo;
        String mfaType;
        public DeleteUserMFATask(Context context, String type) {
            super(context);
            mfaType = type;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = MhcUtils.getUrlForApi("deleteMFAType/");
                List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
                queryParams.add(new NameValuePair("MFAType", mfaType));
                JSONObject jsonObject = MhcUtils.getAPIResult(url, queryParams);

                String status = jsonObject.getString("status");
                if (!status.equals("success"))
                    return false;

                JSONObject dataObject = jsonObject.getJSONObject("data");
                if (dataObject.has("MFAInfo")) {
                    mfaInfo = dataObject.getString("MFAInfo");
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(final Boolean bRet) {
            super.onPostExecute(bRet);
            // mfaInfo stays null when the request fails or the response lacks MFAInfo; then
            // mfaList is emptied and the row is left as it was.
            if (mfaInfo != null) {
                try {
                    mfaList = new JSONArray(mfaInfo);

                    // Update UI - hide switch and show setup button
                    View view = rootView.findViewWithTag("switch_" + mfaType);
                    // The "switch_" and "config_" tags are set in _setupMFAList only on rows that
                    // were configured when the list was built, so for any other type these lookups
                    // return null and nothing changes.
                    if (view != null)
                        view.setVisibility(View.GONE);

                    view = rootView.findViewWithTag("config_" + mfaType);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    // The JSONArray constructor throws before the assignment, so malformed MFAInfo
                    // leaves both mfaList and the row unchanged.
                    Log.e(TAG, "Error deleting MFA Config: " + e);
                }
            } else {
                // No MFA info returned - clear the configured list
                mfaList = new JSONArray();
            }
        }
    }

    // We expect allowedMFATypesData to be a list of allowed types
    // We expect mfaInfo to be a list of all configured MFA of any type
    // Valid types currently are SMS, email, and totp
    private void _setupMFAList(String allowedMFATypesData, String mfaInfo) {
        // Null inputs become empty arrays. Each call appends its rows to mfaconfig_list_view
        // without clearing it first, and any exception stops the loop, keeping rows already added.
        try {
            mfaList = (mfaInfo == null) ? new JSONArray() : new JSONArray(mfaInfo);
            JSONArray allowedMFATypes = (allowedMFATypesData == null) ? new JSONArray() : new JSONArray(allowedMFATypesData);
            LayoutInflater inflater =  (LayoutInflater)getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout mfaListLayout = rootView.findViewById(R.id.mfaconfig_list_view);

            for (int i = 0; i < allowedMFATypes.length(); i++) {
                View mfaListItemView = inflater.inflate(R.layout.mfaconfig_listitem_layout, null, false);
                TextView mfaNameView = mfaListItemView.findViewById(R.id.mfaconfig_name);
                TextView mfaDescView = mfaListItemView.findViewById(R.id.mfaconfig_desc);
                String allowedMFA = allowedMFATypes.getString(i);
                // Types other than SMS, email and totp still get a row, keeping the layout's
                // default labels.
                if (allowedMFA.equals("SMS")) {
                    mfaNameView.setText(LocalizedStrings.get(getActivity(), "sms_auth"));
                    mfaDescView.setText(LocalizedStrings.get(getActivity(), "sms_auth_desc"));
                } else if (allowedMFA.equals("email")) {
                    mfaNameView.setText(LocalizedStrings.get(getActivity(), "email_auth"));
                    mfaDescView.setText(LocalizedStrings.get(getActivity(), "email_auth_desc"));
                } else if (allowedMFA.equals("totp")) {
                    mfaNameView.setText(LocalizedStrings.get(getActivity(), "app_auth_lbl"));
                    mfaDescView.setText(LocalizedStrings.get(getActivity(), "app_auth_desc"));
                }
                Switch mfaListSwitchView = mfaListItemView.findViewById(R.id.mfaconfig_switch);
                TextView mfaListSetupButton = mfaListItemView.findViewById(R.id.mfaconfig_setup);
                mfaListSetupButton.setText(LocalizedStrings.get(getActivity(), "setup_lbl"));
                // In pre-auth mode the start screen opens at once; otherwise the recorded
                // selection is consumed after password validation succeeds.
                mfaListSetupButton.setOnClickListener((View v) -> {
                    selectedAction = ACTION_CONFIGURE;
                    selectedMFAType = allowedMFA;
                    if (preAuth) {
                        startMFAConfiguration(allowedMFA);
                    } else {
                        startPasswordValidation();
                    }
                });
                mfaListSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The selection is recorded before the check, so it is set even when the
                        // delete is refused.
                        selectedMFAType = allowedMFA;
                        selectedAction = ACTION_DELETE;
                        // Check if this would leave us with no MFA in required mode
                        if (MFASetting.equals("required") && mfaList.length() <= 1) {
                            // Example: with MFASetting "required" and mfaList holding one entry,
                            // length 1 is not above 1, so a message is shown; with two entries,
                            // validation proceeds.
                            MhcUIHelper.showMessageDialog(context,
                                    null,
                                    LocalizedStrings.get(getActivity(), "mfa_cannot_delete_msg"),
                                    LocalizedStrings.get(getActivity(), "ok_lbl"));
                        } else {
                            startPasswordValidation();
                        }
                    }
                });
                // Configured rows hide the setup button and show the switch; the tags let
                // DeleteUserMFATask find both views later, while unconfigured rows get no tags and
                // keep the layout's default visibility.
                if (isMFAConfigured(mfaList, allowedMFA)) {
                    mfaListSetupButton.setVisibility(View.GONE);
                    mfaListSetupButton.setTag("config_" + allowedMFA);
                    mfaListSwitchView.setVisibility(View.VISIBLE);
                    mfaListSwitchView.setTag("switch_" + allowedMFA);
                }
                mfaListLayout.addView(mfaListItemView);
            }
        } catch (Exception e) {
            Log.e(TAG, "MFA data error: " + e);
        }
    }

    /**
     * Returns true on the first entry whose "type" exactly equals mfaType, with case mattering. An
     * entry that isn't an object or lacks "type" throws, is logged, and yields false even if a
     * later entry would match; for example, [{"type":"totp"}] checked for "SMS" gives false.
     */
    private boolean isMFAConfigured(JSONArray mfaList, String mfaType) {
        boolean retval = false;
        try {
            for (int i = 0; i < mfaList.length(); i++) {
                JSONObject mfaJson = mfaList.getJSONObject(i);
                if (mfaJson.getString("type").equals(mfaType))
                    return true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "MFAInfo data error: " + e);
        }
        return retval;
    }
}
