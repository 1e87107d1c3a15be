/*
 * Shows the introduction for setting up one multi-factor type, taking the type and the pre-auth
 * flag from its arguments and choosing the title and three texts from that type. Pressing Get
 * Started opens the destination screen and passes both values on.
 */
package com.obberex.mhc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.utils.LocalizedStrings;

public class MFAConfigStartFragment extends MhcFragment {
    private static final String TAG = "MFAConfigStart";
    private View rootView;

    /**
     * Without arguments, the screen behaves as SMS setup in normal mode.
     */
    String mfaType = "SMS";
    boolean preAuth = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        String title;
        String mfaLabel;
        String confirmText;
        String destinationText;

        if (getArguments() != null) {
            if (getArguments().containsKey("mfaType")) {
                // The key is checked first so the defaults survive when it is absent.
                mfaType = getArguments().getString("mfaType");
            }
            if (getArguments().containsKey("preauth")) {
                preAuth = getArguments().getBoolean("preauth");
            }
        }

        // The SMS texts load first as defaults; "email" and "totp" overwrite all four values, and
        // any other type keeps the SMS wording, so "voice" would show SMS texts.
        title = LocalizedStrings.get(getActivity(), "sms_auth_title");
        mfaLabel = LocalizedStrings.get(getActivity(), "confirm_phone_lbl");
        confirmText = LocalizedStrings.get(getActivity(), "confirm_phone_txt");
        destinationText = LocalizedStrings.get(getActivity(), "confirm_smscode_txt");

        if (mfaType.equals("email")) {
            title = LocalizedStrings.get(getActivity(), "email_auth_title");
            mfaLabel = LocalizedStrings.get(getActivity(), "confirm_email_lbl");
            confirmText = LocalizedStrings.get(getActivity(), "confirm_email_txt");
            destinationText = LocalizedStrings.get(getActivity(), "confirm_emailcode_txt");
        } else if (mfaType.equals("totp")) {
            title = LocalizedStrings.get(getActivity(), "app_auth_title");
            mfaLabel = LocalizedStrings.get(getActivity(), "confirm_authapp_lbl");
            confirmText = LocalizedStrings.get(getActivity(), "confirm_authapp_txt");
            destinationText = LocalizedStrings.get(getActivity(), "confirm_authappcode_txt");
        }

        setTitle(title);
        rootView = inflater.inflate(R.layout.mfa_config_start_layout, container, false);
        TextView confirmHeader = rootView.findViewById(R.id.confirm_hdr);
        TextView confirmTextView = rootView.findViewById(R.id.confirm_txt);
        TextView confirmDest = rootView.findViewById(R.id.enter_dest_text);
        TextView protectInstr = rootView.findViewById(R.id.protectAccInstr);
        TextView enterDestHeader = rootView.findViewById(R.id.enter_dest_hdr);

        confirmHeader.setText(mfaLabel);
        confirmTextView.setText(confirmText);
        confirmDest.setText(destinationText);
        protectInstr.setText(LocalizedStrings.get(getActivity(), "mfa_protect_account_lbl"));
        enterDestHeader.setText(LocalizedStrings.get(getActivity(), "confirm_code_lbl"));

        Button getStartedButton = rootView.findViewById(R.id.get_started_button);
        getStartedButton.setText(LocalizedStrings.get(getActivity(), "get_started_lbl"));
        getStartedButton.setOnClickListener((View view) -> {
            startMFAConfiguration(mfaType);
        });

        return rootView;
    }

    /**
     * Opens the "MFAConfigDest" detail with the same bundle keys the list screen uses, so the type
     * and preAuth carry through the whole setup chain.
     */
    void startMFAConfiguration(String mfaType) {
        Bundle bundle = new Bundle();
        bundle.putString("detail_type", "MFAConfigDest");
        bundle.putString("mfaType", mfaType);
        bundle.putBoolean("preauth", preAuth);
        MhcUIHelper.startNewActivity(getActivity(), bundle, mTwoPane);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The info item may be absent from the menu, hence the null check before hiding it.
        MenuItem info = menu.findItem(R.id.action_infoContent);
        // Hide the info content button
        if(info != null){info.setVisible(false);}
    }
}
