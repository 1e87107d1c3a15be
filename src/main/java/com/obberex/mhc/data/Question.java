/*
 * Holds one question's definition (text, data type, choices, display flags) together with its
 * current and its saved answer state. The answer checks compare the current fields against the
 * saved ones. The question's Type is derived lazily from the multiLine flag and the data type:
 * getQuestionType computes it on first use and caches it. setMultiLine and setDataType must
 * therefore be called before the first getQuestionType, displaySavedAnswer or
 * determineQuestionType call, or the cached type stays stale until determineQuestionType runs
 * again.
 */
package com.obberex.mhc.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Question {
    public static final String DISPLAY_STANDARD = "standard";
    public static final String DISPLAY_SINGLE_ROW = "singleRow";
    public static final String DISPLAY_MULTI_ROW = "multipleRow";
    public static final String DISPLAY_SINGLE_LINE = "singleLine";
    public static final String DISPLAY_MULTI_LINE = "multipleLine";
    public static final String DISPLAY_BOOLEAN = "boolean";

    /**
     * determineQuestionType only ever picks SINGLE_INPUT, MULTI_LINE or one of the four
     * MULTI_CHOICE/MULTI_ANSWER values; DATE is reached only through setQuestionType.
     */
    public enum Type {SINGLE_INPUT, MULTI_CHOICE, MULTI_CHOICE_WITH_OTHER, MULTI_ANSWER, MULTI_ANSWER_WITH_OTHER, MULTI_LINE, DATE}

    String questionID;
    String questionText;
    String formattedQuestionText = "";
    String formattedQuestionTextEmphasis = "";
    String formattedQuestionTextTrailer = "";
    /**
     * With the default TEXT and multiLine false, the derived type is SINGLE_INPUT.
     */
    DataType dataType = DataType.TEXT;
    /**
     * Null until determineQuestionType or setQuestionType fills it; getQuestionType derives it on
     * demand.
     */
    Type questionType;
    boolean required = false;
    /**
     * Empty means no answer (see hasCurrentAnswer), and the exact string "u" means unknown (see
     * isUnknown).
     */
    String currentAnswer = "";
    String units;
    boolean unknownAllowed = false;
    boolean isAnswered = false;
    /**
     * Boxed, so it can hold null as well as true or false; it starts as null.
     */
    Boolean currentAnswerCorrect = null;
    String dependentQuestionID;
    String questionColor = "";
    String highlightColor = "#7abbe7";
    /**
     * Starts at 0xff (255), the top of an 8-bit range.
     */
    int selectedAnswerOpacity = 0xff;
    /**
     * Pairs of integer id and label, kept in list order; a non-empty list is the only thing
     * isMultiChoice tests.
     */
    List<Map.Entry<Integer, String>> choices = new ArrayList<Map.Entry<Integer, String>>();
    String viewTag;
    boolean answerToBeChecked = false;
    boolean singleRow = false;
    boolean multiLine = false;

    public String getCurrentAnswer() {
        return currentAnswer;
    }

    public void setCurrentAnswer(String currentAnswer) {
        this.currentAnswer = currentAnswer;
    }

    /**
     * A non-empty savedAnswerDate is what hasSavedAnswer treats as "saved"; the saved text alone
     * does not count there.
     */
    String savedAnswer = "";
    String savedAnswerDate = "";
    String otherAnswer = "";
    List<String> savedAnswers = new ArrayList<>();
    String savedOtherAnswer = "";

    /**
     * Goes by the choices list only, not by dataType, so an ENUM question with no choices loaded
     * returns false.
     */
    public boolean isMultiChoice() {
        return choices.size() > 0;
    }

    /**
     * Scans the choices in order and returns the key of the first entry whose label equals value,
     * as a string. With choices [(1,"Yes"),(2,"No")], "No" gives "2", while "Maybe" or any
     * unmatched value gives "other".
     */
    public String getChoiceID(String value) {
        for (Map.Entry<Integer, String> choice : choices) {
            if (choice.getValue().equals(value)) {
                return choice.getKey() + "";
            }
        }
        return "other";
    }

    /**
     * Case-sensitive exact match; "U", null and the empty string all give false.
     */
    public boolean isUnknown() {
        if (currentAnswer != null && currentAnswer.equals("u")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null and empty are both treated as no answer.
     */
    public boolean hasCurrentAnswer() {
        if (currentAnswer != null && !currentAnswer.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decided by the date field, not by savedAnswer; a saved text with an empty date gives false.
     */
    public boolean hasSavedAnswer() {
        if (savedAnswerDate != null && !savedAnswerDate.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null and empty both count as no other answer.
     */
    public boolean hasOtherAnswer() {
        if (otherAnswer != null && !otherAnswer.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs checks in order and returns true at the first difference: saved text without a date,
     * then scalar answer, then other answer, then the multi-answer lists. Unlike the has* checks,
     * these comparisons call methods on the fields directly, so the fields must be non-null.
     */
    public boolean isNewAnswer() {
        if (!savedAnswer.isEmpty() && savedAnswerDate.isEmpty()) {
            return true;
        }
        if (!currentAnswer.equals(savedAnswer)) {
            return true;
        }
        if (!otherAnswer.equals(savedOtherAnswer)) {
            return true;
        }
        // Equal size plus mutual containsAll compares the lists regardless of order. ["a","b"]
        // against ["b","a"] is not new, and ["a","a"] against ["a","b"] is new because answers
        // does not contain "b". Duplicate counts are not compared, so ["a","a","b"] against
        // ["a","b","b"] is not new.
        if (answers.size() != savedAnswers.size()) {
            return true;
        }
        if (!savedAnswers.containsAll(answers) || !answers.containsAll(savedAnswers)) {
            return true;
        }
        return false;
    }

    /**
     * May derive and cache the question type through getQuestionType. Only SINGLE_INPUT questions
     * can return true, and then only if either a saved date or a saved text is non-empty.
     */
    public boolean displaySavedAnswer() {
        if (!getQuestionType().equals(Type.SINGLE_INPUT)) {
            return false;
        } else if (savedAnswerDate != null && !savedAnswerDate.isEmpty()) {
            return true;
        } else if (savedAnswer != null && !savedAnswer.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * For multi-choice questions the saved answer holds a choice id, which is mapped back to its
     * label. With choices [(1,"Yes"),(2,"No")], "2" gives "No", "x" fails to parse and gives "",
     * and "3" matches nothing and falls through to return "3" itself.
     */
    public String getSavedAnswerData() {
        if(savedAnswer == null)
            return "";

        if (isMultiChoice()) {
            try {
                int id = Integer.parseInt(savedAnswer);
                for (Map.Entry<Integer, String> choice : choices) {
                    // Integer.equals against the autoboxed id compares values, not references.
                    if (choice.getKey().equals(id))
                        return choice.getValue();
                }
            } catch (Exception e) {
                return "";
            }
        }

        return savedAnswer;
    }

    /**
     * A true multiLine flag wins over any data type. Every other data type (TEXT, INCHES, NUMBER,
     * DECIMAL, DATE, or null) falls to SINGLE_INPUT. This overwrites any type stored with
     * setQuestionType.
     */
    public void determineQuestionType() {
        Type t = Type.SINGLE_INPUT;
        if (isMultiLine()) {
            t = Type.MULTI_LINE;
        } else if (dataType == DataType.ENUM) {
            t = Type.MULTI_CHOICE;
        } else if (dataType == DataType.ENUM_OTHER) {
            t = Type.MULTI_CHOICE_WITH_OTHER;
        } else if (dataType == DataType.MULTIPLE_ENUM) {
            t = Type.MULTI_ANSWER;
        } else if (dataType == DataType.MULTIPLE_ENUM_OTHER) {
            t = Type.MULTI_ANSWER_WITH_OTHER;
        }
        this.questionType = t;
    }

    public String getSavedAnswer() {
        return savedAnswer;
    }

    public void setSavedAnswer(String savedAnswer) {
        this.savedAnswer = savedAnswer;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public boolean isUnknownAllowed() {
        return unknownAllowed;
    }

    public void setUnknownAllowed(boolean unknownAllowed) {
        this.unknownAllowed = unknownAllowed;
    }

    public List<Map.Entry<Integer, String>> getChoices() {
        return choices;
    }

    public void setChoices(List<Map.Entry<Integer, String>> choices) {
        this.choices = choices;
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public void setAnswered(boolean answered) {
        isAnswered = answered;
    }

    public Boolean isCurrentAnswerCorrect() {
        return currentAnswerCorrect;
    }

    public void setCurrentAnswerCorrect(Boolean currentAnswerCorrect) {
        this.currentAnswerCorrect = currentAnswerCorrect;
    }

    public String getSavedAnswerDate() {
        return savedAnswerDate;
    }

    public void setSavedAnswerDate(String savedAnswerDate) {
        this.savedAnswerDate = savedAnswerDate;
    }

    public String getDependentQuestionID() {
        return dependentQuestionID;
    }

    public void setDependentQuestionID(String dependentQuestionID) {
        this.dependentQuestionID = dependentQuestionID;
    }

    public String getQuestionColor() {
        return questionColor;
    }

    public void setQuestionColor(String questionColor) {
        this.questionColor = questionColor;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    public String getFormattedQuestionText() {
        return formattedQuestionText;
    }

    public void setFormattedQuestionText(String formattedQuestionText) {
        this.formattedQuestionText = formattedQuestionText;
    }

    public String getFormattedQuestionTextEmphasis() {
        return formattedQuestionTextEmphasis;
    }

    public void setFormattedQuestionTextEmphasis(String formattedQuestionTextEmphasis) {
        this.formattedQuestionTextEmphasis = formattedQuestionTextEmphasis;
    }

    public String getFormattedQuestionTextTrailer() {
        return formattedQuestionTextTrailer;
    }

    public void setFormattedQuestionTextTrailer(String formattedQuestionTextTrailer) {
        this.formattedQuestionTextTrailer = formattedQuestionTextTrailer;
    }

    public boolean isSingleRow() {
        return singleRow;
    }

    public void setSingleRow(boolean singleRow) {
        this.singleRow = singleRow;
    }

    public boolean isAnswerToBeChecked() {
        return answerToBeChecked;
    }

    public void setAnswerToBeChecked(boolean answerToBeChecked) {
        this.answerToBeChecked = answerToBeChecked;
    }

    public String getViewTag() {
        return viewTag;
    }

    public void setViewTag(String viewTag) {
        this.viewTag = viewTag;
    }

    /**
     * Once cached, later changes to dataType or multiLine have no effect here until
     * determineQuestionType is called again or the type is reset to null.
     */
    public Type getQuestionType() {
        if (questionType == null) {
            determineQuestionType();
        }
        return questionType;
    }

    public void setQuestionType(Type questionType) {
        this.questionType = questionType;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public String getOtherAnswer() {
        return otherAnswer;
    }

    public void setOtherAnswer(String otherAnswer) {
        this.otherAnswer = otherAnswer;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    /**
     * Selected values for multi-answer questions; isNewAnswer compares this list against
     * savedAnswers.
     */
    List<String> answers = new ArrayList<>();

    public List<String> getSavedAnswers() {
        return savedAnswers;
    }

    public void setSavedAnswers(List<String> savedAnswers) {
        this.savedAnswers = savedAnswers;
    }

    public String getSavedOtherAnswer() {
        return savedOtherAnswer;
    }

    public void setSavedOtherAnswer(String savedOtherAnswer) {
        this.savedOtherAnswer = savedOtherAnswer;
    }

    public int getSelectedAnswerOpacity() {
        return selectedAnswerOpacity;
    }

    public void setSelectedAnswerOpacity(int selectedAnswerOpacity) {
        this.selectedAnswerOpacity = selectedAnswerOpacity;
    }

    /**
     * Each constant carries the lowercase string used to look it up in fromString.
     */
    public enum DataType {

        TEXT("text"),
        INCHES("inches"),
        NUMBER("number"),
        DECIMAL("decimal"),
        ENUM("enum"),
        ENUM_OTHER("enumOther"),
        MULTIPLE_ENUM("multipleEnum"),
        MULTIPLE_ENUM_OTHER("multipleEnumOther"),
        DATE("date");

        private String dataType;

        DataType(String dataType) {
            this.dataType = dataType;
        }

        public String dataType() {
            return dataType;
        }

        /**
         * Case-insensitive lookup, so "ENUMOTHER" gives ENUM_OTHER. A null or unmatched string
         * returns null, which determineQuestionType then treats as SINGLE_INPUT.
         */
        public static DataType fromString(String dataType) {
            if (dataType != null) {
                for (DataType type : DataType.values()) {
                    if (dataType.equalsIgnoreCase(type.dataType)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }
}
