/*
 * Loads the user's external accounts from the getExternalAccounts API in a background task and
 * builds a list screen from them. onActivityCreated starts the task. doInBackground parses the
 * response into accountList and keeps every account whose linkStatus is not "unlinked".
 * onPostExecute then runs on the UI thread and inflates one row per kept account into the layout
 * that onCreateView stored in rootView. Rows open the update screen through ButtonClickedListener,
 * rows with status "error" get an alert icon that shows the stored error message, and a closing
 * section adds a link-account entry plus instructions.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SettingsHSAandCarrierMenuFragment lists the user's linked HSA and carrier accounts.
 *
 * Each account opens its update screen, accounts with a link error show an alert icon,
 * and a final entry opens the screen for linking another account.
 */
public class SettingsHSAandCarrierMenuFragment extends MhcFragment {

    private static final String TAG = "SettingsHSAandCarrierMenuFragment";
    private View rootView;
    /**
     * Filled by the background task and read by onPostExecute; it is replaced with a new list at
     * the start of each load, so it never carries rows from an earlier run.
     */
    ArrayList<UserExternalAccount> accountList;
    /**
     * Set to true when the response holds at least one account whose linkStatus is "unlinked";
     * nothing in this class sets it back to false.
     */
    Boolean hasAccountsToLink = false;

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {

        setTitle((getResources().getString(R.string.add_edit_account)));

        // Kept in rootView because onPostExecute later looks up the list container in it;
        // attachToRoot is false because the fragment framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.settings_hsacarrier_layout, container, false);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Started here rather than in onCreateView so that rootView already exists when
        // onPostExecute fills it.
        new HSAandCarrierSettingTask(context).execute((Void) null);
    }


    /**
     * Click handler for one account row; it captures the row's ids and name when it is built, so
     * each row opens the update screen for its own account.
     */
    private class ButtonClickedListener implements View.OnClickListener {

        private String accountID;
        private String userAccountID;
        private String accountName;


        public ButtonClickedListener(String accountID, String userAccountID, String accountName) {
            super();
            this.accountID = accountID;
            this.userAccountID =userAccountID;
            this.accountName = accountName;
        }

        public void onClick(View v) {

            // The update screen reads these keys as param1 (accountID), param2 (userAccountID) and
            // param3 (account name); userAccountID is null when the API entry had none.
            Bundle extras = new Bundle();
            extras.putString("detail_type", "UpdateHSAandCarrierAccounts");
            extras.putString("param1", accountID);
            extras.putString("param2", userAccountID);
            extras.putString("param3", accountName);
            MhcUIHelper.startNewActivity(getActivity(), extras, mTwoPane);

        }
    }



    /**
     * This task loads data from the API and then displays the UI elements
     */
    private class HSAandCarrierSettingTask extends MHCAsyncTask {

        public HSAandCarrierSettingTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {

                accountList =  new ArrayList<>();

                // Both page ids go out in one call: 84 is themed in onPostExecute, and 96 is the
                // page id the update screen loads its theme with.
                pageIds = new String[] {
                        "84",
                        "96"
                };

                JSONObject jsonObj = MhcUtils.makeAPIAndMultipleThemeCalls("getExternalAccounts", null, pageIds);
                // Any status other than success records the error and returns false, so
                // onPostExecute shows the error instead of building the list.
                if (!jsonObj.getString("status").equals("success")) {
                    setError(jsonObj);
                    return false;
                }

                // populate the current points total and possibly unreported points
                if (jsonObj.has("extraData")) {
                    setUnReportedPoints(jsonObj.getJSONObject("extraData"));
                }

                JSONObject accounts= jsonObj.getJSONObject("data");

                // getString and getJSONArray throw when a key is missing, and the catch below
                // turns that into a failed load.
                infoURL = accounts.getString("infoURL");
                JSONArray jsonArray = accounts.getJSONArray("externalAccounts");
                for (int i=0; i < jsonArray.length(); i++) {
                    JSONObject account = jsonArray.getJSONObject(i);
                    // Each entry must carry accountID, name, linkStatus and linkErrorMessage, and
                    // a missing one fails the whole load; userAccountID is optional and is left
                    // unset when absent.
                    String linkStatus = account.getString("linkStatus");
                    UserExternalAccount userExAccount = new UserExternalAccount();
                    userExAccount.setId(account.getString("accountID"));
                    if (account.has("userAccountID")) {
                        userExAccount.setUserAccountID(account.getString("userAccountID"));
                    }
                    userExAccount.setAccountName(account.getString("name"));
                    userExAccount.setLinkStatus(linkStatus);
                    userExAccount.setLinkErrorMessage(account.getString("linkErrorMessage"));

                    // Example: entries with statuses linked, unlinked and error yield two rows in
                    // accountList and set hasAccountsToLink to true.
                    if (!linkStatus.equals("unlinked")) {
                        accountList.add(userExAccount);
                    } else {
                        hasAccountsToLink = true;
                    }
                }
            } catch (Exception e) {
                // Any exception, including a JSON parse error, is only logged; returning false
                // makes onPostExecute call showError.
                Log.e(TAG, e.toString());
                return false;

            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(final Boolean success) {

            super.onPostExecute(success);

            // A failed load stops here, so no rows are built from a partly filled accountList.
            if (!success) {
                showError();
                return;
            }

            // The task can finish after the user has left the screen; without an attached, running
            // activity the views below must not be touched.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            loadTheme("84");

            // display unreported points if they exist
            displayEarnedPoints();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout accountsLayoutView = (LinearLayout)rootView.findViewById(R.id.settings_hsacarrierLayoutView);

            MhcThemeManager.styleListBlock(accountsLayoutView);
            // Clearing first keeps rows from an earlier load from being duplicated when the list
            // is rebuilt.
            accountsLayoutView.removeAllViews();

            for (UserExternalAccount account : accountList) {

                View accountItemLayoutView = inflater.inflate(R.layout.settings_hsacarrier_list_item, accountsLayoutView, false);
                MhcUIHelper.addTouchFeedback(accountItemLayoutView);

                // Only the "error" status gets the alert icon; other kept statuses show just the
                // name and the chevron.
                if (account.getLinkStatus().equals("error")) {

                    final Icon  infoButtonView = (Icon)accountItemLayoutView.findViewById(R.id.settings_hsaAlertImageView);
                    MhcThemeManager.setIcon(infoButtonView, Theme.ALERT_ICON);
                    infoButtonView.setVisibility(View.VISIBLE);
                    // The error message is stored in the view tag, and the click handler reads it
                    // back from the clicked view.
                    infoButtonView.setTag(account.getLinkErrorMessage());

                    infoButtonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MhcUIHelper.showMessageDialog(context, v.getTag().toString());
                        }
                    });

                }

                TextView nameView = (TextView) accountItemLayoutView.findViewById(R.id.settings_hsaNameView);
                MhcThemeManager.makeBodyBold(nameView);
                nameView.setText(account.getAccountName());
                accountItemLayoutView.setOnClickListener(new ButtonClickedListener(account.getId(), account.getUserAccountID(), account.getAccountName()));

                Icon linkButtonView = (Icon) accountItemLayoutView.findViewById(R.id.settings_hsaLinkImageView);
                MhcThemeManager.setIcon(linkButtonView, Theme.CHEVRON_ICON);

                accountsLayoutView.addView(accountItemLayoutView);
                // A divider follows every account row, including the last one before the closing
                // section.
                MhcThemeManager.addListDivider(getActivity(), accountsLayoutView);
            }

            // closing section with the link-account entry and instructions
            LinearLayout lastSection = new LinearLayout(getActivity());
            lastSection.setOrientation(LinearLayout.VERTICAL);

            // entry that opens the link-account screen
            TextView linkTextView;
            // Reuses the account row layout so the link entry lines up with the rows above;
            // accountsLayoutView is passed only for layout params, and the view is added to
            // lastSection.
            View linkAccountView = inflater.inflate(R.layout.settings_hsacarrier_list_item, accountsLayoutView, false);
            linkTextView = (TextView) linkAccountView.findViewById(R.id.settings_hsaNameView);
            MhcThemeManager.makeLink(linkTextView);
            linkTextView.setText(context.getResources().getString(R.string.link_account));
            MhcUIHelper.addTouchFeedback(linkAccountView);

            linkAccountView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Bundle extras = new Bundle();
                    // Only detail_type is passed, so the link screen receives no account ids.
                    extras.putString("detail_type", "LinkHSAandCarrierAccounts");

                    MhcUIHelper.startNewActivity(getActivity(), extras, mTwoPane);
                }
            });

            lastSection.addView(linkAccountView);

            TextView instructionTextView =  new TextView(context);
            MhcThemeManager.makeBody(instructionTextView);

            String msg = "Link an account here to automatically import member IDs, deductibles and balances (different data available for different accounts). Your username and password will be securely stored in our database.";
            instructionTextView.setText(msg);

            int padding = MhcUIHelper.getPadding(getActivity());
            // Zero top padding keeps the text close to the link entry, while the sides and bottom
            // use the app's standard padding.
            instructionTextView.setPadding(padding,0, padding,padding);

            lastSection.addView(instructionTextView);

            // Added last so the link entry and instructions always sit below every account row,
            // even when accountList is empty.
            accountsLayoutView.addView(lastSection);

        }
    }




}
