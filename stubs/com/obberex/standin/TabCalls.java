// Stand-in for the backend's calls of one page-element family (see PageCalls); its data is tabs.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class TabCalls implements PageCalls.Family {
    private final JSONObject data;

    TabCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "tabs.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
