package com.obberex.mhcsdk.chat;

import android.net.Uri;
import android.text.TextUtils;

import com.obberex.mhcsdk.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One chat row: a message sent by the user, a bot reply made of one or more texts, or the typing
 * placeholder. Local rows get a "local-N" id until the server id replaces it.
 */
public class ChatMessage {

    public enum Sender { USER, BOT, TYPING }

    private static int localCount = 0;

    private String id;
    private final Sender sender;
    private final List<String> messageTexts = new ArrayList<>();
    private String messageCreatorName = "";
    private String messageCreatorAvatarURL = "";
    private String messageTimeDescription = "";
    private List<String> responseOptions;
    private boolean responseOptionsChips = false;
    private boolean applyMessageDisplayDelay = false;
    private final Set<String> expressedSentiments = new HashSet<>();
    private final List<Attachment> attachments = new ArrayList<>();

    private ChatMessage(Sender sender) {
        this.sender = sender;
        this.id = "local-" + (++localCount);
    }

    /**
     * Reads a server message. The caller adds userName and userAvatarURL, which are the creator of
     * the user's own messages unless the message names one.
     */
    public ChatMessage(JSONObject json) {
        boolean fromUser = Utils.parseJSONBoolean(json, "userCreatedMessage", false);
        sender = fromUser ? Sender.USER : Sender.BOT;
        id = Utils.parseJSON(json, "messageID", "");
        messageCreatorName = Utils.parseJSON(json, "messageCreatorName", fromUser ? Utils.parseJSON(json, "userName", "") : "");
        messageCreatorAvatarURL = Utils.parseJSON(json, "messageCreatorAvatarURL", fromUser ? Utils.parseJSON(json, "userAvatarURL", "") : "");
        messageTimeDescription = Utils.parseJSON(json, "messageTimeDescription", "");
        JSONArray texts = json.optJSONArray("messageTexts");
        if (texts != null) {
            for (int i = 0; i < texts.length(); i++)
                messageTexts.add(texts.optString(i));
        } else if (json.has("messageText")) {
            messageTexts.add(Utils.parseJSON(json, "messageText", ""));
        }
        JSONArray options = json.optJSONArray("responseOptions");
        if (options != null) {
            responseOptions = new ArrayList<>();
            for (int i = 0; i < options.length(); i++)
                responseOptions.add(options.optString(i));
        }
        responseOptionsChips = "chips".equals(Utils.parseJSON(json, "responseOptionsDisplayType", ""));
        // attachments: [{url, mimeType, name}]
        JSONArray files = json.optJSONArray("attachments");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            attachments.add(new Attachment(Uri.parse(f.optString("url")), f.optString("mimeType"), f.optString("name")));
        }
        // sentiments: [{type, userExpressedSentiment}]
        JSONArray sentiments = json.optJSONArray("sentiments");
        if (sentiments != null) {
            for (int i = 0; i < sentiments.length(); i++) {
                JSONObject s = sentiments.optJSONObject(i);
                if (s != null && s.optBoolean("userExpressedSentiment"))
                    expressedSentiments.add(s.optString("type"));
            }
        }
    }

    /** Local echo of a message the user sent. */
    public static ChatMessage user(String text, String userName, String avatarURL) {
        ChatMessage m = new ChatMessage(Sender.USER);
        m.messageTexts.add(text);
        m.messageCreatorName = userName != null ? userName : "";
        m.messageCreatorAvatarURL = avatarURL != null ? avatarURL : "";
        return m;
    }

    /** Placeholder row shown while a reply is awaited. */
    public static ChatMessage typing() {
        return new ChatMessage(Sender.TYPING);
    }

    public Sender getSender() { return sender; }
    public List<Attachment> getAttachments() { return attachments; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    /** All texts of the message, one per line. */
    public String getText() { return TextUtils.join("\n", messageTexts); }

    public List<String> getMessageTexts() { return messageTexts; }

    public String getMessageCreatorName() { return messageCreatorName; }

    public void setMessageCreatorName(String messageCreatorName) { this.messageCreatorName = messageCreatorName; }

    public String getMessageTimeDescription() { return messageTimeDescription; }

    public void setMessageTimeDescription(String messageTimeDescription) { this.messageTimeDescription = messageTimeDescription; }

    /** Creator name and time joined with " · ", either one alone, or "". */
    public String getMessageCreatorAndTimestamp() {
        if (messageCreatorName.isEmpty()) return messageTimeDescription;
        if (messageTimeDescription.isEmpty()) return messageCreatorName;
        return messageCreatorName + " · " + messageTimeDescription;
    }

    public String getMessageCreatorAvatarURL() { return messageCreatorAvatarURL; }

    public List<String> getResponseOptions() { return responseOptions; }

    public void setResponseOptions(List<String> responseOptions) { this.responseOptions = responseOptions; }

    public boolean isResponseOptionsChips() { return responseOptionsChips; }

    public boolean isApplyMessageDisplayDelay() { return applyMessageDisplayDelay; }

    public void setApplyMessageDisplayDelay(boolean applyMessageDisplayDelay) { this.applyMessageDisplayDelay = applyMessageDisplayDelay; }

    public boolean hasUserExpressedSentiment(String type) { return expressedSentiments.contains(type); }

    /** Toggles the sentiment: expressing it again takes it back. */
    public void expressUserSentiment(String type) {
        if (!expressedSentiments.remove(type))
            expressedSentiments.add(type);
    }
}
