// Stand-in for the backend's calls of the app's plan documents, ID cards, HSA and deductibles, carrier accounts, help center and resources (see StandInServer); its data is benefits.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each member's plans, cards and accounts at HSA banks and carriers live in benefits.json's "members"; linking,
 * updating and removing an account changes the member's copy in memory. The files the app fetches (plan documents
 * and card PDFs, card images, charts, the help page) are held here and served under /benefits/.
 */
class BenefitCalls implements PageCalls.Family {
    static final String FILES = "/benefits/";
    /** file name (after FILES) -> bytes; shared by every server in the JVM, as its content is the same */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Set<String> CALLS = new HashSet<>(Arrays.asList("getPlanDocuments", "getMemberList", "getMemberCardDetails",
            "getUserDeductibleAndHSACombined", "getExternalAccounts", "getTermsAndConditions", "linkAccount", "provideAccountInformationNeeded",
            "deleteAccount", "getHelpCenterURL", "getResource"));
    private final JSONObject data;
    private int lastUserAccountID = 9500;

    BenefitCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "benefits.json");
        JSONObject images = data.getJSONObject("images"), info = data.getJSONObject("info"), members = data.getJSONObject("members");
        for (Iterator<String> k = images.keys(); k.hasNext(); ) {
            String key = k.next();
            files.put("img/" + key + ".png", Base64.getDecoder().decode(images.getString(key)));
        }
        for (Iterator<String> k = info.keys(); k.hasNext(); ) {
            String key = k.next();
            files.put("info/" + key, html(info.getString(key)));
        }
        StringBuilder help = new StringBuilder(data.getString("help")).append("<h3>Resources</h3><ul>");
        JSONObject resources = data.getJSONObject("resources");
        for (Iterator<String> k = resources.keys(); k.hasNext(); ) {
            String id = k.next();
            help.append("<li><a href=\"com.obberex://resources/resource-").append(id).append("\">")
                    .append(resources.getJSONObject(id).getString("name")).append("</a></li>");
        }
        files.put("help", html(help.append("</ul>").toString()));
        for (Iterator<String> k = members.keys(); k.hasNext(); ) {
            String user = k.next();
            JSONObject m = members.getJSONObject(user);
            JSONArray plans = m.getJSONArray("plans"), cards = m.getJSONArray("cards");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                JSONArray docs = plan.optJSONArray("documents");
                for (int j = 0; docs != null && j < docs.length(); j++) {
                    JSONObject doc = docs.getJSONObject(j);
                    files.put("doc/" + doc.getString("id") + ".pdf", pdf(doc.getString("title"), plan.getString("fullName"), "Plan documents for " + user));
                }
            }
            for (int i = 0; i < cards.length(); i++) {
                JSONObject set = cards.getJSONObject(i);
                for (String kind : new String[]{"medicalCard", "dentalCard", "visionCard"}) {
                    JSONObject card = set.optJSONObject(kind);
                    if (card != null) files.put(cardFile(set, card), pdf(card.getString("carrierName") + " ID card",
                            card.getString("planName"), "Member: " + set.getString("insuredName"), card.getString("groupNumberLabel") + " " + card.getString("groupNumber")));
                }
            }
            for (Iterator<String> a = m.getJSONObject("accounts").keys(); a.hasNext(); ) {
                String id = a.next();
                JSONObject ded = m.getJSONObject("accounts").getJSONObject(id).optJSONObject("deductibles");
                JSONArray networks = ded == null ? new JSONArray() : ded.getJSONArray("networks");
                for (int i = 0; i < networks.length(); i++) files.put(chart(user, id, networks.getJSONObject(i)), chartPage(networks.getJSONObject(i)));
            }
        }
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        if (!CALLS.contains(name)) return null;
        JSONObject m = member(r), d = new JSONObject(), account;
        switch (name) {
            case "getPlanDocuments":
                JSONArray plans = new JSONArray(m.getJSONArray("plans").toString());
                for (int i = 0; i < plans.length(); i++) {
                    JSONArray docs = plans.getJSONObject(i).optJSONArray("documents");
                    for (int j = 0; docs != null && j < docs.length(); j++) {
                        JSONObject doc = docs.getJSONObject(j);
                        doc.put("documentURL", r.origin + FILES + "doc/" + doc.remove("id") + ".pdf");
                    }
                    plans.getJSONObject(i).put("logoURL", r.origin + FILES + "img/logo.png");
                }
                return ok(plans);
            case "getMemberList":
                JSONArray sets = m.getJSONArray("cards"), userCards = new JSONArray();
                for (int i = 0; i < sets.length(); i++) {
                    JSONObject set = sets.getJSONObject(i), out = new JSONObject().put("insuredName", set.getString("insuredName"));
                    for (String kind : new String[]{"medicalCard", "dentalCard", "visionCard"}) {
                        if (set.has(kind)) out.put(kind, card(m, set, set.getJSONObject(kind), r));
                    }
                    userCards.put(out);
                }
                d.put("infoURL", r.origin + FILES + "info/IDCards").put("userCards", userCards);
                break;
            case "getMemberCardDetails":
                JSONObject found = null, set = null;
                for (int i = 0; i < m.getJSONArray("cards").length() && found == null; i++) {
                    set = m.getJSONArray("cards").getJSONObject(i);
                    for (String kind : new String[]{"medicalCard", "dentalCard", "visionCard"}) {
                        JSONObject c = set.optJSONObject(kind);
                        if (c != null && set.getString("userId").equals(need(r, "userId")) && c.getString("planId").equals(need(r, "planId"))) found = c;
                    }
                }
                if (found == null) return fail("invalidParameter", "This ID card was not found.");
                if (found.optBoolean("autoRetrieved")) {
                    d.put("isAutoRetrieved", true).put("downloadURL", r.origin + FILES + cardFile(set, found))
                            .put("idCardFrontFaceURL", r.origin + FILES + "img/front.png").put("idCardBackFaceURL", r.origin + FILES + "img/back.png");
                } else {
                    d = card(m, set, found, r);
                }
                d.put("insuredName", set.getString("insuredName"));
                break;
            case "getUserDeductibleAndHSACombined":
                JSONArray carriers = new JSONArray(), hsas = new JSONArray();
                boolean linked = false;
                for (int i = 0; i < data.getJSONArray("accounts").length(); i++) {
                    JSONObject offered = data.getJSONArray("accounts").getJSONObject(i), mine = m.getJSONObject("accounts").optJSONObject(offered.getString("accountID"));
                    if (mine == null || !isLinked(mine)) continue;
                    linked = true;
                    if (mine.has("deductibles")) {
                        JSONObject carrier = new JSONObject(mine.getJSONObject("deductibles").toString()).put("name", offered.getString("name"))
                                .put("linkStatus", mine.getString("linkStatus")).put("linkErrorMessage", mine.optString("linkErrorMessage"));
                        JSONArray networks = carrier.getJSONArray("networks");
                        for (int j = 0; j < networks.length(); j++) {
                            String url = r.origin + FILES + chart(r.member.getString("username"), offered.getString("accountID"), networks.getJSONObject(j)) + "/";
                            networks.getJSONObject(j).put("vChartURL", url).put("hChartURL", url);
                        }
                        carriers.put(carrier);
                    }
                    if (mine.has("hsa")) {
                        hsas.put(new JSONObject(mine.getJSONObject("hsa").toString()).put("name", offered.getString("name"))
                                .put("userAccountID", mine.getString("userAccountID")).put("infoURL", r.origin + FILES + "info/HSA")
                                .put("linkStatus", mine.getString("linkStatus")).put("linkErrorMessage", mine.optString("linkErrorMessage")));
                    }
                }
                d.put("hasLinkedAccount", linked).put("carrierAccounts", carriers).put("HSAAccounts", hsas);
                break;
            case "getExternalAccounts":
                JSONArray accounts = new JSONArray();
                for (int i = 0; i < data.getJSONArray("accounts").length(); i++) {
                    JSONObject offered = data.getJSONArray("accounts").getJSONObject(i), mine = m.getJSONObject("accounts").optJSONObject(offered.getString("accountID"));
                    JSONObject a = new JSONObject().put("accountID", offered.getString("accountID")).put("name", offered.getString("name"))
                            .put("linkStatus", mine != null && isLinked(mine) ? mine.getString("linkStatus") : "unlinked")
                            .put("linkErrorMessage", mine == null ? "" : mine.optString("linkErrorMessage"));
                    if (mine != null && isLinked(mine)) a.put("userAccountID", mine.getString("userAccountID"));
                    accounts.put(a);
                }
                d.put("infoURL", r.origin + FILES + "info/LinkedAccounts").put("externalAccounts", accounts);
                break;
            case "getTermsAndConditions":
                d.put("text", data.getString("terms"));
                break;
            case "linkAccount":
                JSONObject offered = offered(need(r, "accountID"));
                account = m.getJSONObject("accounts").optJSONObject(r.p.get("accountID"));
                if (account == null || !account.getString("username").equals(need(r, "username")) || !account.getString("password").equals(need(r, "password"))) {
                    return fail("linkFailed", offered.getString("name") + " did not accept this username and password.");
                }
                if (offered.has("moreInfo") && !isLinked(account)) {
                    account.put("linkStatus", "pending");
                    d.put("moreInformationNeeded", true).put("promptText", offered.getJSONObject("moreInfo").getString("promptText"))
                            .put("info", offered.getJSONObject("moreInfo").getString("info"));
                } else {
                    link(account);
                    d.put("moreInformationNeeded", false);
                }
                break;
            case "provideAccountInformationNeeded":
                offered = offered(need(r, "accountID"));
                account = m.getJSONObject("accounts").optJSONObject(r.p.get("accountID"));
                if (account == null || !"pending".equals(account.getString("linkStatus"))) {
                    return fail("invalidParameter", "No link to " + offered.getString("name") + " is waiting for more information.");
                }
                if (!account.getString("answer").equals(need(r, "additionalInfo").trim())) {
                    return fail("linkFailed", "Your answer does not match " + offered.getString("name") + "'s records.");
                }
                link(account);
                d.put("moreInformationNeeded", false);
                break;
            case "deleteAccount":
                account = null;
                for (Iterator<String> k = m.getJSONObject("accounts").keys(); k.hasNext(); ) {
                    JSONObject a = m.getJSONObject("accounts").getJSONObject(k.next());
                    if (isLinked(a) && a.getString("userAccountID").equals(need(r, "userAccountID"))) account = a;
                }
                if (account == null) return fail("invalidParameter", "This linked account was not found.");
                account.put("linkStatus", "unlinked").put("linkErrorMessage", "");
                break;
            case "getHelpCenterURL":
                d.put("helpCenterURL", r.origin + FILES + "help");
                break;
            case "getResource":
                JSONObject resource = data.getJSONObject("resources").optJSONObject(need(r, "resourceID"));
                if (resource == null) return fail("invalidParameter", "This resource is not available.");
                d.put("name", resource.getString("name")).put("contentHTML", resource.getString("contentHTML"));
                break;
        }
        return ok(d);
    }

    /** Answers a request for one of the held files; false when the path is not one. */
    static boolean serveFile(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith(FILES)) return false;
        String name = StandInServer.strip(path.substring(FILES.length()));
        // a chart's URL carries the size, theme and orientation after its name
        if (name.startsWith("chart/")) name = name.replaceAll("^(chart/[^/]+)/.*$", "$1");
        byte[] file = files.get(name);
        // Images go out as plain bytes: the app reads card logos with URL.getContent(), which on a desktop JVM (this
        // host) turns an image type into an AWT image source instead of the stream the app reads.
        StandInServer.sendFile(ex, file, name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "application/octet-stream" : "text/html; charset=utf-8");
        return true;
    }

    /** The member's benefits; a member with none in benefits.json starts with none. */
    private JSONObject member(StandInServer.Req r) throws JSONException {
        JSONObject members = data.getJSONObject("members");
        String user = r.member.getString("username");
        if (!members.has(user)) {
            members.put(user, new JSONObject().put("plans", new JSONArray()).put("cards", new JSONArray()).put("accounts", new JSONObject()));
        }
        return members.getJSONObject(user);
    }

    private JSONObject offered(String accountID) throws JSONException {
        JSONArray all = data.getJSONArray("accounts");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("accountID").equals(accountID)) return all.getJSONObject(i);
        throw new IllegalArgumentException("Unknown account: " + accountID);
    }

    private static boolean isLinked(JSONObject account) throws JSONException {
        return account.getString("linkStatus").equals("linked") || account.getString("linkStatus").equals("error");
    }

    private void link(JSONObject account) throws JSONException {
        account.put("linkStatus", "linked").put("linkErrorMessage", "");
        if (!account.has("userAccountID")) account.put("userAccountID", String.valueOf(++lastUserAccountID));
    }

    /** A card as the client reads it; a member ID the carrier holds shows once its account is linked. */
    private JSONObject card(JSONObject m, JSONObject set, JSONObject card, StandInServer.Req r) throws JSONException {
        JSONObject out = new JSONObject(card.toString());
        String accountID = (String) out.remove("accountID");
        out.remove("autoRetrieved");
        if (accountID != null) {
            JSONObject account = m.getJSONObject("accounts").optJSONObject(accountID);
            out.put("memberID", account != null && isLinked(account) ? account.getString("memberID") : "");
        }
        return out.put("canScrapeMemberID", accountID != null).put("userId", set.getString("userId"))
                .put("smallLogoURL", r.origin + FILES + "img/logo.png").put("logoURL", r.origin + FILES + "img/logo.png")
                .put("downloadURL", r.origin + FILES + cardFile(set, card));
    }

    private static String cardFile(JSONObject set, JSONObject card) throws JSONException {
        return "card/" + set.getString("userId") + "-" + card.getString("planId") + ".pdf";
    }

    private static String chart(String user, String accountID, JSONObject network) throws JSONException {
        return "chart/" + user + "-" + accountID + "-" + network.getString("networkType");
    }

    /** A bar for the deductible spent by each member of one network. */
    private static byte[] chartPage(JSONObject network) throws JSONException {
        StringBuilder out = new StringBuilder("<h4>Deductible spent</h4>");
        double max = Double.parseDouble(network.getString("deductibleMaxPerMember"));
        JSONArray members = network.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            double spent = Double.parseDouble(member.optString("deductibleSpent", "0"));
            out.append("<p>").append(member.getString("name")).append("</p><div style=\"background:#DDE3EA\"><div style=\"background:#1C5D99;height:16px;width:")
                    .append(Math.round(100 * spent / max)).append("%\"></div></div>");
        }
        return html(out.toString());
    }

    private static byte[] html(String body) {
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF that shows the lines. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 740 Td 20 TL");
        for (String line : lines) text.append(" (").append(line.replaceAll("[\\\\()]", "\\\\$0")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n").append(xref)
                .append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
