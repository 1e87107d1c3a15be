// Stand-in for the backend's calls of the app's health coach, assessments, quiz, survey, video, care gaps and goals (see StandInServer); its data is health.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class HealthCalls implements PageCalls.Family {
    private final JSONObject data;

    HealthCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "health.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
