/*
 * Shows one care goal: a background task fetches its title, response choices, dates and HTML
 * description, and onPostExecute builds the screen from them. Tapping a choice opens a dialog that
 * may ask for a comment and a date. Confirming submits the response in a second task, and on
 * success navigates to the goal's link. The fields filled by the fetch are read both when the
 * screen is built and when each dialog is prefilled. onCreateView must run first, because it
 * inflates rootView and sizes the dialog, which the later steps use.
 */
package com.obberex.mhc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareGoalDetailFragment extends MhcFragment
{
    private static final String TAG = "CareGoalDetailFragment";
    /**
     * Stays "0" when the arguments lack "user_item_id". It is sent as careGoalID in both API calls
     * and builds the navigation slug after a submit.
     */
    String careGoalID = "0";
    /**
     * Remains null when the response has no descriptionHTML, which is why onPostExecute checks for
     * null before loading the web view.
     */
    String descriptionHTML;
    String name = "";
    String title = "";
    /**
     * Kept in the API's yyyy-MM-dd form and converted to MM/dd/yyyy only when it is displayed.
     */
    String plannedDate = "";
    /**
     * Null when the server omits it, and then no response rows are built. Each element's JSON text
     * is later stored as its row's view tag.
     */
    JSONArray responseChoices;
    /**
     * Compared with each choice's responseID to check the matching row and to prefill the dialog's
     * comment and date.
     */
    String currentResponseID = "";
    /**
     * Held in MM/dd/yyyy after conversion. The date picker's click handler splits this text on
     * "/", so the format must stay.
     */
    String currentResponseDate = "";
    String currentResponseComment = "";

    private View rootView;

    /**
     * Dialog size in pixels, computed once in onCreateView and applied in displayDialog after the
     * dialog is shown.
     */
    int dialogWidth = 0;
    int dialogHeight = 0;

    public CareGoalDetailFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setTitle(getResources().getString(R.string.caregap_details));

        rootView = inflater.inflate(R.layout.care_gap_detail_layout, container, false);

        // The arguments bundle must be set, because getArguments() is dereferenced directly.
        if (getArguments().containsKey("user_item_id")) {
            careGoalID = getArguments().getString("user_item_id");
        }

        dialogWidth = MhcUIHelper.getDeviceWidth(getActivity());
        dialogHeight = MhcUIHelper.getDeviceHeight(getActivity());
        // Swapping makes the width the shorter side, so the dialog gets the same size in either
        // orientation. For example, 1920x1080 becomes width 1080 and height 1920.
        if (dialogWidth > dialogHeight) {
            int tmp = dialogWidth;
            dialogWidth = dialogHeight;
            dialogHeight = tmp;
        }

        // Now reduce height and width
        dialogWidth = (int)(0.9* dialogWidth);
        // Continuing the example, 1080x1920 becomes 972x1152.
        dialogHeight = (int)(0.6*dialogHeight);
        // Tablets shrink the dialog again, so 972x1152 becomes 583x576 after truncation to int.
        if (MhcUIHelper.isTablet(context)) {
            dialogWidth = (int)(0.6*dialogWidth);
            dialogHeight = (int)(0.5*dialogHeight);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The fetch starts only after onCreateView, so rootView exists when onPostExecute fills it
        // in.
        task = new FetchCareGoalDetailsTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must contain action_infoContent, because findItem's result is used without a
        // null check.
        menu.findItem(R.id.action_infoContent).setVisible(false);
    }

    private class FetchCareGoalDetailsTask extends MHCAsyncTask {

        public FetchCareGoalDetailsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            try {
                // Page API and theme API call
                List<NameValuePair> userAPIvars = new ArrayList<>();
                userAPIvars.add(new NameValuePair("careGoalID", careGoalID));
                // One call returns both the page data and theme "94", and onPostExecute applies
                // that same theme id.
                JSONObject jsonResult = MhcUtils.makePageAPIAndThemeCalls("getUserCareGoalDetail", userAPIvars, "94");
                // Any status other than "success" records the error and fails the task, so
                // onPostExecute calls showError.
                if (!jsonResult.getString("status").equals("success")) {
                    setError(jsonResult);
                    return false;
                }

                // Points possibly added
                if (jsonResult.has("extraData")) {
                    // Points in extraData are handed over before the screen is built, and
                    // displayEarnedPoints runs later in onPostExecute.
                    setUnReportedPoints(jsonResult.getJSONObject("extraData"));
                }

                // A missing "data" object throws, which the catch turns into failure. Each key
                // inside it is optional, and a missing key keeps the field's default.
                JSONObject otherData = jsonResult.getJSONObject("data");
                if (otherData.has("descriptionHTML")) {
                    descriptionHTML = otherData.getString("descriptionHTML");
                }

                if (otherData.has("name")) {
                    name = otherData.getString("name");
                }

                if (otherData.has("title")) {
                    title = otherData.getString("title");
                }

                if (otherData.has("plannedDate")) {
                    plannedDate = otherData.getString("plannedDate");
                }

                if (otherData.has("responseChoices")) {
                    responseChoices = otherData.getJSONArray("responseChoices");
                }

                if (otherData.has("currentResponseID")) {
                    currentResponseID = otherData.getString("currentResponseID");
                }

                if (otherData.has("currentResponseDate")) {
                    // Converted from yyyy-MM-dd to MM/dd/yyyy so it can be shown and used as the
                    // dialog's date directly.
                    currentResponseDate = MhcUtils.formatDateString(otherData.getString("currentResponseDate"), "yyyy-MM-dd", "MM/dd/yyyy");
                }

                if (otherData.has("currentResponseComment")) {
                    currentResponseComment = otherData.getString("currentResponseComment");
                }
            }
            catch (Exception ex) {
                // Any exception during the call or parsing is logged and reported as failure
                // rather than crashing the task.
                Log.e(CareGoalDetailFragment.TAG, ex.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            }
            else {
                // The fragment may be detached, or its activity closing, by the time the
                // background work ends; then no views are touched.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Now theme parsed; apply
                loadTheme("94");

                displayEarnedPoints();

                View infoSubjectView = rootView.findViewById(R.id.contentBlockView);
                MhcThemeManager.styleSubjectBlock(infoSubjectView);
                TextView titleView = (TextView) rootView.findViewById(R.id.titleView);
                MhcThemeManager.styleFont(titleView, Theme.SUBJECT_BLOCK, Theme.SUBJECTBLOCK_SUBJECT);
                titleView.setText(title);

                // Set once a completion-date line has been added under the chosen response, and it
                // suppresses the planned-date line below.
                boolean completedDatePrinted = false;
                if (responseChoices != null && responseChoices.length() > 0) {
                    // A JSONException stops the loop silently; rows already added stay on screen.
                    try {
                        LinearLayout choicesLayout = (LinearLayout) rootView.findViewById(R.id.responsesLayout);
                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Each choice gets a row that starts unchecked and carries the choice's
                        // full JSON as its tag, so the click listener can re-read every prompt
                        // flag without an index.
                        for (int k = 0; k < responseChoices.length(); k++) {
                            JSONObject responseChoice = responseChoices.getJSONObject(k);
                            String datePromptText = "";
                            String responseText = "";
                            String responseID = "";
                            if (responseChoice.has("responseText")) {
                                responseText = responseChoice.getString("responseText");
                            }
                            if (responseChoice.has("responseID")) {
                                responseID = responseChoice.getString("responseID");
                            }

                            // Inflated with no parent and attached to choicesLayout below, so rows
                            // appear in the array's order.
                            View item = vi.inflate(R.layout.care_gap_response_item_layout, null);
                            Icon ck_iconView = (Icon) item.findViewById(R.id.ck_iconView);
                            MhcThemeManager.setIcon(ck_iconView, Theme.CHECKMARK_INCOMPLETE_ICON);
                            TextView responseView = (TextView) item.findViewById(R.id.caregap_responseView);
                            MhcThemeManager.makeBody(responseView);
                            responseView.setText(responseText);
                            // Add listener for this responseView
                            item.setTag(responseChoice.toString());
                            item.setOnClickListener(new ResponseSelectedListener());
                            choicesLayout.addView(item);
                            // Only the row matching currentResponseID is checked. A date line
                            // follows it only when a current date exists and the choice has
                            // datePromptText; the line's text is that prompt, a space, then the
                            // MM/dd/yyyy date.
                            if (responseID.equals(currentResponseID))
                            {
                                MhcThemeManager.setIcon(ck_iconView, Theme.CHECKMARK_COMPLETE_ICON);

                                // Print out the date if set
                                if (!currentResponseDate.isEmpty())
                                {
                                    if (responseChoice.has("datePromptText")) {
                                        datePromptText = responseChoice.getString("datePromptText");
                                    }
                                    if (!datePromptText.isEmpty())
                                    {
                                        TextView dateView = new TextView(context);
                                        MhcThemeManager.makeBody(dateView);
                                        String dateText = datePromptText + " " + currentResponseDate;
                                        dateView.setText(dateText);
                                        // Left padding from getPadding with 40 indents the date
                                        // line under the row's text.
                                        dateView.setPadding(MhcUIHelper.getPadding(context, 40), 0, 0, 0);
                                        choicesLayout.addView(dateView);
                                        completedDatePrinted = true;
                                    }
                                }
                            }

                        }
                    }
                    catch (JSONException ex) {
                    }
                }

                // The planned date is shown only when no completion date was printed, so the two
                // dates never appear together.
                if (!plannedDate.isEmpty() && !completedDatePrinted)
                {
                    TextView plannedView = (TextView) rootView.findViewById(R.id.plannedView);
                    MhcThemeManager.makeBody(plannedView);
                    String dateString = MhcUtils.formatDateString(plannedDate, "yyyy-MM-dd", "MM/dd/yyyy");
                    plannedView.setText(getResources().getString(R.string.planned) + " " + dateString);
                    plannedView.setVisibility(View.VISIBLE);
                }

                View dividerView = rootView.findViewById(R.id.dividerView);
                // Styled after the choices and dates are added, and the description then loads
                // below the divider.
                MhcThemeManager.styleDivider(dividerView, Theme.SUBJECT_BLOCK, Theme.DIVIDER_COLOR);
                WebView detailsView = (WebView) rootView.findViewById(R.id.caregap_detailsView);

                // Only load the web view when HTML was received
                if (descriptionHTML != null && !descriptionHTML.isEmpty()) {
                    MhcUIHelper.loadWebView(getActivity(), detailsView, descriptionHTML);
                }
            }
        }
    }

    /**
     * Listener for choices
     */
    private class ResponseSelectedListener implements View.OnClickListener
    {
        public ResponseSelectedListener()
        {
        }

        @Override
        public void onClick(View view)
        {
            // These defaults are used for any missing key, and also when the tag fails to parse,
            // because the dialog opens anyway.
            String responseText = "";
            String responseID = "";
            boolean promptForComment = false;
            boolean promptForDate = false;
            String datePromptText = "";
            try {
                // The tag is the choice JSON set when the row was built in onPostExecute.
                JSONObject responseChoice = new JSONObject(view.getTag().toString());
                if (responseChoice.has("responseID")) {
                    responseID = responseChoice.getString("responseID");
                }
                if (responseChoice.has("promptForComment")) {
                    promptForComment = responseChoice.getBoolean("promptForComment");
                }
                if (responseChoice.has("responseText")) {
                    responseText = responseChoice.getString("responseText");
                }
                if (responseChoice.has("promptForDate")) {
                    promptForDate = responseChoice.getBoolean("promptForDate");
                }
                if (responseChoice.has("datePromptText")) {
                    datePromptText = responseChoice.getString("datePromptText");
                }
            }
            catch (JSONException ex) {
            }
            // The dialog is opened with the values read here.
            displayDialog(responseID, responseText, promptForComment, promptForDate, datePromptText);
        }
    }

    /**
     * Task that submits the chosen response
     */
    class SubmitCareGoalResponseTask extends MHCAsyncTask {

        private static final String TAG = "SubmitCareGoalResponseTask";
        String responseID = "";
        String responseComment = "";
        /**
         * Taken from the dialog's date view in MM/dd/yyyy; doInBackground converts it before
         * sending.
         */
        String responseDate = "";

        public SubmitCareGoalResponseTask(Context c)
        {
            super(c);
        }

        /**
         * Must be called before execute, otherwise empty strings are sent as responseID and the
         * comment and date are left out.
         */
        public void setData(String response, String comment, String date)
        {
            responseID = response;
            responseComment = comment;
            responseDate = date;
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            try {
                String apiURLPath = "registerUserCareGoalResponse/";
                String url = MhcUtils.getUrlForApi(apiURLPath);
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new NameValuePair("careGoalID", careGoalID));
                nameValuePairs.add(new NameValuePair("responseID", responseID));
                // An empty comment or date is left out of the request entirely rather than sent as
                // an empty value.
                if (!responseComment.isEmpty()) {
                    nameValuePairs.add(new NameValuePair("responseComment", responseComment));
                }
                if (!responseDate.isEmpty()) {
                    // Converts back from the display format to the API's yyyy-MM-dd, the reverse
                    // of the fetch task's conversion.
                    String dateStr = MhcUtils.formatDateString(responseDate, "MM/dd/yyyy", "yyyy-MM-dd");
                    nameValuePairs.add(new NameValuePair("responseDate", dateStr));
                }
                JSONObject json = MhcUtils.getAPIResult(url, nameValuePairs);
                // A non-success status fails the task just as in the fetch.
                if (!json.getString("status").equals("success")) {
                    setError(json);
                    return false;
                }
                // Check for points
                if (json.has("extraData")) {
                    setUnReportedPoints(json.getJSONObject("extraData"));
                }
            }
            catch (Exception ex) {
                Log.e(SubmitCareGoalResponseTask.TAG, ex.toString());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            }
            else {
                // Return to approriate page based on two pane mode
                String caregapSlug = "CareGoals/caregoal-" + careGoalID;
                // For careGoalID "12" the link is "CareGoals/caregoal-12", with mTwoPane passed
                // through.
                MhcUIHelper.navigateLink(getActivity(), caregapSlug, mTwoPane);
            }
        }
    }
    /**
     * Builds a fresh dialog for one choice. It hides the comment and date fields unless the choice
     * asks for them, prefills them when the choice is the stored current response, validates on
     * confirm, and then starts the submit task. The pixel size from onCreateView is applied at the
     * end.
     */
    private void displayDialog(String responseID, String instrText, boolean promptForComment, boolean promptForDate, String datePromptText)
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.care_gap_response_dialog_layout);

        TextView instrView = (TextView)dialog.findViewById(R.id.instrView);
        instrView.setText(instrText);
        // Comment if needed
        final EditText commentsView = (EditText)dialog.findViewById(R.id.commentsView);
        // A hidden comment field still has its text read on confirm, but it is not validated then
        // and an empty value is not sent.
        if (!promptForComment) {
            commentsView.setVisibility(View.GONE);
        }
        else {
            MhcThemeManager.styleField(commentsView);
            // Set comment if same as current one
            if (responseID.equals(currentResponseID)) {
                if (!currentResponseComment.isEmpty())
                {
                    commentsView.setText(currentResponseComment);
                }
            }
        }
        // Date if needed
        final TextView dateTextView = (TextView)dialog.findViewById(R.id.dateTextView);
        final TextView dateView = (TextView)dialog.findViewById(R.id.dateView);
        if (!promptForDate) {
            dateTextView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
        }
        else {
            MhcThemeManager.makeBody(dateTextView);
            dateTextView.setText(datePromptText);
            MhcThemeManager.styleField(dateView);
            // The stored date is reused for the current response; otherwise the field defaults to
            // today in MM/dd/yyyy.
            if (responseID.equals(currentResponseID) && !currentResponseDate.isEmpty())
            {
                dateView.setText(currentResponseDate);
                dateView.setTag(currentResponseDate);
            }
            else
            {
                // Default date to today
                final Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                String formattedDate = df.format(c.getTime());
                // Text already in the view takes precedence over today's date.
                if (!dateView.getText().toString().isEmpty()) {
                    formattedDate = dateView.getText().toString();    // use user selected one if set
                }
                dateView.setText(formattedDate);
                // The tag holds the date the picker opens on. onDateSet updates only the text, so
                // the picker reopens at the tag's date.
                dateView.setTag(formattedDate);
            }

            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is split as MM/dd/yyyy, and 1 is subtracted because DatePicker
                    // months are zero-based, so month token "04" becomes 3.
                    String[] tokens = v.getTag().toString().split("/");
                    int month = Integer.parseInt(tokens[0])-1;
                    int day = Integer.parseInt(tokens[1]);
                    int year = Integer.parseInt(tokens[2]);
                    DatePickerDialog.OnDateSetListener dL = new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            Time chosenDate = new Time();
                            // Time.set takes day, month, year in that order with a zero-based
                            // month, matching the picker's arguments, and the result is formatted
                            // back to MM/dd/yyyy.
                            chosenDate.set(day, month, year);
                            CharSequence dateString = DateFormat.format("MM/dd/yyyy", chosenDate.toMillis(true));
                            dateView.setText(dateString.toString());
                        }
                    };
                    DatePickerDialog datePickerDialog  = MhcUIHelper.getHoloDatePicker(context,
                            dL, year, month, day);
                    datePickerDialog.setMessage(context.getResources().getString(R.string.select_date));
                    datePickerDialog.show();
                }
            });
        }

        TextView confirmButton = (TextView)dialog.findViewById(R.id.confirmButton);
        MhcThemeManager.makeLink(confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean confirm = true;
                // Any validation done here if needed
                String commentText = ((TextView)dialog.findViewById(R.id.commentsView)).getText().toString();
                if (promptForComment && commentText.isEmpty()) {
                    confirm = false;
                    MhcUIHelper.showMessageDialog(context, "Please try again", "Enter some text in the comments field");
                }
                String responseDate = dateView.getText().toString();
                // An empty date blocks submission only when the choice prompted for one, and both
                // checks can show their messages in one tap.
                if (promptForDate && responseDate.isEmpty()) {
                    confirm = false;
                    MhcUIHelper.showMessageDialog(context, "Please try again", "Provide a date");
                }
                if (confirm) {
                    // The dialog closes only on valid input, so a failed check leaves it open for
                    // correction.
                    dialog.dismiss();
                    SubmitCareGoalResponseTask task = new SubmitCareGoalResponseTask(context);
                    task.setData(responseID, commentText, responseDate);
                    task.execute((Void) null);
                }
            }
        });
        TextView cancelButton = (TextView)dialog.findViewById(R.id.cancelButton);
        MhcThemeManager.makeLink(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        MhcThemeManager.styleDialog(dialog, instrText);
        // Not cancelable, so only the confirm and cancel buttons close it.
        dialog.setCancelable(false);
        dialog.show();
        // setLayout is called after show so the computed width and height take effect.
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
    }

}
