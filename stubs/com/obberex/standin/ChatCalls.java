// Stand-in for the backend's calls of one page-element family (see PageCalls); its data is chat.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class ChatCalls implements PageCalls.Family {
    private final JSONObject data;

    ChatCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "chat.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
