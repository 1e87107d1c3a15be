/*
 * Loads one quiz from the server by ID, shows its multiple-choice questions in a table, tracks how
 * many are answered as a percentage, and submits the chosen answers. onCreateView takes the quiz
 * ID from the fragment arguments, and onActivityCreated starts QuizTask, which fetches the name,
 * description and questions and then builds Question objects and their views. Each choice view
 * gets a ClickListener that highlights the tapped choice and calls updateQuestion, which keeps
 * count in step with questionList. The submit menu action sends SubmitQuizTask only when count
 * equals the number of questions. That task shows a pass or fail dialog whose button reopens the
 * quiz.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obberex.mhc.data.Question;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;

import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quiz extends MhcFragment {

    private static final String TAG = "Quiz";

    String description;
    String name;
    /**
     * Raw questions array from getQuiz, written in QuizTask's background step and parsed into
     * questionList in its onPostExecute.
     */
    JSONArray questions;
    /**
     * Question objects in the same order as the table rows; updateQuestion searches it by
     * questionID and SubmitQuizTask walks it to build the answer payload.
     */
    ArrayList<Question> questionList = new ArrayList<Question>();
    String quizID;
    /**
     * Number of questions holding a non-empty answer. Being a double makes setProgress divide
     * without integer truncation: 1 of 3 gives 0.333… × 100, shown as "33%".
     */
    double count = 0;
    /**
     * Highlight used when a tapped choice's tag does not parse as a color.
     */
    String defaultColor="#7ABBE7";
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.quiz));
        rootView = inflater.inflate(R.layout.questions_layout, container, false);
        Bundle arguments = getArguments();
        // Without "detail_id" or "user_item_id" quizID stays null and the fetch sends a null quizID.
        if (arguments.containsKey("detail_id")) {
            quizID = arguments.getString("detail_id");
        }
        // Read after "detail_id", so if both keys are present "user_item_id" wins.
        if (arguments.containsKey("user_item_id")) {
            quizID = arguments.getString("user_item_id");
        }

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts here rather than in onCreateView because onPostExecute looks up views
        // inside rootView, which must already be inflated.
        task = new QuizTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_infoContent).setVisible(false);
        MenuItem item = menu.findItem(R.id.action_submit);
        item.setVisible(true);
        TextView tv = (TextView)item.getActionView();
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting is allowed only when every question in questionList has been counted
                // as answered. For example, 3 answered out of 4 opens the "answer required" dialog
                // instead of sending anything.
                if (count!=questionList.size()) {
                    showSubmitDialog();
                }
                else {
                    // Each submit tap creates a new task; the task field refers only to the latest
                    // one.
                    task = new SubmitQuizTask(context);
                    task.execute((Void) null);
                }
            }
        });
    }

    private void showSubmitDialog() {
        MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
        dialog.setTitle(context.getResources().getString(R.string.submit_quiz));
        dialog.setMessage(context.getResources().getString(R.string.quiz_ans_reqd));
        dialog.setNegativeButtonLabel(context.getResources().getString(R.string.close));
        dialog.show();
    }

    private void setProgress() {
        // With 2 of 5 answered this is 40.0, shown as "40%". With an empty questionList it is 0/0
        // = NaN, which the int cast turns into 0.
        double progress = (count/questionList.size())*100;
        TextView tv = (TextView)rootView.findViewById(R.id.assessment_progressView);
        tv.setText(((int)progress)+"%");
    }

    private void updateQuestion(String qid, String answer){
        // Matches on the "questionID" field. An unknown ID returns null, and then neither the
        // answer nor count changes.
        Question currentQ = (Question) MhcUtils.getObjectMatchingID(questionList, "questionID", qid);
        if (currentQ!=null) {
            if (currentQ.isMultiChoice()) {
                // For multi-choice questions, the stored answer is whatever getChoiceID returns
                // for the tapped choice text, not the text itself. SubmitQuizTask later parses it
                // as an integer.
                answer = currentQ.getChoiceID(answer);
            }
            // count moves only when an answer goes from empty to non-empty or back. Switching from
            // one choice to another leaves it unchanged, so re-tapping never counts a question
            // twice.
            if (currentQ.getCurrentAnswer().isEmpty() && !answer.isEmpty()) {
                count++;
            } else if (!currentQ.getCurrentAnswer().isEmpty() && answer.isEmpty()) {
                count--;
            }
            currentQ.setCurrentAnswer(answer);
            setProgress();
        }
    }

    private void restartQuiz() {
        // Leaves the current screen first, then opens a new "Quiz" detail screen with the same
        // quizID, which fetches the quiz again from the server.
        onBackPressed();
        Bundle detailBundle = new Bundle();
        detailBundle.putString("detail_type", "Quiz");
        detailBundle.putString("detail_id", quizID);
        MhcUIHelper.startNewActivity(getActivity(), detailBundle, mTwoPane);
    }

    private class  QuizTask extends MHCAsyncTask {

        public  QuizTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The same page ID goes to makePageAPIAndThemeCalls below and to loadTheme in
                // onPostExecute, so the three must stay the same.
                pageIds = new String[]{"31"};
                final List<NameValuePair> parms;
                parms = new ArrayList<NameValuePair>();
                parms.add(new NameValuePair("quizID", quizID));
                JSONObject jsonAPIObj = MhcUtils.makePageAPIAndThemeCalls("getQuiz", parms, "31");
                // A missing "status" key throws and reaches the catch. A status other than
                // "success" is recorded with setError. Either way false is returned, so
                // onPostExecute calls showError.
                if (!jsonAPIObj.getString("status").equals("success")) {
                    setError(jsonAPIObj);
                    return false;
                }
                else {
                    if (jsonAPIObj.has("extraData")) {
                        JSONObject extraData = jsonAPIObj.getJSONObject("extraData");
                        setUnReportedPoints(extraData);
                    }
                    JSONObject jsonData = jsonAPIObj.getJSONObject("data");
                    // getString and getJSONArray throw when a key is absent, so a response missing
                    // name, description or questions fails the whole load.
                    name = jsonData.getString("name");
                    description = jsonData.getString("description");
                    questions = jsonData.getJSONArray("questions");
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            } else {
                // The fragment can be detached or its activity closing by the time the fetch ends;
                // in that case no views are built.
                if (getActivity()!=null && !getActivity().isFinishing()) {
                    loadTheme("31");
                    displayEarnedPoints();
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                    TableLayout.LayoutParams tableParams =
                            new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT, 1f);

                    TableRow.LayoutParams tableRowParams =
                            new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT, 1f);

                    int paddingValue = MhcUIHelper.getPadding(getActivity());

                    //Progress bar
                    View progressLayout = rootView.findViewById(R.id.progressLayout);
                    MhcThemeManager.styleProgressBar(progressLayout);
                    MhcThemeManager.applyListBlockPadding(progressLayout);

                    //Block view
                    View blockView = rootView.findViewById(R.id.listBlockView);
                    MhcThemeManager.styleBlockNoPadding(blockView, Theme.LIST_BLOCK);

                    LinearLayout assessmentLayout = (LinearLayout) rootView.findViewById(R.id.assessment_layoutView);
                    Theme theme = MhcUser.getInstance().theme;

                    try {
                        TableLayout table = new TableLayout(context);
                        table.setLayoutParams(layoutParams);
                        table.setStretchAllColumns(true);

                        // Answers already reported by the server ("currentAnswerID") are added to
                        // count here, so the initial progress and the submit check include them.
                        for (int i = 0; i < questions.length(); i++) {
                            JSONObject question = questions.getJSONObject(i);
                            Question q = new Question();
                            q.setQuestionID(question.getString("id"));
                            q.setQuestionText(question.getString("text"));
                            q.setHighlightColor(theme.getQuizAnswerBackground());
                            q.setSelectedAnswerOpacity(theme.getQuizAnswerOpacity());
                            // The empty string marks "unanswered", which is what updateQuestion
                            // tests with isEmpty.
                            q.setCurrentAnswer("");

                            if (question.has("currentAnswerCorrect")) {
                                q.setCurrentAnswerCorrect(question.getBoolean("currentAnswerCorrect"));
                            }

                            if (question.has("currentAnswerID")) {
                                q.setCurrentAnswer(question.getString("currentAnswerID"));
                                q.setAnswered(true);
                                count++;
                            }

                            TableRow row = new TableRow(context);
                            row.setPadding(0, paddingValue, 0, paddingValue);
                            row.setLayoutParams(tableParams);

                            JSONArray answers;
                            // Without "answers" the row stays empty, but the question still goes
                            // into questionList. It therefore still counts toward the total in
                            // setProgress and in the submit check.
                            if (question.has("answers")) {
                                answers = question.getJSONArray("answers");
                                for (int j = 0; j < answers.length(); j++) {
                                    JSONObject answerObj = answers.getJSONObject(j);
                                    int id = answerObj.getInt("id");
                                    String text = answerObj.getString("text");
                                    AbstractMap.SimpleEntry<Integer, String> choice = new AbstractMap.SimpleEntry<Integer, String>(id, text);
                                    q.getChoices().add(choice);
                                }
                                // The choice view is built from q's choices, and every choice
                                // receives a fresh ClickListener.
                                View questionRow = MhcUIHelper.getMultiChoiceQuestionView(context, q, new ClickListener());
                                row.addView(questionRow, tableRowParams);
                            }
                            table.addView(row, tableParams);
                            MhcThemeManager.addListDivider(getActivity(), table);
                            questionList.add(q);
                        }
                        // The table is attached only after all rows are built, so an exception
                        // part-way through leaves no table on screen; the catch below reports it
                        // with setAPIException.
                        assessmentLayout.addView(table, layoutParams);

                        //Page metadata
                        TextView disclaimerTextView = (TextView) rootView.findViewById(R.id.assessment_disclaimerTextView);
                        MhcThemeManager.makeHeading2(disclaimerTextView);
                        MhcThemeManager.applyListBlockPadding(disclaimerTextView);
                        disclaimerTextView.setText(description);
                        disclaimerTextView.setVisibility(View.VISIBLE);

                        TextView nameTextView = (TextView) rootView.findViewById(R.id.assessment_nameTextView);
                        MhcThemeManager.styleSectionTitleHd1(nameTextView);
                        MhcThemeManager.applyListBlockPadding(nameTextView);
                        nameTextView.setText(name);
                        nameTextView.setVisibility(View.VISIBLE);

                        // The first progress value reflects only the answers counted from the
                        // server response.
                        setProgress();
                    }
                    catch (Exception e) {
                        setAPIException();
                        Log.e(TAG, "Exception", e);
                    }
                }
            }
        }
    }

    /**
     * Expects the tapped view to be a TextView whose tag is a color string and whose parent's tag
     * is the question ID shared by all of that question's choices.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TextView txv = (TextView) v;
            String answer = txv.getText().toString();
            //Change color of selected answer, reset color of others
            try {
                // A null tag or a string Color.parseColor rejects throws, and the fallback color
                // is used instead.
                v.setBackgroundColor(Color.parseColor(v.getTag().toString()));
            }
            catch (Exception e) {
                v.setBackgroundColor(Color.parseColor(defaultColor));
            }
            ViewGroup parentView = (ViewGroup) v.getParent();
            for (int j = 0; j < parentView.getChildCount(); j++) {
                View view = parentView.getChildAt(j);
                // Clears the highlight on sibling TextViews only, skipping the tapped one by
                // comparing view IDs.
                if (view instanceof TextView && view.getId() != v.getId()) {
                    TextView tv = (TextView) view;
                    tv.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // Passes the displayed text; updateQuestion turns it into the stored answer for
            // multi-choice questions.
            updateQuestion(parentView.getTag().toString(), answer);
            //Hide error info icon
            try {
                // The error icon for a question is found anywhere in rootView by the tag "icon_"
                // plus the question ID. If none exists, nothing is hidden.
                View error = rootView.findViewWithTag("icon_" + parentView.getTag().toString());
                if (error!=null) {
                    error.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }

    private class SubmitQuizTask extends MHCAsyncTask {

        /**
         * Set from the server's "passed" flag in the background step and read in onPostExecute to
         * choose the dialog message.
         */
        boolean passed = false;

        public SubmitQuizTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONArray quizAnswers = new JSONArray();
                // Builds one [questionID, answerID] pair per answered question and skips
                // unanswered ones. For example, question "12" with answer "3" gives [[12,3]]. A
                // non-numeric ID or answer throws, so the submit fails.
                for (final Question q : questionList) {
                    JSONArray quizAnswer = new JSONArray();
                    BigInteger qId = new BigInteger(q.getQuestionID());
                    quizAnswer.put(qId);
                    if (q.hasCurrentAnswer()) {
                        quizAnswer.put(Integer.parseInt(q.getCurrentAnswer()));
                        quizAnswers.put(quizAnswer);
                    }
                }

                // The quiz ID and the answer array, serialized as a JSON string, are sent together
                // to provideQuizAnswers.
                String apiUrl = MhcUtils.getUrlForApi("provideQuizAnswers/");
                List<NameValuePair> parms = new ArrayList<NameValuePair>();
                parms.add(new NameValuePair("quizID", quizID));
                parms.add(new NameValuePair("quizAnswers", quizAnswers.toString()));
                final JSONObject jsonAPIObj = MhcUtils.getAPIResult(apiUrl, parms);

                if (!jsonAPIObj.getString("status").equals("success")) {
                    setError(jsonAPIObj);
                    return false;
                }
                else {
                    JSONObject data = jsonAPIObj.getJSONObject("data");
                    // A missing "passed" key throws, and the submit is then reported as failed
                    // even though the server returned success.
                    passed = data.getBoolean("passed");
                    if (jsonAPIObj.has("extraData")) {
                        JSONObject extraData = jsonAPIObj.getJSONObject("extraData");
                        setUnReportedPoints(extraData);
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception", e);
                setAPIException();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            }
            else {
                displayEarnedPoints();
                String message = context.getResources().getString(R.string.quiz_passed);
                final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
                // The "passed" message is the default and is replaced only when the server reports
                // a failure.
                if (!passed) {
                    message=context.getResources().getString(R.string.quiz_failed);
                }
                // Closing the result dialog also restarts the quiz, so the screen reloads with the
                // state the server now holds.
                dialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        restartQuiz();
                    }
                });
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setButtonLabel(context.getResources().getString(R.string.ok));
                dialog.show();
            }
        }
    }

}
