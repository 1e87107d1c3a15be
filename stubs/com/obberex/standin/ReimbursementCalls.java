// Stand-in for the backend's calls of the app's reimbursements (see StandInServer); its data is reimbursements.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each member's plan years of reimbursements.json, with their periods and receipts, change in memory. A period is open
 * ("uploading", "pendingResubmission") until the member submits it; then it is history. A period's earned amount is
 * the sum of its receipts that were not rejected. Receipt images are kept here and served under an unguessable
 * address without a session, since the app's image loader sends no cookie.
 */
class ReimbursementCalls implements PageCalls.Family {
    private static final String IMAGES = "/api/v3/reimbursementReceiptImage/";
    /** image key -> image */
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final JSONObject data;
    private int lastID = 5000;

    ReimbursementCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "reimbursements.json");
        // The module's pages (61 summary, 62 available, 63 history) show help icons: the default theme with a whole "infoIcon".
        JSONObject themes = conf.getJSONObject("themes");
        for (String page : new String[]{"61", "62", "63"}) {
            themes.put(page, new JSONObject(themes.getJSONObject("default").toString()).put("infoIcon", data.getJSONObject("helpIcon")));
        }
        byte[] sample = Base64.getDecoder().decode(data.getString("receiptImage"));
        JSONObject members = data.getJSONObject("members");
        for (Iterator<String> k = members.keys(); k.hasNext(); ) {
            JSONArray years = members.getJSONObject(k.next()).getJSONArray("planYears");
            for (int y = 0; y < years.length(); y++) {
                JSONArray periods = years.getJSONObject(y).getJSONArray("periods");
                for (int p = 0; p < periods.length(); p++) {
                    JSONArray receipts = periods.getJSONObject(p).getJSONArray("receipts");
                    for (int i = 0; i < receipts.length(); i++) receipts.getJSONObject(i).put("image", keep(sample));
                }
            }
        }
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        switch (name) {
            case "getReimbursementPlanYears":
            case "submitReimbursementPeriod":
            case "deleteReimbursementReceipt":
            case "uploadReimbursementReceipt":
                break;
            default:
                return null;
        }
        JSONObject mine = data.getJSONObject("members").optJSONObject(r.member.getString("username"));
        if (mine == null) return fail("notEligible", "Reimbursements are not part of your plan.");
        JSONArray years = mine.getJSONArray("planYears");
        JSONObject d = new JSONObject();
        switch (name) {
            case "getReimbursementPlanYears":
                JSONArray out = new JSONArray();
                for (int i = 0; i < years.length(); i++) out.put(show(years.getJSONObject(i), r.origin));
                d.put("planYears", out);
                break;
            case "submitReimbursementPeriod":
                JSONObject period = find(years, "period", need(r, "id"));
                if (!open(period)) return fail("invalidParameter", "This period was already submitted.");
                if (!canSubmit(period)) return fail("invalidParameter", "Upload a receipt before you submit the period.");
                period.put("status", "submitted");
                JSONArray receipts = period.getJSONArray("receipts");
                for (int i = 0; i < receipts.length(); i++) {
                    JSONObject receipt = receipts.getJSONObject(i);
                    if (!"rejected".equals(receipt.getString("status"))) {
                        receipt.put("status", "submitted").put("statusText", "Submitted for review").put("updatedDate", LocalDate.now().toString());
                    }
                }
                break;
            case "deleteReimbursementReceipt":
                JSONObject gone = find(years, "receipt", need(r, "id"));
                JSONObject from = find(years, "period of", gone.getString("id"));
                if (!open(from)) return fail("invalidParameter", "Receipts of a submitted period cannot be deleted.");
                remove(from.getJSONArray("receipts"), gone);
                images.remove(gone.getString("image"));
                break;
            case "uploadReimbursementReceipt":
                return upload(years, r);
            default:
                return null;
        }
        return ok(d);
    }

    /** A new receipt ("id" 0) or a changed one, with a new image (multipart part "file") or that of a receipt ("imageID"). */
    private JSONObject upload(JSONArray years, StandInServer.Req r) throws JSONException {
        JSONObject period = find(years, "period", need(r, "periodID")), year = find(years, "plan year of", period.getString("id"));
        if (!open(period)) return fail("invalidParameter", "This period was already submitted.");
        String id = need(r, "id");
        JSONObject old = id.equals("0") ? null : find(years, "receipt", id);
        if (old != null && index(period.getJSONArray("receipts"), old) < 0) return fail("invalidParameter", "The receipt is not in this period.");
        JSONObject program = null;
        JSONArray programs = year.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            if (programs.getJSONObject(i).getString("id").equals(need(r, "reimbursableProgramID"))) program = programs.getJSONObject(i);
        }
        if (program == null) return fail("invalidParameter", "Choose a program of this plan year.");
        BigDecimal amount;
        try {
            amount = new BigDecimal(need(r, "amount"));
        } catch (NumberFormatException e) {
            return fail("invalidParameter", "The amount is not a number.");
        }
        BigDecimal available = new BigDecimal(total(period)).subtract(new BigDecimal(earned(period)));
        if (old != null && !"rejected".equals(old.getString("status"))) available = available.add(new BigDecimal(old.getString("amount")));
        if (amount.signum() <= 0 || amount.compareTo(available) > 0) {
            return fail("invalidParameter", "The amount must be more than $0 and at most $" + money(available) + ".");
        }
        LocalDate start, end = null, first = LocalDate.parse(period.getString("periodStartDate")), last = LocalDate.parse(period.getString("periodEndDate"));
        try {
            start = LocalDate.parse(need(r, "startDate"));
            if (r.p.containsKey("endDate")) end = LocalDate.parse(need(r, "endDate"));
        } catch (DateTimeParseException e) {
            return fail("invalidParameter", "Dates are written yyyy-MM-dd.");
        }
        if (start.isBefore(first) || start.isAfter(last) || end != null && (end.isBefore(start) || end.isAfter(last))) {
            return fail("invalidParameter", "The receipt's dates must be within the period.");
        }
        byte[] image;
        if (r.p.containsKey("imageID")) {
            image = images.get(find(years, "receipt", need(r, "imageID")).getString("image"));
        } else {
            image = r.p.containsKey("file") ? Base64.getDecoder().decode(r.p.get("file")) : null;
            if (image == null || StandInServer.imageType(image) == null) return fail("invalidParameter", "The receipt must be a JPEG or PNG photo.");
        }
        JSONObject receipt = old != null ? old : new JSONObject().put("id", String.valueOf(++lastID));
        if (old != null) images.remove(old.getString("image"));
        receipt.put("programID", program.getString("id")).put("amount", money(amount)).put("status", "uploaded").put("statusText", "Uploaded")
                .put("fileName", need(r, "fileName")).put("updatedDate", LocalDate.now().toString()).put("startDate", start.toString())
                .put("endDate", end == null ? "" : end.toString()).put("userNote", r.p.getOrDefault("userNote", ""))
                .put("adminNote", "").put("image", keep(image));
        if (old == null) period.getJSONArray("receipts").put(receipt);
        return ok(new JSONObject().put("receiptID", receipt.getString("id")));
    }

    /** A plan year as the app reads it: its summary, then its open periods and its history. */
    private static JSONObject show(JSONObject year, String origin) throws JSONException {
        JSONArray available = new JSONArray(), history = new JSONArray();
        BigDecimal earned = BigDecimal.ZERO;
        JSONArray periods = year.getJSONArray("periods");
        for (int i = 0; i < periods.length(); i++) {
            JSONObject p = periods.getJSONObject(i);
            earned = earned.add(new BigDecimal(earned(p)));
            JSONArray receipts = new JSONArray(), all = p.getJSONArray("receipts");
            for (int k = 0; k < all.length(); k++) {
                JSONObject receipt = new JSONObject(all.getJSONObject(k).toString());
                receipt.put("programName", program(year, receipt.getString("programID")))
                        .put("imageURL", origin + IMAGES + receipt.remove("image") + "/");
                receipts.put(receipt);
            }
            JSONObject shown = new JSONObject().put("id", p.getString("id")).put("periodStartDate", p.getString("periodStartDate"))
                    .put("periodEndDate", p.getString("periodEndDate")).put("earnedAmount", earned(p)).put("totalAmount", total(p))
                    .put("availableAmount", money(new BigDecimal(total(p)).subtract(new BigDecimal(earned(p)))))
                    .put("status", p.getString("status")).put("canSubmit", canSubmit(p)).put("receipts", receipts);
            (open(p) ? available : history).put(shown);
        }
        JSONObject summary = new JSONObject().put("planStartDate", year.getString("planStartDate")).put("planEndDate", year.getString("planEndDate"))
                .put("eligible", year.getBoolean("eligible")).put("ineligibilityMessage", year.getString("ineligibilityMessage"))
                .put("earnedAmount", money(earned)).put("totalAmount", year.getString("totalAmount"))
                .put("reimbursablePrograms", year.getJSONArray("programs"));
        return new JSONObject().put("planYearId", year.getString("planYearId")).put("priority", year.optBoolean("priority"))
                .put("reimbursementPlanSummary", summary).put("reimbursementsAvailable", available).put("reimbursementsHistory", history);
    }

    private static boolean open(JSONObject period) throws JSONException {
        String status = period.getString("status");
        return status.equals("uploading") || status.equals("pendingResubmission");
    }

    /** An open period with a receipt that is not rejected can be submitted. */
    private static boolean canSubmit(JSONObject period) throws JSONException {
        return open(period) && new BigDecimal(earned(period)).signum() > 0;
    }

    private static String earned(JSONObject period) throws JSONException {
        BigDecimal sum = BigDecimal.ZERO;
        JSONArray receipts = period.getJSONArray("receipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            if (!"rejected".equals(receipt.getString("status"))) sum = sum.add(new BigDecimal(receipt.getString("amount")));
        }
        return money(sum);
    }

    private static String total(JSONObject period) throws JSONException {
        return period.getString("totalAmount");
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String program(JSONObject year, String id) throws JSONException {
        JSONArray programs = year.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            if (programs.getJSONObject(i).getString("id").equals(id)) return programs.getJSONObject(i).getString("name");
        }
        return "";
    }

    /**
     * The member's plan year, period or receipt: "period" and "receipt" by their id, "plan year of" a period id,
     * "period of" a receipt id. Throws (an invalidParameter answer) when there is none.
     */
    private static JSONObject find(JSONArray years, String what, String id) throws JSONException {
        for (int y = 0; y < years.length(); y++) {
            JSONArray periods = years.getJSONObject(y).getJSONArray("periods");
            for (int p = 0; p < periods.length(); p++) {
                JSONObject period = periods.getJSONObject(p);
                if (period.getString("id").equals(id) && what.equals("period")) return period;
                if (period.getString("id").equals(id) && what.equals("plan year of")) return years.getJSONObject(y);
                JSONArray receipts = period.getJSONArray("receipts");
                for (int i = 0; i < receipts.length(); i++) {
                    if (!receipts.getJSONObject(i).getString("id").equals(id)) continue;
                    if (what.equals("receipt")) return receipts.getJSONObject(i);
                    if (what.equals("period of")) return period;
                }
            }
        }
        throw new IllegalArgumentException((what.startsWith("period") ? "Period" : "Receipt") + " not found.");
    }

    private static int index(JSONArray list, JSONObject item) {
        for (int i = 0; i < list.length(); i++) if (list.opt(i) == item) return i;
        return -1;
    }

    private static void remove(JSONArray list, JSONObject item) {
        int i = index(list, item);
        if (i >= 0) list.remove(i);
    }

    /** Keeps an image under a new key. */
    private static String keep(byte[] image) {
        String key = UUID.randomUUID().toString().replace("-", "");
        images.put(key, image);
        return key;
    }

    /** Answers a request for a receipt's image; false when the path is not one. */
    static boolean serveImage(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith(IMAGES)) return false;
        byte[] image = images.get(StandInServer.strip(path.substring(IMAGES.length())));
        StandInServer.sendFile(ex, image, image == null ? null : StandInServer.imageType(image));
        return true;
    }
}
