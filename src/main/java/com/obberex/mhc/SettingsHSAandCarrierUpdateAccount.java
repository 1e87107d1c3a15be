/*
 * Shows the name of one linked account with username and password fields, and sends either a
 * credential update or a removal to the API. onCreateView reads the account ids and name from the
 * fragment arguments, themes the views and wires two buttons. Update copies the field text into
 * fields and runs UpdateAccountTask at once, while remove first asks for confirmation. Each button
 * handler sets action before starting the task, and doInBackground picks the API call from that
 * value. After success, a message dialog appears and the app navigates back to the HSACarrier
 * list.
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
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The SettingsHSAandCarrierUpdateAccount fragment lets the user change the credentials of a
 * linked HSA or carrier account, or remove the account after confirmation.
 */
public class SettingsHSAandCarrierUpdateAccount extends MhcFragment {

    private static final String TAG = "SettingsHSAandCarrierUpdateAccount";
    private View rootView;
    /**
     * Written on the UI thread by a button handler just before the task starts and read in
     * doInBackground; "remove" selects deletion and any other value selects the linkAccount call.
     */
    private String action;
    private String accountID;
    private String userAccountID;
    /**
     * Copy of the field text taken when update is tapped, so edits made while the task runs are
     * not sent.
     */
    private String username;
    private String password;



    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {

        setTitle((getResources().getString(R.string.modify_account)));

        rootView = inflater.inflate(R.layout.settings_hsacarrier_update_account, container, false);

        // 96 is one of the two page ids the menu screen passes with its getExternalAccounts
        // request.
        loadTheme("96");

        View listBlockView = rootView.findViewById(R.id.listBlockView);
        MhcThemeManager.styleListBlock(listBlockView);

        TextView usernameLabelView = (TextView) rootView.findViewById(R.id.settings_usernameLblView);
        MhcThemeManager.makeBody(usernameLabelView);

        TextView passwordLabelView = (TextView) rootView.findViewById(R.id.settings_hsaAccountPasswordLblView);
        MhcThemeManager.makeBody(passwordLabelView);

        EditText usernameView = (EditText) rootView.findViewById(R.id.settings_usernameView);
        MhcThemeManager.styleField(usernameView);

        EditText PasswordView = (EditText) rootView.findViewById(R.id.settings_hsaAccountPasswordView);
        MhcThemeManager.styleField(PasswordView);

        View dividerView = (View) rootView.findViewById(R.id.dividerView1);
        MhcThemeManager.styleListDivider(dividerView);


        TextView remove_button = (TextView)rootView.findViewById(R.id.settings_hsaRemoveAccountButton);
        MhcThemeManager.makeLink(remove_button);

        TextView update_button = (TextView)rootView.findViewById(R.id.settings_hsaUpdateAccountButton);
        MhcThemeManager.makeLink(update_button);

        // Arguments must be set before this runs, or getArguments() returns null and this call
        // throws; a missing key leaves the matching field null.
        if (this.getArguments().containsKey("param1") ) {
            accountID = this.getArguments().getString("param1");
        }

        if (this.getArguments().containsKey("param2") ) {
            userAccountID = this.getArguments().getString("param2");
        }

        // Without param3 the name view keeps its layout text and gets no section-title style.
        if (this.getArguments().containsKey("param3") ) {

            String accountName = this.getArguments().getString("param3");
            TextView nameView = (TextView) rootView.findViewById(R.id.settings_hsaAccountNameView);
            MhcThemeManager.styleSectionTitleHd1(nameView);
            nameView.setText(accountName);
        }

        remove_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal needs confirmation: the task starts only from the positive button, and
                // cancel leaves the account untouched.
                final MHCDialog dialog = new MHCDialog(getActivity(), MHCDialog.DialogType.CONFIRM);
                dialog.setTitle(context.getResources().getString(R.string.remove_linked_account));
                dialog.setMessage(context.getResources().getString(R.string.confirm_remove_acc));
                dialog.setPositiveButtonLabel(context.getResources().getString(R.string.remove));
                dialog.setNegativeButtonLabel(context.getResources().getString(R.string.cancel));
                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        action = "remove";

                        task = new UpdateAccountTask(context);
                        task.execute((Void) null);

                    }
                });
                dialog.show();
            }
        });

        update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                action = "update";
                // These are the same EditText views styled above, looked up again at click time;
                // their current text becomes username and password.
                TextView usernameView = (TextView) rootView.findViewById(R.id.settings_usernameView);
                username = usernameView.getText().toString();

                TextView passwordView = (TextView) rootView.findViewById(R.id.settings_hsaAccountPasswordView);
                password = passwordView.getText().toString();

                task = new UpdateAccountTask(context);
                task.execute((Void) null);
            }
        });

        // make sure the task/thread does not get destroyed - important for network calls
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // make sure the info icon is not displayed
        MenuItem item = menu.findItem(R.id.action_infoContent);
        // findItem returns null when the inflated menu lacks the id, so both action_infoContent
        // and action_cancel must be present in the menu.
        item.setVisible(false);

        // show the close button
        item = menu.findItem(R.id.action_cancel);
        View view = (View) item.getActionView();

        // The cancel item's action view must be a TextView; tapping it returns to the HSACarrier
        // list without sending anything.
        TextView textView = (TextView) view;
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MhcUIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
            }
        });

        item.setVisible(true);
    }

    /**
     * This task updates or removes the linked account through the API and then shows the result
     */
    private class UpdateAccountTask extends MHCAsyncTask {

        /**
         * Default success text for an update; doInBackground swaps in the removal text only after
         * a successful delete, and onPostExecute shows whichever text is set.
         */
        String message =  context.getResources().getString(R.string.acc_updated);

        protected UpdateAccountTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            JSONObject jsonObj;
            List<NameValuePair> args;
            try {

                // Remove sends only userAccountID, while update sends accountID with the new
                // username and password; for an account that had no userAccountID the value sent
                // is null.
                if (action.equals("remove")) {
                    args = new ArrayList<>();
                    args.add(new NameValuePair("userAccountID", userAccountID));
                    jsonObj = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("deleteAccount/"), args);
                    if (!jsonObj.getString("status").equals("success")) {
                        setError(jsonObj);
                        return false;
                    }
                    message =  context.getResources().getString(R.string.acc_removed);
                } else {
                    args = new ArrayList<>();
                    args.add(new NameValuePair("accountID", accountID));
                    args.add(new NameValuePair("username", username));
                    args.add(new NameValuePair("password", password));
                    jsonObj = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("linkAccount/"), args);

                    // A non-success status leaves the message unshown and hands the error to
                    // showError in onPostExecute.
                    if (!jsonObj.getString("status").equals("success")) {
                        setError(jsonObj);
                        return false;
                    }
                }

            } catch (Exception e) {
                // Exceptions are logged and reported as failure, so neither the success dialog nor
                // the navigation happens.
                Log.e(TAG, e.toString());
                return false;

            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(final Boolean success) {

            super.onPostExecute(success);

            if (!success) {
                showError();
                return;
            }

            // The result dialog is shown first, and then the app navigates back to the HSACarrier
            // list.
            MhcUIHelper.showMessageDialog(getActivity(), this.message);
            MhcUIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);

        }
    }




}
