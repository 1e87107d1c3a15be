// Stand-in for the backend's calls of the app's the search for doctors, hospitals, urgent care and costs (see StandInServer); its data is caresearch.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class CareSearchCalls implements PageCalls.Family {
    private final JSONObject data;

    CareSearchCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "caresearch.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
