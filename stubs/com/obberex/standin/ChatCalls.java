// Stand-in for the backend's calls of one page-element family (see PageCalls); its data is chat.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A member's conversation per chat is kept in the member's "chats" (chatID -> messages, sentiments on each message). */
class ChatCalls implements PageCalls.Family {
    private final JSONObject data;
    /** the chat elements of chat.json, by layoutElementID */
    private final Map<String, JSONObject> chats = new HashMap<>();
    private int lastID;

    ChatCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "chat.json");
        JSONObject pages = data.getJSONObject("pages");
        for (Iterator<String> k = pages.keys(); k.hasNext(); ) {
            JSONArray list = pages.getJSONObject(k.next()).getJSONArray("layoutElements");
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                if ("ChatLayoutElement".equals(e.getString("layoutElementType"))) chats.put(e.getString("layoutElementID"), e);
            }
        }
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        JSONObject m = r.member, d = new JSONObject();
        switch (name) {
            case "addChatMessage":
                JSONObject chat = chats.get(need(r, "layoutElementID"));
                if (chat == null || !chat.getString("chatID").equals(need(r, "chatID"))) return fail("invalidParameter", "Chat not found.");
                String text = need(r, "messageText");
                need(r, "source");
                if (text.length() > chat.optInt("messageCharacterLimit", 10000)) return fail("invalidParameter", "The message is too long.");
                JSONArray messages = conversation(chat, m);
                for (int i = 0; i < messages.length(); i++) messages.getJSONObject(i).remove("responseOptions");
                JSONObject mine = message(name(m), true).put("messageText", text);
                JSONObject reply = message(data.getString("coach"), false).put("messageTexts", answer(text).getJSONArray("texts"));
                JSONArray files = answer(text).optJSONArray("attachments");
                for (int i = 0; files != null && i < files.length(); i++) {
                    reply.append("attachments", new JSONObject(files.getJSONObject(i).toString()).put("url", r.origin + files.getJSONObject(i).getString("path")));
                }
                messages.put(mine).put(reply);
                d.put("message", mine).put("additionalMessages", new JSONArray().put(reply));
                break;
            case "addChatMessageSentiment":
            case "deleteChatMessageSentiment":
                String id = need(r, "messageID"), type = need(r, "sentimentType");
                JSONObject found = null, in = null;
                for (JSONObject c : chats.values()) {
                    JSONArray list = conversation(c, m);
                    for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("messageID").equals(id)) {
                        found = list.getJSONObject(i);
                        in = c;
                    }
                }
                if (found == null || found.optBoolean("userCreatedMessage")) return fail("invalidParameter", "Message not found.");
                if (!sentimentTypes(in).contains(type)) return fail("invalidParameter", "Unknown sentiment type.");
                JSONArray sentiments = new JSONArray();
                JSONArray old = found.optJSONArray("sentiments");
                for (int i = 0; old != null && i < old.length(); i++) if (!old.getJSONObject(i).getString("type").equals(type)) sentiments.put(old.get(i));
                if (name.startsWith("add")) sentiments.put(new JSONObject().put("type", type).put("userExpressedSentiment", true));
                found.put("sentiments", sentiments);
                break;
            default:
                return null;
        }
        return ok(d);
    }

    @Override
    public void render(JSONObject element, JSONObject member) throws JSONException {
        if (!"ChatLayoutElement".equals(element.optString("layoutElementType")) || !chats.containsKey(element.optString("layoutElementID"))) return;
        JSONArray messages = conversation(chats.get(element.getString("layoutElementID")), member);
        element.put("messages", new JSONArray(messages.toString())).put("messageCount", messages.length()).put("userName", name(member));
    }

    /** The member's messages in this chat; a new conversation starts with the chat's own messages (the greeting). */
    private static JSONArray conversation(JSONObject chat, JSONObject m) throws JSONException {
        if (!m.has("chats")) m.put("chats", new JSONObject());
        JSONObject all = m.getJSONObject("chats");
        String key = chat.getString("chatID");
        if (!all.has(key)) all.put(key, new JSONArray(chat.optJSONArray("messages") == null ? "[]" : chat.getJSONArray("messages").toString()));
        return all.getJSONArray(key);
    }

    private JSONObject message(String creator, boolean fromMember) throws JSONException {
        return new JSONObject().put("messageID", "msg-" + (++lastID)).put("userCreatedMessage", fromMember).put("messageCreatorName", creator)
                .put("messageTimeDescription", LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)));
    }

    /** The first answer one of whose keywords is in the text, else the default answer. */
    private JSONObject answer(String text) throws JSONException {
        String lower = text.toLowerCase(Locale.ROOT);
        JSONArray answers = data.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            JSONArray words = answers.getJSONObject(i).getJSONArray("keywords");
            for (int j = 0; j < words.length(); j++) if (lower.contains(words.getString(j))) return answers.getJSONObject(i);
        }
        return data.getJSONObject("defaultAnswer");
    }

    private static Set<String> sentimentTypes(JSONObject chat) throws JSONException {
        Set<String> types = new HashSet<>();
        JSONArray all = chat.optJSONArray("sentimentTypeData");
        for (int i = 0; all != null && i < all.length(); i++) types.add(all.getJSONObject(i).getString("type"));
        return types;
    }

    private static String name(JSONObject m) throws JSONException {
        return m.getString("firstName") + " " + m.getString("lastName");
    }
}
