/*
 * Lets the user register a new multi-factor destination: a phone number (the default "SMS" type),
 * an email address, or an authenticator app ("totp"), chosen by the "mfaType" argument. For "totp"
 * a background task asks the server for a key, and the screen then shows it with copy and
 * open-in-app buttons. The send/continue button checks the destination, wraps it in a one-element
 * JSON array and launches MultiFactorAuthenticationActivity through a result launcher registered
 * in onCreateView. A result with a non-empty "userEnteredCode" opens the "MFAConfigDone" screen
 * with mfaType, preauth and any "data" extra. The "preauth" argument picks the login-server
 * endpoint and stored credentials for the key request, and it is passed on to both later screens.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Utils;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigDestinationFragment extends MhcFragment {

    private View rootView;
    private static final String TAG = "MFAConfigureDestination";
    /**
     * Set only by setupAuthAppConfiguration once the key request succeeds; getDestination returns
     * it for "totp", so it is null until then.
     */
    String totpUserKey;
    /**
     * Compared by exact case against "SMS", "email" and "totp"; any other value gets the phone
     * layout in onCreateView but an empty destination from getDestination.
     */
    String mfaType = "SMS";
    /**
     * Assigned only in the phone branch of onCreateView, so it is null for email and totp; it is
     * read only when mfaType is "SMS", which always takes that branch.
     */
    CountryCodePicker ccp;
    /**
     * When true, the key request goes to the login server with stored credentials, and the flag is
     * forwarded to the verification and done screens.
     */
    boolean preAuth = false;
    /**
     * Registered in onCreateView, before the send button can be clicked, so
     * startMFAVerificationForNewDestination always finds it set.
     */
    ActivityResultLauncher<Intent> activityResultLaunch;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mfa_destination_config_layout, container, false);
        // Missing arguments or keys leave the defaults "SMS" and false.
        if (getArguments() != null) {
            if (getArguments().containsKey("mfaType")) {
                mfaType = getArguments().getString("mfaType");
            }
            if (getArguments().containsKey("preauth")) {
                preAuth = getArguments().getBoolean("preauth");
            }
        }

        // Phone texts are the defaults; the email and totp branches replace them.
        String headerTitle = LocalizedStrings.get(getActivity(), "enter_ph_txt");
        String prompt = LocalizedStrings.get(getActivity(), "enter_your_ph_number");
        String instr =LocalizedStrings.get(getActivity(), "ph_instr");

        if (mfaType.equals("email")) {
            headerTitle = LocalizedStrings.get(getActivity(), "enter_email_txt");
            prompt = LocalizedStrings.get(getActivity(), "enter_your_email_address");
            instr =LocalizedStrings.get(getActivity(), "email_instr");
            rootView.findViewById(R.id.phone_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.email_layout).setVisibility(View.VISIBLE);
        }
        else if (mfaType.equals("totp")) {
            headerTitle = LocalizedStrings.get(getActivity(), "app_auth_title");
            prompt = LocalizedStrings.get(getActivity(), "link_authapp_hdr");
            rootView.findViewById(R.id.enter_dest_txt).setVisibility(View.GONE);
            new GetTOTPKeyTask(getActivity()).execute((Void) null);
        }
        else {
            rootView.findViewById(R.id.phone_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.email_layout).setVisibility(View.GONE);
            ccp = (CountryCodePicker) rootView.findViewById(R.id.ccp);
            EditText edtPhone = (EditText) rootView.findViewById(R.id.phone_number_edit);
            // Binds the edit field to the picker, so the later ccp.getNumber() and ccp.isValid()
            // calls work on the typed number.
            ccp.registerPhoneNumberTextView(edtPhone);
        }

        setTitle(headerTitle);
        TextView txtPromptVw = rootView.findViewById(R.id.enter_dest_hdr);
        txtPromptVw.setText(prompt);

        TextView txtInstrVw = rootView.findViewById(R.id.enter_dest_txt);
        txtInstrVw.setText(instr);

        // Labels for every layout are set whatever the type, since all three layouts live in one
        // inflated view.
        TextView txtEmailVw = rootView.findViewById(R.id.emailAddress);
        txtEmailVw.setText(LocalizedStrings.get(getActivity(), "email_address_lbl"));

        TextView txtStep1Vw = rootView.findViewById(R.id.step1);
        txtStep1Vw.setText(LocalizedStrings.get(getActivity(), "step1"));

        TextView txtInstr1Vw = rootView.findViewById(R.id.instr1);
        txtInstr1Vw.setText(LocalizedStrings.get(getActivity(), "link_authappinstr_step1a"));

        TextView txtInstr2Vw = rootView.findViewById(R.id.instr2);
        txtInstr2Vw.setText(LocalizedStrings.get(getActivity(), "link_authappinstr_step1b"));

        TextView txtLinkAppCodeVw = rootView.findViewById(R.id.linkapp_code);
        txtLinkAppCodeVw.setText(LocalizedStrings.get(getActivity(), "link_authappinstr_step2b"));

        TextView txtStep2Vw = rootView.findViewById(R.id.step2);
        txtStep2Vw.setText(LocalizedStrings.get(getActivity(), "step2"));

        TextView txtStep2InstrVw = rootView.findViewById(R.id.step2Instr);
        txtStep2InstrVw.setText(LocalizedStrings.get(getActivity(), "link_authappinstr_step3"));

        Button openAuthAppButton = (Button) rootView.findViewById(R.id.open_authapp_button);
        openAuthAppButton.setText(LocalizedStrings.get(getActivity(), "open_authapp"));

        Button copyKeyButton = (Button) rootView.findViewById(R.id.copy_key_button);
        copyKeyButton.setText(LocalizedStrings.get(getActivity(), "copy_key"));

        // For totp this label is replaced with "continue_lbl" once the key has loaded.
        Button sendButton = (Button) rootView.findViewById(R.id.send_code_button);
        sendButton.setText(LocalizedStrings.get(getActivity(), "send_code"));

        sendButton.setOnClickListener(view -> {
            startMFAVerificationForNewDestination(mfaType);

        });
        // Handles the verification activity's result; a cancelled result, or one without extras or
        // "userEnteredCode", is ignored.
        activityResultLaunch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getExtras() != null) {
                        if (result.getData().getExtras().containsKey("userEnteredCode")) {
                            String userEnteredCode = result.getData().getExtras().getString("userEnteredCode");
                            // A non-empty code means verification finished, so the done screen is
                            // opened; the "data" extra is forwarded for the pre-auth login there.
                            if (userEnteredCode != null && !userEnteredCode.isEmpty()) {
                                Bundle newBundle = new Bundle();
                                newBundle.putString("detail_type", "MFAConfigDone");
                                newBundle.putString("mfaType", mfaType);
                                newBundle.putBoolean("preauth", preAuth);
                                if (result.getData().getExtras().containsKey("data"))
                                    newBundle.putString("data", result.getData().getExtras().getString("data"));
                                MhcUIHelper.startNewActivity(getActivity(), newBundle, mTwoPane);
                            }
                            else {
                                String errorMsg = LocalizedStrings.get(getActivity(), "send_code_failed");
                                if (result.getData().getExtras().containsKey("errorMessage"))
                                    errorMsg = result.getData().getExtras().getString("errorMessage");
                                MhcUIHelper.showMessageDialog(getActivity(), errorMsg);
                            }
                        }
                    }
                });
        return rootView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The info item may not be in this menu, so it is hidden only when found.
        MenuItem infoPopupMenuItem = menu.findItem(R.id.action_infoContent);
        if(infoPopupMenuItem != null)
            infoPopupMenuItem.setVisible(false);
    }

    /**
     * Called from GetTOTPKeyTask.onPostExecute with a non-empty key. It appends the key in bold
     * after the label's current text: a label "Key:" and key "ABCD" become "Key: ABCD" with "ABCD"
     * bold.
     */
    private void setupAuthAppConfiguration(String userKey) {
        rootView.findViewById(R.id.phone_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.email_layout).setVisibility(View.GONE);
        Button sendButton = (Button) rootView.findViewById(R.id.send_code_button);
        sendButton.setText(LocalizedStrings.get(getActivity(), "continue_lbl"));
        rootView.findViewById(R.id.authapp_layout).setVisibility(View.VISIBLE);
        totpUserKey = userKey;
        TextView txtLinkAppCodeVw = rootView.findViewById(R.id.linkapp_code);

        SpannableString spannableString = new SpannableString(userKey);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        SpannableStringBuilder finalText = new SpannableStringBuilder();
        finalText.append(txtLinkAppCodeVw.getText());
        finalText.append(" ");
        finalText.append(spannableString);
        txtLinkAppCodeVw.setText(finalText);

        Button copyKeyButton = (Button) rootView.findViewById(R.id.copy_key_button);
        copyKeyButton.setOnClickListener(view -> {
            copyToClipboard(userKey);
        });

        Button openAuthAppButton = (Button) rootView.findViewById(R.id.open_authapp_button);
        openAuthAppButton.setOnClickListener(view -> {
            // Email is preferred as the account label in the authenticator; full name is used when
            // email is null.
            String userName = MhcAppUser.getInstance().getEmail() != null ? MhcAppUser.getInstance().getEmail() : MhcAppUser.getInstance().getFullName();
            String otpAuthUri = "otpauth://totp/"+userName+"?issuer="+MHCSDK.getAppName()+"&secret="+userKey;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(otpAuthUri));
            // ACTION_VIEW goes to whatever app handles the otpauth scheme; with none installed, a
            // toast shows instead.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Utils.showToast(getContext(), LocalizedStrings.get(getActivity(), "no_authapp"));
            }
        });
    }

    /**
     * doInBackground requests the key and keeps it in totpKey; onPostExecute passes it to
     * setupAuthAppConfiguration or shows "generate_code_failed".
     */
    private class GetTOTPKeyTask extends MHCAsyncTask {
        private static final String TAG = "GetTOTPKeyTask";
        /**
         * Starts empty so onPostExecute can tell a successful response that carried no key.
         */
        String totpKey = "";

        public GetTOTPKeyTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bRet = true;
            try {
                // Login-server endpoint when preAuth, regular API endpoint otherwise.
                String url = MhcUtils.getUrlForLoginServerApi("getAuthenticatorSetupInfo/");

                if (!preAuth) {
                    url = MhcUtils.getUrlForApi("getAuthenticatorSetupInfo/");
                }

                // Stays null when not preAuth or when no credentials are stored.
                List<NameValuePair> postData = null;

                if (preAuth) {
                    HashMap<String, String> credentials = MhcAppUser.getInstance().getCredentials();

                    if (credentials != null) {
                        postData = new ArrayList<>();
                        postData.add(new NameValuePair("ou", credentials.get("ou")));
                        postData.add(new NameValuePair("op", credentials.get("op")));
                        postData.add(new NameValuePair("shio", credentials.get("shio")));
                    }
                }
                JSONObject messageObj = MhcUtils.getAPIResult(url, postData);

                // A "success" status without "totpUserKey" leaves bRet true but totpKey empty,
                // which onPostExecute still treats as failure.
                if (messageObj.getString("status").equals("success")) {
                    JSONObject jData = messageObj.getJSONObject("data");
                    if (jData.has("totpUserKey")) {
                        totpKey = jData.getString("totpUserKey");
                        bRet = true;
                    }
                } else {
                    bRet = false;
                }
            } catch (Exception err) {
                Log.e(TAG, "Exception", err);
                bRet = false;
            }

            return bRet;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (success && !totpKey.isEmpty()) {
                setupAuthAppConfiguration(totpKey);
            } else {
                String err = LocalizedStrings.get(getActivity(), "generate_code_failed");
                MhcUIHelper.showMessageDialog(getActivity(), err);
            }
        }
    }

    /**
     * For SMS, a number without a country code gets "+1" prefixed. For example, "5551234567"
     * becomes "+15551234567". A number that starts with "+" already has its code and is left
     * unchanged.
     */
    private String getDestination() {
        // Types other than the three handled ones return the empty string.
        String destination = "";
        if (mfaType.equals("SMS")) {
            // getNumber() may return null; that is passed through without a prefix.
            destination = ccp.getNumber();
            if (destination != null && !destination.startsWith("+"))
                destination = String.format("+1%s", destination);
        } else if (mfaType.equals("email")) {
            EditText edtEmail = (EditText) rootView.findViewById(R.id.email_edit);
            destination = edtEmail.getText().toString();
        } else if (mfaType.equals("totp")) {
            destination = totpUserKey;
        }
        return destination;
    }

    public boolean isValidEmail(String email) {
        if (email == null) return false;
        if (!email.matches("^(?!.*\\.\\.)[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))
            return false;
        return true;
    }

    /**
     * Shows the error dialog itself and returns false; SMS checks the picker, not the destination
     * argument, and totp always passes.
     */
    public boolean isDestinationValid(String mfaType, String destination) {
        boolean isValid = false;
        if (mfaType .equals("SMS") && !ccp.isValid()) {
            String errMsg = LocalizedStrings.get(getActivity(), "invalid_phone");
            MhcUIHelper.showMessageDialog(getActivity(), errMsg);
        }
        else if (mfaType.equals("email") && !isValidEmail(destination)) {
            String errMsg = LocalizedStrings.get(getActivity(), "invalid_email");
            // The localized text uses "<br>" breaks; the dialog gets plain newlines instead.
            errMsg = errMsg.replace("<br>", "\n");
            MhcUIHelper.showMessageDialogWithGravity(getActivity(), errMsg, Gravity.LEFT);
        }
        else
            isValid = true;
        return isValid;
    }
    void startMFAVerificationForNewDestination(String mfaType) {
        Bundle newBundle = new Bundle();
        newBundle.putString("detail_type", "MFAConfigDest");
        newBundle.putString("mfaType", mfaType);
        String destination = getDestination();
        // Invalid input stops here, after the dialog is shown.
        if (!isDestinationValid(mfaType, destination)) {
            return; // Don't start any activity.
        }
        String mfaData = "";
        try {
            JSONObject jMFA = new JSONObject();
            jMFA.put("type", mfaType);
            jMFA.put("destination", destination);
            jMFA.put("selected", true);
            JSONArray jMFAArr = new JSONArray();
            jMFAArr.put(jMFA);
            mfaData = jMFAArr.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error verifying code at configuration:"+e);
        }

        // The "mfa_config" action and preauth flag go to the verification activity, whose result
        // returns to the launcher callback in onCreateView.
        Intent intent = new Intent(getActivity(), MultiFactorAuthenticationActivity.class);
        intent.putExtra("mfadata", mfaData);
        intent.putExtra("preauth", preAuth);
        intent.putExtra("action", "mfa_config");
        activityResultLaunch.launch(intent);
    }
}
