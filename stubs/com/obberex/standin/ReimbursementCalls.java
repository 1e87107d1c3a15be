// Stand-in for the backend's calls of the app's reimbursements (see StandInServer); its data is reimbursements.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class ReimbursementCalls implements PageCalls.Family {
    private final JSONObject data;

    ReimbursementCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "reimbursements.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
