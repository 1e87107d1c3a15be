// Stand-in for the backend's calls of the app's challenges, activity tracker and tracker apps (see StandInServer); its data is activity.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class ActivityCalls implements PageCalls.Family {
    private final JSONObject data;

    ActivityCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "activity.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
