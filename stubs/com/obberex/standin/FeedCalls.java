// Stand-in for the backend's calls of one page-element family (see PageCalls); its data is feed.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class FeedCalls implements PageCalls.Family {
    private final JSONObject data;

    FeedCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "feed.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
