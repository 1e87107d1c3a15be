// Stand-in for the backend's calls of the app's incentives, points, earned rewards, store and raffles (see StandInServer); its data is rewards.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class RewardCalls implements PageCalls.Family {
    private final JSONObject data;

    RewardCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "rewards.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
