/*
 * Turns a page's chat JSON into a working chat panel. loadData reads the settings and the first
 * messages, and initializeLayoutWithData wires the list, disclaimer, input box and send button
 * once the view exists. Sending a message disables input and adds the user's bubble and a typing
 * placeholder. A background request then either stamps the server's details onto the bubble and
 * appends the replies, or drops the placeholder on failure. The readyForInput flag is shared by
 * sendMessage, updateChat, onMessageRendered and the request task, and setInputAreaState turns it
 * and the text length into the send button's state.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.chat.ChatActionItem;
import com.obberex.mhcsdk.chat.ChatAdapter;
import com.obberex.mhcsdk.chat.ChatMessage;
import com.obberex.mhcsdk.tasks.LogSentimentTask;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatLayoutElement extends PageLayoutElement implements ChatAdapter.MessageActionCallbacks {
    private final static String TAG = "ChatFragment";
    private final static String MESG_SOURCE_TEXT = "text";
    private final static String MESG_SOURCE_SELECTION = "selection";
    String chatID;
    RecyclerView recycler;
    EditText input;
    ImageView btnSend;
    boolean attachmentsAllowed;
    /**
     * messagesOffset counts the messages that came with the page, and messageCount is the total
     * the JSON reports; loadData compares the two to decide hasMoreToLoad.
     */
    int messageDisplayDelay, messageCharacterLimit = 10000, messageCount = 0, messagesOffset = 0;
    String inputAreaPlaceholder, shortDisclaimer, disclaimerButtonTitle, longDisclaimer, characterLimitExceededTitle, characterLimitExceededBody;
    String userName, userAvatarURL, userMessageId, typingId;
    private ChatAdapter adapter;
    JSONArray sentimentTypeData;
    boolean hasMoreToLoad = false, isAIChat = true, isChatUnavailable, displayCopyButton = false;
    ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Goes false when a message is sent and true again once the reply is handled, rendered or
     * failed; while false the send button stays disabled even if text is present.
     */
    boolean readyForInput = true;
    String noAccessTopText, noAccessBottomText;
    public ChatLayoutElement(FragmentActivity context) {
        super(context);
    }
    /**
     * Missing keys fall back to the defaults shown. The layout is rebuilt here only when the
     * adapter already exists, meaning the view was built earlier; otherwise getPageElementView
     * does the first build.
     */
    public boolean loadData(JSONObject pageJSON) throws JSONException {
        super.loadData(pageJSON);
        chatID = Utils.parseJSON(pageJSON, "chatID", "");
        inputAreaPlaceholder = Utils.parseJSON(pageJSON, "inputAreaPlaceholder", "");
        shortDisclaimer = Utils.parseJSON(pageJSON, "shortDisclaimer", "");
        disclaimerButtonTitle = Utils.parseJSON(pageJSON, "disclaimerButtonTitle", "");
        longDisclaimer = Utils.parseJSON(pageJSON, "longDisclaimer", "");
        messageCount = Utils.parseJSONGetInt(pageJSON, "messageCount", 0);
        userName = Utils.parseJSON(pageJSON, "userName", "");
        userAvatarURL = Utils.parseJSON(pageJSON, "userAvatarURL", "");
        isAIChat = Utils.parseJSONBoolean(pageJSON, "isAIChat", true);
        attachmentsAllowed = Utils.parseJSONBoolean(pageJSON, "attachmentsAllowed", false);
        messageCharacterLimit = Utils.parseJSONGetInt(pageJSON, "messageCharacterLimit", 10000);
        // The delay arrives in seconds as text and is stored in milliseconds: the default "0.5"
        // gives 500, and "1.25" gives 1250. Text that is not a number throws NumberFormatException
        // out of loadData.
        messageDisplayDelay = (int)(Float.parseFloat(Utils.parseJSON(pageJSON, "messageDisplayDelay", "0.5")) * 1000);
        sentimentTypeData = pageJSON.has("sentimentTypeData") ? pageJSON.getJSONArray("sentimentTypeData") : null;
        isChatUnavailable = Utils.parseJSONBoolean(pageJSON, "chatUnavailable", false);
        noAccessTopText = Utils.parseJSON(pageJSON, "noAccessTopText", "");
        noAccessBottomText = Utils.parseJSON(pageJSON, "noAccessBottomText", "");
        displayCopyButton = Utils.parseJSONBoolean(pageJSON, "displayCopyButton", false);
        characterLimitExceededTitle = Utils.parseJSON(pageJSON, "characterLimitExceededTitle", "");
        characterLimitExceededBody = Utils.parseJSON(pageJSON, "characterLimitExceededBody", "");
        if (pageJSON.has("messages")) {
            JSONArray messages = pageJSON.getJSONArray("messages");
            messagesOffset = messages.length();
            // Clearing first makes a reload replace the held messages rather than append to them.
            chatMessages.clear();
            chatMessages.addAll(getMessagesFromJSON(messages));
            // hasMoreToLoad is only ever set to true here; for example, messageCount 50 with 20
            // messages sent gives true, but a later load with fewer does not reset it.
            if (messageCount > messages.length())
                hasMoreToLoad = true;
        }
        if (adapter != null)
            initializeLayoutWithData();
        return true;
    }
    /**
     * Builds the action buttons shown on messages: one per sentiment entry, with the type
     * defaulting to "like", and then a copy action last when displayCopyButton is set. A null
     * array yields only the copy action or nothing.
     */
    private List<ChatActionItem> getActionItems(JSONArray sentimentTypeData) {
        List<ChatActionItem> items = new ArrayList<>();
        if (sentimentTypeData == null)
            return items;
        for (int i = 0; i < sentimentTypeData.length(); i++) {
            try {
                JSONObject actionTypeObj = sentimentTypeData.getJSONObject(i);
                items.add(new ChatActionItem(Utils.parseJSON(actionTypeObj, "type", "like"),
                        Utils.parseJSON(actionTypeObj, "selectedImageURL", ""),
                        Utils.parseJSON(actionTypeObj, "unselectedImageURL", "")));
            } catch (JSONException e) {
                // A bad entry is logged and skipped, so the remaining sentiment types still load.
                Log.e(TAG, "Could not load chat message sentiment type: " + e);
            }
        }
        if (displayCopyButton)
            items.add(new ChatActionItem("copy", R.drawable.icon_copy));

        return items;
    }
    /**
     * A null array gives an empty list. An entry that is not an object throws JSONException to the
     * caller.
     */
    private List<ChatMessage> getMessagesFromJSON(JSONArray messagesJSON) throws JSONException {
        List<ChatMessage> messages = new ArrayList<>();
        if (messagesJSON == null)
            return messages;
        for (int i = 0; i < messagesJSON.length(); i++) {
            JSONObject messageJSON = messagesJSON.getJSONObject(i);
            messages.add(getMessageFromJSON(messageJSON));
        }
        return messages;
    }
    /**
     * Adds the current user name, avatar, element ID and page parameters to the given JSON object
     * itself before building the message. If a put fails, the error is logged and the message is
     * still built.
     */
    private ChatMessage getMessageFromJSON(JSONObject messageJSON) {
        try {
            messageJSON.put("userName", userName);
            messageJSON.put("userAvatarURL", userAvatarURL);
            messageJSON.put("layoutElementID", layoutElementID);
            messageJSON.put("pageParameters", getApplicablePageParameters());
        } catch (JSONException e) {
            Log.e(TAG, "Cannot create post object from JSON: " + e);
        }
        return new ChatMessage(messageJSON);
    }
    private void initializeLayoutWithData() {
        // The unavailable state shows the no-access panel with localized texts, hides the list and
        // input bar, and returns before the adapter or input is set up.
        if (isChatUnavailable) {
            pageLayoutElementView.findViewById(R.id.unavailableView).setVisibility(View.VISIBLE);
            ((TextView)pageLayoutElementView.findViewById(R.id.no_access_hdr)).setText(LocalizedStrings.get(context, "no_access_chat_hdr"));
            ((TextView)pageLayoutElementView.findViewById(R.id.no_access)).setText(LocalizedStrings.get(context, "no_access_chat"));
            pageLayoutElementView.findViewById(R.id.recycler).setVisibility(View.GONE);
            pageLayoutElementView.findViewById(R.id.bottomInputBar).setVisibility(View.GONE);
            return;
        }
        ThemeManager.styleLayoutElementContainer(pageLayoutElementView, Theme.CHAT_ELEMENT);

        TextView disclaimerText = pageLayoutElementView.findViewById(R.id.disclaimerText);
        ThemeManager.styleFont(disclaimerText, Theme.CHAT_ELEMENT, Theme.DISCLOSURE);
        disclaimerText.setText(shortDisclaimer);
        TextView termsText = pageLayoutElementView.findViewById(R.id.termsText);
        ThemeManager.styleFont(termsText, Theme.CHAT_ELEMENT, Theme.DISCLOSURE_BUTTON);
        termsText.setText(disclaimerButtonTitle);

        termsText.setOnClickListener(v -> UIHelper.displayHTMLPopup(pageLayoutElementView, longDisclaimer));
        // A new adapter is built on every call, sharing chatMessages and the action list built
        // from sentimentTypeData.
        adapter = new ChatAdapter(this, chatMessages, getActionItems(sentimentTypeData));
        adapter.setMessageDisplayDelay(messageDisplayDelay);
        input = pageLayoutElementView.findViewById(R.id.chatInput);
        input.setHint(inputAreaPlaceholder);
        recycler = pageLayoutElementView.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapter);
        // Posting defers the jump until the list has been laid out, so it lands on the last
        // message.
        recycler.post(() -> {
            if (adapter.getItemCount() > 0)
                recycler.scrollToPosition(adapter.getItemCount() - 1);
        });
        btnSend = pageLayoutElementView.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden on every tap. Text is trimmed, so whitespace alone is never
            // sent.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            String text = input.getText() != null ? input.getText().toString().trim() : "";
            if (!TextUtils.isEmpty(text)) {
                sendMessage(text, MESG_SOURCE_TEXT);
                // Clearing the field fires afterTextChanged, which disables the button because the
                // length is now 0.
                input.setText("");
            }
        });
        ThemeManager.styleInputFieldContainer(pageLayoutElementView.findViewById(R.id.bottomBar), input, Theme.FIELD, false);
        input.setOnEditorActionListener((v, actionId, event) -> {
            return false;
        });
        // The filter stops input at messageCharacterLimit characters, so the length can reach the
        // limit but not go past it, and that is the point where setInputAreaState shows its
        // dialog.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(messageCharacterLimit) });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                setInputAreaState();
            }
        });
    }
    @Override
    public View getPageElementView(FragmentActivity context, int placeInParent) {
        // Inflation must come before initializeLayoutWithData, which looks up every child view in
        // pageLayoutElementView.
        pageLayoutElementView = LayoutInflater.from(context).inflate(R.layout.lib_ple_chat_layout, null);
        initializeLayoutWithData();
        pageLayoutElementView.setTag("");
        loadPageElementView(context, placeInParent, false);
        return pageLayoutElementView;
    }
    @Override
    public void loadPageElementView(FragmentActivity context, int placeInParent, boolean extraTopPadding) {
    }
    /**
     * The button is enabled only when readyForInput is true and the field holds text. The limit
     * dialog appears on every text change at the limit; with the default limit of 10000, typing
     * the 10000th character shows it.
     */
    private void setInputAreaState() {
        int length = input.getText().length();
        if (readyForInput && length > 0) {
            btnSend.setEnabled(true);
            btnSend.setImageDrawable(context.getDrawable(R.drawable.icon_send));
        } else {
            btnSend.setEnabled(false);
            btnSend.setImageDrawable(context.getDrawable(R.drawable.icon_send_disabled));
        }
        if (length >= messageCharacterLimit) {
            UIHelper.showMessageDialog(context, characterLimitExceededTitle, characterLimitExceededBody);
        }
    }
    @Override
    public void applyTheme() {
    }
    /**
     * Clears the tapped message's reply options, redraws only that row, and sends the chosen text
     * with the "selection" source.
     */
    public void onResponseOptionSelection(String selection, ChatMessage chatMessage, int position) {
        chatMessage.setResponseOptions(null);
        if (adapter != null)
            adapter.notifyItemChanged(position);
        sendMessage(selection, MESG_SOURCE_SELECTION);
    }

    /**
     * "copy" puts the message texts on the clipboard with no server call. Any other reaction is
     * toggled: on is true unless the user already expressed it. The local message changes only
     * after the server confirms.
     */
    public void onAction(String reaction, ChatMessage chatMessage, int position) {
        if (reaction.equals("copy")) {
            getParentPage().copyToClipboard(chatMessage.getMessageTexts());
            return;
        }
        boolean on = !chatMessage.hasUserExpressedSentiment(reaction);
        new LogSentimentTask(context, reaction, on, true, chatMessage.getId(), new LogSentimentTask.OnSentimentLoggedListener() {
            @Override
            public void onSentimentLogged(String sentimentType, String postID, String commentID) {
                chatMessage.expressUserSentiment(reaction);
                if (adapter != null)
                    adapter.notifyItemChanged(position);
            }
        }, apiResponseHandler).execute((Void)null);
    }

    /**
     * Called from the adapter after the delayed messages have rendered, which reopens input that
     * updateChat left closed.
     */
    @Override
    public void onMessageRendered() {
        readyForInput = true;
        setInputAreaState();
    }

    /**
     * Input is locked first so the user cannot send twice. The IDs of the user bubble and the
     * typing placeholder are kept so that updateChat or the failure path can find them later. The
     * zero-delay post starts the request on a later pass of the current thread's loop, after this
     * method returns.
     */
    private void sendMessage(String message, String source) {
        readyForInput = false;
        setInputAreaState();
        adapter.removeOldResponseOptions();
        ChatMessage userMsg = ChatMessage.user(message, userName, userAvatarURL);
        userMessageId = userMsg.getId();
        adapter.add(userMsg);
        scrollToBottom();
        ChatMessage typing = ChatMessage.typing();
        typingId = typing.getId();
        adapter.add(typing);
        scrollToBottom();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The typing placeholder's ID is passed as the task's messageID.
                MHCAsyncTask postMessageTask = new SendChatMessaage(context, layoutElementID, chatID, typing.getId(), message, source);
                postMessageTask.showProgress(false);
                postMessageTask.execute((Void) null);
            }
        }, 0);
    }
    /**
     * Math.max keeps the target at 0 when the adapter is empty.
     */
    private void scrollToBottom() {
        recycler.post(() -> {
            recycler.smoothScrollToPosition(Math.max(0, adapter.getItemCount() - 1));
        });
    }
    /**
     * Fields that are missing or malformed fall back to empty strings. The user bubble is updated
     * through userMessageId, and the typing placeholder is removed before any reply is added.
     */
    private void updateChat(JSONObject data) {
        String messageID = "", messageCreatorName = "", messageTimeDescription = "";
        JSONArray additionalMessages = null;
        try {
            if (data != null && data.has("message")) {
                JSONObject message = data.getJSONObject("message");
                messageID = Utils.parseJSON(message, "messageID", "");
                messageCreatorName = Utils.parseJSON(message, "messageCreatorName", "");
                messageTimeDescription = Utils.parseJSON(message, "messageTimeDescription", "");
            }
            if (data != null && data.has("additionalMessages"))
                additionalMessages = data.getJSONArray("additionalMessages");
        } catch (JSONException e) {
            Log.e(TAG, "Exception processing user posted chat message: " + e);
        }
        adapter.updateItem(userMessageId, messageID, messageCreatorName, messageTimeDescription);
        if (typingId != null)
            adapter.removeById(typingId);
        // Input reopens at once when the delay is 0 or when there are no reply messages with more
        // than one text. For example, with a 500 ms delay, a reply holding two texts leaves input
        // closed until onMessageRendered.
        boolean hasMultiTextAdditionalMessage = false;
        if (additionalMessages != null && additionalMessages.length() > 0) {
            try {
                List<ChatMessage> addtlMessages = getMessagesFromJSON(additionalMessages);
                for (ChatMessage message : addtlMessages) {
                    // Each reply is flagged to use the display delay, so the adapter shows it
                    // gradually instead of all at once.
                    message.setApplyMessageDisplayDelay(true);
                    if (message.getMessageTexts().size() > 1)
                        hasMultiTextAdditionalMessage = true;
                }
                adapter.addAll(addtlMessages);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.e(TAG, "Exception loading additional messages: " + e);
            }
        }
        // Otherwise input is re-enabled once the delayed messages have rendered
        if (messageDisplayDelay == 0 || (!hasMultiTextAdditionalMessage && (additionalMessages == null || additionalMessages.length() == 0))) {
            readyForInput = true;
            setInputAreaState();
        }
        scrollToBottom();
    }
    /**
     * Posts one message to addChatMessage/. Any non-"success" status or exception marks failure,
     * which shows an error, removes the typing placeholder and re-enables input.
     */
    private class SendChatMessaage extends MHCAsyncTask {
        /**
         * data stays null when the response has no "data" object, and updateChat accepts a null
         * argument.
         */
        JSONObject data;
        JSONArray errors;
        String chatLayoutElementID, messageID, chatID, text, source;

        public SendChatMessaage(Context context, String chatLayoutElementID, String chatID, String messageID, String text, String source) {
            super(context, false);
            this.chatLayoutElementID = chatLayoutElementID;
            this.chatID = chatID;
            this.messageID = messageID;
            this.text = text;
            this.source = source;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject json;
            try {
                String targetURL = Utils.getUrlForApi("addChatMessage/");
                List<NameValuePair> urlParams = new ArrayList<>();
                urlParams.add(new NameValuePair("layoutElementID", chatLayoutElementID));
                urlParams.add(new NameValuePair("chatID", chatID));
                urlParams.add(new NameValuePair("messageText", text));
                urlParams.add(new NameValuePair("source", source));
                // The layout element, chat ID, trimmed text and source ("text" or "selection") go
                // to the API as name-value parameters.
                json = Utils.getAPIResult(targetURL, urlParams);
                // A response with no "status" makes getString throw, which the catch below counts
                // as an API exception.
                if (!json.getString("status").equals("success")) {
                    if (apiResponseHandler != null)
                        apiResponseHandler.setError(json);
                    return false;
                }
                if (json.has("data")) {
                    data = json.getJSONObject("data");
                    if (data.has("errorMessages"))
                        errors = data.getJSONArray("errorMessages");
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                if (apiResponseHandler != null)
                    apiResponseHandler.setAPIException();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // On failure the error is shown, the placeholder is removed and input reopens, but the
            // user's bubble stays in the list.
            if (!success) {
                if (apiResponseHandler != null)
                    apiResponseHandler.showError();
                if (typingId != null)
                    adapter.removeById(typingId);
                readyForInput = true;
                setInputAreaState();
                return;
            }
            updateChat(data);
        }

    }
}
