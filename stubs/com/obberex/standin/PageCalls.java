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
        JSONObject m = r.member, d = new JSONObject();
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
                d.put("pageTitle", page.getString("pageTitle")).put("layoutElements", render(page.getJSONArray("layoutElements"), m))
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
                            .put("layoutElements", render(p.getJSONArray("layoutElements"), m)).put("themeElements", theme(ids.getString(i))));
                }
                d.put("layoutPages", pages).put("initialPageIndex", group.optInt("initialPageIndex")).put("displayType", "swipe");
                break;
            default:
                for (Family f : families) {
                    JSONObject res = f.call(name, r);
                    if (res != null) return res;
                }
                return null;
        }
        return ok(d);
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

    private JSONObject theme(String pageId) throws JSONException {
        JSONObject themes = conf.getJSONObject("themes");
        return themes.has(pageId) ? themes.getJSONObject(pageId) : themes.getJSONObject("default");
    }

    /** A copy of the page's elements as this member sees them. */
    private JSONArray render(JSONArray list, JSONObject m) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = new JSONObject(list.getJSONObject(i).toString());
            if (e.has("layoutElements")) e.put("layoutElements", render(e.getJSONArray("layoutElements"), m));
            for (Family f : families) f.render(e, m);
            out.put(e);
        }
        return out;
    }

    private static JSONObject state(JSONObject m) throws JSONException {
        if (!m.has("pageState")) m.put("pageState", new JSONObject());
        return m.getJSONObject("pageState");
    }
}
