// Stand-in for the backend's calls of the app's challenges, activity tracker and tracker apps (see StandInServer); its data is activity.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's steps by day ("days": date -> steps), the steps the linked tracker holds and has not synced
 * ("tracker": date -> steps) and the state of each external app ("apps": appID -> linkStatus, callbackURI) are
 * kept in activity.json's member entry. The race's miles, the leaders and the activity plan's level are worked
 * out from the steps (2,000 steps a mile).
 */
class ActivityCalls implements PageCalls.Family {
    /**
     * Race miles and the leaders' texts divide steps by this, so 5,000 steps in the race give 2.5
     * mi.
     */
    private static final double STEPS_PER_MILE = 2000;
    /**
     * These are the values of an app's linkStatus. Only LINKED counts for linkedApp, and PENDING
     * marks a link still waiting for authorizeExternalApp.
     */
    private static final String LINKED = "linked", NOT_LINKED = "notLinked", PENDING = "pending";
    /**
     * data is the parsed activity.json, which entries, syncs and links change in place; challenge
     * is its challenge entry.
     */
    private final JSONObject data, challenge;

    /**
     * Turns each member's steps and trackerSteps arrays into date-keyed objects with index 0 as
     * today, so the file's figures end on the day this object is built: [8000, 6500] becomes today
     * 8000 and yesterday 6500. The dates are fixed here, while the calls read LocalDate.now() each
     * time.
     */
    ActivityCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "activity.json");
        challenge = data.getJSONObject("challenge");
        LocalDate today = LocalDate.now();
        JSONObject members = data.getJSONObject("members");
        for (Iterator<String> k = members.keys(); k.hasNext(); ) {
            JSONObject m = members.getJSONObject(k.next());
            m.put("days", byDate(m.getJSONArray("steps"), today)).put("tracker", byDate(m.getJSONArray("trackerSteps"), today));
        }
    }

    private static JSONObject byDate(JSONArray steps, LocalDate today) throws JSONException {
        JSONObject days = new JSONObject();
        for (int i = 0; i < steps.length(); i++) days.put(today.minusDays(i).toString(), steps.getInt(i));
        return days;
    }

    /**
     * Answers the nine calls listed below and any getActivityChart/ path; any other name gives
     * null. A member with no entry in activity.json gets notEligible for every listed call, while
     * the chart checks for a missing member itself.
     */
    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        JSONObject m = data.getJSONObject("members").optJSONObject(r.member.getString("username"));
        switch (name) {
            case "getUserChallengeRaceCombined":
            case "getActivityPlanSummaryCombined":
            case "getUserDailyActivityHistoryCombined":
            case "addUserActivity":
            case "syncActivityTracker":
            case "getExternalApps":
            case "linkExternalApp":
            case "unlinkExternalApp":
            case "authorizeExternalApp":
                break;
            default:
                return name.startsWith("getActivityChart/") ? chart(m, name) : null;
        }
        if (m == null) return fail("notEligible", "Activity tracking is not part of your plan.");
        switch (name) {
            case "getUserChallengeRaceCombined": return race(m, r);
            case "getActivityPlanSummaryCombined": return planSummary(m, r);
            case "getUserDailyActivityHistoryCombined": return history(m, r);
            case "addUserActivity": return addActivity(m, r);
            case "syncActivityTracker": return sync(m);
            case "getExternalApps": return externalApps(m, r);
            case "unlinkExternalApp": return unlink(m, r);
            case "authorizeExternalApp": return authorize(m, r);
            // Only linkExternalApp reaches this default.
            default: return link(m, r);
        }
    }

    // Challenge race

    private JSONObject race(JSONObject m, StandInServer.Req r) throws JSONException {
        // The leaders list length must be a positive number, otherwise count throws
        // IllegalArgumentException.
        int leaders = count(r, "leaderListLength");
        count(r, "userListLength");
        // The race runs from start to end inclusive. With startDaysAgo 10 and lengthDays 7 it
        // began ten days ago and ended four days ago, so it has ended; with graceDays 5 it is
        // still in its grace period.
        LocalDate today = LocalDate.now(), start = today.minusDays(challenge.getInt("startDaysAgo"));
        LocalDate end = start.plusDays(challenge.getInt("lengthDays") - 1);
        boolean ended = today.isAfter(end), eligible = m.optBoolean("inChallenge");
        JSONObject summary = new JSONObject().put("name", challenge.getString("name")).put("isEnded", ended)
                .put("startDate", start + " 00:00:00").put("isGracePeriod", ended && !today.isAfter(end.plusDays(challenge.getInt("graceDays"))));
        if (ended) summary.put("raceEndedDate", end.toString());
        JSONObject d = new JSONObject().put("eligible", eligible)
                .put("ineligibilityMessage", eligible ? "" : challenge.getString("ineligibilityMessage"))
                .put("activityEntryExplanationText", challenge.getString("activityEntryExplanationText")).put("summary", summary);

        List<JSONObject> racers = new ArrayList<>();
        JSONArray all = challenge.getJSONArray("racers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject racer = all.getJSONObject(i);
            // Racers from the file move at a fixed pace. before counts the whole days since the
            // start, or the race's full length once it has ended, so three days in at 2 miles a
            // day with 1.5 today gives 7.5 overall. The week counts at most six earlier days plus
            // today.
            long before = Math.max(0, ChronoUnit.DAYS.between(start, ended ? end.plusDays(1) : today));
            double todayMiles = ended ? 0 : racer.getDouble("todayMiles");
            racers.add(new JSONObject().put("name", racer.getString("name")).put("overall", racer.getDouble("milesPerDay") * before + todayMiles)
                    .put("today", todayMiles).put("thisWeek", racer.getDouble("milesPerDay") * Math.min(6, before) + todayMiles));
        }
        // The member's total counts only days from the start through today, and never past the
        // end.
        double total = miles(m, start, end, start, today);
        JSONObject me = null;
        // An ineligible member is left out of the racers, so they get no position on the map.
        if (eligible) {
            me = new JSONObject().put("name", r.member.getString("firstName") + " " + r.member.getString("lastName"))
                    .put("isCurrentUser", true).put("overall", total).put("today", miles(m, start, end, today, today))
                    .put("thisWeek", miles(m, start, end, today.minusDays(6), today));
            racers.add(me);
        }

        JSONArray milestones = challenge.getJSONArray("milestones"), stops = new JSONArray(), positions = new JSONArray();
        // For milestones listed in rising miles, reached ends as the index of the last milestone
        // the member's total meets. It stays 0 when none is met, and always for ineligible
        // members.
        int reached = 0;
        for (int i = 0; i < milestones.length(); i++) {
            JSONObject s = milestones.getJSONObject(i);
            boolean done = eligible && total >= s.getDouble("miles");
            if (done) reached = i;
            stops.put(new JSONObject().put("name", s.getString("name")).put("isCompleted", done)
                    .put("latitude", s.getDouble("latitude")).put("longitude", s.getDouble("longitude")));
        }
        for (JSONObject racer : racers) {
            double[] at = position(milestones, racer.getDouble("overall"));
            positions.put(new JSONObject().put("name", racer.getString("name")).put("isCurrentUser", racer.optBoolean("isCurrentUser"))
                    .put("milesText", miles(racer.getDouble("overall"))).put("latitude", at[0]).put("longitude", at[1]));
        }
        summary.put("map", new JSONObject().put("milestones", stops).put("participants", positions));
        // Without eligibility the answer stops here, with no progress and no leaders.
        if (!eligible) return ok(d);

        // With milestones at 0, 10 and 25 miles and a total of 12, reached is 1, so 2.0 miles are
        // done and 13.0 are left in the leg towards the third milestone. Past the last milestone,
        // done and left are 0 and the next name is the last milestone's.
        boolean finished = reached == milestones.length() - 1;
        double legStart = milestones.getJSONObject(reached).getDouble("miles");
        double legEnd = finished ? legStart : milestones.getJSONObject(reached + 1).getDouble("miles");
        double done = finished ? 0 : total - legStart, left = finished ? 0 : legEnd - total;
        // me is set here, since every eligible member gets one.
        d.put("progress", new JSONObject().put("milesCompletedInLegText", number(done)).put("milesCompletedInLeg", number(done))
                .put("milesRemainingInLegText", number(left)).put("milesRemainingInLeg", number(left))
                .put("nextMilestoneName", milestones.getJSONObject(finished ? reached : reached + 1).getString("name"))
                .put("userMilesTotalText", miles(total)).put("userMilesTodayText", miles(me.getDouble("today")))
                .put("userMilesThisWeekText", miles(me.getDouble("thisWeek"))).put("hasLinkedActivityTracker", linkedApp(m) != null));
        JSONObject board = new JSONObject();
        // Each board sorts the same racers by its own figure, so a member can rank differently
        // today, this week and overall.
        for (String list : new String[]{"today", "thisWeek", "overall"}) board.put(list, new JSONObject().put("topMiles", leaders(racers, list, leaders)));
        return ok(d.put("leaders", board));
    }

    /** The first rows of the list by miles; a member below them follows an ellipsis row. */
    private static JSONArray leaders(List<JSONObject> racers, String list, int length) throws JSONException {
        // With length 3 and the member fifth, the rows are ranks 1 to 3, then an ellipsis row,
        // then the member with rank 5; other racers below the cut are dropped. The sort is stable,
        // so on equal miles the member, who is added last, ranks after the racers from the file.
        List<JSONObject> sorted = new ArrayList<>(racers);
        sorted.sort((a, b) -> Double.compare(b.optDouble(list), a.optDouble(list)));
        JSONArray rows = new JSONArray();
        for (int i = 0; i < sorted.size(); i++) {
            JSONObject racer = sorted.get(i);
            if (i >= length && !racer.optBoolean("isCurrentUser")) continue;
            if (i >= length) rows.put(new JSONObject().put("name", "..."));
            rows.put(new JSONObject().put("name", racer.getString("name")).put("isCurrentUser", racer.optBoolean("isCurrentUser"))
                    .put("rank", String.valueOf(i + 1)).put("milesText", miles(racer.getDouble(list))));
        }
        return rows;
    }

    /** Where a racer with these miles is on the route: between the two milestones around them. */
    private static double[] position(JSONArray milestones, double miles) throws JSONException {
        // Interpolates linearly between the milestones on either side of the miles, taking the
        // milestones in rising order: at 15 miles between stops at 10 and 20, f is 0.5 and the
        // point is halfway. At or past the last milestone, or when there is only one, the last
        // milestone's coordinates are returned.
        JSONObject last = milestones.getJSONObject(milestones.length() - 1);
        for (int i = 1; i < milestones.length(); i++) {
            JSONObject a = milestones.getJSONObject(i - 1), b = milestones.getJSONObject(i);
            if (miles < b.getDouble("miles")) {
                double f = (miles - a.getDouble("miles")) / (b.getDouble("miles") - a.getDouble("miles"));
                return new double[]{a.getDouble("latitude") + f * (b.getDouble("latitude") - a.getDouble("latitude")),
                        a.getDouble("longitude") + f * (b.getDouble("longitude") - a.getDouble("longitude"))};
            }
        }
        return new double[]{last.getDouble("latitude"), last.getDouble("longitude")};
    }

    /** The member's miles on the days from..to that fall within the race. */
    private static double miles(JSONObject m, LocalDate start, LocalDate end, LocalDate from, LocalDate to) throws JSONException {
        // Days missing from days count as 0 steps. from is raised to the start, and the loop stops
        // at to or at the end, whichever comes first, so a window wholly outside the race gives 0.
        double steps = 0;
        for (LocalDate day = from.isBefore(start) ? start : from; !day.isAfter(to) && !day.isAfter(end); day = day.plusDays(1)) {
            steps += m.getJSONObject("days").optInt(day.toString());
        }
        return steps / STEPS_PER_MILE;
    }

    // Activity tracker

    private JSONObject planSummary(JSONObject m, StandInServer.Req r) throws JSONException {
        // A linked tracker turns off manual entry whatever the member's setting, which matches the
        // check in addUserActivity.
        boolean linked = linkedApp(m) != null;
        JSONObject d = new JSONObject().put("infoURL", r.origin + "/api/v3/getInfoContent/Activity%20Tracker/")
                .put("hasLinkedAccount", linked).put("allowsManualActivityEntry", m.getBoolean("allowsManualActivityEntry") && !linked)
                .put("numberOfPastDaysAllowed", m.getString("numberOfPastDaysAllowed"))
                .put("activityEntryExplanationText", m.getString("activityEntryExplanationText"));
        LocalDate today = LocalDate.now();
        // The benefit-year total is priorSteps plus every stored day, including days before the
        // race, entered activity and synced tracker steps.
        int total = m.getInt("priorSteps");
        for (Iterator<String> k = m.getJSONObject("days").keys(); k.hasNext(); ) total += m.getJSONObject("days").getInt(k.next());
        JSONArray levels = data.getJSONObject("plan").getJSONArray("levels");
        // reached -1 means no level is met yet. The loop keeps the last level met; earned adds up
        // the rewards of the levels met, and all adds up every level's reward.
        int reached = -1;
        long earned = 0, all = 0;
        for (int i = 0; i < levels.length(); i++) {
            all += levels.getJSONObject(i).getLong("reward");
            if (total >= levels.getJSONObject(i).getInt("steps")) {
                reached = i;
                earned += levels.getJSONObject(i).getLong("reward");
            }
        }
        boolean maxed = reached == levels.length() - 1;
        // current is the next level to reach, or the last one once maxed. With levels at 50,000,
        // 100,000 and 150,000 steps and a total of 120,000, current is the third level, with
        // 20,000 steps in it and 30,000 to go.
        JSONObject current = levels.getJSONObject(maxed ? reached : reached + 1);
        int floor = reached < 0 ? 0 : levels.getJSONObject(reached).getInt("steps");
        d.put("activityPlanSummary", new JSONObject().put("hasActivityPlan", m.getBoolean("hasActivityPlan"))
                .put("currentLevel", current.getString("level")).put("currentLevelName", current.getString("name"))
                .put("completedLevelName", reached < 0 ? "None" : levels.getJSONObject(reached).getString("name"))
                .put("summaryChartURL", r.origin + "/api/v3/getActivityChart/")
                .put("stepsToday", m.getJSONObject("days").optInt(today.toString())).put("stepsThisBenefitYear", total)
                .put("stepsInCurrentLevel", maxed ? 0 : total - floor).put("stepsToNextLevel", maxed ? 0 : current.getInt("steps") - total)
                .put("earnedReward", earned).put("totalReward", all).put("maxedOut", maxed)
                .put("daysRemaining", String.valueOf(data.getJSONObject("plan").getInt("benefitYearDaysLeft"))));
        return ok(d);
    }

    /** The summary chart's figures (the app's web view appends width/height/page/size to the URL). */
    private JSONObject chart(JSONObject m, String name) throws JSONException {
        // A name like getActivityChart/320/240/1/10 splits into five parts, giving width 320 and
        // height 240; fewer parts, or no member entry, give invalidParameter. The steps cover the
        // last seven days, oldest first.
        String[] size = name.split("/");
        if (m == null || size.length < 5) return fail("invalidParameter", "Chart not found.");
        JSONArray steps = new JSONArray();
        LocalDate today = LocalDate.now();
        for (int i = 6; i >= 0; i--) {
            steps.put(new JSONObject().put("date", today.minusDays(i).toString()).put("steps", m.getJSONObject("days").optInt(today.minusDays(i).toString())));
        }
        return ok(new JSONObject().put("width", size[1]).put("height", size[2]).put("dailySteps", steps)
                .put("levels", data.getJSONObject("plan").getJSONArray("levels")));
    }

    /**
     * Lists each day from today back to startDate, newest first. Days with no entry have no steps
     * key rather than 0, and a startDate after today gives an empty list.
     */
    private JSONObject history(JSONObject m, StandInServer.Req r) throws JSONException {
        LocalDate from = date(need(r, "startDate")), today = LocalDate.now();
        JSONArray days = new JSONArray();
        for (LocalDate day = today; !day.isBefore(from); day = day.minusDays(1)) {
            JSONObject row = new JSONObject().put("date", day.toString());
            if (m.getJSONObject("days").has(day.toString())) row.put("steps", m.getJSONObject("days").getInt(day.toString()));
            days.put(row);
        }
        return ok(new JSONObject().put("infoURL", r.origin + "/api/v3/getInfoContent/Activity%20Tracker/").put("userDailyActivityHistory", days));
    }

    /** A walk or run the member enters: its minutes become steps of that day, for the tracker and the race. */
    private JSONObject addActivity(JSONObject m, StandInServer.Req r) throws JSONException {
        // The checks run in this order: known activity, minutes in range, date not in the future,
        // date within the allowed past days, no linked tracker, manual entry allowed. The first
        // check to fail decides the message.
        JSONObject rules = data.getJSONObject("activityEntry");
        String activity = need(r, "activity");
        if (!rules.getJSONObject("stepsPerMinute").has(activity)) return fail("invalidParameter", "Choose walking or running.");
        double minutes;
        try {
            minutes = Double.parseDouble(need(r, "duration"));
        } catch (NumberFormatException e) {
            // A duration that isn't a number becomes -1, so the range check below rejects it.
            minutes = -1;
        }
        // This is written as a negation so that NaN, which fails every comparison, is rejected
        // too.
        if (!(minutes >= 1 && minutes <= rules.getInt("maxMinutes"))) {
            return fail("invalidParameter", "Enter the minutes of the activity, from 1 to " + rules.getInt("maxMinutes") + ".");
        }
        LocalDate day = date(need(r, "date")), today = LocalDate.now();
        if (day.isAfter(today)) return fail("invalidParameter", "The date cannot be in the future.");
        String past = m.getString("numberOfPastDaysAllowed");
        // An empty numberOfPastDaysAllowed sets no limit. With 7, seven days ago is still allowed
        // and eight days ago is refused.
        if (!past.isEmpty() && day.isBefore(today.minusDays(Integer.parseInt(past)))) {
            return fail("invalidParameter", "Activity can be entered for the last " + past + " days only.");
        }
        if (linkedApp(m) != null) return fail("notAllowed", "Your steps come from your linked tracker app.");
        if (!m.getBoolean("allowsManualActivityEntry")) return fail("notAllowed", "Entering activity is not part of your plan.");
        // Multiplies the minutes by the activity's steps per minute and rounds: 30 minutes at 160
        // a minute add 4,800 steps to that day's total.
        int steps = (int) Math.round(minutes * rules.getJSONObject("stepsPerMinute").getInt(activity));
        JSONObject days = m.getJSONObject("days");
        days.put(day.toString(), days.optInt(day.toString()) + steps);
        return ok(new JSONObject().put("steps", steps));
    }

    /** Brings the steps the linked tracker holds into the member's days; they are synced once. */
    private JSONObject sync(JSONObject m) throws JSONException {
        // A pending link is not enough; only a linked app allows syncing.
        if (linkedApp(m) == null) return fail("noLinkedTracker", "Link an activity tracker app before syncing.");
        JSONObject tracker = m.getJSONObject("tracker"), days = m.getJSONObject("days");
        int synced = 0;
        for (Iterator<String> k = tracker.keys(); k.hasNext(); ) {
            String day = k.next();
            days.put(day, days.optInt(day) + tracker.getInt(day));
            synced += tracker.getInt(day);
        }
        // The tracker is emptied after copying, so a second sync reports 0 steps synced.
        m.put("tracker", new JSONObject());
        return ok(new JSONObject().put("stepsSynced", synced));
    }

    // External (tracker) apps

    private JSONObject externalApps(JSONObject m, StandInServer.Req r) throws JSONException {
        // Lists every app in externalApps. An app the member has no state for shows notLinked, and
        // a pending link shows pending.
        JSONArray list = new JSONArray();
        JSONObject apps = data.getJSONObject("externalApps");
        for (Iterator<String> k = apps.keys(); k.hasNext(); ) {
            String id = k.next();
            JSONObject state = m.getJSONObject("apps").optJSONObject(id);
            list.put(new JSONObject().put("appID", id).put("name", apps.getJSONObject(id).getString("name"))
                    .put("linkStatus", state == null ? NOT_LINKED : state.getString("linkStatus"))
                    .put("linkErrorMessage", state == null ? "" : state.optString("linkErrorMessage")));
        }
        return ok(new JSONObject().put("infoURL", r.origin + "/api/v3/getInfoContent/Tracker%20Apps/")
                .put("userInstructions", data.getJSONObject("trackerApps").getString("userInstructions")).put("externalApps", list));
    }

    /**
     * Asks to link an app (from the tracker apps screen, or a page's client action): the link waits for the
     * member to allow it on the app's sign-in page (authorizeExternalApp), which sends them back to callbackURI.
     */
    private JSONObject link(JSONObject m, StandInServer.Req r) throws JSONException {
        // Asking for a different app while one is linked gives alreadyLinked. Asking again for the
        // linked app keeps it linked and marks relink; otherwise the app goes to pending. Either
        // way the app's earlier state is replaced. The mobile URI falls back to the web authorize
        // URL when the app has none.
        String id = need(r, "appID"), linked = linkedApp(m);
        JSONObject app = data.getJSONObject("externalApps").optJSONObject(id);
        if (app == null) return fail("invalidParameter", "This app can't be linked.");
        if (linked != null && !linked.equals(id)) return fail("alreadyLinked", "Please unlink the current account first.");
        m.getJSONObject("apps").put(id, new JSONObject().put("linkStatus", linked != null ? LINKED : PENDING)
                .put("callbackURI", need(r, "callbackURI")).put("relink", linked != null));
        String authorize = r.origin + "/content/authorize/?appID=" + id;
        return ok(new JSONObject().put("authorizationURI", authorize).put("mobileAuthorizationURI", app.optString("mobileAuthorizationURI", authorize)));
    }

    /**
     * The tracker app's sign-in page (played by whoever drives the stand-in) answers a pending link: allowed = true
     * links the app, false leaves it unlinked (a relinked app stays linked). The answer names where the browser
     * returns: the app's callbackURI.
     */
    private JSONObject authorize(JSONObject m, StandInServer.Req r) throws JSONException {
        // Only a state with a callbackURI has a link waiting. The state written below has none, so
        // a second answer for the same link fails with invalidParameter.
        JSONObject state = m.getJSONObject("apps").optJSONObject(need(r, "appID"));
        if (state == null || !state.has("callbackURI")) return fail("invalidParameter", "No link was asked for this app.");
        boolean allowed = Boolean.parseBoolean(need(r, "allowed"));
        String back = state.getString("callbackURI");
        m.getJSONObject("apps").put(r.p.get("appID"), allowed || state.optBoolean("relink") ? new JSONObject().put("linkStatus", LINKED)
                : new JSONObject().put("linkStatus", NOT_LINKED).put("linkErrorMessage", "Access was not allowed."));
        return ok(new JSONObject().put("redirectURI", back));
    }

    /**
     * Only the linked app can be unlinked, so a pending one is refused. Removing its state makes
     * getExternalApps show it as notLinked again.
     */
    private JSONObject unlink(JSONObject m, StandInServer.Req r) throws JSONException {
        String id = need(r, "appID");
        if (!id.equals(linkedApp(m))) return fail("invalidParameter", "This app is not linked.");
        m.getJSONObject("apps").remove(id);
        return ok(new JSONObject());
    }

    /**
     * Returns the first app, in key order, whose status is linked, or null if there is none;
     * pending and refused apps don't count.
     */
    private static String linkedApp(JSONObject m) throws JSONException {
        JSONObject apps = m.getJSONObject("apps");
        for (Iterator<String> k = apps.keys(); k.hasNext(); ) {
            String id = k.next();
            if (apps.getJSONObject(id).getString("linkStatus").equals(LINKED)) return id;
        }
        return null;
    }

    // Values

    private static int count(StandInServer.Req r, String name) {
        // A value that is not a number, or is 0 or less, becomes an IllegalArgumentException
        // naming the parameter.
        try {
            int n = Integer.parseInt(need(r, name));
            if (n > 0) return n;
        } catch (NumberFormatException e) {
            // below
        }
        throw new IllegalArgumentException(name + " must be a positive number.");
    }

    /**
     * Takes ISO year-month-day text; anything else becomes an IllegalArgumentException quoting the
     * text.
     */
    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("The date is not valid: " + text);
        }
    }

    /**
     * Formats with one decimal and a dot whatever the default locale, so 1.26 gives 1.3.
     */
    private static String number(double miles) {
        return String.format(Locale.US, "%.1f", miles);
    }

    /**
     * Adds the unit, so 2.5 gives 2.5 mi.
     */
    private static String miles(double miles) {
        return number(miles) + " mi";
    }
}
