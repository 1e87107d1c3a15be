// Stand-in for the backend's calls of the app's plan documents, ID cards, HSA and deductibles, carrier accounts, help center and resources (see StandInServer); its data is benefits.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class BenefitCalls implements PageCalls.Family {
    private final JSONObject data;

    BenefitCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "benefits.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
