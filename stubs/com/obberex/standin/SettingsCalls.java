// Stand-in for the backend's calls of the app's settings, message center and home extras (see StandInServer); its data is settings.json.
package com.obberex.standin;

import com.obberex.mhcsdk.AESCipher;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile (getUserInformation, setUserInformation/ after login), dependents and their invitations
 * (getDependents, sendInvitation/), and the images of the home screen's activity card. Each member's
 * settings start from settings.json and are kept, as the app changes them, for the life of the server.
 */
class SettingsCalls implements PageCalls.Family {
    private static final String IMAGES = "/api/v3/cardImage/";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final Map<String, byte[]> images = new HashMap<>();
    private final JSONObject data, conf;
    /** StandInServer's access tokens: token -> {member, expiry} */
    private final Map<String, Object[]> accessTokens;
    /** member (from members.json) -> its settings as changed so far */
    private final Map<JSONObject, JSONObject> state = new HashMap<>();

    SettingsCalls(JSONObject conf, Map<String, Object[]> accessTokens) throws JSONException {
        this.conf = conf;
        this.accessTokens = accessTokens;
        data = PageCalls.load(conf, "settings.json");
        // the profile page takes the default theme's blocks, with its own info icon
        PageCalls.addDefaultBlocks(conf, data);
        JSONObject all = data.getJSONObject("images");
        for (Iterator<String> k = all.keys(); k.hasNext(); ) {
            String key = k.next();
            images.put(key, Base64.getDecoder().decode(all.getString(key)));
        }
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        switch (name) {
            case "getUserInformation": return information(r);
            case "setUserInformation": return r.member == null ? null : update(r);
            case "getDependents": return dependents(r);
            case "sendInvitation": return invite(r);
            default: return null;
        }
    }

    /**
     * The activity card's images (members.json "activityCard"), without a session: the app reads them
     * with URL.getContent(), which on a JVM turns an image/* answer into an ImageProducer instead of a
     * stream, so they go out as plain bytes.
     */
    static boolean serveImage(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith(IMAGES)) return false;
        byte[] image = images.get(StandInServer.strip(path.substring(IMAGES.length())));
        StandInServer.sendFile(ex, image, "application/octet-stream");
        return true;
    }

    private JSONObject mine(JSONObject member) throws JSONException {
        JSONObject s = state.get(member);
        if (s == null) {
            JSONObject from = data.getJSONObject("members").optJSONObject(member.getString("username"));
            s = new JSONObject((from != null ? from : data.getJSONObject("default")).toString());
            state.put(member, s);
        }
        return s;
    }

    private JSONObject information(StandInServer.Req r) throws Exception {
        JSONObject d = new JSONObject(mine(r.member).getJSONObject("profile").toString());
        d.put("passwordPolicy", data.getString("passwordPolicy")).put("eulaURL", r.origin + "/content/eula/")
                .put("showSupportLink", true).put("showPrivacyLink", true).put("showTermsOfUseLink", true).put("showEULALink", true);
        if ("true".equals(r.p.get("useShio"))) {
            String[] ou = new AESCipher().encrypt(r.member.getString("username"));
            d.put("ou", ou[0]).put("shio", ou[1]);
        }
        return StandInServer.ok(d);
    }

    /** Checks every change the profile screen sends, then makes them all or none. */
    private JSONObject update(StandInServer.Req r) throws Exception {
        JSONObject m = r.member, profile = mine(m).getJSONObject("profile");
        String user = null, password = null;
        if (r.p.containsKey("newou")) {
            user = decrypt(r.p.get("newou"), StandInServer.need(r, "shio"));
            if (user == null || user.trim().isEmpty()) return StandInServer.fail("invalidParameter", "The new username could not be read.");
            JSONArray members = conf.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject other = members.getJSONObject(i);
                if (other != m && other.optString("username").equalsIgnoreCase(user)) {
                    return StandInServer.fail("usernameTaken", "The username " + user + " is already in use.");
                }
            }
        }
        if (r.p.containsKey("newop")) {
            password = decrypt(r.p.get("newop"), StandInServer.need(r, "shio"));
            if (!r.p.containsKey("cop")) {
                // an access token from a biometric check, or the login's one read back after a refused update
                if (StandInServer.valid(accessTokens, r.p.get("accesstoken")) != m) {
                    return StandInServer.fail("invalidToken", "Your access token could not be verified.");
                }
            } else if (!m.getString("password").equals(decrypt(r.p.get("cop"), r.p.get("shio")))) {
                return StandInServer.fail("invalidCredential", "The current password is incorrect.");
            }
            if (password == null || password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*")) {
                return StandInServer.fail("invalidPassword", data.getString("passwordPolicy"));
            }
        }
        String email = r.p.get("newEmail");
        if (email != null && !email.matches(EMAIL)) return StandInServer.fail("invalidParameter", "Please enter a valid email address.");
        JSONArray topics = profile.optJSONArray("optOutTopics"), optOuts = null;
        if (r.p.containsKey("topicOptOuts")) {
            // the app sends Java's List.toString(): [[1, false], [3, true]]
            optOuts = new JSONArray(r.p.get("topicOptOuts"));
            for (int i = 0; i < optOuts.length(); i++) {
                if (topic(topics, optOuts.getJSONArray(i).getString(0)) == null) {
                    return StandInServer.fail("invalidParameter", "Unknown topic: " + optOuts.getJSONArray(i).getString(0));
                }
                optOuts.getJSONArray(i).getBoolean(1);
            }
        }
        JSONArray phones = r.p.containsKey("phoneNumbers") ? new JSONArray(r.p.get("phoneNumbers")) : null;
        int preferred = 0;
        for (int i = 0; phones != null && i < phones.length(); i++) {
            JSONObject phone = phones.getJSONObject(i);
            String number = phone.getString("phoneNumber");
            if (!phone.getString("type").matches("home|mobile|other") || !number.matches("([0-9]{10})?")) {
                return StandInServer.fail("invalidParameter", "Phone numbers have 10 digits.");
            }
            if (phone.getBoolean("preferred") && (number.isEmpty() || ++preferred > 1)) {
                return StandInServer.fail("invalidParameter", "Choose one preferred phone number that is filled in.");
            }
        }
        JSONObject address = r.p.containsKey("homeAddress") ? new JSONObject(r.p.get("homeAddress")) : null;
        if (address != null) {
            boolean empty = true, full = address.optString("zipCode").matches("[0-9]{5}");
            for (String part : new String[]{"streetAddress1", "city", "state", "zipCode"}) {
                empty &= address.optString(part).trim().isEmpty();
                full &= !address.optString(part).trim().isEmpty();
            }
            if (!empty && !full) return StandInServer.fail("invalidParameter", "Enter the street, city, state and a 5-digit zip code.");
        }
        String preferences = r.p.get("emailPreferences");
        if (preferences != null && !preferences.matches("all|important|critical")) {
            return StandInServer.fail("invalidParameter", "Unknown email preference: " + preferences);
        }
        for (String flag : new String[]{"periodicEmailSummary", "optInChallengeCommunications", "optInChallengeLeaderboard"}) {
            if (r.p.containsKey(flag) && !r.p.get(flag).matches("true|false")) return StandInServer.fail("invalidParameter", "Bad value of " + flag);
        }

        if (user != null) m.put("username", user);
        if (password != null) m.put("password", password);
        if (email != null) profile.put("email", email);
        for (int i = 0; optOuts != null && i < optOuts.length(); i++) {
            topic(topics, optOuts.getJSONArray(i).getString(0)).put("isOptOut", optOuts.getJSONArray(i).getBoolean(1));
        }
        if (phones != null) profile.put("phoneNumbers", phones);
        if (address != null) profile.put("homeAddress", address);
        if (preferences != null) profile.put("emailPreferences", preferences);
        for (String flag : new String[]{"periodicEmailSummary", "optInChallengeCommunications", "optInChallengeLeaderboard"}) {
            if (r.p.containsKey(flag)) profile.put(flag, Boolean.parseBoolean(r.p.get(flag)));
        }
        return StandInServer.ok(new JSONObject());
    }

    private static JSONObject topic(JSONArray topics, String id) throws JSONException {
        for (int i = 0; topics != null && i < topics.length(); i++) {
            if (topics.getJSONObject(i).getString("id").equals(id)) return topics.getJSONObject(i);
        }
        return null;
    }

    private JSONObject dependents(StandInServer.Req r) throws JSONException {
        JSONArray out = new JSONArray(), all = mine(r.member).getJSONArray("dependents");
        for (int i = 0; i < all.length(); i++) {
            JSONObject dep = all.getJSONObject(i), o = new JSONObject();
            for (String key : new String[]{"dependentID", "name", "emailAddress", "emailSentDate", "signUpComplete"}) o.put(key, dep.get(key));
            out.put(o);
        }
        return StandInServer.ok(new JSONObject().put("infoURL", r.origin + "/api/v3/getInfoContent/Dependents/").put("dependents", out));
    }

    /** Sends a dependent an invitation to sign up; every invitation is kept with the dependent. */
    private JSONObject invite(StandInServer.Req r) throws JSONException {
        String id = StandInServer.need(r, "dependentID"), email = StandInServer.need(r, "emailAddress").trim();
        JSONArray all = mine(r.member).getJSONArray("dependents");
        for (int i = 0; i < all.length(); i++) {
            JSONObject dep = all.getJSONObject(i);
            if (!dep.getString("dependentID").equals(id)) continue;
            if (dep.getBoolean("signUpComplete")) return StandInServer.fail("alreadyRegistered", dep.getString("name") + " has already signed up.");
            if (!email.matches(EMAIL)) return StandInServer.fail("invalidParameter", "Please enter a valid email address.");
            String sent = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(new Date());
            dep.put("emailAddress", email).put("emailSentDate", sent);
            if (!dep.has("invitations")) dep.put("invitations", new JSONArray());
            dep.getJSONArray("invitations").put(new JSONObject().put("emailAddress", email).put("sentDate", sent));
            return StandInServer.ok(new JSONObject());
        }
        return StandInServer.fail("invalidParameter", "Dependent not found.");
    }

    private static String decrypt(String value, String shio) {
        try {
            return AESCipher.decrypt(value, shio);
        } catch (Exception e) {
            return null;
        }
    }
}
