// Stand-in for the backend's calls of one page-element family (see PageCalls); its data is searchfilter.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search-and-filter lists: the programs of searchfilter.json, searched by name and filtered by category and cost
 * on the server; the programs a member joins are kept in the member's "joinedPrograms".
 */
class SearchFilterCalls implements PageCalls.Family {
    private final JSONObject data;

    SearchFilterCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "searchfilter.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        switch (name) {
            case "getJSONFromDataSource": {
                JSONObject element = element(need(r, "layoutElementID"));
                if (element == null) return fail("invalidParameter", "Search list not found.");
                String key = element.getJSONArray("searchFields").getJSONObject(0).getString("fieldKey");
                String query = new JSONObject(need(r, "searchParameters")).optString(key);
                JSONObject filters = new JSONObject(r.p.containsKey("filterParameters") ? need(r, "filterParameters") : "{}");
                for (Iterator<String> k = filters.keys(); k.hasNext(); ) {
                    String f = k.next();
                    if (!f.equals("category") && !f.equals("free")) return fail("invalidParameter", "Unknown filter: " + f);
                }
                return ok(new JSONObject().put("result", result(r.member, query, filters)));
            }
            case "submitSelections": {
                if (element(need(r, "layoutElementID")) == null) return fail("invalidParameter", "Search list not found.");
                if (!r.p.containsKey("selections")) {
                    return ok(new JSONObject().put("errorMessages", new JSONArray().put("Choose at least one program.")));
                }
                JSONArray chosen = new JSONArray(need(r, "selections")), joined = joined(r.member);
                for (int i = 0; i < chosen.length(); i++) {
                    if (program(chosen.getString(i)) == null) return fail("invalidParameter", "Program not found.");
                }
                for (int i = 0; i < chosen.length(); i++) {
                    if (!contains(joined, chosen.getString(i))) joined.put(chosen.getString(i));
                }
                return ok(new JSONObject());
            }
            default:
                return null;
        }
    }

    /** The list arrives with its first page of programs; joined ones say so. */
    @Override
    public void render(JSONObject element, JSONObject member) throws JSONException {
        if (element(element.getString("layoutElementID")) == null) return;
        JSONObject result = element.has("result") ? element.getJSONObject("result") : new JSONObject();
        JSONObject all = result(member, "", new JSONObject());
        element.put("result", result.put("resultItems", all.get("resultItems")).put("totalCount", all.get("totalCount")));
    }

    /** One page of the programs whose name holds the query and that pass the filters; totalCount counts them all. */
    private JSONObject result(JSONObject member, String query, JSONObject filters) throws JSONException {
        JSONArray programs = data.getJSONArray("programs"), items = new JSONArray();
        JSONArray categories = filters.optJSONArray("category");
        boolean freeOnly = filters.has("free") && contains(filters.getJSONArray("free"), "true");
        int total = 0;
        for (int i = 0; i < programs.length(); i++) {
            JSONObject p = programs.getJSONObject(i);
            if (!p.getString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            if (categories != null && categories.length() > 0 && !contains(categories, p.getString("category"))) continue;
            if (freeOnly && p.getInt("cost") != 0) continue;
            if (total++ >= data.getInt("pageSize")) continue;
            int cost = p.getInt("cost");
            items.put(new JSONObject().put("itemID", p.getString("id")).put("itemLine1", p.getString("name"))
                    .put("itemLine2", p.getString("category") + " - " + (cost == 0 ? "Free" : "$" + cost))
                    .put("itemLine3", contains(joined(member), p.getString("id")) ? "Joined" : ""));
        }
        return new JSONObject().put("resultItems", items).put("totalCount", total);
    }

    /** A search-and-filter element of this family's pages, or null. */
    private JSONObject element(String id) throws JSONException {
        JSONObject pages = data.getJSONObject("pages");
        for (Iterator<String> k = pages.keys(); k.hasNext(); ) {
            JSONArray list = pages.getJSONObject(k.next()).getJSONArray("layoutElements");
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                if (e.getString("layoutElementID").equals(id) && e.getString("layoutElementType").equals("SearchAndFilterLayoutElement")) return e;
            }
        }
        return null;
    }

    private JSONObject program(String id) throws JSONException {
        JSONArray programs = data.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            if (programs.getJSONObject(i).getString("id").equals(id)) return programs.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray joined(JSONObject member) throws JSONException {
        if (!member.has("joinedPrograms")) member.put("joinedPrograms", new JSONArray());
        return member.getJSONArray("joinedPrograms");
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) return true;
        }
        return false;
    }
}
