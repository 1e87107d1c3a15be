/*
 * Renders a chat transcript in a RecyclerView and maps each message's sender to a user bubble, a
 * bot bubble or a typing row. Bot rows build one styled bubble per message text and can reveal
 * them one after another with a fixed delay, then show response options and action icons whose
 * clicks go back through MessageActionCallbacks. The list passed in is used directly and is
 * changed by add, addAll, removeById, updateItem and removeOldResponseOptions, each of which
 * notifies the adapter of the rows it touched. Each bot holder owns its delayed reveals and
 * cancels them when it is rebound or recycled.
 */
package com.obberex.mhcsdk.chat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.imageview.ShapeableImageView;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ImageLoader;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChatAdapter";

    private static final int VIEW_MESG_SENT = 1;
    private static final int VIEW_MESG_RECEIVED = 2;
    private static final int VIEW_TYPING = 3;
    /**
     * May be null; every use checks for null before calling it.
     */
    private final MessageActionCallbacks actionCallBacks;
    /**
     * Action definitions shared by every bot row; a null or empty list hides the actions bar.
     */
    private List<ChatActionItem> actions;
    /**
     * Replaced by the constructor's list when one is given, so the caller and the adapter share
     * one list.
     */
    private List<ChatMessage> items = new java.util.ArrayList<>();
    /**
     * Gap between successive bubble reveals; zero or less turns staggering off.
     */
    private int messageDisplayDelay = 0; // Default delay in milliseconds


    public ChatAdapter(MessageActionCallbacks callbacks, List<ChatMessage> list, List<ChatActionItem> actions) {
        this.actionCallBacks = callbacks;
        if (list != null)
            this.items = list;
        this.actions = actions;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage item = items.get(position);
        // Any other sender value maps to the typing row.
        switch (item.getSender()) {
            case USER: return VIEW_MESG_SENT;
            case BOT: return VIEW_MESG_RECEIVED;
            default: return VIEW_TYPING;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_MESG_SENT) {
            View v = inf.inflate(R.layout.item_message_user, parent, false);
            return new MessageSentViewHolder(v);
        }
        else if (viewType == VIEW_MESG_RECEIVED) {
            View v = inf.inflate(R.layout.item_message_bot, parent, false);
            return new MessageReceivedViewHolder(v);
        }
        else {
            View v = inf.inflate(R.layout.item_message_typing, parent, false);
            return new TypingViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        ChatMessage item = items.get(position);
        // Typing rows need no binding because their look is fixed when the holder is created.
        if (h instanceof MessageSentViewHolder) {
            ((MessageSentViewHolder) h).bind(item, position);
        }
        else if (h instanceof MessageReceivedViewHolder) {
            ((MessageReceivedViewHolder) h).bind(item, position);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels staggered reveals so that callbacks queued for an earlier message cannot add
        // bubbles to a reused view.
        if (holder instanceof MessageReceivedViewHolder) {
            ((MessageReceivedViewHolder) holder).clearPending();
        }
    }

    /**
     * Linear search by type over the configured actions; returns the first match, or null when
     * nothing matches or no actions exist.
     */
    ChatActionItem getChatActionItem(String type) {
        if (actions != null && !actions.isEmpty()) {
            for (ChatActionItem item : actions) {
                if (item.getType().equals(type)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Hooks the host implements: option taps report the chosen text, and action taps report the
     * action type. onMessageRendered fires only on the staggered path, after the last bubble
     * appears, or at once when the message has no texts.
     */
    public interface MessageActionCallbacks {
        void onResponseOptionSelection(String message, ChatMessage item, int position);
        void onAction(String type, ChatMessage chatMessage, int position);

        void onMessageRendered();
    }

    public void add(ChatMessage item) {
        items.add(item);
        // The item is appended, so its position is the last index.
        notifyItemInserted(items.size() - 1);
    }

    public void addAll(List<ChatMessage> newItems) {
        int start = items.size();
        items.addAll(newItems);
        // Notifies for the count of new items, starting at the old size; an empty list inserts
        // nothing.
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeById(String local) {
        // Searches from the end and removes only the newest message with that id, then stops.
        for (int i = items.size()-1; i>=0; i--) {
            if (items.get(i).getId().equals(local)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    // Replaces id, creator name and time description of the message with the given id
    public void updateItem(String oldId, String newId, String name, String date) {
        // Matches the first message with oldId, searching from the start; when none matches,
        // nothing changes and no notification is sent.
        int pos = -1;
        ChatMessage msg = null;
        for (int i = 0; i < items.size(); i++) {
            ChatMessage m = items.get(i);
            if (m.getId().equals(oldId)) {
                msg = m;
                pos = i;
                break;
            }
        }
        if (msg != null) {
            msg.setId(newId);
            msg.setMessageCreatorName(name);
            msg.setMessageTimeDescription(date);
            notifyItemChanged(pos);
        }
    }

    // Clears response options on every message that has them
    public void removeOldResponseOptions() {
        for (int i = 0; i < items.size(); i++) {
            ChatMessage msg = items.get(i);
            // Only rows that actually had options are rebound, so untouched rows are not redrawn.
            if (msg.getResponseOptions() != null && !msg.getResponseOptions().isEmpty()) {
                msg.setResponseOptions(null);
                notifyItemChanged(i);
            }
        }
    }

    public List<ChatMessage> getItems() {
        // Returns the live list, so edits made through it bypass the adapter's notifications.
        return items;
    }

    // ---------- VH: Local ----------
    static class MessageSentViewHolder extends RecyclerView.ViewHolder {
        final TextView txt, ts;
        final ShapeableImageView avatar;
        final RecyclerView attachRv;


        MessageSentViewHolder(@NonNull View v) {
            super(v);
            txt = v.findViewById(R.id.txtMessage);
            ts = v.findViewById(R.id.txtTimestamp);
            avatar = v.findViewById(R.id.imgAvatar);
            attachRv = v.findViewById(R.id.rvAttachments);

            // mutate() gives this view its own drawable, so theming one bubble does not recolor
            // others that share the resource.
            GradientDrawable bg = (GradientDrawable) txt.getBackground().mutate();
            ThemeManager.styleChatBubble(v.getContext(), bg, Theme.CHAT_ELEMENT, Theme.USER_CHAT_BUBBLE);
            ThemeManager.styleFont(txt, Theme.CHAT_ELEMENT, Theme.USER_CHAT_BUBBLE);
            ThemeManager.styleFont(ts, Theme.CHAT_ELEMENT, Theme.NAME_AND_TIME);
        }

        void bind(ChatMessage item, int position) {
            txt.setText(item.getText());

            // Example: creator "User" and time "10:05" display as "User.10:05".
            ts.setText(String.format("%s.%s", item.getMessageCreatorName(), item.getMessageTimeDescription()));

            // The avatar URL must be non-null here. An empty URL hides the avatar as INVISIBLE
            // rather than GONE, so the row keeps its space.
            if (!item.getMessageCreatorAvatarURL().isEmpty()) {
                ImageLoader.load(item.getMessageCreatorAvatarURL(), avatar, 0, 0, 0);
                avatar.setVisibility(View.VISIBLE);
            } else {
                avatar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Not static, because it reads the adapter's actions, delay, callbacks and item count.
     */
    class MessageReceivedViewHolder extends RecyclerView.ViewHolder {
        final TextView ts;
        final ShapeableImageView avatar;
        final RecyclerView attachRv;

        /**
         * Main-thread handler that runs the staggered reveals; pendingRunnables tracks what it has
         * queued so that clearPending can cancel it.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<Runnable> pendingRunnables = new ArrayList<>();

        MessageReceivedViewHolder(@NonNull View v) {
            super(v);
            ts = v.findViewById(R.id.txtTimestamp);
            avatar = v.findViewById(R.id.imgAvatar);
            attachRv = v.findViewById(R.id.rvAttachments);
            actionsContainer = v.findViewById(R.id.actionsBar);
            messagesContainer = v.findViewById(R.id.messagesContainer);
            responseOptionsContainer = v.findViewById(R.id.responseOptionsContainer);

            ThemeManager.styleFont(ts, Theme.CHAT_ELEMENT, Theme.NAME_AND_TIME);
        }

        private TextView createMessageView(String messageText) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Sets a 12 dp gap below each bubble, converted to pixels for the current display.
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, itemView.getContext().getResources().getDisplayMetrics());

            int pad = (int) UIHelper.convertDpToPixel(8, itemView.getContext());

            TextView msgView = new TextView(itemView.getContext());
            ThemeManager.styleFont(msgView, Theme.CHAT_ELEMENT, Theme.OTHERS_CHAT_BUBBLE);
            msgView.setText(messageText);
            msgView.setBackgroundResource(R.drawable.rounded_border_bg);

            // Each bubble gets its own mutated copy of the rounded background before theming.
            GradientDrawable bg = (GradientDrawable) msgView.getBackground().mutate();
            ThemeManager.styleChatBubble(itemView.getContext(), bg, Theme.CHAT_ELEMENT, Theme.OTHERS_CHAT_BUBBLE);

            msgView.setPadding(pad, pad, pad, pad);
            msgView.setLayoutParams(layoutParams);

            return msgView;
        }

        private LinearLayout actionsContainer;
        private LinearLayout messagesContainer;
        private LinearLayout responseOptionsContainer;
        /**
         * Set once the icons exist for this holder; later binds reuse them and only refresh images
         * and listeners.
         */
        private boolean actionsInflated = false;


        private void clearPending() {
            // removeCallbacks has no effect on runnables that already ran, so the whole list can
            // be cleared either way.
            for (Runnable r : pendingRunnables) handler.removeCallbacks(r);
            pendingRunnables.clear();
        }

        private void displayActionsAndResponseOptions(ChatMessage item, int myPosition) {
            //show response options, if present
            bindResponseOptions(responseOptionsContainer, item, myPosition);

            // With no actions configured, the bar is hidden for every message.
            if (actions == null || actions.isEmpty()) {
                actionsContainer.setVisibility(View.GONE);
            }
            else {
                if (!actionsInflated) {
                    createActionViews(actionsContainer);
                    actionsInflated = true;
                }

                //update click listeners
                updateClickListeners(item, myPosition);
                actionsContainer.setVisibility(View.VISIBLE);
            }
        }

        void bind(ChatMessage item, int position) {
            // Resets the reused view: old bubbles are removed, and options and actions stay hidden
            // until this message decides to show them.
            messagesContainer.removeAllViews();
            responseOptionsContainer.setVisibility(View.GONE);
            actionsContainer.setVisibility(View.GONE);

            getAdapterPosition();

            ts.setText(item.getMessageCreatorAndTimestamp());
            // The timestamp line collapses when the combined creator and time text is empty.
            ts.setVisibility(!item.getMessageCreatorAndTimestamp().isEmpty() ? View.VISIBLE : View.GONE);

            attachRv.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            // A new adapter is built for each bind over the message's attachment list; taps open
            // the attachment in an external viewer chosen by its URI and MIME type.
            attachRv.setAdapter(new AttachmentAdapter(item.getAttachments(), a -> {
                try {
                    itemView.getContext()
                            .startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(a.getUri(), a.getMime()));
                } catch (ActivityNotFoundException e) {
                    // No installed app can open this type; the tap is ignored.
                }
            }));

            if (!item.getMessageCreatorAvatarURL().isEmpty()) {
                ImageLoader.load(item.getMessageCreatorAvatarURL(), avatar, 0, 0, 0);
                avatar.setVisibility(View.VISIBLE);
            } else {
                avatar.setVisibility(View.INVISIBLE);
            }

            // Drops reveals queued by an earlier bind of this holder before new ones are
            // scheduled.
            clearPending();
            // Staggering needs both the per-message flag and a positive adapter delay; otherwise
            // every bubble appears at once.
            if (item.isApplyMessageDisplayDelay() && messageDisplayDelay > 0) {
                long currentDelay = 0;
                for (int i = 0; i < item.getMessageTexts().size(); i++) {
                    String messageText = item.getMessageTexts().get(i);
                    int messageIndex = i; // Final variable for lambda
                    // Example with a 500 ms delay and three texts: bubbles are posted at 0, 500
                    // and 1000 ms, and only the third (index 2) shows options and actions and
                    // reports rendering.
                    Runnable r = () -> {
                        TextView msgView = createMessageView(messageText);
                        messagesContainer.addView(msgView);
                        msgView.setAlpha(0f);
                        msgView.animate().alpha(1f).setDuration(300).start();

                        // The text count is read again when the runnable runs, so the list must
                        // keep its size while reveals are pending for the last-index test to
                        // match.
                        if (messageIndex == item.getMessageTexts().size() - 1) {
                            displayActionsAndResponseOptions(item, position);

                            if (actionCallBacks != null) {
                                actionCallBacks.onMessageRendered();
                            }
                        }

                        // The parent is null once the view is detached; the scroll uses the
                        // current adapter position, not the bound one.
                        RecyclerView rv = (RecyclerView) itemView.getParent();
                        if (rv != null) {
                            rv.post(() -> rv.scrollToPosition(getAdapterPosition()));
                        }
                    };
                    handler.postDelayed(r, currentDelay);
                    pendingRunnables.add(r);
                    currentDelay += messageDisplayDelay;
                }

                // With no texts, no runnable is queued, so options and the rendered callback are
                // handled right away.
                if (item.getMessageTexts().isEmpty()) {
                    displayActionsAndResponseOptions(item, position);
                    if (actionCallBacks != null) {
                        actionCallBacks.onMessageRendered();
                    }
                }

                // Clears the flag so that a later rebind of this message shows all bubbles at once
                // instead of replaying the reveal.
                item.setApplyMessageDisplayDelay(false);
            }
            else {
                for (String element : item.getMessageTexts()) {
                    TextView msgView = createMessageView(element);
                    messagesContainer.addView(msgView);
                }

                displayActionsAndResponseOptions(item, position);

                RecyclerView rv = (RecyclerView) itemView.getParent();
                // Scrolls automatically only when this is the last row and the list is not being
                // dragged or flung.
                if (rv != null && position == getItemCount() - 1
                        && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    rv.post(() -> rv.scrollToPosition(getAdapterPosition()));
                }
            }
        }

        private void createActionViews(LinearLayout container) {
            final Context context = container.getContext();
            int pad =(int) UIHelper.convertDpToPixel(8, context);
            int margin = (int) UIHelper.convertDpToPixel(4, context);
            int sizePx = (int) UIHelper.convertDpToPixel(40, context);
            // One params object is shared by all icons: a 40 dp square with 4 dp horizontal
            // margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePx, sizePx);

            for (ChatActionItem action : actions) {
                ImageView iv = new ImageView(context);
                params.setMargins(margin, 0, margin, 0);
                iv.setLayoutParams(params);
                iv.setPadding(pad, pad, pad, pad);
                // The type tag is how updateClickListeners maps each icon back to its
                // ChatActionItem.
                iv.setTag(action.getType());
                TypedValue outValue = new TypedValue();
                // Resolves the theme's borderless ripple so the icons show touch feedback.
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                iv.setBackgroundResource(outValue.resourceId);
                iv.setClickable(true);
                container.addView(iv);
            }
        }

        private void updateClickListeners(ChatMessage item, int position) {
            int sizePx = (int) UIHelper.convertDpToPixel(40, actionsContainer.getContext());
            for (int i = 0; i < actionsContainer.getChildCount(); i++) {
                ImageView iv = (ImageView) actionsContainer.getChildAt(i);
                // Icons whose tag matches no configured action are left untouched.
                ChatActionItem action = getChatActionItem(iv.getTag().toString());
                if (action != null) {
                    String type = action.getType();
                    // The selected state needs both a user sentiment of this type and a
                    // selected-icon URL; without that URL, the unselected icon is used.
                    boolean isSelected = item.hasUserExpressedSentiment(type) && action.getSelectedImageURL() != null;

                    String iconURL = isSelected ? action.getSelectedImageURL() : action.getUnselectedImageURL();

                    // A URL takes precedence, and the drawable resource id is used only when the
                    // chosen URL is null. Like and dislike icons also get a theme tint that
                    // matches their state.
                    if (iconURL != null) {
                        ImageLoader.load(iconURL, iv, sizePx, 0 , 0);
                        if (ChatActionItem.LIKE.equals(type)) {
                            ThemeManager.setImageForegroundColor(iv, Theme.CHAT_ELEMENT, isSelected ? Theme.MESSAGE_LIKE_IMG_SELECTED : Theme.MESSAGE_LIKE_IMG, Theme.COLOR);
                        } else if (ChatActionItem.DISLIKE.equals(type)) {
                            ThemeManager.setImageForegroundColor(iv, Theme.CHAT_ELEMENT, isSelected ? Theme.MESSAGE_DISLIKE_IMG_SELECTED : Theme.MESSAGE_DISLIKE_IMG, Theme.COLOR);
                        }
                    }
                    else {
                        iv.setImageResource(action.getImageResourceId());
                    }

                    // Set again on each bind so the callback receives the current message and
                    // position.
                    iv.setOnClickListener(view-> {
                        if (actionCallBacks != null) {
                            actionCallBacks.onAction(action.getType(), item, position);
                        }
                    });
                }
            }
        }

        private void bindResponseOptions(LinearLayout container, ChatMessage item, int position) {
            List<String> options = item.getResponseOptions();
            // Hides the container for null or empty options without clearing its old children.
            if (options == null || options.isEmpty()) {
                container.setVisibility(View.GONE);
                return;
            }
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();

            final Context context = container.getContext();

            // Chips show each option as a right-aligned pill; otherwise options become full-width
            // rows in a bordered box, separated by dividers.
            if (item.isResponseOptionsChips()) {
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                chipParams.gravity = Gravity.END;
                for (String option : options) {
                    Chip chip = new Chip(context);
                    chip.setLayoutParams(chipParams);
                    chip.setText(option);
                    chip.setCheckable(false);
                    chip.setOnClickListener(v -> {
                        if (actionCallBacks != null) {
                            actionCallBacks.onResponseOptionSelection(option, item, position);
                        }
                    });
                    container.addView(chip);
                }
            }
            else {
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                float radius = 20;
                // Eight values give the x and y radii for the four corners, all 20 px.
                background.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

                background.setColor(Color.YELLOW);
                background.setStroke(2, Color.DKGRAY);

                container.setBackground(background);

                container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                container.setDividerDrawable(ContextCompat.getDrawable(context, R.drawable.divider));

                TypedValue outValue = new TypedValue();
                // Resolved once and reused as the ripple background of every option row.
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

                int v_padding = (int) UIHelper.convertDpToPixel(8, context);
                int h_padding = (int) UIHelper.convertDpToPixel(16, context);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                
                params.gravity = Gravity.CENTER;

                for (String option : options) {
                    TextView tv = new TextView(container.getContext());
                    tv.setLayoutParams(params);
                    tv.setText(option);
                    tv.setPadding(h_padding, v_padding, h_padding, v_padding);
                    tv.setClickable(true);
                    tv.setFocusable(true);
                    tv.setOnClickListener(v -> {
                        if (actionCallBacks != null) {
                            actionCallBacks.onResponseOptionSelection(option, item, position);
                        }
                    });
                    tv.setBackgroundResource(outValue.resourceId);

                    container.addView(tv);
                }
            }
        }
    }

    // ---------- VH: Typing ----------
    static class TypingViewHolder extends RecyclerView.ViewHolder {
        TypingViewHolder(@NonNull View v) {
            super(v);
            // The typing bubble gets a fixed light fill and an invisible stroke rather than theme
            // colors.
            GradientDrawable gd = (GradientDrawable)
                    v.findViewById(R.id.bubble).getBackground().mutate();
            gd.setColor(Color.parseColor("#F3F2EF"));
            gd.setStroke(2, Color.TRANSPARENT);
        }
    }


    /**
     * Applies to binds after this call; reveals already scheduled keep their timing.
     */
    public void setMessageDisplayDelay(int delayMs) {
        this.messageDisplayDelay = delayMs;
    }

}
