/*
 * Asks the signed-in user to re-enter their password, checks it in the background and reports the
 * outcome to the parent fragment manager under REQUEST_PASSWORD_VALIDATION before popping itself
 * off the back stack. A tap on the next button starts a PasswordValidationTask. When the server
 * asks for multi-factor authentication, the task launches MultiFactorAuthenticationActivity
 * through activityResultLaunch, and the result callback registered in onCreateView finishes the
 * flow. The validationRunning flag is shared between the click listener and the task so that only
 * one check runs at a time.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.LoginUtil;

public class PasswordValidationFragment extends MhcFragment {
    /**
     * Listeners registered under this key read the RESULT entry, which this fragment fills with
     * PASSWORD_VALID or PASSWORD_INVALID.
     */
    public static final String REQUEST_PASSWORD_VALIDATION = "passwordValidation";
    public static final String RESULT  = "result";
    public static final String PASSWORD_VALID  = "passwordValid";
    public static final String PASSWORD_INVALID  = "passwordInvalid";
    private static final String TAG = "PasswordValidation";
    private View rootView;
    /**
     * Set when a task starts and cleared in onPostExecute, so taps during a running check are
     * ignored and a finished check allows another attempt.
     */
    private boolean validationRunning;
    /**
     * Registered in onCreateView and used by startMFAValidation, so the view must have been
     * created before the MFA step can launch.
     */
    ActivityResultLauncher<Intent> activityResultLaunch;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.password_validation_layout, container, false);
        setTitle(LocalizedStrings.get(getActivity(), "reenter_password_lbl"));
        // The username comes from the stored decrypted value and falls back to "", in which case
        // the task sends an empty username.
        String uname = MhcUIHelper.getDecryptedValue(getActivity(),"username_key", "");

        TextView txtPwd = rootView.findViewById(R.id.pw_lbl);
        txtPwd.setText(LocalizedStrings.get(getActivity(), "password_lbl"));

        TextView txtReEnterLbl = rootView.findViewById(R.id.reenter_pw_lbl);
        txtReEnterLbl.setText(LocalizedStrings.get(getActivity(), "reenter_password"));

        TextView txtReEnter = rootView.findViewById(R.id.reenter_pw_desc);
        txtReEnter.setText(LocalizedStrings.get(getActivity(), "reenter_password_instr"));

        Button nextButton = rootView.findViewById(R.id.next_button);
        nextButton.setText(LocalizedStrings.get(getActivity(), "next_lbl"));
        nextButton.setOnClickListener(view -> {
            TextInputLayout pwTextField =  rootView.findViewById(R.id.text_input_password);
            String pwrd = pwTextField.getEditText().getText().toString();
            // An empty field only shows an inline error and starts no task.
            if (pwrd.isEmpty()) {
                pwTextField.setError(LocalizedStrings.get(getActivity(), "enter_pw"));
            } else {
                // A tap starts a new task only when no validation is already running.
                if (!validationRunning) {
                    validationRunning = true;
                    new PasswordValidationTask(getActivity(), uname, pwrd).execute(new Void[]{null});
                }
            }

        });

        activityResultLaunch = registerForActivityResult(
                new
                        ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is handled, so a cancelled MFA screen leaves this fragment
                    // showing for a retry; a reply without the userEnteredCode key is ignored as
                    // well.
                    if(result.getResultCode() == Activity.RESULT_OK) {

                        if (result != null && result.getData() != null && result.getData().getExtras() != null && result.getData().getExtras().containsKey("userEnteredCode")) {
                            String usrCode = result.getData().getExtras().getString("userEnteredCode");
                            // A non-empty code counts as a completed MFA step and ends the flow
                            // the same way as a direct success in onPostExecute: a valid result,
                            // then a pop.
                            if( usrCode != null && !usrCode.isEmpty()) {
                                Bundle resultBundle = new Bundle();
                                resultBundle.putString(RESULT, PASSWORD_VALID);
                                getParentFragmentManager().setFragmentResult(REQUEST_PASSWORD_VALIDATION, resultBundle);
                                getParentFragmentManager().popBackStack();
                            } else {
                                MhcUIHelper.showMessageDialog(getActivity(), LocalizedStrings.get(getActivity(), "send_code_failed"));
                            }
                        }

                    }
                });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the info action that the host's menu inflation adds; the null check covers menus
        // that lack it.
        MenuItem menuItem = menu.findItem(R.id.action_infoContent);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }


    private class PasswordValidationTask extends MHCAsyncTask {

        String uname, pwd, mfaData;
        int loginStatus = LoginUtil.LOGIN_SUCCESS;
        public PasswordValidationTask(Context context, String username, String password) {
            super(context);
            uname = username;
            pwd = password;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Status mapping: MFA_REQUIRED keeps mfaData for the second step, PASSWORD_VALID
                // and MFA_CONFIG_REQUIRED count as success, and any other status or an exception
                // yields false.
                LoginUtil lUtil = new LoginUtil(getActivity(), null);
                loginStatus = lUtil.validatePassword(uname, pwd, null);
                if (loginStatus == LoginUtil.MFA_REQUIRED) {
                    mfaData = lUtil.getMFAdata();
                    return true;
                }
                return loginStatus == LoginUtil.PASSWORD_VALID || loginStatus == LoginUtil.MFA_CONFIG_REQUIRED;
            } catch (Exception ex) {
                Log.e(TAG, "Login Exception!" + ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Cleared before branching so that every finished run, successful or not, re-enables
            // the button.
            validationRunning = false;
            if (success) {
                if (loginStatus == LoginUtil.MFA_REQUIRED) {
                    // No fragment result is posted here; the activityResultLaunch callback posts
                    // it once the MFA activity returns a code.
                    startMFAValidation(uname, pwd, mfaData);

                } else {
                    Bundle resultBundle = new Bundle();
                    if (loginStatus == LoginUtil.PASSWORD_VALID || loginStatus == LoginUtil.MFA_CONFIG_REQUIRED) {
                        resultBundle.putString(RESULT, PASSWORD_VALID);
                    } else {
                        resultBundle.putString(RESULT, PASSWORD_INVALID);
                    }
                    getParentFragmentManager().setFragmentResult(REQUEST_PASSWORD_VALIDATION, resultBundle);
                    getParentFragmentManager().popBackStack();
                }
            }else {
                // A failed check leaves the fragment in place behind a dialog, and no fragment
                // result is posted.
                MhcUIHelper.showMessageDialog(mContext, LocalizedStrings.get(getActivity(),"validation_failed"));
            }
        }
    }
    /**
     * The extras pass the credentials and the MFA data from validatePassword to the activity,
     * whose reply reaches the activityResultLaunch callback, which looks for userEnteredCode.
     */
    private void startMFAValidation(String uname, String pw, String mfaData) {
        Intent newintent = new Intent(getActivity(), MultiFactorAuthenticationActivity.class);
        newintent.putExtra("username", uname);
        newintent.putExtra("pwd", pw);
        newintent.putExtra("mfadata", mfaData);
        newintent.putExtra("preauth", false);
        newintent.putExtra("action", "mfa_pwd_validation");
        activityResultLaunch.launch(newintent);

    }
}
