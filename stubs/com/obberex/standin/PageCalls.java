// Stand-in for the backend's page-layout calls (server-defined pages, page groups, links and element actions); part of StandInServer.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pages come from members.json ("pages", "pageGroups"); what a member enters is kept in the member's "pageState". */
class PageCalls {
    private final JSONObject conf;
    /** every element of every page, by layoutElementID */
    private final Map<String, JSONObject> elements = new HashMap<>();

    /** the element kinds of other versions, each with its own calls and data file */
    private final Family[] families;

    /** Page calls of one family of element kinds; its data file adds pages and themes. */
    interface Family {
        /** The answer to the call, or null when it is not this family's call. */
        JSONObject call(String name, StandInServer.Req r) throws Exception;

        /** Fills a copy of one of the family's page elements with what the member has done. */
        default void render(JSONObject element, JSONObject member) throws JSONException {
        }
    }

    PageCalls(JSONObject conf) throws JSONException {
        this.conf = conf;
        families = new Family[]{new TabCalls(conf), new ChatCalls(conf), new FeedCalls(conf), new SearchFilterCalls(conf)};
        JSONObject pages = conf.getJSONObject("pages");
        for (Iterator<String> k = pages.keys(); k.hasNext(); ) index(pages.getJSONObject(k.next()).getJSONArray("layoutElements"));
    }

    private void index(JSONArray list) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            elements.put(e.getString("layoutElementID"), e);
            index(e.optJSONArray("layoutElements"));
        }
    }

    /** The answer to a page call, or null when the call is not a page call. */
    JSONObject call(String name, StandInServer.Req r) throws Exception {
        JSONObject m = r.member, d = new JSONObject(), extra = new JSONObject(), e;
        switch (name) {
            case "resolveLandingURL":
                String link = r.p.containsKey("namedLink") ? need(r, "namedLink") : need(r, "url");
                JSONObject named = conf.getJSONObject("namedLinks");
                String key = link.replaceAll("(?i)^.*namedlink/", "").replaceAll("/+$", "");
                if (named.has(key)) link = named.getString(key);
                else if (r.p.containsKey("namedLink")) return fail("invalidLink", "This link is not available.");
                d.put("redirectURL", link);
                break;
            case "getPageLayoutForID":
                String id = need(r, "pageLayoutID");
                JSONObject page = conf.getJSONObject("pages").optJSONObject(id);
                if (page == null) return fail("invalidParameter", "Page not found.");
                d.put("pageTitle", page.getString("pageTitle")).put("layoutElements", fill(render(page.getJSONArray("layoutElements"), r), r))
                        .put("themeElements", theme(id));
                break;
            case "getPageLayoutGroup":
                JSONObject group = conf.getJSONObject("pageGroups").optJSONObject(need(r, "pageLayoutGroupID"));
                if (group == null) return fail("invalidParameter", "Page group not found.");
                JSONArray pages = new JSONArray(), ids = group.getJSONArray("pageIDs");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject p = conf.getJSONObject("pages").getJSONObject(ids.getString(i));
                    pages.put(new JSONObject().put("pageID", ids.getString(i)).put("pageTitle", p.getString("pageTitle"))
                            .put("fetchBeforeDisplay", p.optBoolean("fetchBeforeDisplay"))
                            .put("layoutElements", fill(render(p.getJSONArray("layoutElements"), r), r)).put("themeElements", theme(ids.getString(i))));
                }
                d.put("layoutPages", pages).put("initialPageIndex", group.optInt("initialPageIndex")).put("displayType", "swipe");
                break;
            case "provideUserInput":
                e = element(r, "MultiUserInputLayoutElement");
                JSONArray errors = store(e, new JSONArray(need(r, "userInputs")), m);
                if (errors.length() > 0) d.put("errorMessages", errors);
                else d.put("inAppLink", e.optString("submitLink"));
                break;
            case "executeButtonAction":
                e = element(r, "MarginsWidthButtonLayoutElement");
                JSONArray submitted = new JSONArray(r.p.getOrDefault("submitUserInputs", "[]")), failed = new JSONArray();
                for (int i = 0; i < submitted.length(); i++) {
                    JSONObject s = submitted.getJSONObject(i);
                    JSONObject input = elements.get(s.getString("layoutElementID"));
                    if (input == null) throw new IllegalArgumentException("Unknown element: " + s.getString("layoutElementID"));
                    JSONArray err = store(input, s.getJSONArray("values"), m);
                    if (err.length() > 0) failed.put(new JSONObject().put("layoutElementID", s.getString("layoutElementID")).put("errorMessages", err));
                }
                if (failed.length() > 0) d.put("errorMessages", failed);
                else if (e.has("actionLink")) d.put("inAppLink", e.getString("actionLink"));
                else d.put("noRefetchWithoutInAppLink", true);
                if (e.has("clientActions")) extra.put("clientActions", fill(e.getJSONArray("clientActions"), r));
                break;
            case "provideUserSelections":
                e = element(r, "SelectionListLayoutElement");
                JSONArray chosen = new JSONObject(need(r, "userSelections")).getJSONArray("selectedChoiceIDs"), titles = new JSONArray();
                for (int i = 0; i < chosen.length(); i++) titles.put(title(e.getJSONArray("selectionItems"), "itemID", chosen.getString(i), "itemLine1"));
                if (need(r, "buttonID").equals(e.optString("primaryButtonID"))) state(m).put(e.getString("layoutElementID"), titles);
                else if (need(r, "buttonID").equals(e.optString("secondaryButtonID"))) state(m).remove(e.getString("layoutElementID"));
                else throw new IllegalArgumentException("Unknown button: " + r.p.get("buttonID"));
                d.put("inAppLink", e.optString("submitLink"));
                break;
            case "provideSelectedModalButtonID":
                e = element(r, "ModalDialogLayoutElement");
                state(m).put(e.getString("layoutElementID"), new JSONArray().put(title(e.getJSONArray("buttons"), "buttonID", need(r, "buttonID"), "title")));
                d.put("inAppLink", "");
                break;
            case "executeLayoutElementAction":
                e = element(r, "ModalPageLayoutElement");
                state(m).put(e.getString("layoutElementID"), new JSONArray().put(e.optString("doneText", "done")));
                d.put("noRefetchWithoutInAppLink", true);
                break;
            case "getFromDataSource":
            case "getSearchResults":
                e = elements.get(need(r, "layoutElementID"));
                if (e == null || !e.has("dataSource")) throw new IllegalArgumentException("Unknown element: " + r.p.get("layoutElementID"));
                JSONArray rows = rows(e, r);
                int from = Integer.parseInt(r.p.getOrDefault("offset", "0")), size = e.optInt("pagination", 10);
                JSONArray shown = new JSONArray();
                for (int i = from; i < rows.length() && i < from + size; i++) shown.put(rows.get(i));
                shown = fill(shown, r);
                if (name.equals("getFromDataSource")) {
                    d.put("layoutElements", shown).put("totalCount", rows.length());
                } else {
                    d.put("layoutElements", new JSONArray().put(new JSONObject().put("layoutElementType", "ListLayoutElement")
                            .put("layoutElementID", e.getString("layoutElementID") + "0").put("pagination", size)
                            .put("totalCount", rows.length()).put("layoutElements", shown)));
                }
                break;
            default:
                for (Family f : families) {
                    JSONObject res = f.call(name, r);
                    if (res != null) return res;
                }
                return null;
        }
        return ok(d).put("extraData", extra);
    }

    /** The element the call names, which must be of this type. */
    private JSONObject element(StandInServer.Req r, String type) throws JSONException {
        JSONObject e = elements.get(need(r, "layoutElementID"));
        if (e == null || !e.getString("layoutElementType").equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("Unknown " + type + ": " + r.p.get("layoutElementID"));
        }
        return e;
    }

    /** Keeps a member's answers to an input element; the messages of required inputs left empty. */
    private JSONArray store(JSONObject e, JSONArray answers, JSONObject m) throws JSONException {
        JSONObject inputs = new JSONObject(), saved = state(m).optJSONObject(e.getString("layoutElementID"));
        for (int i = 0; i < e.getJSONArray("inputs").length(); i++) {
            JSONObject in = e.getJSONArray("inputs").getJSONObject(i);
            inputs.put(in.getString("itemID"), in);
        }
        JSONArray errors = new JSONArray();
        JSONObject next = saved == null ? new JSONObject() : new JSONObject(saved.toString());
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            String item = new java.math.BigDecimal(a.getString("itemID")).stripTrailingZeros().toPlainString();
            if (!inputs.has(item)) throw new IllegalArgumentException("Unknown input: " + item);
            JSONArray values = a.getJSONArray("answers");
            boolean empty = values.length() == 0 || values.getJSONObject(0).isNull("value")
                    || values.getJSONObject(0).optString("value").isEmpty();
            if (empty && inputs.getJSONObject(item).optBoolean("required")) {
                errors.put(new JSONObject().put("itemID", item).put("errorMessage", "An answer is required."));
            }
            next.put(item, values);
        }
        if (errors.length() == 0) state(m).put(e.getString("layoutElementID"), next);
        return errors;
    }

    /** The rows of an element's data source, only those holding the search text when one is sent. */
    private JSONArray rows(JSONObject e, StandInServer.Req r) throws JSONException {
        JSONArray all = conf.getJSONObject("dataSources").getJSONArray(e.getString("dataSource")), out = new JSONArray();
        String query = "";
        JSONObject params = r.p.containsKey("parameters") ? new JSONObject(r.p.get("parameters")) : null;
        for (Iterator<String> k = params == null ? null : params.keys(); k != null && k.hasNext(); ) query += params.getString(k.next());
        for (int i = 0; i < all.length(); i++) {
            JSONObject lines = all.getJSONObject(i).getJSONObject("itemLines");
            String texts = "";
            for (Iterator<String> k = lines.keys(); k.hasNext(); ) texts += lines.getJSONObject(k.next()).optString("text") + "\n";
            if (texts.toLowerCase().contains(query.trim().toLowerCase())) out.put(all.get(i));
        }
        return out;
    }

    /** The text (textKey) of the entry of list whose idKey is id. */
    private static String title(JSONArray list, String idKey, String id, String textKey) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(idKey).equals(id)) return list.getJSONObject(i).getString(textKey);
        }
        throw new IllegalArgumentException("Unknown choice: " + id);
    }

    /** Reads a data file beside members.json and adds its pages, themes and named links to conf. */
    static JSONObject load(JSONObject conf, String file) throws JSONException {
        JSONObject data;
        try (InputStream in = PageCalls.class.getResourceAsStream("/com/obberex/standin/" + file)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            data = new JSONObject(text.substring(text.indexOf('{')));
        } catch (IOException | NullPointerException e) {
            throw new JSONException(file + ": " + e);
        }
        for (String part : new String[]{"pages", "themes", "namedLinks"}) {
            JSONObject from = data.optJSONObject(part);
            for (Iterator<String> k = from == null ? null : from.keys(); k != null && k.hasNext(); ) {
                String key = k.next();
                conf.getJSONObject(part).put(key, from.get(key));
            }
        }
        return data;
    }

    /** A page's theme replaces the default one, so each theme of this file takes the default's blocks it lacks. */
    static void addDefaultBlocks(JSONObject conf, JSONObject data) throws JSONException {
        JSONObject themes = conf.getJSONObject("themes"), base = themes.getJSONObject("default");
        for (Iterator<String> k = data.getJSONObject("themes").keys(); k.hasNext(); ) {
            JSONObject theme = themes.getJSONObject(k.next());
            for (Iterator<String> b = base.keys(); b.hasNext(); ) {
                String block = b.next();
                if (!theme.has(block)) theme.put(block, base.get(block));
            }
        }
    }

    private JSONObject theme(String pageId) throws JSONException {
        JSONObject themes = conf.getJSONObject("themes");
        return themes.has(pageId) ? themes.getJSONObject(pageId) : themes.getJSONObject("default");
    }

    /** A copy of the page's elements as this member sees them. */
    private JSONArray render(JSONArray list, StandInServer.Req r) throws JSONException {
        JSONObject m = r.member, state = state(m);
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = new JSONObject(list.getJSONObject(i).toString());
            String id = e.getString("layoutElementID"), type = e.getString("layoutElementType");
            if (type.endsWith("ModalDialogLayoutElement") || type.endsWith("ModalPageLayoutElement")) {
                if (state.has(id)) continue;
            }
            if (e.has("dataSource")) {
                JSONArray rows = rows(e, r), first = new JSONArray();
                for (int j = 0; j < rows.length() && j < e.optInt("pagination", 10); j++) first.put(rows.get(j));
                e.put("layoutElements", first).put("totalCount", rows.length());
            }
            JSONArray inputs = e.optJSONArray("inputs");
            for (int j = 0; inputs != null && j < inputs.length(); j++) {
                JSONObject in = inputs.getJSONObject(j);
                JSONArray answers = state.has(id) ? state.getJSONObject(id).optJSONArray(in.getString("itemID")) : null;
                if (answers == null) continue;
                if (in.has("selectionItems")) select(in.getJSONArray("selectionItems"), answers, "value");
                else in.put("currentAnswers", answers);
            }
            if (e.has("selectionItems") && state.has(id)) {
                JSONArray chosen = new JSONArray();
                for (int j = 0; j < state.getJSONArray(id).length(); j++) chosen.put(new JSONObject().put("itemLine1", state.getJSONArray(id).get(j)));
                select(e.getJSONArray("selectionItems"), chosen, "itemLine1");
            }
            if (e.has("layoutElements")) e.put("layoutElements", render(e.getJSONArray("layoutElements"), r));
            for (Family f : families) f.render(e, m);
            out.put(e);
        }
        return out;
    }

    /** Marks the items whose itemID (or itemLine1) is among the chosen values. */
    private static void select(JSONArray items, JSONArray chosen, String key) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean selected = false;
            for (int j = 0; j < chosen.length(); j++) {
                String value = chosen.getJSONObject(j).optString(key);
                selected |= value.equals(item.getString(key.equals("value") ? "itemID" : key));
            }
            item.put("selected", selected);
        }
    }

    /**
     * A copy of the elements with each {{name|default}} replaced by what the member holds: origin, firstName or memberCode, an
     * element's kept choice ({{<elementID>}}) or one input's kept answers ({{<elementID>.<itemID>}}).
     */
    private static JSONArray fill(JSONArray elements, StandInServer.Req r) throws JSONException {
        Matcher match = Pattern.compile("\\{\\{([^}|]+)(?:\\|([^}]*))?\\}\\}").matcher(elements.toString());
        StringBuilder out = new StringBuilder();
        JSONObject state = state(r.member);
        while (match.find()) {
            String[] key = match.group(1).split("\\.");
            String value = key[0].equals("origin") ? r.origin : r.member.optString(key[0], null);
            Object kept = state.opt(key[0]);
            if (kept instanceof JSONObject && key.length > 1) kept = ((JSONObject) kept).optJSONArray(key[1]);
            if (kept instanceof JSONArray) {
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < ((JSONArray) kept).length(); i++) {
                    Object v = ((JSONArray) kept).get(i);
                    joined.append(i > 0 ? ", " : "").append(v instanceof JSONObject ? ((JSONObject) v).opt("value") : v);
                }
                value = joined.toString();
            }
            if (value == null || value.isEmpty()) value = match.group(2) == null ? "" : match.group(2);
            String quoted = JSONObject.quote(value);
            match.appendReplacement(out, Matcher.quoteReplacement(quoted.substring(1, quoted.length() - 1)));
        }
        return new JSONArray(match.appendTail(out).toString());
    }

    private static JSONObject state(JSONObject m) throws JSONException {
        if (!m.has("pageState")) m.put("pageState", new JSONObject());
        return m.getJSONObject("pageState");
    }
}
