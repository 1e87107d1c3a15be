/*
 * Builds a hospital search menu screen and the popups that collect search choices before opening a
 * results screen. onCreateView sets pageId and rootView, and onActivityCreated then starts
 * GetPageThemeTask, which stores the page theme and adds the three category rows. Picking a
 * category either opens the patient-ratings popup or starts FetchProceduresTask, whose result goes
 * through the shared data field into displayList. The popups record choices in the shared fields
 * selectedProcedureID, selectedProcedureName, patientRatings and kaiserCategoryID.
 * MhcUIHelper.startNewActivity then receives those choices in a Bundle.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hospitals home fragment.  Initially loads pre-defined lists of choices.
 */
public class SearchHospitalsMenuFragment extends MhcFragment {

    /**
     * Tag used for every Log.e call in the background tasks.
     */
    private final static String TAG = "SearchHospitalsMenuFrag";

    // Data types for displaying lists
    private static final String PATIENT_RATINGS = "Patient Ratings";
    /**
     * Each of these strings is both the text shown on a menu row and the key that picks a list
     * type. Click handlers compare a row's displayed text against them, so changing one changes
     * both the label and the matching.
     */
    private static final String SURGICAL_PROCEDURES = "Surgical Procedures";
    private static final String KAISER_SERVICES = "Kaiser Services";
    private static final String KAISER_PROCEDURES = "Kaiser Procedures";

    /**
     * Kept so that GetPageThemeTask.onPostExecute can find the container for the category rows
     * after the theme call returns.
     */
    private View rootView;
    /**
     * Holds the selected rating levels as the strings "1" to "4". The Patient Ratings row resets
     * it to all four, RatingsClickListener toggles entries, and the Done link joins it into the
     * search parameter.
     */
    ArrayList<String> patientRatings = new ArrayList<String>();
    /**
     * Name and ID of the row currently highlighted in a procedure popup. An empty ID means nothing
     * is selected yet.
     */
    String selectedProcedureName = "";
    String selectedProcedureID = "";

    /**
     * Last list fetched by FetchProceduresTask. It is written in doInBackground and read in
     * onPostExecute.
     */
    JSONArray data;
    // Popup window size
    int popupWidth, popupHeight;

    /**
     * kaiserCategoryID is set when a services row is tapped. The following KAISER_PROCEDURES
     * request sends it as category_id.
     */
    String kaiserID, kaiserCategoryID;

    /**
     * Inflates the empty list container. Rows are only added once the page theme has loaded in
     * GetPageThemeTask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set activity title
        setTitle(getResources().getString(R.string.hospitals));
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.generic_linear_layout, container, false);
        // Page key sent to getThemeElements/ and used as the key under which the returned theme is
        // stored. onActivityCreated starts that request, so pageId must be set here first.
        pageId = "5";
        // Target of the info menu item that onCreateOptionsMenu makes visible.
        infoURL = MhcUtils.getInfoURL("Hospital%20Details");

        // Tell the framework to try to keep this fragment around
        // during a configuration change.
        setRetainInstance(true);

        // setRetainInstance(true) keeps this instance, with its selection fields and ratings list,
        // across configuration changes.
        return rootView;
    }

    /**
     * Shows the info action. It expects the menu built by the superclass to contain
     * R.id.action_infoContent.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_infoContent);
        // The item is shown only on this screen, through this override.
        item.setVisible(true);
    }

    /**
     * Works out the popup size used by displayList and displayPatientRatingChoices, then starts
     * loading the theme.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Popups start at the full device size.
        popupWidth = MhcUIHelper.getDeviceWidth(getActivity());
        popupHeight = MhcUIHelper.getDeviceHeight(getActivity());
        // Make popups smaller on tablets
        if (mTwoPane) {
            // On two-pane layouts the width shrinks to four fifths. For example, a device width of
            // 1000 gives 4 * 1000 / 5 = 800, and multiplying before dividing keeps the integer
            // result exact.
            popupWidth = 4 * popupWidth / 5;
        }

        // Make call to get page theme
        task = new GetPageThemeTask(context);
        // The task is kept in the inherited task field. Its onPostExecute adds the category rows.
        task.execute((Void) null);
    }

    /**
     * Display list of choices to select from and then continue with search parameters
     * @param data list of choices
     * @param listType one of the list type constants (surgical procedures, Kaiser services or Kaiser procedures)
     * @throws JSONException 
     */
    private void displayList(JSONArray data, final String listType) throws JSONException {

        // Create custom dialog object
        final Dialog popUp = new Dialog(getActivity());
        // Remove the default Dialog titlebar
        popUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate layout for this dialog
        LayoutInflater popUpInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent because the dialog becomes its parent through
        // setContentView.
        View listInflatedLayout = popUpInflater.inflate(R.layout.generic_titlebar_linear_layout, null);

        // Style dialog titlebar and titlebar divider
        View titlebarView = listInflatedLayout.findViewById(R.id.titleBarView);
        // Surgical lists use theme key "7". Both the services list and the
        // procedures-within-category list use "8", matching the theme keys that
        // FetchProceduresTask requests for the same options.
        if (listType.equals(SURGICAL_PROCEDURES)) {
            loadTheme("7");
            MhcThemeManager.styleDialogTitleBar(titlebarView, "Surgical");
        } else {
            loadTheme("8");
            MhcThemeManager.styleDialogTitleBar(titlebarView, "Kaiser");
        }
        // Styles the whole popup block first. The divider and links are then styled one by one.
        MhcThemeManager.styleBlockNoPadding(listInflatedLayout, Theme.POP_UP);
        View dividerView = listInflatedLayout.findViewById(R.id.titleDividerView);
        MhcThemeManager.styleDivider(dividerView, Theme.POPUP_DIVIDER);

        // Style titlebar "Close" link
        TextView backActionLinkView = (TextView) listInflatedLayout.findViewById(R.id.backLinkView);
        backActionLinkView.setText("Close");
        MhcThemeManager.makeLink(backActionLinkView);
        backActionLinkView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // close popup
                popUp.dismiss();
            }
        });

        // Style titlebar action link that starts the search
        final TextView actionLinkView = (TextView) listInflatedLayout.findViewById(R.id.actionLinkView);
        MhcThemeManager.makeLink(actionLinkView);
        // The services list has no search action, because tapping a service row opens that
        // category's procedure list instead.
        if (listType.equals(KAISER_SERVICES)) {
            actionLinkView.setVisibility(View.GONE);
        }
        actionLinkView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A search needs a selected row. Until one is tapped the ID stays empty, having
                // been cleared below when the popup was built.
                if (selectedProcedureID.isEmpty()) {
                    MhcUIHelper.showMessageDialog(getActivity(), "Select a surgical procedure");
                } else {
                    // Show search results for the selected procedure
                    Bundle arguments = new Bundle();
                    // The results screen reads detail_type and action to choose the search. param1
                    // is the row ID and param2 is its displayed name.
                    arguments.putString("detail_type", "SearchResults");
                    if (listType.equals(SURGICAL_PROCEDURES)) {
                        arguments.putString("action", "HospitalsProcedures");
                    } else {
                        arguments.putString("action", "HospitalsKaiser");
                    }
                    arguments.putString("param1", selectedProcedureID);
                    arguments.putString("param2", selectedProcedureName);
                    MhcUIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
                    // The popup is hidden after handing off to the results screen.
                    popUp.hide();
                }
            }

        });

        // Clear this to make sure that the correct procedure is selected
        selectedProcedureID = "";
        // Clearing both fields before the rows exist means a selection left from an earlier popup
        // cannot be sent. It also keeps the row click handlers from looking up a tag that is not
        // in this list.
        selectedProcedureName = "";

        // Initialize popup list layout
        final LinearLayout linearLayout = (LinearLayout) listInflatedLayout.findViewById(R.id.generic_linearLayoutView);

        // Padding for list items, from a dimension resource
        final int padding = (int) context.getResources().getDimension(R.dimen.padding1);

        // Each element must be an object with "id" and "name". If either is missing, getString
        // throws, and the popup is never shown because the exception leaves before show().
        for (int i = 0; i < data.length(); i++) {
            JSONObject ch = data.getJSONObject(i);
            // Inflate list row
             View listRowInflatedLayout = popUpInflater.inflate(R.layout.generic_listitem_layout, null);
                // Lists should not have padding
                listRowInflatedLayout.setPadding(0, 0, 0, 0);

                Icon iconView = (Icon) listRowInflatedLayout.findViewById(R.id.chevron_iconView);
                if (listType.equals(KAISER_SERVICES)) {

                    MhcThemeManager.setIcon(iconView, Theme.CHEVRON_ICON);
                } else {
                    // Hide for procedures list
                    iconView.setVisibility(View.GONE);
                }

                // Style next row
                TextView nameView = (TextView) listRowInflatedLayout.findViewById(R.id.nameView);
                // Name is bold
                MhcThemeManager.makeBodyBold(nameView);
                // Selectable row styling
                MhcThemeManager.styleSelectableListItem(nameView);
                MhcThemeManager.styleSelectableListItem(listRowInflatedLayout);
                // Set padding programmatically
                nameView.setPadding(padding, padding, padding, padding);
                // The ID is stored as the row's tag. Row clicks read it back, and findViewWithTag
                // uses it later to find the previously selected row.
                final String rowID = ch.getString("id");

                nameView.setText(ch.getString("name"));

                listRowInflatedLayout.setTag(rowID);

                // Process clicks on row
                listRowInflatedLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // For procedure lists a tap moves the single selection. The old row is
                        // found by tag among its siblings, so the first row whose tag equals the
                        // stored ID is cleared.
                        if (listType.equals(SURGICAL_PROCEDURES)) {
                            // An empty ID means no row is selected yet, so there is no previous
                            // row to unselect.
                            if (!selectedProcedureID.isEmpty()) {
                                // Get the previously selected view
                                View selectedRowView = ((View) v.getParent()).findViewWithTag(selectedProcedureID);
                                TextView selectedNameView = (TextView) selectedRowView.findViewById(R.id.nameView);
                                // Remove style from previous selection
                                selectedNameView.setSelected(false);
                            }
                            TextView nameView = (TextView) v.findViewById(R.id.nameView);
                            selectedProcedureName = nameView.getText().toString();
                            selectedProcedureID = v.getTag().toString();
                            nameView.setSelected(true);
                        } else if (listType.equals(KAISER_SERVICES)) {
                            // A service tap does not select anything. It records the category and
                            // asks the server for that category's procedures.
                            kaiserCategoryID = v.getTag().toString();
                            // Get procedure list for this category
                            task = new FetchProceduresTask(context, KAISER_PROCEDURES);
                            task.execute((Void) null);
                            // This popup closes straight away. A new popup of type
                            // KAISER_PROCEDURES opens when the fetch completes.
                            popUp.dismiss();
                        }
                        else if (listType.equals(KAISER_PROCEDURES)) {
                            if (!selectedProcedureID.isEmpty()) {
                                // Get the previously selected view
                                View selectedRowView = ((View) v.getParent()).findViewWithTag(selectedProcedureID);
                                TextView selectedNameView = (TextView) selectedRowView.findViewById(R.id.nameView);
                                // Remove style from previous selection
                                selectedNameView.setSelected(false);
                            }
                            TextView nameView = (TextView) v.findViewById(R.id.nameView);
                            selectedProcedureName = nameView.getText().toString();
                            selectedProcedureID = v.getTag().toString();
                            nameView.setSelected(true);
                        }
                    }
                });

                // Rows and dividers alternate, so every row, including the last, is followed by a
                // divider.
                linearLayout.addView(listRowInflatedLayout);
                // Add divider
                MhcThemeManager.addListDivider(getActivity(), linearLayout);
            }
            // List styling has to be after list is fully constructed
            MhcThemeManager.styleListBlock(linearLayout);

            // Display the popup
            popUp.setContentView(listInflatedLayout);
            // Phones get a full-screen popup. Two-pane layouts use the size computed in
            // onActivityCreated.
            if (!mTwoPane) {
                // Full screen
                popUp.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            } else {
                popUp.getWindow().setLayout(popupWidth, popupHeight);
            }
        // The dialog is built anew on every call and is referenced only by its own click handlers.
        popUp.show();
    }
    
    /**
     * Shows a multi-select popup of four rating levels, each starting checked. patientRatings must
     * already hold "1" to "4" to match, which the Patient Ratings row click sets up before calling
     * this.
     */
    private void displayPatientRatingChoices() {
        // Display multiple choice list of options
        // Create custom dialog object
        final Dialog popUp = new Dialog(getActivity());
        // Remove the default Dialog titlebar
        popUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate layout for this dialog
        LayoutInflater popUpInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View choicesInflatedLayout = popUpInflater.inflate(R.layout.hospital_ratings_choices, null);

        // Initialize list
        final LinearLayout answerChoicesListView = (LinearLayout) choicesInflatedLayout.findViewById(R.id.optionsList);

        // One listener instance serves all four rows. It tells rows apart by their tags.
        RatingsClickListener clickListener = new RatingsClickListener();
        // Get rating labels
        String[] ratingsArray = {context.getResources().getString(R.string.rating1), context.getResources().getString(R.string.rating2),
                context.getResources().getString(R.string.rating3), context.getResources().getString(R.string.rating4)};
        // Index i maps to rating level i + 1 and to the star drawable starsN with N = i + 1. For
        // example, i = 2 shows stars3 and tags the row with 3.
        for (int i = 0; i < ratingsArray.length; i++) {

            // Inflate layout for this answer
            View choiceInflatedLayout = popUpInflater.inflate(R.layout.list_item_check, null);
            // Yes icon view
            Icon yesCheckMarkIconView = (Icon) choiceInflatedLayout.findViewById(R.id.yes_iconView);
            MhcThemeManager.setIcon(yesCheckMarkIconView, Theme.CHECKMARK_COMPLETE_ICON);
            // No icon view
            Icon noCheckMarkIconView = (Icon) choiceInflatedLayout.findViewById(R.id.no_iconView);
            MhcThemeManager.setIcon(noCheckMarkIconView, Theme.CHECKMARK_INCOMPLETE_ICON);

            // Every row starts with the checked icon visible and the unchecked icon hidden.
            // RatingsClickListener reads this visibility as the row's state.
            noCheckMarkIconView.setVisibility(View.GONE);
            // Style next row
            TextView nameView = (TextView) choiceInflatedLayout.findViewById(R.id.itemNameView);
            // Style name as required
            MhcThemeManager.makeBodyBold(nameView);

            // Add stars for rating level
            int resId = R.drawable.stars1;
            if (i == 1) {
                resId = R.drawable.stars2;
            } else if (i == 2) {
                resId = R.drawable.stars3;
            } else if (i == 3) {
                resId = R.drawable.stars4;
            }
            nameView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            nameView.setCompoundDrawablePadding(10);

            nameView.setText(ratingsArray[i]);
            // Want rating levels to start at 1
            int ratingLevel = i + 1;
            // The tag is an Integer. RatingsClickListener converts it with toString, so it matches
            // the string entries in patientRatings.
            choiceInflatedLayout.setTag(ratingLevel);

            // Process clicks on row
            choiceInflatedLayout.setOnClickListener(clickListener);

            answerChoicesListView.addView(choiceInflatedLayout);
            // Add divider
            MhcThemeManager.addListDivider(getActivity(), answerChoicesListView);
        }

        // Style titlebar "Cancel" link
        TextView cancelAction = (TextView) choicesInflatedLayout.findViewById(R.id.cancelLink);
        MhcThemeManager.makeLink(cancelAction);
        cancelAction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close popup
                popUp.dismiss();
            }
        });

        // Style titlebar "done" link that starts the search
        TextView doneAction = (TextView) choicesInflatedLayout.findViewById(R.id.doneLink);
        MhcThemeManager.makeLink(doneAction);
        doneAction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show search results for the selected ratings
                Bundle arguments = new Bundle();
                arguments.putString("detail_type", "SearchResults");
                arguments.putString("action", "HospitalsRatings");
                // With every rating unchecked, param1 is left out of the Bundle. Otherwise the
                // levels are joined in list order: unchecking 2 gives "1,3,4", and checking it
                // again gives "1,3,4,2".
                if (patientRatings.size() > 0) {
                    arguments.putString("param1", TextUtils.join(",", patientRatings));
                }
                MhcUIHelper.startNewActivity(getActivity(), arguments, mTwoPane);

                popUp.dismiss();
            }

        });
        // Style list
        MhcThemeManager.styleListBlock(choicesInflatedLayout);

        // The height is half of the larger device dimension, so it is the same in portrait and
        // landscape. For example, 1080 x 1920 gives 0.50 * 1920 = 960 pixels.
        int deviceWidth = MhcUIHelper.getDeviceWidth(getActivity());
        int deviceHeight = MhcUIHelper.getDeviceHeight(getActivity());

        // Make height half size of larger dimension
        double height = 0.50 * (deviceWidth > deviceHeight ? deviceWidth : deviceHeight);

        // Display the popup
        popUp.setContentView(choicesInflatedLayout);
        // The width reuses popupWidth from onActivityCreated, so it is narrower on two-pane
        // layouts.
        popUp.getWindow().setLayout(popupWidth, (int) height);
        // Allow popup to be cancelled by touching outside the popup
        popUp.setCanceledOnTouchOutside(true);
        // Unlike the procedure popups, this one can also be dismissed by touching outside it.
        // Doing so leaves patientRatings as last toggled without starting a search.
        popUp.show();
    }

    /**
     * Toggles one rating row between checked and unchecked. It keeps patientRatings in step with
     * which icon is visible.
     */
    private class RatingsClickListener implements OnClickListener {
        @Override
        public void onClick(View rowView) {

                View yesIcon = rowView.findViewById(R.id.yes_iconView);
                View noIcon = rowView.findViewById(R.id.no_iconView);
                // isShown is true only when the icon and all its ancestors are visible. Inside a
                // showing popup that reduces to whether the checked icon is visible.
                if (yesIcon.isShown()) {
                    // remove(Object) removes the first matching string. Since each level is added
                    // once per toggle cycle, the list holds no duplicates.
                    patientRatings.remove(rowView.getTag().toString());
                    yesIcon.setVisibility(View.GONE);
                    noIcon.setVisibility(View.VISIBLE);
                }
                else {
                    patientRatings.add(rowView.getTag().toString());
                    yesIcon.setVisibility(View.VISIBLE);
                    noIcon.setVisibility(View.GONE);
                }
        }
    }
    
    /*
     * Task to fetch list of procedures
     */
    private class FetchProceduresTask extends MHCAsyncTask {
        /**
         * Which list to fetch. It also selects the popup type when displayList is called with the
         * result.
         */
        String option;

        public FetchProceduresTask(Context contxt, String opt) {
            super(contxt);
            option = opt;
        }

        /**
         * Runs off the main thread. It returns true only after a response whose status is
         * "success" and whose data array has been parsed into the shared data field.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // Only the KAISER_PROCEDURES request sends form parameters. The other requests
                // pass null.
                List<NameValuePair> formparams = null;
                String themeKey;
                String action = "";
                // Could be either surgical or kaiser, need to be flexible to support both
                if (option.equals(SURGICAL_PROCEDURES)) {
                    action = "transparency/getSurgicalProcedures";
                    themeKey = "7";
                }
                else if (option.equals(KAISER_SERVICES)) {
                    action = "transparency/getKaiserCategories";
                    themeKey = "8";
                }
                else if (option.equals(KAISER_PROCEDURES)) {
                    action = "transparency/getKaiserProcedures";
                    formparams = new ArrayList<NameValuePair>();
                    // kaiserCategoryID was set by the services row click just before this task was
                    // created.
                    formparams.add(new NameValuePair("category_id",  kaiserCategoryID));
                    themeKey = "8";
                }
                else {
                    // Any other option leaves action empty and requests no theme.
                    themeKey = "";
                }
                // One helper call fetches both the list and the page theme under themeKey.
                JSONObject responseJSON = MhcUtils.makePageAPIAndThemeCalls(action, formparams, themeKey);

                // A status other than "success" is recorded with setError. The false result makes
                // onPostExecute call showError.
                if (!responseJSON.getString("status").equals("success")) {
                    setError(responseJSON);
                    return false;
                }
                // Update unreported points
                if (responseJSON.has("extraData")) {
                    // Any extraData in the response updates the unreported points, which
                    // onPostExecute displays with displayEarnedPoints.
                    JSONObject extraDataJSON = responseJSON.getJSONObject("extraData");
                    setUnReportedPoints(extraDataJSON);
                }
                // "data" must be an array, or getJSONArray throws and the catch below returns
                // false.
                data = responseJSON.getJSONArray("data");
            } catch (Exception e) {
                // Every failure, whether network, JSON or a missing field, is logged and reported
                // as false rather than thrown.
                Log.e(TAG, e.toString());
                return false;
            }

            return true;

        }

        /**
         * Runs on the main thread. It shows the error, or shows earned points and then the list
         * popup.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // On failure no popup is shown, and the shared data field may still hold an earlier
            // list.
            if (!success) {
                showError();
                return;
            }
            // Activity can be null if the user leaves before the task completes
            if (getActivity() != null && !getActivity().isFinishing()) {
                displayEarnedPoints();
                // Process returned data
                try {
                    // A JSONException from displayList is only printed, and the popup is then not
                    // shown.
                    displayList(data, option);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Load the theme, requires an API call
     *
     */
    private class GetPageThemeTask extends MHCAsyncTask {

        /**
         * Fetches the theme elements for pageId. It then fills the menu with the three search
         * categories.
         */
        public GetPageThemeTask(Context contxt) {
            super(contxt);
        }

        /**
         * The response must have a status of "success" and a data object holding a themeElements
         * object. Anything else returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Unlike FetchProceduresTask, this task calls the theme endpoint directly, sending
                // pageId and the device form factor.
                String uri = MhcUtils.getUrlForApi("getThemeElements/");
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                formparams.add(new NameValuePair("pageId",  pageId));
                formparams.add(new NameValuePair("formFactor", MhcAppUser.getInstance().getFormFactor()));

                JSONObject responseJSON = MhcUtils.getAPIResult(uri, formparams);

                if (!responseJSON.getString("status").equals("success")) {
                    setError(responseJSON);
                    return false;
                }
                // Update unreported points
                if (responseJSON.has("extraData")) {
                    JSONObject extraDataJSON = responseJSON.getJSONObject("extraData");
                    setUnReportedPoints(extraDataJSON);
                }
                JSONObject data = responseJSON.getJSONObject("data");
                // The themes are stored by page key in the shared MhcUser map, where
                // loadTheme("5") in onPostExecute can find them.
                MhcUser.getInstance().getServerSideThemes().put(pageId, data.getJSONObject("themeElements"));

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }

            return true;

        }

        /**
         * Builds the category rows only after the theme is stored. If the activity is gone or
         * finishing, nothing is built.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                showError();
                return;
            }
            // Activity can be null if the user leaves before the task completes
            if (getActivity() != null && !getActivity().isFinishing()) {

                // Page "5" is the same value set in pageId in onCreateView, so this loads the
                // theme just fetched.
                loadTheme("5");

                // Display list options in a linear layout
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.generic_linearLayoutView);

                // The order of this array sets the order of the rows on screen.
                String[] searchCategories = {PATIENT_RATINGS, SURGICAL_PROCEDURES, KAISER_SERVICES};
                for (String category : searchCategories) {
                    // Inflate list row
                    View listRowInflatedLayout = layoutInflater.inflate(R.layout.generic_listitem_layout, null);

                    Icon iconView = (Icon) listRowInflatedLayout.findViewById(R.id.chevron_iconView);
                    MhcThemeManager.setIcon(iconView, Theme.CHEVRON_ICON);

                    // Style next row
                    TextView nameView = (TextView) listRowInflatedLayout.findViewById(R.id.nameView);
                    // Name is bold
                    MhcThemeManager.makeBodyBold(nameView);
                    nameView.setText(category);

                    // Process clicks on row
                    listRowInflatedLayout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The category is read back from the row's displayed text, which was
                            // set from the same constants.
                            String searchCategory = ((TextView) v.findViewById(R.id.nameView)).getText().toString();
                            if (searchCategory.equals(SURGICAL_PROCEDURES)) {
                                // Get procedure list for this category
                                task = new FetchProceduresTask(context, searchCategory);
                                task.execute((Void) null);
                            }
                            else if (searchCategory.equals(PATIENT_RATINGS)) {
                                // All ratings start out selected
                                patientRatings.clear();
                                // Opening the ratings popup always starts with all four levels
                                // selected, so choices from an earlier opening are discarded.
                                patientRatings.add("1");
                                patientRatings.add("2");
                                patientRatings.add("3");
                                patientRatings.add("4");

                                displayPatientRatingChoices();
                            }
                            else if (searchCategory.equals(KAISER_SERVICES)) {
                                // Get procedure list for this category
                                task = new FetchProceduresTask(context, searchCategory);
                                task.execute((Void) null);
                            }
                        }
                    });

                    linearLayout.addView(listRowInflatedLayout);
                    MhcThemeManager.addListDivider(getActivity(), linearLayout);
                }
                // List styling has to be after list is fully constructed
                MhcThemeManager.styleListBlock(linearLayout);

            }
        }

    }

}
