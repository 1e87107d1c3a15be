// Stand-in for the app's backend server (<server>/api/v3/<path>), which can't be had; serves demo members from members.json.
package com.obberex.standin;

import com.obberex.mhcsdk.AESCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Login and shard server on one origin; state lives in memory for the life of the server. */
public class StandInServer {
    private static final String API = "/api/v3/";
    private static final String INVALID_SESSION = "Your session has expired. Please log in again.";
    private static final long LOGIN_TOKEN_MS = 5 * 60_000L, ACCESS_MS = 60 * 60_000L, REFRESH_MS = 30 * 24 * 3600_000L;

    private final HttpServer server;
    private final JSONObject conf;
    private final PageCalls pages;
    /** the calls of the app's modules, each with its own data file */
    private final PageCalls.Family[] modules;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** the sessions whose home view has given the member's activity card: once a sign-in */
    private final Set<String> cardsShown = new HashSet<>();
    /** token -> {member, expiry millis[, timestamp]} */
    private final Map<String, Object[]> loginTokens = new HashMap<>(), accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private static final String PASSWORD_POLICY = "At least 8 characters, with a letter and a digit.";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** registration session id (from registerUser/) -> the member who is choosing credentials */
    private final Map<String, JSONObject> registrations = new HashMap<>();
    /** username -> the MFA code sent for the member's login in progress */
    private final Map<String, String> mfaCodes = new HashMap<>();
    /** phone number or email address -> what the stand-in last sent there (an MFA code, a temporary password) */
    private static final Map<String, String> SENT = new ConcurrentHashMap<>();

    /** One request: its parameters, the origin it came to, and its session. */
    static class Req {
        final Map<String, String> p;
        final String origin, sid;
        final JSONObject member;
        String setCookie;

        Req(Map<String, String> p, String origin, String sid, JSONObject member) {
            this.p = p;
            this.origin = origin;
            this.sid = sid;
            this.member = member;
        }
    }

    private StandInServer(int port) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/com/obberex/standin/members.json")) {
            if (in == null) throw new IOException("members.json not on the class path");
            conf = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            modules = new PageCalls.Family[]{new RewardCalls(conf), new ActivityCalls(conf), new ReimbursementCalls(conf),
                    new BenefitCalls(conf), new CareSearchCalls(conf), new HealthCalls(conf), new SettingsCalls(conf, accessTokens)};
            pages = new PageCalls(conf);
        } catch (JSONException e) {
            throw new IOException("members.json: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/content/")) {
                String html = conf.getJSONObject("content").optString(strip(path.substring(9)), null);
                send(ex, html == null ? 404 : 200, "text/html", html == null ? "Not found" : "<html><body>" + html + "</body></html>");
                return;
            }
            if (FeedCalls.serveImage(ex, path) || ReimbursementCalls.serveImage(ex, path)) return;
            if (SettingsCalls.serveImage(ex, path) || RewardCalls.serveChart(ex, path)) return;
            if (BenefitCalls.serveFile(ex, path)) return;
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            p.putAll(type != null && type.startsWith("multipart/form-data") ? multipart(body, type) : form(new String(body, StandardCharsets.UTF_8)));
            String sid = null;
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) for (String line : cookies) for (String c : line.split(";")) {
                if (c.trim().startsWith("sessionid=")) sid = c.trim().substring(10);
            }
            Req r = new Req(p, "http://" + ex.getRequestHeaders().getFirst("Host"), sid, sid == null ? null : sessions.get(sid));
            String name = path.startsWith(API) ? strip(path.substring(API.length())) : path;
            if (name.startsWith("getInfoContent/") && (r.member != null || name.matches("getInfoContent/(Registration|Credentials|UsernameRecovery)"))) {
                String code = URLDecoder.decode(name.substring(15), StandardCharsets.UTF_8);
                JSONObject info = conf.getJSONObject("infoContent");
                send(ex, 200, "text/html", "<html><body><h3>" + code.replace("&", "&amp;").replace("<", "&lt;")
                        + "</h3><p>" + info.optString(code, info.getString("default")) + "</p></body></html>");
                return;
            }
            JSONObject res = dispatch(name, r);
            if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
            send(ex, 200, "application/json", res.toString());
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    /** Sends a file the stand-in keeps, or 404 when it has none. */
    static void sendFile(HttpExchange ex, byte[] file, String type) throws IOException {
        if (file != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (file != null) os.write(file);
        }
    }

    /** image/png or image/jpeg by the file's first bytes, else null. */
    static String imageType(byte[] b) {
        if (b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        return b.length > 3 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 ? "image/jpeg" : null;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private JSONObject dispatch(String name, Req r) throws JSONException {
        try {
            return call(name, r);
        } catch (IllegalArgumentException e) {
            return fail("invalidParameter", e.getMessage());
        } catch (Exception e) {
            return fail("serverError", "The request could not be processed: " + e);
        }
    }

    private JSONObject call(String name, Req r) throws Exception {
        switch (name) {
            case "globalLogin": return globalLogin(r);
            case "shardLogin": return shardLogin(r);
            case "refreshToken": return refreshToken(r);
            case "sdkAuthenticate": return sdkAuthenticate(r);
            case "registerUser": return registerUser(r);
            case "initiatePasswordReset": return initiatePasswordReset(r);
            case "resetPassword": return resetPassword(r);
            case "sendMFACode":
                if (r.p.containsKey("ou")) return sendMFACode(r);
                break;
            case "setUserInformation":
                if (r.sid != null && registrations.containsKey(r.sid)) return registerCredentials(r);
                break;
        }
        JSONObject m = r.member, d = new JSONObject();
        if (m == null) return fail("invalidSession", INVALID_SESSION);
        switch (name) {
            case "logout":
                sessions.remove(r.sid);
                break;
            case "makeAPICalls":
                JSONArray calls = new JSONArray(need(r, "callDetails")), out = new JSONArray();
                for (int i = 0; i < calls.length(); i++) {
                    JSONObject c = calls.getJSONObject(i), cp = c.optJSONObject("params");
                    Map<String, String> p = new HashMap<>();
                    for (Iterator<String> k = cp == null ? null : cp.keys(); k != null && k.hasNext(); ) {
                        String key = k.next();
                        p.put(key, cp.getString(key));
                    }
                    JSONObject res = dispatch(strip(c.getString("call")), new Req(p, r.origin, r.sid, m));
                    res.remove("extraData");
                    out.put(res.put("callbackData", c.opt("callbackData")));
                }
                return ok(out);
            case "getThemeElements":
                JSONObject themes = conf.getJSONObject("themes");
                d.put("themeElements", themes.has(need(r, "pageId")) ? themes.getJSONObject(r.p.get("pageId")) : themes.getJSONObject("default"));
                break;
            case "getUserModules":
                JSONArray menu = new JSONArray(), nav = new JSONArray(), items = m.getJSONArray("menu"), bottom = m.optJSONArray("bottomNav");
                for (int i = 0; i < items.length(); i++) {
                    String link = items.getJSONObject(i).optString("link");
                    menu.put(new JSONObject().put("name", items.getJSONObject(i).getString("name"))
                            .put("inAppLink", link.isEmpty() ? "" : "com.obberex://" + link).put("resolvedInAppLink", link)
                            .put("isSectionName", link.isEmpty()).put("isClickableSectionName", false));
                }
                for (int i = 0; bottom != null && i < bottom.length() && i < 5; i++) {
                    String link = bottom.getJSONObject(i).getString("link");
                    nav.put(new JSONObject().put("title", bottom.getJSONObject(i).getString("title"))
                            .put("inAppLink", "com.obberex://" + link).put("resolvedInAppLink", link));
                }
                d.put("menuItems", menu).put("landingPageInAppLink", m.optString("landingPage", "Home"))
                        .put("helpCenterLink", r.origin + "/content/help/");
                if (bottom != null) d.put("bottomNavItems", nav);
                break;
            case "getUserHomeView":
                JSONArray tiles = new JSONArray(), mt = m.getJSONArray("tiles");
                for (int i = 0; i < mt.length() && i < 4; i++) {
                    JSONObject t = mt.getJSONObject(i);
                    tiles.put(new JSONObject(conf.getJSONObject("tileStyle").toString())
                            .put("inAppLink", "com.obberex://" + t.getString("link"))
                            .put("labelPairs", new JSONArray().put(new JSONObject().put("iconText", t.getString("icon")).put("bottomText", t.getString("label")))));
                }
                d.put("tiles", tiles).put("bannerItems", m.optJSONArray("banners") == null ? new JSONArray() : m.getJSONArray("banners"))
                        .put("unreadMessageCount", String.valueOf(unread(m))).put("userMessages", messages(m));
                JSONObject card = m.optJSONObject("activityCard");
                if (card != null && cardsShown.add(r.sid)) {
                    d.put("overlayView", new JSONObject(card.toString()).put("imageLargeURL", r.origin + card.getString("imageLargeURL"))
                            .put("imageSmallURL", r.origin + card.getString("imageSmallURL")));
                }
                break;
            case "getUserMessages":
                return ok(messages(m));
            case "setUserMessageOpened":
                JSONObject msg = null;
                JSONArray all = m.getJSONArray("messages");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("id").equals(need(r, "id"))) msg = all.getJSONObject(i);
                }
                if (msg == null) return fail("invalidParameter", "Message not found.");
                msg.put("opened", true);
                d.put("unreadUserMessageCount", unread(m));
                break;
            case "deleteUserMessages":
                JSONArray ids = new JSONArray(need(r, "ids")), list = m.getJSONArray("messages");
                Set<String> del = new HashSet<>();
                for (int i = 0; i < ids.length(); i++) del.add(ids.getString(i));
                for (int i = list.length() - 1; i >= 0; i--) {
                    if (del.contains(list.getJSONObject(i).getString("id"))) list.remove(i);
                }
                d.put("unreadUserMessageCount", unread(m));
                break;
            case "getGlobalApplicationData":
                d.put("unreadUserMessageCount", unread(m));
                break;
            case "acknowledgeEULA":
                m.put("eulaAcknowledged", true);
                break;
            case "setDeviceToken":
                m.put("deviceToken", need(r, "androidDeviceToken"));
                break;
            default:
                JSONObject res = null;
                for (int i = 0; i < modules.length && res == null; i++) res = modules[i].call(name, r);
                if (res == null) res = pages.call(name, r);
                return res != null ? res : fail("serverError", "Unknown API call: " + name);
        }
        return ok(d);
    }

    private JSONObject globalLogin(Req r) throws JSONException {
        JSONObject m = null;
        boolean temporary = false;
        if (r.p.containsKey("ou")) {
            String user = decrypt(r.p.get("ou"), r.p.get("shio")), pw = decrypt(r.p.get("op"), r.p.get("shio"));
            m = member("username", user);
            temporary = m != null && pw != null && pw.equals(m.optString("temporaryPassword", null));
            if (m == null || !(m.getString("password").equals(pw) || temporary)) m = null;
        } else if (r.p.containsKey("accesstoken")) {
            m = valid(accessTokens, r.p.get("accesstoken"));
            if (m == null) return fail("invalidToken", "Your access token has expired.");
        } else if (r.p.containsKey("auth")) {
            m = member("authCode", r.p.get("auth"));
        }
        if (m == null) return fail("invalidCredential", "The username or password is incorrect.");
        boolean locked = m.optBoolean("accountLocked"), reset = temporary || m.optBoolean("passwordResetRequired");
        if (!locked && m.has("mfaMethods") && r.p.containsKey("ou")) {
            String code = r.p.get("userEnteredCode"), user = m.getString("username");
            if (code == null) {
                JSONArray methods = m.getJSONArray("mfaMethods");
                for (int i = 0; i < methods.length(); i++) {
                    if (methods.getJSONObject(i).optBoolean("selected")) sendCode(user, methods.getJSONObject(i).getString("destination"));
                }
                return ok(new JSONObject().put("MFARequired", true).put("MFAInfo", methods));
            }
            if (!code.equals(mfaCodes.get(user))) return fail("invalidCode", "The code you entered is not correct. Please try again.");
            mfaCodes.remove(user);
        }
        if (locked || reset) {
            // the client reads token, timestamp and hostname before these flags; this token opens no session
            return ok(new JSONObject().put("token", key()).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("hostname", r.origin).put("accountLocked", locked).put("passwordResetRequired", reset)
                    .put("passwordPolicy", PASSWORD_POLICY));
        }
        JSONObject res = loginToken(m, r);
        res.getJSONObject("data").put("disallowRootedDevices", m.optBoolean("disallowRootedDevices"));
        return res;
    }

    /** A new code for the member's login, sent to the phone or address; never the one sent before. */
    private void sendCode(String user, String destination) {
        String code;
        do code = String.valueOf(100000 + RANDOM.nextInt(900000)); while (code.equals(mfaCodes.get(user)));
        mfaCodes.put(user, code);
        SENT.put(destination, code);
    }

    /** What the stand-in last sent to this phone number or email address; tests read it in place of the member. */
    public static String lastSent(String destination) {
        return SENT.get(destination);
    }

    /** Resends the login's MFA code, by the chosen method; the member is known by the password login's ou/op/shio. */
    private JSONObject sendMFACode(Req r) throws JSONException {
        JSONObject m = member("username", decrypt(r.p.get("ou"), r.p.get("shio")));
        if (m == null || !m.getString("password").equals(decrypt(r.p.get("op"), r.p.get("shio"))) || !m.has("mfaMethods")) {
            return fail("invalidCredential", "The username or password is incorrect.");
        }
        String type = need(r, "MFAType"), destination = need(r, "destination");
        JSONArray methods = m.getJSONArray("mfaMethods");
        int chosen = -1;
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.getJSONObject(i);
            if (method.getString("type").equals(type) && method.getString("destination").equals(destination)) chosen = i;
        }
        if (chosen < 0) return fail("invalidParameter", "This verification method is not set up for your account.");
        for (int i = 0; i < methods.length(); i++) methods.getJSONObject(i).put("selected", i == chosen);
        sendCode(m.getString("username"), destination);
        return ok(new JSONObject().put("MFAInfo", methods));
    }

    /**
     * Finds the member by name, date of birth and member id (oid). Registration (isRecoverUser=n) of a member
     * without credentials opens a registration session for setUserInformation/; a registered member gets
     * the username back (ou/shio).
     */
    private JSONObject registerUser(Req r) throws Exception {
        String id = decrypt(need(r, "oid"), need(r, "shio")), first = need(r, "firstName").trim(), last = need(r, "lastName").trim();
        JSONObject m = null;
        JSONArray all = conf.getJSONArray("members");
        for (int i = 0; i < all.length() && id != null; i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.optString("memberCode").equalsIgnoreCase(id.trim()) && c.getString("firstName").equalsIgnoreCase(first)
                    && c.getString("lastName").equalsIgnoreCase(last) && c.getString("dob").equals(need(r, "dob"))) m = c;
        }
        if (m == null) return fail("notFound", "We could not find an active member with these details.");
        boolean registered = m.has("username");
        JSONObject d = new JSONObject().put("userIsAlreadyRegistered", registered).put("passwordPolicy", PASSWORD_POLICY)
                .put("disallowRootedDevices", m.optBoolean("disallowRootedDevices"));
        if (m.has("email")) d.put("email", m.getString("email"));
        if (registered) {
            String[] ou = new AESCipher().encrypt(m.getString("username"));
            d.put("ou", ou[0]).put("shio", ou[1]);
        } else if (!"y".equals(r.p.get("isRecoverUser"))) {
            String sid = key();
            registrations.put(sid, m);
            r.setCookie = "sessionid=" + sid + "; Path=/";
            d.put("sessionKey", sid);
        }
        return ok(d);
    }

    /** Registration's second step: the new username, password and email of the member of the registration session. */
    private JSONObject registerCredentials(Req r) throws JSONException {
        JSONObject m = registrations.get(r.sid);
        String shio = need(r, "shio"), user = decrypt(need(r, "newou"), shio), pw = decrypt(need(r, "newop"), shio);
        String email = need(r, "newEmail").trim();
        if (user == null || pw == null) return fail("invalidParameter", "The username or password could not be read.");
        if (!user.matches("[A-Za-z0-9._-]{4,}")) return fail("invalidParameter", "A username has at least 4 letters, digits, dots, dashes or underscores.");
        if (member("username", user) != null) return fail("usernameTaken", "The username " + user + " is already taken.");
        if (!strong(pw)) return fail("invalidParameter", "The password does not meet the policy: " + PASSWORD_POLICY);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("invalidParameter", "Please enter a valid email address.");
        m.put("username", user).put("password", pw).put("email", email);
        registrations.remove(r.sid);
        return ok(new JSONObject());
    }

    private static boolean strong(String pw) {
        return pw.length() >= 8 && pw.matches(".*[A-Za-z].*") && pw.matches(".*[0-9].*");
    }

    /** Emails a temporary password to the member found by username or email; logging in with it forces a new password. */
    private JSONObject initiatePasswordReset(Req r) throws JSONException {
        String id = need(r, "userIdentifier").trim();
        JSONObject m = member("username", id);
        JSONArray all = conf.getJSONArray("members");
        for (int i = 0; i < all.length() && m == null; i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.has("username") && c.optString("email").equalsIgnoreCase(id)) m = c;
        }
        if (m == null) return fail("notFound", "We could not find an account with that username or email address.");
        if (!m.has("email")) return fail("noEmail", "There is no email address on this account. Please contact support.");
        String temporary = "Tmp" + (100000 + RANDOM.nextInt(900000));
        m.put("temporaryPassword", temporary);
        SENT.put(m.getString("email"), temporary);
        return ok(new JSONObject());
    }

    /** A new password, given the current (or temporary) password as cop, or an access token. */
    private JSONObject resetPassword(Req r) throws JSONException {
        String shio = need(r, "shio");
        JSONObject m = member("username", decrypt(need(r, "ou"), shio));
        if (m == null) return fail("invalidCredential", "The username or password is incorrect.");
        String token = r.p.get("accesstoken");
        if (token != null && !token.isEmpty()) {
            if (valid(accessTokens, token) != m) return fail("invalidToken", "Your access token has expired.");
        } else {
            String cop = decrypt(need(r, "cop"), shio);
            if (cop == null || !(cop.equals(m.getString("password")) || cop.equals(m.optString("temporaryPassword", null)))) {
                return fail("invalidCredential", "The current password is incorrect.");
            }
        }
        String pw = decrypt(need(r, "newop"), shio);
        if (pw == null || !strong(pw)) return fail("invalidParameter", "The new password does not meet the policy: " + PASSWORD_POLICY);
        m.put("password", pw);
        m.remove("temporaryPassword");
        m.remove("passwordResetRequired");
        return ok(new JSONObject());
    }

    /** The SDK's login: the host's api key, client and member identifiers, signed with the client's secret. */
    private JSONObject sdkAuthenticate(Req r) throws Exception {
        JSONArray clients = conf.getJSONArray("sdkClients");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject c = clients.getJSONObject(i);
            if (!c.getString("apiKey").equals(r.p.get("apiKey")) || !c.getString("clientIdentifier").equals(r.p.get("clientIdentifier"))) continue;
            JSONObject m = member("proxyID", r.p.get("userIdentifier"));
            String signed = r.p.get("apiKey") + ":" + r.p.get("clientIdentifier") + ":" + r.p.get("userIdentifier") + ":" + r.p.get("authenticationTimestamp");
            if (m != null && signature(c.getString("secret"), signed).equals(r.p.get("authenticationSignature"))) return loginToken(m, r);
        }
        return fail("invalidCredential", "The authentication signature is not valid.");
    }

    /** Hex HMAC-SHA256 of the text with the client's secret. */
    static String signature(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private JSONObject loginToken(JSONObject m, Req r) throws JSONException {
        String token = key(), ts = String.valueOf(System.currentTimeMillis() / 1000);
        loginTokens.put(token, new Object[]{m, System.currentTimeMillis() + LOGIN_TOKEN_MS, ts});
        return ok(issueTokens(m, new JSONObject().put("token", token).put("timestamp", ts)
                .put("hostname", r.origin).put("userName", m.getString("username"))));
    }

    private JSONObject shardLogin(Req r) throws Exception {
        Object[] t = loginTokens.remove(r.p.get("token"));
        if (t == null || (long) t[1] < System.currentTimeMillis() || !t[2].equals(r.p.get("timestamp"))) {
            return fail("invalidToken", "The login token is invalid or has expired.");
        }
        JSONObject m = (JSONObject) t[0];
        String user = m.getString("username");
        String sent = r.p.containsKey("ou") ? decrypt(r.p.get("ou"), r.p.get("shio")) : r.p.get("username");
        if (!user.equals(sent)) return fail("invalidCredential", "The username or password is incorrect.");
        String sid = key();
        sessions.put(sid, m);
        r.setCookie = "sessionid=" + sid + "; Path=/";
        String[] ou = new AESCipher().encrypt(user);
        return ok(new JSONObject().put("ou", ou[0]).put("shio", ou[1]).put("userName", user)
                .put("firstName", m.getString("firstName")).put("lastName", m.getString("lastName"))
                .put("dob", m.getString("dob")).put("gender", m.getString("gender"))
                .put("eulaAcknowledged", m.getBoolean("eulaAcknowledged")).put("eulaURL", r.origin + "/content/eula/")
                .put("sessionKey", sid).put("clientGUID", conf.getString("clientGUID"))
                .put("allowAutoLogin", "false").put("allowBiometricAuthentication", String.valueOf(m.optBoolean("allowBiometricAuthentication"))).put("displayUsername", user));
    }

    private JSONObject refreshToken(Req r) throws JSONException {
        JSONObject m = valid(refreshTokens, r.p.get("refreshtoken"));
        if (m == null) return fail("invalidToken", INVALID_SESSION);
        refreshTokens.remove(r.p.get("refreshtoken"));
        return ok(issueTokens(m, new JSONObject()));
    }

    private JSONObject issueTokens(JSONObject m, JSONObject d) throws JSONException {
        long now = System.currentTimeMillis();
        String access = key(), refresh = key();
        accessTokens.put(access, new Object[]{m, now + ACCESS_MS});
        refreshTokens.put(refresh, new Object[]{m, now + REFRESH_MS});
        return d.put("accessToken", access).put("accessTokenExpiration", String.valueOf((now + ACCESS_MS) / 1000))
                .put("refreshToken", refresh).put("refreshTokenExpiration", String.valueOf((now + REFRESH_MS) / 1000));
    }

    static JSONObject valid(Map<String, Object[]> tokens, String token) {
        Object[] t = token == null ? null : tokens.get(token);
        return t != null && (long) t[1] > System.currentTimeMillis() ? (JSONObject) t[0] : null;
    }

    private JSONObject member(String field, String value) throws JSONException {
        JSONArray all = conf.getJSONArray("members");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(field).equals(value)) return all.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray messages(JSONObject m) throws JSONException {
        JSONArray out = new JSONArray(), all = m.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject msg = all.getJSONObject(i);
            String text = msg.getString("body").replaceAll("<[^>]*>", "").trim();
            out.put(new JSONObject().put("id", msg.getString("id")).put("subject", msg.getString("subject"))
                    .put("body", msg.getString("body")).put("excerpt", text.length() > 60 ? text.substring(0, 60) + "..." : text)
                    .put("opened", msg.getBoolean("opened")).put("deliveredDate", msg.getString("deliveredDate")));
        }
        return out;
    }

    private static int unread(JSONObject m) throws JSONException {
        int n = 0;
        JSONArray all = m.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) if (!all.getJSONObject(i).getBoolean("opened")) n++;
        return n;
    }

    private static String decrypt(String value, String shio) {
        try {
            return AESCipher.decrypt(value, shio);
        } catch (Exception e) {
            return null;
        }
    }

    static String need(Req r, String name) {
        String v = r.p.get(name);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("Missing parameter: " + name);
        return v;
    }

    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", "success").put("data", data).put("extraData", new JSONObject());
    }

    static JSONObject fail(String code, String message) throws JSONException {
        return new JSONObject().put("status", "failure").put("errorCode", code).put("errorMessage", message).put("extraData", new JSONObject());
    }

    private static String key() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String strip(String s) {
        return s.replaceAll("^/+|/+$", "");
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The parts of a multipart body; a file part's bytes come Base64-encoded under its name. */
    private static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> m = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + type.replaceAll(".*boundary=", "")))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (!name.find() || !part.endsWith("\r\n")) continue;
            byte[] value = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            m.put(name.group(1), part.substring(0, end).contains("filename=") ? Base64.getEncoder().encodeToString(value) : new String(value, StandardCharsets.UTF_8));
        }
        return m;
    }
}
