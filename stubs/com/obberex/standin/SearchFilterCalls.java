// Stand-in for the backend's calls of one page-element family (see PageCalls); its data is searchfilter.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class SearchFilterCalls implements PageCalls.Family {
    private final JSONObject data;

    SearchFilterCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "searchfilter.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
