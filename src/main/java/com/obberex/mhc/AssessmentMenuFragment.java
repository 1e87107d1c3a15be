/*
 * Shows one assessment's questions and the user's past submissions for it, with answers sent to
 * the server. onCreate reads the "param1" JSON into data and flags and the "param2" JSON into
 * submissionsList; when data arrives this way the view is a two-tab bar, otherwise
 * onActivityCreated starts AssessmentTask to fetch the questions and render them straight into
 * rootView. Both paths fill questionList from the single Questionnaire, and the submit action
 * hands that Questionnaire's answers to SubmitAssessmentTask. After a submit, the result dialog
 * uses questionList to tell an incomplete save from a completed assessment and offers the matching
 * next screen.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.Question;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for question information and displays a tabbed view with the current
 * assessment and a history of the user's assessment submissions for that specific assessment.
 */
public class AssessmentMenuFragment extends MhcFragment implements TabBar.TabSelected {

    private static final String TAG = "AssessmentMenuFragment";
    /**
     * Tab labels are used both to add the tabs and to pick the content in loadTabContent, so a
     * label change must stay consistent in both places.
     */
    public static final String AVAILABLE_TAB = "Available";
    public static final String HISTORY_TAB = "History";

    String assessmentID;
    JSONObject data;
    JSONArray submissionsList;
    LinearLayout tabContent;
    TabBar bar;
    MenuItem submitMenuItem;
    Questionnaire questionnaire;
    ArrayList<Question> questionList = new ArrayList<Question>();
    int count = 0;
    boolean healthRisksSupported = true;
    /**
     * True when the data marks the assessment as external or unavailable; it keeps the submit
     * action hidden in onCreateOptionsMenu.
     */
    boolean noAssessment = false;
    /**
     * Decides between the tabbed layout and the plain questions layout in onCreateView, and which
     * way _reloadAssessment reopens the screen.
     */
    boolean singleAssessment = false;
    boolean showInfoButton = true;
    /**
     * Set when the server answers with errorCode "notEligible"; AssessmentTask then navigates away
     * instead of rendering questions.
     */
    boolean notAccessible = false;

    /**
     * Static, so the value is shared by every instance of this fragment and outlives any single
     * one; selectedTab starts at AVAILABLE_TAB and is read in onActivityCreated.
     */
    static String startTab = AVAILABLE_TAB;
    static String selectedTab = AVAILABLE_TAB;

    private View rootView;
    private View contentView;

    public AssessmentMenuFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoURL = MhcUtils.getUrlForApi("getInfoContent/healthAssessmentQuestions/");

        // getArguments() is dereferenced without a check, so the fragment must be created with an
        // arguments bundle.
        if (getArguments().containsKey("param1")) {
            String jsonData = getArguments().getString("param1");

            try {
                data = new JSONObject(jsonData);
                // Either "external" or "unavailable" being true means there is no assessment to
                // submit.
                if (data.has("external")) {
                    noAssessment = data.getBoolean("external");
                } if (data.has("unavailable")) {
                    noAssessment = noAssessment || data.getBoolean("unavailable");
                } if (data.has("showInfoButton")) {
                    showInfoButton = data.getBoolean("showInfoButton");
                } if (data.has("healthRisksSupported")) {
                    healthRisksSupported = data.getBoolean("healthRisksSupported");
                }
                // Reached only if the optional flags parsed; if "assessmentID" is then missing,
                // getString throws after singleAssessment is already true, leaving assessmentID
                // unset unless user_item_id supplies it.
                singleAssessment = true;
                assessmentID = data.getString("assessmentID");

            } catch (JSONException e) {
                Log.e(TAG, "Exception 1: " + e.getMessage());
            }
        }

        if (getArguments().containsKey("param2")) {
            String jsonData = getArguments().getString("param2");

            try {
                // Stays null when "param2" is absent or unparsable, and is passed as is to the
                // history tab.
                submissionsList = new JSONArray(jsonData);

            } catch (JSONException e) {
                Log.e(TAG, "Exception 2: " + e.getMessage());
            }
        }

        if (getArguments().containsKey("user_item_id")) {
            // Overrides any id taken from param1, and is the id both tasks send to the server.
            assessmentID = getArguments().getString("user_item_id");
        }

        // One Questionnaire per fragment: it renders the questions, collects the final input and
        // supplies the answers for submission, so all those steps share its state.
        questionnaire = new Questionnaire(getActivity(), Questionnaire.Type.ASSESSMENT);
    }

    /**
     * The onCreateView method is where the activity's layout is defined. A single assessment
     * gets a tab bar with the questions and the submission history.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.assessment));

        setPageId("25");

        // In tabbed mode the questions layout is inflated without a parent so loadTabContent can
        // later attach it to tabContent.
        if ( singleAssessment ) {
            rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
            // Container for the tab content
            tabContent = (LinearLayout)rootView.findViewById(R.id.tabContentView);
            // Layout for questions
            contentView = inflater.inflate(R.layout.questions_layout, null);
            bar = (TabBar)rootView.findViewById(R.id.tabBarView);
            bar.setDelegate(this);
            bar.addTab(AVAILABLE_TAB);
            bar.addTab(HISTORY_TAB);
            // init runs only after both tabs are added.
            bar.init();
        } else {
            rootView = inflater.inflate(R.layout.questions_layout, container, false);
            // contentView and rootView are the same view here, so AssessmentTask's render into
            // rootView fills the questions layout directly.
            contentView = rootView;
        }
    	return rootView;
    }

    /**
     * Runs the AssessmentTask if no assessment data was passed in,
     * otherwise selects the current tab.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // data is null when no "param1" came in or it failed to parse; the questions must then be
        // fetched.
        if ( data == null ) {
            task = new AssessmentTask(this.context);
            task.execute((Void) null);
        } else if ( bar!=null ) {
            // Tabs are selected only when data already exists; the tab chosen is the static
            // selectedTab.
            bar.setSelectedTab(selectedTab);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        if ( !showInfoButton ) {
            menu.findItem(R.id.action_infoContent).setVisible(false);
        }

        // The submit action is set up only when there is an assessment to submit; otherwise it
        // stays as the menu defines it.
        if( !noAssessment ) {
            // the submit button is the item's action view, which does not
            // pass its clicks on to the MenuItem
            // -> so set click listener explicitly
            MenuItem item = menu.findItem(R.id.action_submit);
            TextView view = (TextView) item.getActionView();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Final input is processed on the UI thread before the task starts, so
                    // getAnswers in doInBackground runs after it.
                    questionnaire.processFinalInput();
                    new SubmitAssessmentTask(context).execute((Void) null);
                }
            });
            item.setVisible(true);
        }
    }


    /**
     * Handles the click of the submit option. The final input is processed
     * and the answers are sent to the server.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same path as the action view's click listener, for when the item is selected as a normal
        // menu item.
        if ( item.getItemId() == R.id.action_submit ) {
            questionnaire.processFinalInput();
            new SubmitAssessmentTask(context).execute((Void) null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Read through question list and find the first question that is required and has not been answered
     *
     * @return The view containing the question.
     */
    private View getNextQuestion() {
        // Walks questionList in order, so the first required, unanswered question wins; null when
        // all are done or no view carries that tag.
        Iterator<Question>iterator = questionList.iterator();
        while (iterator.hasNext()) {
            Question q = iterator.next();
            if ( q.isRequired() && !q.isAnswered() ) {
                return rootView.findViewWithTag( q.getViewTag() );
            }
        }
        return null;
    }

    /**
     * Return the number of questions that are answered or not required.
     *
     * @return Answered questions
     */
    private int getCountAnswered() {
        // Example: 5 questions, 2 optional, 2 required and answered, 1 required and unanswered
        // gives 4; SubmitAssessmentTask compares this with the list size, 5, to detect an
        // incomplete assessment.
        int countAnswered = 0;
        Iterator<Question>iterator = questionList.iterator();
        while (iterator.hasNext()) {
            Question q = iterator.next();
            if ( q.isAnswered() || !q.isRequired() ) {
                countAnswered++;
            }
        }
        return countAnswered;
    }

    private void _reloadAssessment() {
        // The current screen is left first, then the assessment is reopened: by the "MyAssessment"
        // link in tabbed mode, otherwise as a new activity with the same user_item_id.
        onBackPressed();
        if ( singleAssessment ) {

            MhcUIHelper.navigateLink(getActivity(), "MyAssessment", mTwoPane);
        } else {
            Bundle arguments = new Bundle();
            arguments.putString("detail_type", "Assessment");
            arguments.putString("user_item_id", assessmentID);
            MhcUIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
        }
    }

    /**
     * Grabs the view for the given tab and sets it as the content of the tabContent view.
     */
    @Override
    public void loadTabContent( String selTab ) {
        View newContent = null;
        // Weight 1.0 with MATCH_PARENT makes the new content fill the tab area.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        // contentView is reused across tab switches; removing it from tabContent detaches it so
        // addView can attach it again, since Android rejects a child that already has a parent.
        tabContent.removeAllViews();

        if ( selTab.equals(AVAILABLE_TAB) ) {
            // Theme page "25" goes with the questions and "24" with the history, the same two ids
            // AssessmentTask requests.
            loadTheme("25");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();
            newContent = contentView;
            try {
                 // Questions are rendered again on every switch to this tab and questionList is
                 // replaced; on an exception it keeps its previous value.
                 questionList = questionnaire.displayQuestions(data, newContent);

            } catch (Exception ex) {
                Log.e(TAG, "Exception in displayQuestions: " + ex);
            }
        } else if ( selTab.equals(HISTORY_TAB) ) {
            loadTheme("24");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();
            AssessmentHistoryTab historyTab = new AssessmentHistoryTab(getActivity(), mTwoPane);
            // A new history tab is built on each switch from the stored submissionsList.
            newContent = historyTab.getContent(submissionsList);
        }
        tabContent.addView(newContent, params2);
    }
    /**
     * Fetches the assessment's questions in the background, sets the fragment's data and flags,
     * then renders the questions into rootView or navigates away.
     */
    private class AssessmentTask extends MHCAsyncTask {


        public AssessmentTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<NameValuePair> nameValuePairs;
            JSONObject retval;

            try {
                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("assessmentID", assessmentID));
                pageIds = new String[]{"24", "25"};
                retval = MhcUtils.makeAPIAndMultipleThemeCalls("getAssessmentQuestions", nameValuePairs, pageIds);
                // A "notEligible" error counts as success with notAccessible set, so onPostExecute
                // redirects instead of showing an error; any other failure stores the error and
                // returns false.
                if ( !retval.getString("status").equals("success") ) {
                    if ( retval.getString("errorCode").equals("notEligible") ) {
                        notAccessible = true;
                        return true;
                    }
                    setError(retval);
                    return false;
                }
                if ( retval.has("extraData") ) {
                    setUnReportedPoints(retval.getJSONObject("extraData"));
                }
                // Flags are derived the same way as in onCreate, but singleAssessment is not set
                // here, so this path keeps the non-tabbed layout.
                data = retval.getJSONObject("data");
                if (data.has("external")) {
                    noAssessment = data.getBoolean("external");
                }
                if (data.has("unavailable")) {
                    noAssessment = noAssessment || data.getBoolean("unavailable");
                }
                if (data.has("showInfoButton")) {
                    showInfoButton = data.getBoolean("showInfoButton");
                }
                if (data.has("healthRisksSupported")) {
                    healthRisksSupported = data.getBoolean("healthRisksSupported");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception 3",ex);
                return false; // error
            }
            return true; // success

        }
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if ( !success ) {
            	showError();
            	return;
            }
            // The UI is skipped when the activity is gone or closing.
            if ( getActivity()==null || getActivity().isFinishing() ) {
            	return;
            }

            if ( notAccessible ) {
            	MhcUIHelper.navigateLink(getActivity(), "MyAssessment", mTwoPane);
            	return;
            }

            loadTheme("25");
            displayEarnedPoints();

            try {
                // In this path rootView is the questions layout itself.
                questionList = questionnaire.displayQuestions(data, rootView);

            } catch (Exception ex) {
                Log.e(TAG, "Exception in displayQuestions: " + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the current answers and, on success, shows a dialog whose buttons lead to a reload,
     * the health coach or the submission detail.
     */
    private class SubmitAssessmentTask extends MHCAsyncTask {

        /**
         * Stays empty unless the server returns a "historyDetailID"; navigateToHistoryDetail then
         * falls back to showing earned points.
         */
        String historyDetailID = "";
        /**
         * Used by dismissDialog in the complete branch; the incomplete branch uses its own local
         * dialog.
         */
        MHCDialog dialog;

        public SubmitAssessmentTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<NameValuePair> nameValuePairs;
            JSONObject retval;
            // This local shadows the fragment's data field, so the question data is not replaced
            // by the submit response.
            JSONObject data;
            String url;

            try {
                url = MhcUtils.getUrlForApi("provideQuestionnaireAnswers/");
                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("assessmentID", assessmentID));
                nameValuePairs.add(new NameValuePair("questionnaireAnswers", questionnaire.getAnswers()));

                // Answers are always sent; the flag is "1" only when the questionnaire reports it
                // can be submitted, otherwise "0".
                if ( questionnaire.canBeSubmitted() ) {
                    nameValuePairs.add(new NameValuePair("submitResults", "1"));
                } else {
                    nameValuePairs.add(new NameValuePair("submitResults", "0"));
                }

                retval = MhcUtils.getAPIResult(url, nameValuePairs);
                if ( !retval.getString("status").equals("success") ) {
                    setError(retval);
                    return false;
                }
                if ( retval.has("extraData") ) {
                    setUnReportedPoints(retval.getJSONObject("extraData"));
                }
                data = null;
                if ( retval.has("data") ) {
                    data = retval.getJSONObject("data");
                }
                if ( data!=null && data.has("historyDetailID") ) {
                    historyDetailID = data.getString("historyDetailID");
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex);
                return false; // error
            }
            return true; // success

        }
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if ( !success ) {
            	showError();
            	return;
            }

            //Check if the assessment has been completely answered.
            if ( questionList.size() != getCountAnswered() ) {
                // Incomplete branch: a "saved" message whose close button reloads the assessment.
                String detailString = context.getResources().getString(R.string.incomplete_assessment);
                final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        _reloadAssessment();
                    }
                };
                dialog.setTitle(context.getResources().getString(R.string.saved));
                dialog.setListener(listener);
                dialog.setMessage(detailString);
                dialog.setButtonLabel(context.getResources().getString(R.string.close));
                dialog.show();

                // After the dialog is shown, the scroll offset of the first unfinished required
                // question is stored on the shared MhcAppUser instance.
                View selectedQuestion = getNextQuestion();
                if (selectedQuestion != null) {
                    int qLocation[] = new int[2];
                    selectedQuestion.getLocationInWindow(qLocation);

                    int tLocation[] = new int[2];
                    rootView.getLocationInWindow(tLocation);

                    View disclaimerView = rootView.findViewById(R.id.assessment_disclaimerTextView);

                    ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.allquestions_scrollView);
                    // Window y of the question, plus the current scroll, minus rootView's window y
                    // and the disclaimer height; e.g. 900 + 300 - 200 - 100 = 900. The disclaimer
                    // and scroll view must exist in rootView or this throws.
                    int scrollTo = qLocation[1] + scrollView.getScrollY() - tLocation[1] - disclaimerView.getHeight();
                    MhcAppUser.getInstance().setScrollTo(scrollTo);
                }
            } else {
                // This confirm dialog is kept only in the health coach branch; the other branch
                // replaces it.
                dialog = new MHCDialog(context, MHCDialog.DialogType.CONFIRM);

                String detailString = context.getResources().getString(R.string.assessment_received);
                View.OnClickListener confirmListener;
                View.OnClickListener cancelListener;
                View.OnClickListener listener;
                // With the health coach module on and health risks supported, OK opens the health
                // coach and "Not now" reloads the assessment.
                if ( MhcAppUser.getInstance().isModuleEnabled(MhcAppUser.Menu.HEALTH_COACH) && healthRisksSupported ) {
                    detailString += "\nPlease view the Health Coach.";
                    confirmListener = listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            MhcUIHelper.navigateLink(getActivity(), "MyHealthCoach", mTwoPane);
                        }
                    };
                    dialog.setPositiveButtonLabel(context.getResources().getString(R.string.ok));
                    dialog.setNegativeButtonLabel(context.getResources().getString(R.string.not_now));
                    dialog.setPositiveListener(confirmListener);
                    cancelListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            _reloadAssessment();
                        }
                    };
                    dialog.setNegativeListener(cancelListener);
                } else {
                    // Replaces the confirm dialog; its only button handler is the negative
                    // listener.
                    dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            // Show the submission detail, or the earned points
                            // if no detail was returned.
                            navigateToHistoryDetail();
                        }
                    };
                    dialog.setNegativeListener(listener);
                }
                dialog.setTitle(title);
                dialog.setMessage(detailString);
                dialog.show();
            }

        }

        private void navigateToHistoryDetail() {
            // An empty id means the server returned no submission detail.
            if (historyDetailID.isEmpty()) {
                displayEarnedPoints();
                return;
            }
            // For example, id "42" gives "MyAssessment/history-42".
            String menuString = "MyAssessment" + "/history-"+historyDetailID;
            MhcUIHelper.navigateLink(getActivity(), menuString, mTwoPane);
        }

        private void dismissDialog() {
            dialog.dismiss();
        }
    }

}
