// Stand-in for the backend's calls of one page-element family (see PageCalls); its data is tabs.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tabs elements (TabsLayoutElement): a tab's content is made from the member's plan figures in tabs.json "plans". */
class TabCalls implements PageCalls.Family {
    private final JSONObject data;

    TabCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "tabs.json");
        // the tabs pages take the default theme's blocks and add their own
        PageCalls.addDefaultBlocks(conf, data);
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        if (!name.equals("getTabContent")) return null;
        JSONObject element = element(need(r, "page_layout_element_id"));
        if (element == null) return fail("invalidParameter", "Tabs element not found.");
        JSONArray names;
        try {
            names = new JSONArray(need(r, "tab_names"));
            new JSONObject(need(r, "page_parameters_by_tab_name"));
        } catch (JSONException e) {
            return fail("invalidParameter", "tab_names must be a JSON array and page_parameters_by_tab_name a JSON object.");
        }
        JSONObject tabs = new JSONObject();
        for (int i = 0; i < names.length(); i++) {
            String tab = names.getString(i);
            if (index(element, tab) < 0) return fail("invalidParameter", "No tab " + tab + ".");
            tabs.put(tab, content(element, tab, r.member));
        }
        return ok(new JSONObject().put("tabs", tabs));
    }

    /** Tabs given with (empty) layoutElements in the page get the member's content in the page itself. */
    @Override
    public void render(JSONObject element, JSONObject member) throws JSONException {
        if (!"TabsLayoutElement".equals(element.optString("layoutElementType"))) return;
        JSONArray tabs = element.getJSONArray("tabs");
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.getJSONObject(i);
            if (tab.has("layoutElements")) tab.put("layoutElements", content(element, tab.getString("name"), member));
        }
    }

    /** The tab's elements: the plan's name, then one row per figure with what is used and what is left. */
    private JSONArray content(JSONObject element, String tab, JSONObject member) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject plan = data.getJSONObject("plans").optJSONObject(member.getString("username"));
        plan = plan == null ? null : plan.optJSONObject(tab);
        int id = 2100 + 100 * index(element, tab);
        if (plan == null) {
            return out.put(new JSONObject().put("layoutElementType", "HTMLLayoutElement").put("layoutElementID", String.valueOf(id))
                    .put("HTML", "<p>You have no " + tab.toLowerCase(Locale.US) + " coverage.</p>"));
        }
        out.put(new JSONObject().put("layoutElementType", "HTMLLayoutElement").put("layoutElementID", String.valueOf(id))
                .put("HTML", "<h3>" + plan.getString("planName") + "</h3>"));
        NumberFormat money = NumberFormat.getCurrencyInstance(Locale.US);
        money.setMaximumFractionDigits(0);
        JSONArray figures = plan.getJSONArray("figures");
        for (int i = 0; i < figures.length(); i++) {
            JSONObject f = figures.getJSONObject(i);
            int used = f.getInt("used"), limit = f.getInt("limit");
            out.put(new JSONObject().put("layoutElementType", "MultiLabelLayoutElement").put("layoutElementID", String.valueOf(id + 1 + i))
                    .put("itemLines", new JSONObject()
                            .put("itemLine1", new JSONObject().put("text", f.getString("label")))
                            .put("itemLine2", new JSONObject().put("text", money.format(used) + " of " + money.format(limit) + " used"))
                            .put("itemLine3", new JSONObject().put("text", money.format(Math.max(0, limit - used)) + " left"))));
        }
        return out;
    }

    private JSONObject element(String id) throws JSONException {
        JSONObject pages = data.getJSONObject("pages");
        for (Iterator<String> k = pages.keys(); k.hasNext(); ) {
            JSONArray list = pages.getJSONObject(k.next()).getJSONArray("layoutElements");
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                if (id.equals(e.getString("layoutElementID")) && "TabsLayoutElement".equals(e.getString("layoutElementType"))) return e;
            }
        }
        return null;
    }

    private static int index(JSONObject element, String tab) throws JSONException {
        JSONArray tabs = element.getJSONArray("tabs");
        for (int i = 0; i < tabs.length(); i++) if (tab.equals(tabs.getJSONObject(i).getString("name"))) return i;
        return -1;
    }
}
