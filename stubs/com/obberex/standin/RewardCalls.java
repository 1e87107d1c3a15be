// Stand-in for the backend's calls of the app's incentives, points, earned rewards, store and raffles (see StandInServer); its data is rewards.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each member's rewards live in rewards.json "members": incentives and point activities with their completions, store
 * items and orders, raffles with the member's entries, and earned rewards (fulfillments). Completing an incentive,
 * buying an item or reaching a points level adds an earned reward; the store spends the points the member earned.
 */
class RewardCalls implements PageCalls.Family {
    private static final String CHARTS = "/rewards/chart/";
    /** chart token -> the member's rewards, so a chart page (loaded by a WebView) shows that member's points */
    private static final Map<String, JSONObject> charts = new ConcurrentHashMap<>();
    private final JSONObject data;
    private int lastID = 100;

    RewardCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "rewards.json");
        JSONObject info = data.getJSONObject("infoContent");
        for (Iterator<String> k = info.keys(); k.hasNext(); ) {
            String code = k.next();
            conf.getJSONObject("infoContent").put(code, info.getString(code));
        }
        dates(data.getJSONObject("members"));
        JSONObject themes = conf.getJSONObject("themes"), elements = data.getJSONObject("themeElements");
        for (int i = 0; i < data.getJSONArray("themePages").length(); i++) {
            JSONObject theme = new JSONObject(themes.getJSONObject("default").toString());
            for (Iterator<String> k = elements.keys(); k.hasNext(); ) {
                String element = k.next();
                theme.put(element, elements.get(element));
            }
            themes.put(data.getJSONArray("themePages").getString(i), theme);
        }
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        switch (name) {
            case "getPaymentsCombined": case "getPointsCombined": case "getUserRewardItem": case "setIncentiveCompleted":
            case "setIncentiveNotApplicable": case "getUserRewardFulfillments": case "getUserRewardFulfillmentDetail":
            case "setUserRewardFulfillmentDetail": case "getUserStoreDetail": case "getUserStorePurchaseHistory":
            case "getStoreItemDetail": case "purchaseStoreItem": case "getUserStorePurchaseDetail": case "getUserRaffles":
            case "getUserRaffleDetail":
                break;
            default:
                return null;
        }
        JSONObject m = data.getJSONObject("members").optJSONObject(r.member.getString("username")), d = new JSONObject();
        if (m == null) return fail("notEligible", "Rewards are not part of your plan.");
        switch (name) {
            case "getPaymentsCombined":
                return ok(payments(m));
            case "getPointsCombined":
                return ok(points(m, r));
            case "getUserRewardItem":
                JSONObject item = find(m, "itemID", need(r, "itemID"));
                if (item == null) return fail("invalidParameter", "This activity is not part of your program.");
                return ok(rewardItem(m, item));
            case "setIncentiveCompleted":
                return complete(m, r);
            case "setIncentiveNotApplicable":
                JSONObject na = find(m, "id", need(r, "id"));
                if (na == null) return fail("invalidParameter", "This activity is not part of your program.");
                if (!na.has("notApplicable") || done(na) > 0) return fail("invalidParameter", "This activity cannot be reported as not applicable.");
                String why = r.p.getOrDefault("notApplicableComments", "").trim();
                if (why.isEmpty() && na.getJSONObject("notApplicable").optBoolean("requiresComment")) {
                    return fail("invalidParameter", "Tell us why this activity does not apply to you.");
                }
                na.put("notApplicableComments", why).put("notApplicableDate", LocalDate.now().toString());
                break;
            case "getUserRewardFulfillments":
                JSONArray list = new JSONArray();
                for (JSONObject f : newest(m.getJSONArray("fulfillments"), "earnedDate")) {
                    list.put(new JSONObject().put("userRewardFulfillmentID", f.getString("userRewardFulfillmentID"))
                            .put("clientRewardID", f.getString("clientRewardID")).put("fulfilledRewardName", f.getString("fulfilledRewardName"))
                            .put("amountString", f.getString("amountString")).put("fulfillmentStatus", status(f))
                            .put("pendingDate", f.optString("pendingDate")).put("earnedDate", f.getString("earnedDate"))
                            .put("earnedFromText", f.getString("earnedFromText")));
                }
                return ok(list);
            case "getUserRewardFulfillmentDetail":
                JSONObject f = byId(m.getJSONArray("fulfillments"), "userRewardFulfillmentID", need(r, "userRewardFulfillmentID"));
                if (f == null) return fail("invalidParameter", "This reward was not found.");
                d = new JSONObject(f.toString()).put("status", status(f));
                if (f.has("userInputPrompt")) d.put("userInput", f.optString("userInput")).put("canSubmitUserInput", String.valueOf(canSubmit(f)));
                break;
            case "setUserRewardFulfillmentDetail":
                JSONObject input = byId(m.getJSONArray("fulfillments"), "userRewardFulfillmentID", need(r, "userRewardFulfillmentID"));
                if (input == null) return fail("invalidParameter", "This reward was not found.");
                if (!input.has("userInputPrompt") || !canSubmit(input)) return fail("invalidParameter", "This reward no longer takes your input.");
                String text = r.p.getOrDefault("userInput", "").trim();
                if (text.isEmpty()) return fail("invalidParameter", input.getString("userInputPrompt") + " is required.");
                input.put("userInput", text);
                break;
            case "getUserStoreDetail":
                JSONArray items = new JSONArray();
                for (int i = 0; i < m.getJSONArray("storeItems").length(); i++) {
                    JSONObject s = m.getJSONArray("storeItems").getJSONObject(i);
                    items.put(new JSONObject().put("storeItemID", s.getString("storeItemID")).put("name", s.getString("name"))
                            .put("priceString", priceString(s)));
                }
                d.put("welcomeMessage", "Welcome to the Rewards Store, " + r.member.getString("firstName") + "! Spend the points you earn.")
                        .put("balanceString", pts(balance(m))).put("totalEarnedString", pts(earned(m)))
                        .put("totalSpentString", pts(earned(m) - balance(m))).put("items", items);
                break;
            case "getUserStorePurchaseHistory":
                JSONArray orders = new JSONArray();
                for (JSONObject o : newest(m.getJSONArray("orders"), "purchasedDate")) {
                    orders.put(new JSONObject().put("id", o.getString("id")).put("storeItemName", o.getString("storeItemName"))
                            .put("totalCostString", pts(o.getInt("totalCost"))).put("orderStatus", o.getString("orderStatus"))
                            .put("purchasedDate", o.getString("purchasedDate")));
                }
                return ok(orders);
            case "getStoreItemDetail":
                JSONObject s = byId(m.getJSONArray("storeItems"), "storeItemID", need(r, "storeItemID"));
                if (s == null) return fail("invalidParameter", "This item is not in the store.");
                d.put("name", s.getString("name")).put("price", s.getInt("price")).put("priceString", priceString(s))
                        .put("balance", balance(m)).put("balanceString", pts(balance(m))).put("itemDescription", s.getString("itemDescription"))
                        .put("lastAvailableDate", s.getString("lastAvailableDate")).put("userCanEnterAmount", s.optBoolean("userCanEnterAmount"));
                if (s.has("inventoryCount")) d.put("inventoryCount", s.getInt("inventoryCount"));
                if (s.has("userInputPrompt")) d.put("userInputPrompt", s.getString("userInputPrompt")).put("userInput", "");
                break;
            case "purchaseStoreItem":
                return purchase(m, r);
            case "getUserStorePurchaseDetail":
                JSONObject o = byId(m.getJSONArray("orders"), "id", need(r, "userPurchaseID"));
                if (o == null) return fail("invalidParameter", "This order was not found.");
                JSONObject bought = byId(m.getJSONArray("storeItems"), "storeItemID", o.getString("storeItemID"));
                d.put("orderReference", o.getString("orderReference")).put("storeItemName", o.getString("storeItemName"))
                        .put("storeItemID", o.getString("storeItemID")).put("purchasedDate", o.getString("purchasedDate"))
                        .put("quantity", o.getString("quantity")).put("totalCostString", pts(o.getInt("totalCost")))
                        .put("orderStatus", o.getString("orderStatus")).put("userRewardFulfillmentID", o.optString("userRewardFulfillmentID"));
                if (bought != null && bought.optBoolean("userCanEnterAmount")) d.put("userCanEnterAmount", true).put("amountString", "$" + o.get("amount"));
                break;
            case "getUserRaffles":
                JSONArray raffles = new JSONArray();
                for (int i = 0; i < m.getJSONArray("raffles").length(); i++) {
                    JSONObject raffle = m.getJSONArray("raffles").getJSONObject(i);
                    raffles.put(new JSONObject().put("id", raffle.getString("id")).put("name", raffle.getString("name")).put("status", status(raffle, m))
                            .put("startDate", raffle.getString("startDate")).put("entryDeadline", raffle.getString("entryDeadline"))
                            .put("drawingDate", raffle.getString("drawingDate")));
                }
                return ok(raffles);
            case "getUserRaffleDetail":
                JSONObject raffle = byId(m.getJSONArray("raffles"), "id", need(r, "id"));
                if (raffle == null) return fail("invalidParameter", "This raffle was not found.");
                String state = status(raffle, m);
                d.put("name", raffle.getString("name")).put("description", raffle.getString("description")).put("status", state)
                        .put("startDate", raffle.getString("startDate")).put("entryDeadline", raffle.getString("entryDeadline") + " 00:00:00")
                        .put("drawingDate", raffle.getString("drawingDate")).put("entry", new JSONObject().put("numTickets", raffle.getInt("numTickets")))
                        .put("showTotalEntries", true).put("totalEntries", raffle.getInt("numTickets") + raffle.getInt("otherEntries"))
                        .put("showWinners", state.equals("final"));
                if (state.equals("final") && raffle.has("prizeFulfillmentID")) d.put("prize", new JSONObject().put("userRewardFulfillmentID", raffle.getString("prizeFulfillmentID")));
                break;
        }
        return ok(d);
    }

    /** Serves the points chart a WebView loads: pointChartURL + width/height/pageId/S|L/; false when the path is not one. */
    static boolean serveChart(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith(CHARTS)) return false;
        String[] parts = StandInServer.strip(path.substring(CHARTS.length())).split("/");
        JSONObject m = charts.get(parts[0]);
        String html = null;
        try {
            if (m != null && parts.length >= 3) html = chart(m, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException | JSONException e) {
            html = null;
        }
        byte[] b = (html == null ? "Not found" : html).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(html == null ? 404 : 200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
        return true;
    }

    /** Bars of the points earned in each of the last six months, as an SVG of the given size. */
    private static String chart(JSONObject m, int w, int h) throws JSONException {
        Map<String, Integer> months = new TreeMap<>();
        LocalDate now = LocalDate.now();
        for (int i = 5; i >= 0; i--) months.put(now.minusMonths(i).toString().substring(0, 7), 0);
        JSONArray all = m.getJSONArray("points");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            JSONArray c = p.getJSONArray("completions");
            for (int j = 0; j < c.length(); j++) months.computeIfPresent(c.getJSONObject(j).getString("date").substring(0, 7), (k, v) -> v + p.optInt("amount"));
        }
        int max = 1, x = 0, bar = Math.max(1, w / months.size());
        for (int v : months.values()) max = Math.max(max, v);
        StringBuilder svg = new StringBuilder("<html><body style=\"margin:0\"><svg width=\"" + w + "\" height=\"" + h + "\">");
        for (Map.Entry<String, Integer> e : months.entrySet()) {
            int bh = (h - 20) * e.getValue() / max;
            svg.append("<rect x=\"").append(x + 4).append("\" y=\"").append(h - 20 - bh).append("\" width=\"").append(bar - 8)
                    .append("\" height=\"").append(bh).append("\" fill=\"#1C5D99\"/><text x=\"").append(x + 4).append("\" y=\"").append(h - 4)
                    .append("\" font-size=\"11\">").append(e.getKey().substring(5)).append("</text>");
            x += bar;
        }
        return svg.append("</svg></body></html>").toString();
    }

    private JSONObject payments(JSONObject m) throws JSONException {
        int earned = 0, total = 0;
        JSONObject recommended = null;
        JSONArray available = new JSONArray(), completed = new JSONArray(), all = m.getJSONArray("incentives");
        for (int i = 0; i < all.length(); i++) {
            JSONObject in = all.getJSONObject(i);
            if (in.has("notApplicableDate")) continue;
            earned += done(in) * in.getInt("amount");
            total += in.getInt("limit") * in.getInt("amount");
            JSONObject row = new JSONObject().put("id", in.getInt("id")).put("itemID", in.getString("itemID")).put("name", in.getString("name"))
                    .put("frequencyText", in.getString("frequencyText"));
            if (done(in) < in.getInt("limit")) {
                available.put(new JSONObject(row.toString()).put("paymentString", "$" + in.getInt("amount")));
                if (recommended == null && in.has("selfReportText")) recommended = new JSONObject(row.toString()).put("paymentString", "$" + in.getInt("amount"));
            }
            if (done(in) > 0) completed.put(new JSONObject(row.toString()).put("paymentString", "$" + done(in) * in.getInt("amount")));
        }
        JSONObject summary = new JSONObject().put("earnedReward", String.valueOf(earned)).put("totalReward", String.valueOf(total))
                .put("summaryDescription", "<p>You can earn up to $" + total + " this plan year.</p>");
        if (recommended != null) summary.put("recommendedRewardItem", recommended);
        return new JSONObject().put("paymentsSummary", summary)
                .put("paymentsAvailable", new JSONArray().put(new JSONObject().put("insuredName", m.getString("insuredName")).put("incentives", available)))
                .put("paymentsHistory", new JSONArray().put(new JSONObject().put("insuredName", m.getString("insuredName")).put("incentives", completed)));
    }

    private JSONObject points(JSONObject m, StandInServer.Req r) throws JSONException {
        int earned = earned(m);
        JSONArray levels = data.getJSONArray("levels");
        JSONObject level = level(earned), next = null;
        for (int i = 0; i < levels.length() && next == null; i++) {
            if (levels.getJSONObject(i).getInt("pointThreshold") > earned) next = levels.getJSONObject(i);
        }
        JSONObject summary = new JSONObject().put("pointsThisBenefitYear", earned)
                .put("currentLevelPoints", earned - level.getInt("pointThreshold")).put("completedLevel", level.getString("level"))
                .put("completedLevelName", level.getString("name")).put("maxedOut", next == null)
                .put("nextLevelPoints", next == null ? 0 : next.getInt("pointThreshold") - earned)
                .put("nextLevel", next == null ? "" : next.getString("level")).put("nextLevelName", next == null ? "" : next.getString("name"))
                .put("nextLevelRewardText", next == null ? "" : next.getString("paymentString"))
                .put("summaryDisplayText", next == null ? "You reached the top level." : "points to " + next.getString("name"))
                .put("summaryDescription", "<p>Reach " + (next == null ? "the top level" : next.getString("name")) + " to earn "
                        + (next == null ? "every reward" : next.getString("paymentString")) + ".</p>");
        JSONArray available = new JSONArray(), history = new JSONArray(), all = m.getJSONArray("points");
        JSONObject recommended = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            JSONArray c = p.getJSONArray("completions");
            for (int j = 0; j < c.length(); j++) {
                history.put(new JSONObject().put("id", p.getInt("id")).put("itemID", p.getString("itemID")).put("name", p.getString("name"))
                        .put("paymentString", "+" + p.getInt("amount")).put("dateCompleted", c.getJSONObject(j).getString("date")));
            }
            if (c.length() >= p.getInt("limit")) continue;
            JSONObject row = new JSONObject().put("id", p.getInt("id")).put("itemID", p.getString("itemID")).put("name", p.getString("name"))
                    .put("frequencyText", p.getString("frequencyText"));
            available.put(new JSONObject(row.toString()).put("paymentAmount", p.getInt("amount")));
            if (recommended == null && p.has("selfReportText")) recommended = row.put("paymentString", pts(p.getInt("amount")));
        }
        if (recommended != null) summary.put("recommendedRewardItem", recommended);
        JSONArray sorted = new JSONArray();
        for (JSONObject h : newest(history, "dateCompleted")) sorted.put(h);
        if (!m.has("chartToken")) m.put("chartToken", UUID.randomUUID().toString().replace("-", ""));
        charts.put(m.getString("chartToken"), m);
        return new JSONObject().put("pointsPlanSummary", summary).put("levels", levels)
                .put("pointsAvailable", new JSONArray().put(new JSONObject().put("insuredName", m.getString("insuredName")).put("incentives", available)))
                .put("pointsHistory", new JSONArray().put(new JSONObject().put("insuredName", m.getString("insuredName")).put("incentives", sorted)))
                .put("pointChartURL", r.origin + CHARTS + m.getString("chartToken") + "/");
    }

    /** The RewardItem the detail screen shows for an incentive or point activity. */
    private static JSONObject rewardItem(JSONObject m, JSONObject in) throws JSONException {
        boolean isPoints = contains(m.getJSONArray("points"), in), maxed = done(in) >= in.getInt("limit");
        JSONArray c = in.getJSONArray("completions");
        JSONObject last = null;
        for (int i = 0; i < c.length(); i++) if (last == null || c.getJSONObject(i).getString("date").compareTo(last.getString("date")) >= 0) last = c.getJSONObject(i);
        JSONObject item = new JSONObject().put("id", in.getString("id")).put("name", in.getString("name"))
                .put("paymentString", isPoints ? pts(in.getInt("amount")) : "$" + in.getInt("amount"))
                .put("statusCode", in.has("notApplicableDate") ? "N" : done(in) > 0 ? "C" : "A")
                .put("selfReportAllowed", in.has("selfReportText") && !in.has("notApplicableDate")).put("selfReportText", in.optString("selfReportText"))
                .put("maxedOut", maxed).put("maxedOutForPeriod", maxed).put("dateCompleted", last == null ? "" : last.getString("date"))
                .put("frequencyText", in.getString("frequencyText")).put("info", in.getString("info"))
                .put("notApplicableAllowed", in.has("notApplicable"));
        if (in.has("notApplicableDate")) item.put("statusText", "You reported this as not applicable.");
        else if (done(in) > 0) item.put("statusText", "Completed " + done(in) + " of " + in.getInt("limit") + " times.");
        if (in.has("notApplicable")) {
            item.put("notApplicableText", in.getJSONObject("notApplicable").getString("text"))
                    .put("notApplicableRequiresComment", in.getJSONObject("notApplicable").optBoolean("requiresComment"));
        }
        if (last != null && last.has("fulfillmentID")) item.put("userRewardFulfillmentID", last.getString("fulfillmentID"));
        return item;
    }

    /** Self-reports an activity: an incentive earns a reward to be paid, a point activity earns points (and a level's reward). */
    private JSONObject complete(JSONObject m, StandInServer.Req r) throws JSONException {
        JSONObject in = find(m, "id", need(r, "id"));
        if (in == null) return fail("invalidParameter", "This activity is not part of your program.");
        if (!in.has("selfReportText") || in.has("notApplicableDate")) return fail("invalidParameter", "This activity cannot be self-reported.");
        if (done(in) >= in.getInt("limit")) return fail("alreadyCompleted", "You have already earned every reward for this activity.");
        String comments = r.p.getOrDefault("insuredComments", "").trim();
        if (comments.isEmpty()) return fail("invalidParameter", in.getString("selfReportText"));
        LocalDate date;
        try {
            date = LocalDate.parse(need(r, "dateCompleted"));
        } catch (DateTimeParseException e) {
            return fail("invalidParameter", "The completion date is not a valid date.");
        }
        if (date.isAfter(LocalDate.now())) return fail("invalidParameter", "The completion date cannot be in the future.");
        JSONObject completion = new JSONObject().put("date", date.toString()).put("comments", comments);
        int before = earned(m), points = 0;
        if (contains(m.getJSONArray("points"), in)) {
            points = in.getInt("amount");
            in.getJSONArray("completions").put(completion);
            JSONObject reached = level(before + points);
            if (!reached.getString("level").equals(level(before).getString("level"))) {
                reward(m, reached.getString("paymentString"), reached.getString("paymentString").replace(".00", ""), "level-" + reached.getString("level"),
                        "Points: " + reached.getString("name") + " level", "Points/Summary");
            }
        } else {
            String amount = "$" + in.getInt("amount");
            completion.put("fulfillmentID", reward(m, amount + " HSA deposit", amount, "cr-" + in.getString("id"), in.getString("name"),
                    "WellnessIncentives/incentive-" + in.getString("itemID")).getString("userRewardFulfillmentID"));
            in.getJSONArray("completions").put(completion);
        }
        JSONObject res = ok(new JSONObject().put("item", rewardItem(m, in)));
        res.getJSONObject("extraData").put("unreportedPointChange", points);
        return res;
    }

    private JSONObject purchase(JSONObject m, StandInServer.Req r) throws JSONException {
        JSONObject s = byId(m.getJSONArray("storeItems"), "storeItemID", need(r, "storeItemID"));
        if (s == null) return fail("invalidParameter", "This item is not in the store.");
        if (LocalDate.parse(s.getString("lastAvailableDate")).isBefore(LocalDate.now())) return fail("orderFailed", s.getString("name") + " is no longer available.");
        int quantity;
        double amount;
        try {
            quantity = Integer.parseInt(need(r, "quantity"));
            amount = Double.parseDouble(need(r, "amount"));
        } catch (NumberFormatException e) {
            return fail("invalidParameter", "The quantity and amount must be numbers.");
        }
        boolean byAmount = s.optBoolean("userCanEnterAmount");
        if (quantity < 1 || byAmount && amount <= 0) return fail("orderFailed", "Enter an amount greater than zero.");
        int cost = (int) Math.ceil(byAmount ? amount * s.getInt("price") : quantity * s.getInt("price"));
        if (s.has("inventoryCount") && s.getInt("inventoryCount") < quantity) return fail("orderFailed", s.getString("name") + " is out of stock.");
        String input = r.p.getOrDefault("userInput", "").trim();
        if (s.has("userInputPrompt") && input.isEmpty()) return fail("orderFailed", s.getString("userInputPrompt") + " is required for this order.");
        JSONObject raffle = s.has("raffleID") ? byId(m.getJSONArray("raffles"), "id", s.getString("raffleID")) : null;
        if (raffle != null && !status(raffle, m).equals("active")) return fail("orderFailed", "Entries for " + raffle.getString("name") + " are closed.");
        int balance = balance(m);
        if (cost > balance) {
            return fail("orderFailed", "This order costs " + pts(cost) + " but your balance is " + pts(balance) + ".");
        }
        String id = "o-" + (++lastID);
        JSONObject order = new JSONObject().put("id", id).put("storeItemID", s.getString("storeItemID")).put("storeItemName", s.getString("name"))
                .put("quantity", quantity).put("amount", byAmount ? String.format(Locale.US, "%.2f", amount) : "1").put("totalCost", cost)
                .put("purchasedDate", LocalDate.now().toString()).put("orderReference", "MHC-" + (100000 + lastID));
        if (s.has("inventoryCount")) s.put("inventoryCount", s.getInt("inventoryCount") - quantity);
        if (raffle != null) {
            raffle.put("numTickets", raffle.getInt("numTickets") + quantity);
            order.put("orderStatus", "complete");
        } else {
            JSONObject f = reward(m, s.getString("name"), pts(cost), "store-" + s.getString("storeItemID"),
                    "Rewards Store order " + order.getString("orderReference"), "Store/order-" + id);
            if (s.has("userInputPrompt")) f.put("userInputPrompt", s.getString("userInputPrompt")).put("userInput", input);
            order.put("orderStatus", "pending").put("userRewardFulfillmentID", f.getString("userRewardFulfillmentID"));
        }
        m.getJSONArray("orders").put(order);
        return ok(new JSONObject().put("userPurchaseID", id));
    }

    /** Adds an earned reward, pending from today. */
    private JSONObject reward(JSONObject m, String name, String amount, String clientRewardID, String from, String link) throws JSONException {
        String today = LocalDate.now().toString();
        JSONObject f = new JSONObject().put("userRewardFulfillmentID", "f-" + (++lastID)).put("clientRewardID", clientRewardID)
                .put("fulfilledRewardName", name).put("amountString", amount).put("earnedDate", today).put("pendingDate", today)
                .put("earnedFromText", from).put("earnedFromLink", link)
                .put("fulfillmentDescription", "<p>We are processing your reward. It usually arrives within two weeks.</p>");
        m.getJSONArray("fulfillments").put(f);
        return f;
    }

    private static String status(JSONObject f) {
        return f.has("failedDate") ? "failed" : f.has("processedDate") ? "processed" : "pending";
    }

    private static boolean canSubmit(JSONObject f) {
        return !f.has("processedDate") && !f.has("failedDate");
    }

    /** A raffle's state from its dates: scheduled, active (taking entries), closed (awaiting the drawing) or final. */
    private static String status(JSONObject raffle, JSONObject m) throws JSONException {
        LocalDate today = LocalDate.now();
        if (today.isBefore(LocalDate.parse(raffle.getString("startDate")))) return "scheduled";
        if (!today.isAfter(LocalDate.parse(raffle.getString("entryDeadline")))) return "active";
        return today.isBefore(LocalDate.parse(raffle.getString("drawingDate"))) ? "closed" : "final";
    }

    private static int done(JSONObject in) throws JSONException {
        return in.getJSONArray("completions").length();
    }

    private static int earned(JSONObject m) throws JSONException {
        int sum = 0;
        JSONArray all = m.getJSONArray("points");
        for (int i = 0; i < all.length(); i++) sum += done(all.getJSONObject(i)) * all.getJSONObject(i).getInt("amount");
        return sum;
    }

    private static int balance(JSONObject m) throws JSONException {
        int spent = 0;
        JSONArray orders = m.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) spent += orders.getJSONObject(i).getInt("totalCost");
        return earned(m) - spent;
    }

    /** The highest level the points reach. */
    private JSONObject level(int points) throws JSONException {
        JSONArray levels = data.getJSONArray("levels");
        JSONObject reached = levels.getJSONObject(0);
        for (int i = 0; i < levels.length(); i++) if (levels.getJSONObject(i).getInt("pointThreshold") <= points) reached = levels.getJSONObject(i);
        return reached;
    }

    private static String pts(int points) {
        return String.format(Locale.US, "%,d points", points);
    }

    private static String priceString(JSONObject s) throws JSONException {
        return s.optBoolean("userCanEnterAmount") ? s.getInt("price") + " points per $1" : pts(s.getInt("price"));
    }

    /** The member's incentive or point activity whose field has this value. */
    private static JSONObject find(JSONObject m, String field, String value) throws JSONException {
        JSONObject in = byId(m.getJSONArray("incentives"), field, value);
        return in != null ? in : byId(m.getJSONArray("points"), field, value);
    }

    private static JSONObject byId(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString(field).equals(value)) return list.getJSONObject(i);
        return null;
    }

    private static boolean contains(JSONArray list, JSONObject o) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.get(i) == o) return true;
        return false;
    }

    /** The list's objects, the latest date first. */
    private static java.util.List<JSONObject> newest(JSONArray list, String dateKey) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i));
        out.sort((a, b) -> b.optString(dateKey).compareTo(a.optString(dateKey)));
        return out;
    }

    /** Turns the data's relative dates ("+N"/"-N" days) into yyyy-MM-dd. */
    private static void dates(Object node) throws JSONException {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) dates(((JSONArray) node).get(i));
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                Object v = o.get(key);
                if (v instanceof String && ((String) v).matches("[+-]\\d+")) {
                    o.put(key, LocalDate.now().plusDays(Long.parseLong(((String) v).replace("+", ""))).toString());
                } else {
                    dates(v);
                }
            }
        }
    }
}
