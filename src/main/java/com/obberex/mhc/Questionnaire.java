/*
 * Builds an interactive questionnaire (an assessment or a survey) from a JSON response, keeps each
 * answer in a Question object, and turns changed answers back into JSON. displayQuestions parses
 * the sections and questions, renders one view per question through MhcUIHelper, and attaches the
 * inner listener classes to those views. The listeners send user input through _processInput and
 * updateQuestion, which change the Question, its red "unanswered" border and the progress
 * percentage. getAnswers serializes the changed answers and canBeSubmitted checks the required
 * ones. displayQuestions must run first, because it sets rootView, which setProgress,
 * updateQuestion and _processInput all search.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.Question;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire
{
	private static final String TAG = "Questionnaire";
	/**
	 * With ASSESSMENT, the first section's opening questions can be placed in the inflated
	 * section-1 layout over a background image; SURVEY always puts every question in the outer
	 * table.
	 */
	public enum Type {ASSESSMENT, SURVEY};
	Type questionnaireType = Type.ASSESSMENT;
	/**
	 * Keeps questions in the order they first appear and is the list that progress, submission and
	 * serialization walk.
	 */
	ArrayList<Question> questionList = new ArrayList<Question>();
	/**
	 * Indexes questions by questionID. A question met again, whether later in the response or in a
	 * later displayQuestions call, reuses the existing object with its answer state. It is not
	 * parsed again or added to questionList a second time.
	 */
	HashMap<String,Question> questionMap = new HashMap<String,Question>();
	Question periodFollowupQuestion;
	Question psaScoreQuestion;
	boolean hadPSATest = true;
	boolean hasPeriods = false;
	FragmentActivity activity;
	View rootView;
	/**
	 * Read from the response; when true, required questions without an answer get a red border,
	 * both on display and after each edit.
	 */
	boolean partialAssessmentCompleted = false;
	/**
	 * Computed once in the constructor from the device size; displayTextAreaDialog uses
	 * dialogWidth.
	 */
	int dialogWidth = 0;
	int dialogHeight = 0;
	/**
	 * Set by FocusChangeListener while an input field has focus and cleared when it loses focus,
	 * so processFinalInput knows which field still holds unsaved text.
	 */
	EditText editTextInFocus;
	/**
	 * Fallback highlight for a selected choice whose view tag doesn't parse as a color.
	 */
	String defaultColor = "#7ABBE7";
	/**
	 * Left/top inset applied together with the red border so the border does not touch the
	 * question content.
	 */
	int padding_5dp = 0;
	
	public Questionnaire(FragmentActivity activity, Type qType)
	{
		this.activity = activity;
		questionnaireType = qType;
		//Dimensions for dialog boxes
		dialogWidth = MhcUIHelper.getDeviceWidth(activity);
		dialogHeight = MhcUIHelper.getDeviceHeight(activity);
		// Swaps the values so the width is always the shorter side, which keeps the dialog size
		// the same in either orientation. A 1920x1080 landscape phone becomes 1080 wide and 1920
		// high, and the phone branch then gives 972 x 576.
		if (dialogWidth > dialogHeight) {int tmpWidth = dialogWidth; dialogWidth = dialogHeight; dialogHeight = tmpWidth;}
		if (MhcUIHelper.isTablet(activity))
		{
			dialogWidth = (int) (dialogWidth * 0.70);
			dialogHeight = (int) (dialogHeight * 0.15);
		}
		else
		{
			dialogWidth = (int) (dialogWidth * 0.90);
			dialogHeight = (int) (dialogHeight * 0.30);
		}
		padding_5dp = MhcUIHelper.getPadding(activity, 5);
	}
	/**
	 * Called after questions have been loaded.
	 */
	public ArrayList<Question> displayQuestions(JSONObject jsonResponse, View rootView) throws JSONException
	{
		this.rootView = rootView;
		MhcThemeManager.styleBlockNoPadding(rootView.findViewById(R.id.listBlockView), Theme.LIST_BLOCK);
		View progressLayoutView = rootView.findViewById(R.id.progressLayout);
		MhcThemeManager.styleProgressBar(progressLayoutView);
		MhcThemeManager.applyListBlockPadding(progressLayoutView);
		JSONArray sections = null;
		String disclaimerText = jsonResponse.getString("disclaimerText");
		sections = jsonResponse.getJSONArray("sections");
		if (jsonResponse.has("partialAssessmentCompleted")) partialAssessmentCompleted = jsonResponse.getBoolean("partialAssessmentCompleted");
		boolean showBackgroundImage = false;
		if (jsonResponse.has("showBackgroundImage")) showBackgroundImage = jsonResponse.getBoolean("showBackgroundImage");
		boolean externalContent = false;
		String externalContentURL = "";
		if (jsonResponse.has("external") ) externalContent = jsonResponse.getBoolean("external");
		if (jsonResponse.has("externalAssessmentDescription") ) externalContentURL = jsonResponse.getString("externalAssessmentDescription");
		// The "unavailable" key is read after "external" and combined with it, and its text replaces
		// the URL. Either flag being true shows the web view in place of the questions.
		if (jsonResponse.has("unavailable")) externalContent = externalContent || jsonResponse.getBoolean("unavailable");
		if (jsonResponse.has("unavailableText")) externalContentURL = jsonResponse.getString("unavailableText");
		// This branch returns before any question is parsed, so questionList stays as it was and
		// the progress layout is hidden.
		if (externalContent) 
		{
			//Show the external or unavailable content in a web view instead of the questions
			//Update the top menu
			activity.invalidateOptionsMenu();
			WebView web = (WebView) rootView.findViewById(R.id.external_assessmentView);
			web = MhcUIHelper.loadWebView(activity, web, externalContentURL);
			web.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
			return null;
		}
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT,1.0f);
		// setMargins takes pixels, so this is a raw 10px gap above and below every row.
		tableRowParams.setMargins(0, 10, 0, 10);
		TableRow.LayoutParams layoutParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout questionsView = (LinearLayout)rootView.findViewById(R.id.assessment_layoutView);
		//Calling this every time will remove all views from previous screen
		 questionsView.removeAllViews();
		//For an assessment, the first 3 questions go into Section 1 of the layout file
		//These can have a background image displayed behind them
		View mainAssessmentView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.assessment_section1_layout, null);
		LinearLayout section1Layout = (LinearLayout)mainAssessmentView.findViewById(R.id.section1_layout);
		if (!showBackgroundImage) mainAssessmentView.findViewById(R.id.sectionImage).setVisibility(View.GONE);
		//Build the questions that comprise this assessment section
		TableLayout outerTableLayout = new TableLayout(activity);
		outerTableLayout.setLayoutParams(params);
		outerTableLayout.setStretchAllColumns(true);
		for (int i=0; i<sections.length(); i++)
		{
			JSONObject section = sections.getJSONObject(i);
			String sectionTitle = section.getString("sectionTitle");
			String headerColor = section.getString("headerColor");
			String highlightColor =section.getString("highlightColor");
			TableRow sectionTitleRow = new TableRow(activity);
			sectionTitleRow.setLayoutParams(tableRowParams);
			TextView sectionTitleView = new TextView(activity);
			// Color.parseColor throws IllegalArgumentException for a color string it can't read,
			// and that would abort the whole display.
			sectionTitleView.setBackgroundColor(Color.parseColor(headerColor));
			sectionTitleView.setTextColor(0xFFFFFFFF);
			sectionTitleView.setText(sectionTitle);
			int pad5 = MhcUIHelper.getPadding(activity, 5);
			sectionTitleView.setPadding(pad5, pad5, pad5, pad5);
			MhcThemeManager.styleQuestionnaireFont(sectionTitleView, Theme.QUESTIONNAIRE_HEADING1);
			sectionTitleRow.addView(sectionTitleView, layoutParam);
			outerTableLayout.addView(sectionTitleRow, tableRowParams);
			if (i==0 && questionnaireType.equals(Type.ASSESSMENT)) 
			{
				//mainAssessmentView holds the background image and the top 3 questions of section 1
				outerTableLayout.addView(mainAssessmentView);
			}
			JSONArray questions = section.getJSONArray("questions");
			for (int j=0; j<questions.length(); j++)
			{
				JSONObject jsonQuestion = questions.getJSONObject(j);
				String questionID = jsonQuestion.getString("questionID");
				Question question;
				// A reused question keeps its earlier parsed fields and answers; only its view is
				// rebuilt below.
				if (questionMap.containsKey(questionID)) 
				{
					question = questionMap.get(questionID);
				}
				else
				{
					question = new Question();
					question.setQuestionID(questionID);
					question.setQuestionText(jsonQuestion.getString("questionText"));
					if (jsonQuestion.has("formattedQuestionText")) question.setFormattedQuestionText(jsonQuestion.getString("formattedQuestionText"));
					if (jsonQuestion.has("formattedQuestionTextEmphasis")) question.setFormattedQuestionTextEmphasis(jsonQuestion.getString("formattedQuestionTextEmphasis"));
					if (jsonQuestion.has("formattedQuestionTextTrailer")) question.setFormattedQuestionTextTrailer(jsonQuestion.getString("formattedQuestionTextTrailer"));
					// Without formatted text, the plain question text is shown as the formatted
					// part with an empty emphasis and trailer.
					if (question.getFormattedQuestionText() == null || question.getFormattedQuestionText().isEmpty())
					{
						question.setFormattedQuestionText(question.getQuestionText());
						question.setFormattedQuestionTextEmphasis("");
						question.setFormattedQuestionTextTrailer("");
					}
					// Only "singleRow", "boolean" and "multipleLine" change the question; any
					// other value leaves these flags at their defaults.
					if (jsonQuestion.has("displayType")) 
					{
						String displayType = jsonQuestion.getString("displayType");
						if (displayType.equals("singleRow"))
						{
							question.setSingleRow(true);
						}
						else if (displayType.equals("boolean"))
						{
							question.setAnswerToBeChecked(true);
						}
						else if (displayType.equals("multipleLine"))
						{
							question.setMultiLine(true);
						}
					}
					question.setHighlightColor(highlightColor);
					question.setQuestionColor(headerColor);
					question.setDataType(Question.DataType.fromString(jsonQuestion.getString("dataType")));
					question.setRequired(jsonQuestion.getBoolean("required"));
					question.setUnknownAllowed(jsonQuestion.getBoolean("unknownAllowed"));
					// Each choice is a two-element array of [number, label]. For example,
					// [[1,"Yes"],[2,"No"]] adds the entries 1→"Yes" and 2→"No" in that order.
					if (jsonQuestion.has("choices"))
					{
						JSONArray jsonChoices = jsonQuestion.getJSONArray("choices");
						AbstractMap.SimpleEntry<Integer,String> entry = null;
						JSONArray jsonChoice = null;
						int numberVal = 0;
						String stringVal = null;
						for (int k=0; k<jsonChoices.length(); k++)
						{
							jsonChoice = jsonChoices.getJSONArray(k);
							numberVal = jsonChoice.getInt(0);
							stringVal = jsonChoice.getString(1);
							entry = new AbstractMap.SimpleEntry<Integer,String>(numberVal,stringVal);
							question.getChoices().add(entry);
						}
					}
					// The answer is tried in three ways: first as a JSON object, where
					// {"unknown":true} becomes "u"; then as an array of {numberValue|stringValue}
					// objects; and finally as the raw string. For example, "42" fails both JSON
					// parses and becomes the current answer "42", while "[{\"numberValue\":3}]" on
					// a MULTI_ANSWER question adds "3" to its answers.
					if (jsonQuestion.has("currentAnswer")) 
					{
						//The current answer can be returned as a single value or as an array of values for multi-ans question
						try
						{
							JSONObject jsonCurrentAns = new JSONObject(jsonQuestion.getString("currentAnswer")); 
							//If the current answer is an object, it will be one of the following:
							//{"unknown":true}
							if (jsonCurrentAns.has("unknown"))
							{
								if (jsonCurrentAns.getBoolean("unknown"))
								{
									question.setCurrentAnswer("u");
									question.setSavedAnswer("u");
								}
							}
						}
						catch (JSONException e)
						{
							try
							{
								//If it's an array, loop through the array
								JSONArray jsonCurrentAns = new JSONArray(jsonQuestion.getString("currentAnswer"));
								JSONObject jsonAns = null;
								for (int k=0; k<jsonCurrentAns.length(); k++)
								{
									jsonAns = jsonCurrentAns.getJSONObject(k);
									// Single-value types keep the last element as the current
									// answer; DATE strings are converted from yyyy-MM-dd to the
									// MM/dd/yyyy display form.
									if (question.getQuestionType().equals(Question.Type.SINGLE_INPUT) 
											|| question.getQuestionType().equals(Question.Type.MULTI_CHOICE) 
											|| question.getQuestionType().equals(Question.Type.MULTI_LINE))
									{
										if (jsonAns.has("numberValue")) 
										{
											question.setCurrentAnswer(jsonAns.getString("numberValue"));
										}
										else
										{
											if (question.getDataType() == Question.DataType.DATE)
											{
												question.setCurrentAnswer(MhcUtils.formatDateString(jsonAns.getString("stringValue"), "yyyy-MM-dd", "MM/dd/yyyy"));
											}
											else
											{
												question.setCurrentAnswer(jsonAns.getString("stringValue"));
											}
										}
									}
									else if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE_WITH_OTHER))
									{
										if (jsonAns.has("numberValue")) question.setCurrentAnswer(jsonAns.getString("numberValue"));
										else question.setOtherAnswer(jsonAns.getString("stringValue"));
									}
									else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER))
									{
										if (jsonAns.has("numberValue")) question.getAnswers().add(jsonAns.getString("numberValue"));
									}
									else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER_WITH_OTHER))
									{
										if (jsonAns.has("numberValue")) question.getAnswers().add(jsonAns.getString("numberValue"));
										else question.setOtherAnswer(jsonAns.getString("stringValue"));
									}
								}
							}
							catch(Exception e2) 
							{
								//If there was an error, it means this isn't an array, so use it as the current answer
								String ans = jsonQuestion.getString("currentAnswer");
								question.setCurrentAnswer(ans);
								question.setSavedAnswer(ans);
							}
						}
						// "None" from the server means no answer. The values loaded here are then
						// stored as the saved answer, saved answers list and saved other answer.
						if (question.getCurrentAnswer().equals("None")) question.setCurrentAnswer("");
						question.setSavedAnswer(question.getCurrentAnswer());
						question.setSavedAnswers(new ArrayList<String>(question.getAnswers()));
						question.setSavedOtherAnswer(question.getOtherAnswer());
					}
					if (jsonQuestion.has("currentAnswerDate"))
					{
						// Converted to MM/dd/yyyy, the same display format used for DATE answers.
						question.setSavedAnswerDate(MhcUtils.formatDateString(jsonQuestion.getString("currentAnswerDate"), "yyyy-MM-dd", "MM/dd/yyyy"));
					}
					question.setUnits(jsonQuestion.getString("units"));
					if (question.isAnswerToBeChecked()) 
					{
						question.setAnswerToBeChecked(true);
					}
					// Called here so that isAnswered reflects the loaded answer before the border
					// check below and the setProgress call at the end read it.
					MhcUIHelper.determineIfQuestionIsAnswered(question);
					questionList.add(question);
					questionMap.put(question.getQuestionID(), question);
				}
				//Add the question to the table layout that is the main view for the questionnaire
				TableRow tableRow = new TableRow(activity);
				View questionLayout;
				// Question type is checked before data type, so a DATE question only gets the date
				// view when its type is none of the choice or multi-line types.
				if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE)) questionLayout = MhcUIHelper.getMultiChoiceQuestionView(activity, question, new ClickListener());
				else if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE_WITH_OTHER)) questionLayout = MhcUIHelper.getMultiChoiceQuestionWithInputView(activity, question, new ClickListener(),new EditTextListener(),new FocusChangeListener());
				else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER)) questionLayout = MhcUIHelper.getMultiChoiceQuestionView(activity, question, new MultiAnsClickListener());
				else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER_WITH_OTHER)) questionLayout = MhcUIHelper.getMultiChoiceQuestionWithInputView(activity, question, new MultiAnsClickListener(), new EditTextListener(), new FocusChangeListener());
				else if (question.getQuestionType().equals(Question.Type.MULTI_LINE)) questionLayout = MhcUIHelper.getMultiLineQuestionView(activity, question, new TextAreaClickListener());
				else if (question.getDataType() == Question.DataType.DATE) questionLayout = MhcUIHelper.getDateQuestionView(activity, question, new DateUnknownListener(), new DateSetListener());
				else questionLayout = MhcUIHelper.getQuestionView(activity, question, new EditTextListener(),new FocusChangeListener(),new UnknownListener());
				// For example, question ID "17" gets the tag "qid_17"; updateQuestion uses this
				// tag with findViewWithTag to find the view for borders and for clearing
				// selections.
				String viewTag = "qid_" + question.getQuestionID();
				questionLayout.setTag(viewTag);
				question.setViewTag(viewTag);
				tableRow.addView(questionLayout, layoutParam);
				//If a partial assessment was previously submitted, mark any required questions that have not been answered
				if (partialAssessmentCompleted && question.isRequired() && !question.isAnswered())
				{
					questionLayout.setPadding(padding_5dp, padding_5dp, questionLayout.getPaddingRight(), questionLayout.getPaddingBottom());
					questionLayout.setBackgroundResource(R.drawable.square_transparent_red_border);
				}
				// The first three questions of the first assessment section go into
				// section1Layout, over the background image, only when that image is shown;
				// otherwise every question goes into the outer table.
				if (i==0 && j<3 && questionnaireType.equals(Type.ASSESSMENT) && showBackgroundImage)
				{
					section1Layout.addView(tableRow);
					MhcThemeManager.addListDivider(activity,section1Layout);
				}
				else
				{
					outerTableLayout.addView(tableRow, tableRowParams);
					MhcThemeManager.addListDivider(activity,outerTableLayout);
				}
			}	
		}
		questionsView.addView(outerTableLayout, params);
		TextView disclaimerView = (TextView)rootView.findViewById(R.id.assessment_disclaimerTextView); 
		MhcThemeManager.styleQuestionnaireFont(disclaimerView, Theme.QUESTIONNAIRE_BODY);
		MhcThemeManager.applyListBlockPadding(disclaimerView);
		disclaimerView.setText(disclaimerText);
		disclaimerView.setVisibility(View.VISIBLE);
		//Show the last date something was submitted (if it has been)
		String dateSubmittedStr = "";
		// The date is shown as MM/dd/yyyy, and the submitted row appears only when the reformatted
		// string is non-empty.
		if (jsonResponse.has( "dateSubmitted"))  dateSubmittedStr = MhcUtils.formatDateString(jsonResponse.getString( "dateSubmitted"), "yyyy-MM-dd", "MM/dd/yyyy");
		if (!dateSubmittedStr.isEmpty())
		{
			rootView.findViewById(R.id.submittedLayout).setVisibility(View.VISIBLE);
			TextView submittedView = (TextView)rootView.findViewById(R.id.submittedDateView);
			submittedView.setText(dateSubmittedStr);
		}
		//Update the progress indicator
		setProgress();
		//Update the top menu
		activity.invalidateOptionsMenu();
		final ScrollView scroll = (ScrollView)rootView.findViewById(R.id.allquestions_scrollView);
		// Touching the scroll area hides the keyboard and clears focus. Clearing focus makes
		// FocusChangeListener save the field being edited. Returning false lets the ScrollView
		// still handle the touch.
		scroll.setOnTouchListener( new OnTouchListener()
    	{
    		public boolean onTouch(View v, MotionEvent event) 
    		{
    	        View view = activity.getCurrentFocus();
    	        if (view != null && view.hasFocus()) 
    	        {
    	            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	            view.clearFocus();
    	        }
    			return false;
    		}
    	});
		// A saved scroll offset is applied once, after layout, and then reset to 0 so later
		// displays start at the top.
		final int scrollTo = MhcAppUser.getInstance().getScrollTo();
		//Post the scroll so it runs after the views have been laid out
		//If value is 0 (or less) no need to scroll	
		if (scrollTo > 0)
		{
			scroll.post(new  Runnable() 
			{
			    @Override
			    public void run() 
			    {
			    	// scroll to the saved position
			    	scroll.smoothScrollTo(0, scrollTo);
			    }
			});
			MhcAppUser.getInstance().setScrollTo(0);
		}
		return questionList;
	}
	private int getCountAnsweredRequired()
	{
		int countAnsweredRequired = 0;
		for (Question question:questionList)
		{
			if (question.isAnswered() && question.isRequired()) countAnsweredRequired++;
		}
		return countAnsweredRequired;
	}
	private int getCountRequired()
	{
		int countRequired = 0;
		for (Question question:questionList)
		{
			if (question.isRequired()) countRequired++;
		}
		return countRequired;
	}
	/**
	 * Shows required-question completion as a rounded whole percent. For example, 3 of 4 answered
	 * gives 75%, and 2 of 3 gives 66.67, which rounds to 67%.
	 */
	public void setProgress()
	{
		int countRequired = getCountRequired();
		int countAnsweredRequired = getCountAnsweredRequired();
		double percentComplete = 100; //100% when no questions are required; avoids dividing by zero
		if (countRequired > 0) percentComplete = (100.0 * ((double)countAnsweredRequired / (double)countRequired));
		TextView progressView = (TextView)rootView.findViewById(R.id.assessment_progressView);
		progressView.setText(Math.round(percentComplete) + "%");
	}
	/**
	 * An unknown questionID does nothing. Otherwise the answer is stored according to the question
	 * type, the answered state and border are refreshed, and progress is recomputed only for
	 * required questions.
	 */
	private void updateQuestion(String questionID, String answer)
	{
		Question question = (Question) MhcUtils.getObjectMatchingID(questionList, "questionID", questionID);
		if (question != null)
		{
			if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER) || question.getQuestionType().equals(Question.Type.MULTI_ANSWER_WITH_OTHER) )
			{
				// When getChoiceID yields "other", the text is the free-text answer. Any other
				// result toggles that choice ID in the answers list, so tapping choice 2 twice
				// first adds "2" and then removes it.
				String choiceID = "" + question.getChoiceID(answer);
				if (choiceID.equals("other")) 
				{
					question.setOtherAnswer(answer);
				}
				else
				{
					if (question.getAnswers().contains(choiceID)) question.getAnswers().remove(choiceID);
					else question.getAnswers().add(choiceID);
				}
			}
			else if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE_WITH_OTHER))
			{
				String choiceID = "" + question.getChoiceID(answer);
				// Free text and a selected choice exclude each other here. Typing other text
				// clears the highlight of the choice whose view ID equals the current answer, and
				// picking a choice empties the other input. Exceptions in these view lookups only
				// skip the visual change; the Question is still updated.
				if (choiceID.equals("other"))
				{
					question.setOtherAnswer(answer);
					if (!answer.isEmpty() && question.hasCurrentAnswer())
					{
						//Uncheck the old selected choice
						try
						{
							String tag = "qid_" + question.getQuestionID();
							View view = rootView.findViewWithTag(tag);
							View choice = view.findViewById(Integer.parseInt(question.getCurrentAnswer()));
							if (choice != null && choice instanceof TextView)
							{
								choice.setBackgroundColor(Color.TRANSPARENT);
							}
						}
						catch(Exception e) {}
						question.setCurrentAnswer("");
					}
				}
				else
				{
					question.setCurrentAnswer("" + choiceID);
					//Clear the other input, if it has a value
					if (question.hasOtherAnswer()) 
					{
						try
						{
							String tag = "qid_" + question.getQuestionID();
							View view = rootView.findViewWithTag(tag);
							View input = view.findViewById(R.id.other_editText);
							if (input != null && input instanceof EditText)
							{
								((EditText) input).setText("");
							}
						}
						catch(Exception e) {}
						question.setOtherAnswer("");
					}
				}
			}
			else if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE) )
			{
				// Stores the choice ID for the tapped label rather than the label itself.
				question.setCurrentAnswer(question.getChoiceID(answer));
			}
			else
			{
				// Plain inputs store the text as given, including "u" from UnknownListener and the
				// combined inch total from _processInput.
				question.setCurrentAnswer(answer);
			}
			MhcUIHelper.determineIfQuestionIsAnswered(question);
			String tag = "qid_" + question.getQuestionID();
			View qView = rootView.findViewWithTag(tag);
			//Mark required questions that are still unanswered with a red border
			if (partialAssessmentCompleted && question.isRequired() && !question.isAnswered() && !question.hasSavedAnswer())
			{			
				qView.setPadding(padding_5dp, padding_5dp, qView.getPaddingRight(), qView.getPaddingBottom());
				qView.setBackgroundResource(R.drawable.square_transparent_red_border);
			}
			else
			{
				// Removes the inset and the border drawable.
				qView.setPadding(0,0,qView.getPaddingRight(),qView.getPaddingBottom());
				qView.setBackgroundResource(0);
			}
			if (question.isRequired()) setProgress();
		}
	}
	/**
	 * Saves the text of the field that still has focus, which otherwise is only recorded when
	 * focus is lost or an editor action fires.
	 */
	public void processFinalInput()
	{
		if (this.editTextInFocus != null) _processInput(editTextInFocus);
	}
	/**
	 * Input tags have the form "<questionID>#<suffix>", and the ID is the part before '#'. Height
	 * questions use separate "#ft" and "#inches" fields, which are combined into total inches, so
	 * 5 ft and 7 in sends "67". An empty field counts as 0, and a total of 0 is not sent. Any
	 * other tag sends the field's text unchanged.
	 */
	private void _processInput(View view)
	{
		String questionID = view.getTag().toString().split("#")[0];
		EditText editText = (EditText) view;
		if (view.getTag().toString().contains("ft"))
		{
			EditText inchesView = (EditText) rootView.findViewWithTag(questionID + "#inches");
			String inchesStr = inchesView.getText().toString();
			if (inchesStr == null || inchesStr.isEmpty()) inchesStr = "0";
			int inches = Integer.parseInt(inchesStr);		
			String ftStr = editText.getText().toString();
			if (ftStr == null || ftStr.isEmpty()) ftStr = "0";
			int ft = Integer.parseInt(ftStr);
			inches = inches + (ft*12);
			if (inches > 0) updateQuestion(questionID, inches + "");
		}
		//Height entered in the inches field, combined with the feet field
		else if (view.getTag().toString().contains("inches"))
		{
			int ft = 0;
			EditText ftView = (EditText) rootView.findViewWithTag(questionID + "#ft");
			String ftStr = ftView.getText().toString();
			if (ftStr == null || ftStr.isEmpty()) ftStr = "0";
			ft = Integer.parseInt(ftStr);				
			String inchesStr = editText.getText().toString();
			if (inchesStr == null || inchesStr.isEmpty()) inchesStr = "0";
			int inches = Integer.parseInt(inchesStr);	
			inches = inches + (ft*12);	
			if (inches > 0) updateQuestion(questionID, inches + "");
		}
		else
		{
			updateQuestion(questionID, editText.getText().toString());
		}
		
	}
	/**
	 * Produces a JSON array such as [{"id":17,"answers":[{"numberValue":3}]}], but only for
	 * questions where isNewAnswer is true. An unknown answer is written as
	 * "answers":{"unknown":true}, an object rather than an array. An empty question list returns
	 * "" instead of "[]". Every question ID must parse as an integer for BigInteger.
	 */
	public String getAnswers() throws JSONException
	{
		if (questionList == null || questionList.size() == 0) return "";
		JSONArray answersArray = new JSONArray();
		JSONObject questionObj;
		JSONArray answerArray;
		for(Question question:questionList)
		{
			if (!question.isNewAnswer()) continue;
			questionObj = new JSONObject();
			questionObj.put("id", new BigInteger(question.getQuestionID()));
			//If they have indicated unknown as their answer
			if (question.isUnknown())
			{
				JSONObject unknownObj = new JSONObject();
				unknownObj.put("unknown", true);
				questionObj.put("answers", unknownObj);
				answersArray.put(questionObj);
				continue;
			}
			answerArray = new JSONArray();
			JSONObject jsonObj;
			if (question.getQuestionType().equals(Question.Type.SINGLE_INPUT) || question.getQuestionType().equals(Question.Type.MULTI_CHOICE) || question.getQuestionType().equals(Question.Type.MULTI_CHOICE_WITH_OTHER))
			{
				if (question.hasCurrentAnswer()) 
				{
					//Some of these should be integer and some should be string
					//Currently the way to determine this is by data type
					jsonObj = new JSONObject();
					try
					{
						// The data type decides the JSON field: DECIMAL becomes a BigDecimal,
						// NUMBER, INCHES, ENUM and ENUM_OTHER become an int, and DATE is converted
						// back to yyyy-MM-dd. If parsing fails, the raw text is sent as
						// stringValue, so "abc" on a NUMBER question goes out as
						// {"stringValue":"abc"}.
						if (question.getDataType() == Question.DataType.DECIMAL)
						{
							BigDecimal decimalVal = new BigDecimal(question.getCurrentAnswer());
							jsonObj.put("numberValue", decimalVal);
						}
						else if (question.getDataType() == Question.DataType.NUMBER 
								|| question.getDataType() == Question.DataType.INCHES
								|| question.getDataType() == Question.DataType.ENUM
								|| question.getDataType() == Question.DataType.ENUM_OTHER)
						{
							int intVal = Integer.parseInt(question.getCurrentAnswer());
							jsonObj.put("numberValue", intVal);
						}
						else if (question.getDataType() == Question.DataType.DATE)
						{
							String dashFormat = MhcUtils.formatDateString(question.getCurrentAnswer(), "MM/dd/yyyy", "yyyy-MM-dd");
							jsonObj.put("stringValue", dashFormat);
						}
						else
						{
							jsonObj.put("stringValue", question.getCurrentAnswer());
						}
					}
					catch(Exception e)
					{
						jsonObj.put("stringValue", question.getCurrentAnswer());
					}
					answerArray.put(jsonObj);
				}
				// The other text is sent as an extra stringValue element next to any selected
				// choice.
				if (question.hasOtherAnswer()) 
				{
					jsonObj = new JSONObject();
					jsonObj.put("stringValue", question.getOtherAnswer());
					answerArray.put(jsonObj);
				}
			}
			else if (question.getQuestionType().equals(Question.Type.MULTI_LINE))
			{
				// An empty multi-line answer leaves the question out of the result entirely.
				if (question.getCurrentAnswer().isEmpty()) continue;
				jsonObj = new JSONObject();
				jsonObj.put("stringValue", question.getCurrentAnswer());
				answerArray.put(jsonObj);
			}
			else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER) || question.getQuestionType().equals(Question.Type.MULTI_ANSWER_WITH_OTHER) )
			{
				for (String val:question.getAnswers())
				{
					// Selected choice IDs are stored as strings and sent back as integers.
					int integer = Integer.parseInt(val);
					jsonObj = new JSONObject();
					jsonObj.put("numberValue", integer);
					answerArray.put(jsonObj);
				}
				if (!question.getOtherAnswer().isEmpty())
				{
					jsonObj = new JSONObject();
					jsonObj.put("stringValue", question.getOtherAnswer());
					answerArray.put(jsonObj);
				}
			}
			else
			{
				// Question types not handled above are never sent.
				continue;
			}
			// A new answer that left nothing to send, such as a cleared choice, is left out rather
			// than sent as an empty array.
			if (answerArray.length() == 0) continue;
			questionObj.put("answers", answerArray);
			answersArray.put(questionObj);
		}
		return answersArray.toString();
	}
	
	/**
	 * The tapped text view carries the question ID as its tag and is passed on so the dialog can
	 * write the saved text back into it.
	 */
	private class TextAreaClickListener implements OnClickListener
	{
		public void onClick(View view) 
		{
			String questionID = view.getTag().toString();
			TextView textArea = (TextView) view;
			displayTextAreaDialog(questionID, textArea);
		}
	}
	/**
	 * Toggles a choice in a multi-answer list. The choice view's own tag holds its highlight
	 * color, with defaultColor as the fallback, and the question ID comes from the parent view's
	 * tag.
	 */
	private class MultiAnsClickListener implements OnClickListener
	{
		public void onClick(View view) 
		{
			if (view instanceof TextView)
			{
				String questionID = ((View)view.getParent()).getTag().toString();
				String value = ((TextView)view).getText().toString();
				if (view.isSelected())
				{
					view.setSelected(false);
					view.setBackgroundResource(0);
				}
				else 
				{
					view.setSelected(true);
					view.setBackgroundResource(0); // Clear the old background before setting the color
					try
					{
						view.setBackgroundColor(Color.parseColor(view.getTag().toString()));
					}
					catch (Exception e)
					{
						view.setBackgroundColor(Color.parseColor(defaultColor));
					}
				}
				updateQuestion(questionID, value);
			}
		}
	}
	/**
	 * The checkbox tag is the question ID. Checking it stores "u", then empties and disables the
	 * input; unchecking stores "" and re-enables it. Nothing happens if the sibling input view
	 * isn't found.
	 */
	private class UnknownListener implements OnClickListener
	{
		public void onClick(View view)
		{
			String questionID = view.getTag().toString();
			View parent = (View) view.getParent();
			EditText answerInput = (EditText) parent.findViewById(R.id.question_inputView);
			if (answerInput != null)
			{
				CheckBox unknownCheckbox = (CheckBox) view;
				boolean unknown = unknownCheckbox.isChecked();
				if (unknown)
				{
					updateQuestion(questionID, "u");
					answerInput.setText("");
					answerInput.setEnabled(false);
				}
				else
				{
					updateQuestion(questionID, "");
					answerInput.setEnabled(true);
				}
			}
		}
	}
	private class DateUnknownListener implements OnClickListener
	{
		public void onClick(View view)
		{
		}
	}
	/**
	 * Handles two kinds of view. An Icon is a yes/no toggle: tapping the "no" icon stores "Yes",
	 * shows the "yes" icon and hides the tapped one, so the visible icon always shows the current
	 * answer. Any other view fails the Icon cast and goes to the catch, which treats it as a text
	 * choice: it highlights the tapped choice, clears its siblings and uses the parent's tag as
	 * the question ID.
	 */
	private class ClickListener implements OnClickListener
	{
		public void onClick(View view) 
		{
			String value;
			try
			{
				Icon icon = (Icon) view;
				View parentView = (View) view.getParent();
				if (view.getId() == R.id.no_iconView) 
				{
					value = "Yes";
					View yesView = parentView.findViewById(R.id.yes_iconView);
					yesView.setVisibility(View.VISIBLE);
				}
				else
				{
					value = "No";
					View noView = parentView.findViewById(R.id.no_iconView);
					noView.setVisibility(View.VISIBLE);
				}
				view.setVisibility(View.GONE);
				updateQuestion(view.getTag().toString(), value);
			}
			catch(Exception e)
			{
				value = ((TextView)view).getText().toString();
				try
				{
					view.setBackgroundColor(Color.parseColor(view.getTag().toString()));
				}
				catch(Exception e2)
				{
					view.setBackgroundColor(Color.parseColor(defaultColor));
				}
				//Remove the background color from the other text choices in the same container
				View parentView = (View) view.getParent();
				for (int i=0; i<((ViewGroup)parentView).getChildCount(); i++)
				{
					View v = ((ViewGroup)parentView).getChildAt(i);
					if (v instanceof TextView && v.getId() != view.getId()) ((TextView)v).setBackgroundColor(Color.TRANSPARENT);
				}
				updateQuestion(parentView.getTag().toString(), value);
			}
		}
	}
	//For dates
	private class DateSetListener implements OnClickListener
	{
		public void onClick(View view) 
		{
			TextView dateView = (TextView) view;
			String date = dateView.getText().toString();
			updateQuestion(view.getTag().toString(), date);
		}
	}
	
	/**
	 * Opens a modal editor pre-filled with the current text and the cursor at the end. Complete
	 * stores the text through updateQuestion and copies it into textArea; Cancel discards the
	 * edit. The dialog is sized after show() to dialogWidth from the constructor, with a
	 * wrap-content height.
	 */
	private void displayTextAreaDialog(final String questionID, final TextView textArea)
	{
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.question_miltiline_input_layout);
		EditText textInputView = (EditText)dialog.findViewById(R.id.qa_inputView);
		MhcThemeManager.styleField(textInputView);
		textInputView.setText(textArea.getText());
		textInputView.setSelection(textInputView.getText().length());
		TextView completeButton = (TextView)dialog.findViewById(R.id.completeButton);
		MhcThemeManager.makeLink(completeButton);
		completeButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View current) 
			{
				String value = ((TextView)dialog.findViewById(R.id.qa_inputView)).getText().toString();
				updateQuestion(questionID, value);
				textArea.setText(value);
				dialog.dismiss();
			}
		});
		TextView cancelButton = (TextView)dialog.findViewById(R.id.cancelButton);
		MhcThemeManager.makeLink(cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View current) 
			{
				dialog.dismiss();
			}
		});
		MhcThemeManager.styleDialog(dialog, null);
		dialog.show();
		dialog.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
		
	}
	/**
	 * Saves a field's text when it loses focus and records the field while it has focus, which
	 * processFinalInput relies on.
	 */
	private class FocusChangeListener implements View.OnFocusChangeListener
	{
		public void onFocusChange(View v, boolean hasFocus) 
		{
			if (!hasFocus) 
			{
				_processInput(v);
				editTextInFocus = null;
			}
			else
			{
				editTextInFocus = (EditText) v;
			}
		}
	}
	/**
	 * Hides the keyboard and saves the field on any editor action; returning true marks the action
	 * as handled.
	 */
	private class EditTextListener implements TextView.OnEditorActionListener 
	{
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	    {
	    	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        _processInput(v);
	        return true;
	    }
	}
	//Returns whether all required questions have been answered
	boolean canBeSubmitted()
	{
		for (Question question:questionList)
		{
			if (question.isRequired() && !question.isAnswered())
			{
				return false;
			}
		}
		return true;
	}	
}
