// Stand-in for the backend's calls of the app's health coach, assessments, quiz, survey, video, care gaps and goals (see StandInServer); its data is health.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definitions (assessments, surveys, quizzes, care gaps and goals, opt-out topics) are shared; what each member
 * has (health risks with their history, answers, submissions, quiz answers, responses, opt-outs) is kept in
 * members.<username> and changed there.
 */
class HealthCalls implements PageCalls.Family {
    private static final DateTimeFormatter US = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    private final JSONObject data;
    private int lastID = 1000;

    HealthCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "health.json");
        // The module's pages take the default theme with the icons their screens set (the app reads each icon's
        // font family, style and weight).
        JSONArray pages = data.getJSONArray("themePages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject theme = new JSONObject(conf.getJSONObject("themes").getJSONObject("default").toString());
            for (Iterator<String> k = data.getJSONObject("themeIcons").keys(); k.hasNext(); ) {
                String icon = k.next();
                theme.put(icon, data.getJSONObject("themeIcons").get(icon));
            }
            conf.getJSONObject("themes").put(pages.getString(i), theme);
        }
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        JSONObject m = data.getJSONObject("members").optJSONObject(r.member.getString("username")), d = new JSONObject();
        if (name.startsWith("healthChart/")) return m == null ? fail("invalidParameter", "No chart.") : chart(name, m);
        switch (name) {
            case "getUserHealthRiskOverviewCombined": case "getUserHealthRiskDetail": case "getUserHealthRiskHistory":
            case "addUserHealthRiskHistoryEntry": case "removeUserHealthRiskHistoryEntry":
            case "getAssessmentsCombined": case "getAssessmentQuestions": case "getAssessmentSubmissionDetails":
            case "provideQuestionnaireAnswers": case "getSurveyQuestions": case "getQuiz": case "provideQuizAnswers":
            case "getUserCareGapDetail": case "registerUserCareGapResponse": case "getUserCareGoalDetail":
            case "registerUserCareGoalResponse": case "getOptOutTopic": case "setUserTopicOptOut":
                if (m == null) return fail("notEligible", "This program is not part of your plan.");
                break;
            default:
                return null;
        }
        JSONObject coach = m.getJSONObject("healthCoach"), risk, def;
        switch (name) {
            case "getUserHealthRiskOverviewCombined":
                JSONArray risks = new JSONArray(), all = coach.getJSONArray("risks");
                boolean incomplete = false;
                for (int i = 0; i < all.length(); i++) {
                    JSONObject item = summary(all.getJSONObject(i));
                    incomplete |= item.getBoolean("dataIncomplete");
                    risks.put(item);
                }
                d.put("infoURL", r.origin + "/api/v3/getInfoContent/MyHealthCoach/")
                        .put("biometricSummaryURL", r.origin + "/api/v3/healthChart/biometric/")
                        .put("summaryURL", r.origin + "/api/v3/healthChart/disease/").put("userHealthRisks", risks)
                        .put("healthRisksAvailable", coach.getBoolean("healthRisksAvailable"))
                        .put("biometricsAvailable", coach.getBoolean("biometricsAvailable"))
                        .put("healthCoachUnavailableText", coach.getString("healthCoachUnavailableText"))
                        .put("dataIncomplete", incomplete).put("dataIncompleteText", coach.optString("dataIncompleteText"))
                        .put("biometricsCompleted", all.length() > 0).put("healthAssessmentCompleted", submitted(m, true));
                break;
            case "getUserHealthRiskDetail":
                risk = risk(coach, need(r, "healthRiskID"));
                JSONObject s = summary(risk);
                d.put("name", s.getString("name")).put("riskLevel", s.getString("riskLevel"))
                        .put("riskDisplayString", s.getString("riskDisplayString")).put("description", risk.optString("description").replace("{{origin}}", r.origin))
                        .put("historyChartURL", r.origin + "/api/v3/healthChart/history/" + risk.getString("healthRiskID") + "/");
                break;
            case "getUserHealthRiskHistory":
                risk = risk(coach, riskID(r));
                JSONArray history = new JSONArray();
                for (JSONObject h : byDate(risk.getJSONArray("history"))) {
                    history.put(new JSONObject().put("id", h.getString("id")).put("date", h.getString("date"))
                            .put("displayValue", h.getString("value")).put("valueUnknown", false).put("userEntered", h.getBoolean("userEntered")));
                }
                d.put("dataType", risk.getString("dataType")).put("history", history).put("units", risk.getString("units"))
                        .put("readOnly", risk.optBoolean("readOnly")).put("note", risk.optString("note"));
                break;
            case "addUserHealthRiskHistoryEntry":
                risk = risk(coach, riskID(r));
                if (risk.optBoolean("readOnly")) return fail("invalidParameter", "Values of " + risk.getString("name") + " come from your screening.");
                String value = need(r, "value").trim();
                LocalDate date = date(need(r, "date"), US);
                if (date == null || date.isAfter(LocalDate.now())) return fail("invalidParameter", "Please enter a date that is not in the future.");
                try {
                    if (Double.parseDouble(value) <= 0 || risk.getString("dataType").equals("number") && !value.matches("\\d+")) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    return fail("invalidParameter", risk.getString("dataType").equals("number") ? "Please enter a whole number above zero." : "Please enter a number above zero.");
                }
                risk.getJSONArray("history").put(new JSONObject().put("id", "h" + (++lastID)).put("date", date.toString())
                        .put("value", value).put("userEntered", true));
                break;
            case "removeUserHealthRiskHistoryEntry":
                JSONArray ids = new JSONArray(need(r, "userHealthRiskHistoryID"));
                if (ids.length() == 0) return fail("invalidParameter", "Please select the values to delete.");
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < ids.length(); i++) {
                        JSONArray list = null;
                        int at = -1;
                        for (int k = 0; k < coach.getJSONArray("risks").length() && at < 0; k++) {
                            list = coach.getJSONArray("risks").getJSONObject(k).getJSONArray("history");
                            for (int j = 0; j < list.length(); j++) if (list.getJSONObject(j).getString("id").equals(ids.getString(i))) at = j;
                        }
                        if (at < 0) return fail("invalidParameter", "That value is no longer in your history.");
                        if (!list.getJSONObject(at).getBoolean("userEntered")) return fail("invalidParameter", "Screening results cannot be deleted.");
                        if (pass == 1) list.remove(at);
                    }
                }
                break;
            case "getAssessmentsCombined":
                JSONArray available = new JSONArray(), mine = m.getJSONArray("assessments"), submissions = new JSONArray();
                for (int i = 0; i < mine.length(); i++) {
                    String id = mine.getString(i);
                    JSONObject last = lastSubmission(m, id);
                    available.put(new JSONObject().put("id", id).put("name", assessment(id).getString("name"))
                            .put("progress", String.valueOf(progress(assessment(id), answers(m, id))))
                            .put("dateSubmitted", last == null ? JSONObject.NULL : last.getString("dateSubmitted")));
                }
                JSONArray subs = m.getJSONArray("submissions");
                for (int i = subs.length() - 1; i >= 0; i--) submissions.put(submission(subs.getJSONObject(i), false));
                d.put("assessments", new JSONObject().put("assessments", available).put("singleAssessment", mine.length() == 1))
                        .put("submissions", submissions).put("questions", questionnaire(m, mine.getString(0)));
                break;
            case "getAssessmentQuestions":
                if (!has(m.getJSONArray("assessments"), need(r, "assessmentID"))) return fail("notEligible", "This assessment is not offered to you.");
                return ok(questionnaire(m, r.p.get("assessmentID")));
            case "getAssessmentSubmissionDetails":
                JSONObject found = null;
                subs = m.getJSONArray("submissions");
                for (int i = 0; i < subs.length(); i++) {
                    if (subs.getJSONObject(i).getString("assessmentSubmissionID").equals(need(r, "assessmentSubmissionID"))) found = subs.getJSONObject(i);
                }
                if (found == null) return fail("invalidParameter", "Submission not found.");
                return ok(submission(found, true));
            case "provideQuestionnaireAnswers":
                boolean survey = r.p.containsKey("surveyID");
                String id = survey ? mineOrFail(m, "surveys", need(r, "surveyID"), "Survey")
                        : mineOrFail(m, "assessments", need(r, "assessmentID"), "Assessment");
                def = survey ? data.getJSONObject("surveys").getJSONObject(id) : assessment(id);
                if (survey && state(m, "surveysDone").has(id)) return fail("alreadyCompleted", "You already completed this survey.");
                JSONObject answers = new JSONObject(answers(m, (survey ? "s" : "") + id).toString());
                String sent = r.p.getOrDefault("questionnaireAnswers", "");
                JSONArray changed = sent.isEmpty() ? new JSONArray() : new JSONArray(sent);
                for (int i = 0; i < changed.length(); i++) {
                    JSONObject c = changed.getJSONObject(i);
                    JSONObject q = question(def, c.getString("id"));
                    if (q == null) return fail("invalidParameter", "Question " + c.getString("id") + " is not part of " + def.getString("name") + ".");
                    Object a = c.get("answers");
                    if (!valid(q, a)) return fail("invalidParameter", "Please check your answer to \"" + q.getString("questionText") + "\".");
                    answers.put(q.getString("questionID"), new JSONObject().put("answers", a).put("date", LocalDate.now().toString()));
                }
                boolean submit = survey || "1".equals(need(r, "submitResults"));
                if (submit && progress(def, answers) < 100) return fail("invalidParameter", "Please answer every required question before you submit.");
                state(m, "answers").put((survey ? "s" : "") + id, answers.put("partial", !submit));
                if (survey) {
                    state(m, "surveysDone").put(id, LocalDate.now().toString());
                } else if (submit) {
                    JSONObject snapshot = new JSONObject();
                    for (Iterator<String> k = answers.keys(); k.hasNext(); ) {
                        String key = k.next();
                        if (answers.get(key) instanceof JSONObject) snapshot.put(key, answers.getJSONObject(key).get("answers"));
                    }
                    String sid = String.valueOf(++lastID);
                    m.getJSONArray("submissions").put(new JSONObject().put("assessmentSubmissionID", sid).put("assessmentID", id)
                            .put("dateSubmitted", LocalDate.now().toString()).put("answers", snapshot));
                    d.put("historyDetailID", sid);
                }
                break;
            case "getSurveyQuestions":
                String surveyID = need(r, "surveyID");
                if (!has(m.getJSONArray("surveys"), surveyID)) return fail("invalidParameter", "Survey not found.");
                if (state(m, "surveysDone").has(surveyID)) {
                    return fail("alreadyCompleted", "You completed this survey on "
                            + LocalDate.parse(state(m, "surveysDone").getString(surveyID)).format(US) + ". Thank you!");
                }
                return ok(questions(data.getJSONObject("surveys").getJSONObject(surveyID), answers(m, "s" + surveyID)));
            case "getQuiz":
                def = data.getJSONObject("quizzes").getJSONObject(mineOrFail(m, "quizzes", need(r, "quizID"), "Quiz"));
                JSONObject given = state(m, "quizAnswers").optJSONObject(r.p.get("quizID"));
                JSONArray questions = new JSONArray(), qs = def.getJSONArray("questions");
                for (int i = 0; i < qs.length(); i++) {
                    JSONObject q = new JSONObject(qs.getJSONObject(i).toString());
                    int correct = q.getInt("correct");
                    q.remove("correct");
                    if (given != null && given.has(q.getString("id"))) {
                        q.put("currentAnswerID", String.valueOf(given.getInt(q.getString("id"))))
                                .put("currentAnswerCorrect", given.getInt(q.getString("id")) == correct);
                    }
                    questions.put(q);
                }
                d.put("name", def.getString("name")).put("description", def.getString("description")).put("questions", questions);
                break;
            case "provideQuizAnswers":
                String quizID = mineOrFail(m, "quizzes", need(r, "quizID"), "Quiz");
                def = data.getJSONObject("quizzes").getJSONObject(quizID);
                JSONArray pairs = new JSONArray(need(r, "quizAnswers"));
                JSONObject chosen = new JSONObject();
                for (int i = 0; i < pairs.length(); i++) {
                    String q = pairs.getJSONArray(i).getString(0);
                    int answer = pairs.getJSONArray(i).getInt(1);
                    JSONObject question = null;
                    for (int j = 0; j < def.getJSONArray("questions").length(); j++) {
                        if (def.getJSONArray("questions").getJSONObject(j).getString("id").equals(q)) question = def.getJSONArray("questions").getJSONObject(j);
                    }
                    if (question == null || !hasAnswer(question, answer)) return fail("invalidParameter", "Quiz answer " + q + " is not valid.");
                    chosen.put(q, answer);
                }
                int right = 0, total = def.getJSONArray("questions").length();
                for (int j = 0; j < total; j++) {
                    JSONObject q = def.getJSONArray("questions").getJSONObject(j);
                    if (chosen.optInt(q.getString("id"), -1) == q.getInt("correct")) right++;
                }
                state(m, "quizAnswers").put(quizID, chosen);
                d.put("passed", right * 100 >= def.getInt("passPercent") * total).put("correctAnswers", right).put("totalQuestions", total);
                break;
            case "getUserCareGapDetail": case "getUserCareGoalDetail":
                boolean gap = name.equals("getUserCareGapDetail");
                String itemID = mineOrFail(m, gap ? "careGaps" : "careGoals", need(r, gap ? "careGapID" : "careGoalID"), gap ? "Care gap" : "Care goal");
                d = new JSONObject(data.getJSONObject(gap ? "careGaps" : "careGoals").getJSONObject(itemID).toString());
                JSONObject response = state(m, gap ? "careGapResponses" : "careGoalResponses").optJSONObject(itemID);
                for (Iterator<String> k = response == null ? null : response.keys(); k != null && k.hasNext(); ) {
                    String key = k.next();
                    d.put(key, response.get(key));
                }
                break;
            case "registerUserCareGapResponse": case "registerUserCareGoalResponse":
                gap = name.equals("registerUserCareGapResponse");
                itemID = mineOrFail(m, gap ? "careGaps" : "careGoals", need(r, gap ? "careGapID" : "careGoalID"), gap ? "Care gap" : "Care goal");
                JSONArray choices = data.getJSONObject(gap ? "careGaps" : "careGoals").getJSONObject(itemID).getJSONArray("responseChoices");
                JSONObject choice = null;
                for (int i = 0; i < choices.length(); i++) if (choices.getJSONObject(i).getString("responseID").equals(need(r, "responseID"))) choice = choices.getJSONObject(i);
                if (choice == null) return fail("invalidParameter", "That response is not available.");
                response = new JSONObject().put("currentResponseID", choice.getString("responseID"));
                if (choice.optBoolean("promptForComment")) response.put("currentResponseComment", need(r, "responseComment"));
                if (choice.optBoolean("promptForDate")) {
                    LocalDate when = date(need(r, "responseDate"), DateTimeFormatter.ISO_LOCAL_DATE);
                    if (when == null || when.isAfter(LocalDate.now())) return fail("invalidParameter", "Please enter a date that is not in the future.");
                    response.put("currentResponseDate", when.toString());
                }
                state(m, gap ? "careGapResponses" : "careGoalResponses").put(itemID, response);
                break;
            case "getOptOutTopic":
                String topicID = mineOrFail(m, "optOutTopics", need(r, "id"), "Topic");
                def = data.getJSONObject("optOutTopics").getJSONObject(topicID);
                JSONObject optOut = state(m, "optOuts").optJSONObject(topicID);
                d.put("optOutText", def.getString("optOutText")).put("optOutCommentRequired", def.getBoolean("optOutCommentRequired"))
                        .put("isOptOut", optOut != null);
                if (optOut != null) d.put("dateOptedOut", optOut.getString("dateOptedOut")).put("notApplicableComments", optOut.getString("notApplicableComments"));
                break;
            case "setUserTopicOptOut":
                topicID = mineOrFail(m, "optOutTopics", need(r, "id"), "Topic");
                if (!"true".equals(need(r, "isOptOut"))) return fail("invalidParameter", "Only opting out is supported.");
                String comment = r.p.getOrDefault("notApplicableComments", "").trim();
                if (data.getJSONObject("optOutTopics").getJSONObject(topicID).getBoolean("optOutCommentRequired") && comment.isEmpty()) {
                    return fail("invalidParameter", "Please tell us why you want to opt out of this topic.");
                }
                state(m, "optOuts").put(topicID, new JSONObject().put("dateOptedOut", LocalDate.now().toString()).put("notApplicableComments", comment));
                break;
        }
        return ok(d);
    }

    /** A risk as the overview lists it: its latest value, how it stands against the cutoffs, and those cutoffs. */
    private static JSONObject summary(JSONObject risk) throws JSONException {
        JSONArray history = risk.getJSONArray("history");
        JSONObject latest = history.length() == 0 ? null : byDate(history)[0];
        String level = "unknown", shown = "Unknown", value = "";
        if (latest != null) {
            value = latest.getString("value");
            double v = Double.parseDouble(value), low = Double.parseDouble(risk.getString("lowCutoff")), high = Double.parseDouble(risk.getString("highCutoff"));
            boolean up = risk.getInt("direction") >= 0;
            level = up ? (v <= low ? "low" : v <= high ? "borderline" : "high") : (v >= high ? "low" : v >= low ? "borderline" : "high");
            shown = (value + " " + risk.getString("units")).trim();
        }
        JSONObject s = new JSONObject();
        for (String key : new String[]{"healthRiskID", "type", "name", "lowLimit", "lowCutoff", "highCutoff", "highLimit", "direction"}) s.put(key, risk.get(key));
        return s.put("riskLevel", level).put("riskDisplayString", shown).put("riskValue", value)
                .put("valueIsUnknown", latest == null).put("dataIncomplete", latest == null);
    }

    /** Chart data for the chart URLs: <kind>[/<riskID>]/<width>/<height>/<pageId>/<S|L>. */
    private static JSONObject chart(String name, JSONObject m) throws JSONException {
        String[] parts = name.split("/");
        if (parts.length < 6 || !parts[parts.length - 4].matches("\\d+") || !parts[parts.length - 3].matches("\\d+")) {
            return fail("invalidParameter", "Chart size missing.");
        }
        JSONArray points = new JSONArray(), risks = m.getJSONObject("healthCoach").getJSONArray("risks");
        for (int i = 0; i < risks.length(); i++) {
            JSONObject risk = risks.getJSONObject(i);
            if (parts[1].equals("history") && risk.getString("healthRiskID").equals(parts[2])) {
                for (JSONObject h : byDate(risk.getJSONArray("history"))) points.put(new JSONObject().put("date", h.getString("date")).put("value", h.getString("value")));
            } else if (parts[1].equals("disease") == risk.getString("type").equals("disease") && !parts[1].equals("history")) {
                JSONObject s = summary(risk);
                points.put(new JSONObject().put("name", s.getString("name")).put("value", s.getString("riskValue")).put("riskLevel", s.getString("riskLevel")));
            }
        }
        return ok(new JSONObject().put("width", parts[parts.length - 4]).put("height", parts[parts.length - 3]).put("points", points));
    }

    private static JSONObject risk(JSONObject coach, String id) throws JSONException {
        JSONArray all = coach.getJSONArray("risks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject risk = all.getJSONObject(i);
            if (risk.getString("healthRiskID").equals(id) || ("u" + risk.getString("healthRiskID")).equals(id)) return risk;
        }
        throw new IllegalArgumentException("Health risk not found: " + id);
    }

    /** healthRiskID, or else userHealthRiskID ("u" + the risk's id). */
    private static String riskID(StandInServer.Req r) {
        String id = r.p.get("healthRiskID");
        return id != null && !id.isEmpty() ? id : need(r, "userHealthRiskID");
    }

    /** The entries, newest first. */
    private static JSONObject[] byDate(JSONArray history) throws JSONException {
        JSONObject[] out = new JSONObject[history.length()];
        for (int i = 0; i < out.length; i++) out[i] = history.getJSONObject(i);
        java.util.Arrays.sort(out, (a, b) -> b.optString("date").compareTo(a.optString("date")));
        return out;
    }

    private static LocalDate date(String text, DateTimeFormatter format) {
        try {
            return LocalDate.parse(text, format);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private JSONObject assessment(String id) throws JSONException {
        return data.getJSONObject("assessments").getJSONObject(id);
    }

    /** The id when the member has it in the list, else an invalidParameter answer. */
    private static String mineOrFail(JSONObject m, String list, String id, String what) throws JSONException {
        if (!has(m.getJSONArray(list), id)) throw new IllegalArgumentException(what + " not found.");
        return id;
    }

    private static boolean has(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getString(i).equals(id)) return true;
        return false;
    }

    /** The member's state object of this name, made on first use. */
    private static JSONObject state(JSONObject m, String name) throws JSONException {
        if (!m.has(name)) m.put(name, new JSONObject());
        return m.getJSONObject(name);
    }

    /** questionID -> {answers, date} the member holds for the questionnaire ("s" + id for surveys). */
    private static JSONObject answers(JSONObject m, String key) throws JSONException {
        if (!state(m, "answers").has(key)) state(m, "answers").put(key, new JSONObject());
        return state(m, "answers").getJSONObject(key);
    }

    private static JSONObject lastSubmission(JSONObject m, String assessmentID) throws JSONException {
        JSONObject last = null;
        JSONArray subs = m.getJSONArray("submissions");
        for (int i = 0; i < subs.length(); i++) if (subs.getJSONObject(i).getString("assessmentID").equals(assessmentID)) last = subs.getJSONObject(i);
        return last;
    }

    private boolean submitted(JSONObject m, boolean healthRisks) throws JSONException {
        JSONArray subs = m.getJSONArray("submissions");
        for (int i = 0; i < subs.length(); i++) {
            if (assessment(subs.getJSONObject(i).getString("assessmentID")).getBoolean("healthRisksSupported") == healthRisks) return true;
        }
        return false;
    }

    private static JSONObject question(JSONObject def, String id) throws JSONException {
        JSONArray sections = def.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray qs = sections.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) if (qs.getJSONObject(j).getString("questionID").equals(id)) return qs.getJSONObject(j);
        }
        return null;
    }

    /** Percent of the required questions that hold an answer. */
    private static int progress(JSONObject def, JSONObject answers) throws JSONException {
        int required = 0, answered = 0;
        JSONArray sections = def.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray qs = sections.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) {
                if (!qs.getJSONObject(j).getBoolean("required")) continue;
                required++;
                if (answers.has(qs.getJSONObject(j).getString("questionID"))) answered++;
            }
        }
        return required == 0 ? 100 : Math.round(100f * answered / required);
    }

    /** Whether the answers fit the question: its choices, its data type, "unknown" only where allowed. */
    private static boolean valid(JSONObject q, Object answers) throws JSONException {
        if (answers instanceof JSONObject) return ((JSONObject) answers).optBoolean("unknown") && q.getBoolean("unknownAllowed");
        JSONArray list = (JSONArray) answers;
        String type = q.getString("dataType");
        boolean choice = type.startsWith("enum") || type.startsWith("multipleEnum"), other = type.endsWith("Other");
        int numbers = 0, texts = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (a.has("numberValue")) {
                numbers++;
                if (choice ? !choiceText(q, a.getInt("numberValue")).isPresent() : type.equals("text") || type.equals("date")) return false;
                if ((type.equals("number") || type.equals("inches")) && !a.getString("numberValue").matches("\\d+")) return false;
            } else {
                texts++;
                String text = a.getString("stringValue").trim();
                if (text.isEmpty() || choice && !other || !choice && !type.equals("text") && !type.equals("date")) return false;
                if (type.equals("date") && date(text, DateTimeFormatter.ISO_LOCAL_DATE) == null) return false;
            }
        }
        if (type.startsWith("multipleEnum")) return numbers + texts > 0 && texts <= 1;
        return numbers + texts > 0 && numbers <= 1 && texts <= 1 && (other || numbers + texts == 1);
    }

    private static java.util.Optional<String> choiceText(JSONObject q, int id) throws JSONException {
        JSONArray choices = q.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            if (choices.getJSONArray(i).getInt(0) == id) return java.util.Optional.of(choices.getJSONArray(i).getString(1));
        }
        return java.util.Optional.empty();
    }

    private static boolean hasAnswer(JSONObject question, int answer) throws JSONException {
        JSONArray answers = question.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) if (answers.getJSONObject(i).getInt("id") == answer) return true;
        return false;
    }

    /** An assessment's questionnaire as the member left it, with its id and the date it was last submitted. */
    private JSONObject questionnaire(JSONObject m, String id) throws JSONException {
        JSONObject def = assessment(id), q = questions(def, answers(m, id)), last = lastSubmission(m, id);
        q.put("assessmentID", id).put("healthRisksSupported", def.getBoolean("healthRisksSupported")).put("showInfoButton", true);
        if (last != null) q.put("dateSubmitted", last.getString("dateSubmitted"));
        return q;
    }

    /** The questionnaire's sections with each question's saved answer (and the date it was saved). */
    private static JSONObject questions(JSONObject def, JSONObject answers) throws JSONException {
        JSONArray sections = new JSONArray(def.getJSONArray("sections").toString());
        for (int i = 0; i < sections.length(); i++) {
            JSONArray qs = sections.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) {
                JSONObject q = qs.getJSONObject(j);
                q.remove("points");
                JSONObject saved = answers.optJSONObject(q.getString("questionID"));
                if (saved != null) q.put("currentAnswer", saved.get("answers")).put("currentAnswerDate", saved.getString("date"));
            }
        }
        return new JSONObject().put("disclaimerText", def.getString("disclaimerText")).put("sections", sections)
                .put("partialAssessmentCompleted", answers.optBoolean("partial"));
    }

    /** A submission as History lists it, or with its answers as HTML for the detail screen. */
    private JSONObject submission(JSONObject sub, boolean detail) throws JSONException {
        JSONObject def = assessment(sub.getString("assessmentID")), answers = sub.getJSONObject("answers");
        int score = 0, max = 0;
        StringBuilder html = new StringBuilder();
        JSONArray sections = def.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray qs = sections.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) {
                JSONObject q = qs.getJSONObject(j), points = q.optJSONObject("points");
                JSONArray given = answers.optJSONArray(q.getString("questionID"));
                int best = 0;
                for (Iterator<String> k = points == null ? null : points.keys(); k != null && k.hasNext(); ) best = Math.max(best, points.getInt(k.next()));
                max += best;
                if (given == null) continue;
                StringBuilder shown = new StringBuilder();
                for (int a = 0; a < given.length(); a++) {
                    JSONObject ans = given.getJSONObject(a);
                    String text = ans.has("numberValue") ? choiceText(q, ans.getInt("numberValue")).orElse(ans.getString("numberValue"))
                            : q.getString("dataType").equals("date") ? LocalDate.parse(ans.getString("stringValue")).format(US) : ans.getString("stringValue");
                    shown.append(a > 0 ? ", " : "").append(text.replace("&", "&amp;").replace("<", "&lt;"));
                    if (points != null) score += points.optInt(ans.has("numberValue") ? ans.getString("numberValue") : "other");
                }
                html.append("<p><b>").append(q.getString("questionText")).append("</b><br>").append(shown).append("</p>");
            }
        }
        JSONObject out = new JSONObject().put("assessmentSubmissionID", sub.getString("assessmentSubmissionID"))
                .put("name", def.getString("name")).put("dateSubmitted", sub.getString("dateSubmitted"))
                .put("primaryScoreName", def.getString("scoreName")).put("primaryScoreString", score + " of " + max);
        return detail ? out.put("text", html + def.getString("resultHTML")) : out;
    }
}
