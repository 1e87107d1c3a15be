// Stand-in for the backend's calls of the app's settings, message center and home extras (see StandInServer); its data is settings.json.
package com.obberex.standin;

import org.json.JSONException;
import org.json.JSONObject;

class SettingsCalls implements PageCalls.Family {
    private final JSONObject data;

    SettingsCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "settings.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        return null;
    }
}
