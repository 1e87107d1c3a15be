/*
 * Turns a feed-header JSON response into display fields and binds them to a themed header card.
 * loadData must run before bindData, because bindData reads the fields it sets, including the
 * spinner adapter. loadData reads the feed name, member count, header image, sort type and member
 * avatar URLs, and builds a two-entry sort adapter. FeedHeaderHolder finds its views and applies
 * fixed theme styles once in its constructor. Its bindData then fills those views from the
 * element, switching the post prompt between read-only and postable forms and stacking the
 * avatars. It also passes member, new-post and sort-order events to the FeedActionListener.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ImageLoader;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedHeaderElement extends FeedBaseElement {
    private static final String TAG = "FeedHeaderElement";
    String feedName;
    String membersText;
    String headerImageURL;
    String sortType;
    String choiceRecent;
    String choiceTrending;
    int sizePx, overlapPx;
    List<String> avatars;

    /**
     * The same list instance is wrapped by the spinner adapter, so its order fixes the spinner
     * positions: recent at 0, trending at 1.
     */
    ArrayList<String> choices = new ArrayList<>();
    ArrayAdapter<String> spinnerAdapter;

    @Override
    public void loadData(Context context, JSONObject responseObj) {
        super.loadData(context, responseObj);

        feedName = Utils.parseJSON(responseObj, "feedName", "");
        // Only the exact value "RECENT ACTIVITY" selects the recent choice in bindData; any other
        // value shows as trending.
        sortType = Utils.parseJSON(responseObj, "sortType", "RECENT ACTIVITY");
        int memberCount = Utils.parseJSONGetInt(responseObj, "memberCount", 0);
        membersText = LocalizedStrings.get(context, "members_lbl");
        // The singular label is used only when the count is exactly 1; a count of 0 or 5 keeps the
        // plural label before String.format inserts the number.
        if (memberCount == 1){ membersText = LocalizedStrings.get(context,"member_lbl"); }
        membersText = String.format(membersText, memberCount );
        headerImageURL = Utils.parseJSON(responseObj, "headerImageURL", "");
        choiceRecent = LocalizedStrings.get(context, "sort_recent");
        choiceTrending = LocalizedStrings.get(context, "sort_trending");

        // Clearing first keeps the list at exactly two entries when loadData runs again on the
        // same element.
        choices.clear();
        choices.add(choiceRecent);
        choices.add(choiceTrending);

        // The adapter shows the shared choices list with the platform's simple spinner layouts,
        // whose item views are TextViews.
        spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, choices);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // Both values are pixel sizes: sizePx is each avatar's width and height, and overlapPx
        // becomes a negative start margin in addOverlappingAvatars.
        sizePx = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        overlapPx = context.getResources().getDimensionPixelSize(R.dimen.avatar_overlap);

        // A missing key sets avatars to null, which makes the holder clear its avatar row. On a
        // JSONException the error is logged and avatars keeps the URLs read before the failure.
        if (responseObj.has("memberAvatarURLs")) {
            try {
                JSONArray urls = responseObj.getJSONArray("memberAvatarURLs");
                avatars = new ArrayList<>(urls.length());
                for(int i = 0; i < urls.length(); ++i) {
                    avatars.add(urls.getString(i));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot load image urls: " + e);
            }
        } else {
            avatars = null;
        }
    }

    /**
     * Holds the header card's views and the listener that receives its user actions.
     */
    public static class FeedHeaderHolder extends FeedElementViewHolder {
        ImageView feedImageView, newPostImageView;
        ShapeableImageView avatarImageView;
        TextView feedNameView, membersCountText, newPostPrompt;
        LinearLayout avatarContainer;
        LinearLayout newPostView;
        Spinner spinner;
        View divider1, divider2;
        FeedElementsAdapter.FeedActionListener feedActionListener;

        /**
         * Styling here depends only on the theme, so it is done once per holder rather than on
         * each bind.
         */
        public FeedHeaderHolder(View itemView, FeedElementsAdapter.FeedActionListener feedActionListener) {
            super(itemView);
            this.feedActionListener = feedActionListener;

            feedImageView = itemView.findViewById(R.id.feedImageView);
            feedNameView = itemView.findViewById(R.id.feedName);
            membersCountText = itemView.findViewById(R.id.membersCountText);
            divider1 = itemView.findViewById(R.id.divider1);
            divider2 = itemView.findViewById(R.id.divider2);
            spinner = itemView.findViewById(R.id.spinner);
            avatarImageView = itemView.findViewById(R.id.userAvatar);
            avatarContainer = itemView.findViewById(R.id.avatarContainer);
            newPostView = itemView.findViewById(R.id.newPostContainer);
            newPostPrompt = itemView.findViewById(R.id.newPostPrompt);
            newPostImageView = itemView.findViewById(R.id.socialPhoto);

            ThemeManager.setBackgroundColor(itemView, Theme.SOCIAL_FEED, null, Theme.CARD_COLOR);
            ThemeManager.setBackgroundColor(divider1, Theme.SOCIAL_FEED, null, Theme.BGCOLOR);
            ThemeManager.setBackgroundColor(divider2, Theme.SOCIAL_FEED, null, Theme.BGCOLOR);
            ThemeManager.styleFont(feedNameView, Theme.SOCIAL_FEED, Theme.FEED_NAME);
            ThemeManager.styleFont(membersCountText, Theme.SOCIAL_FEED, Theme.MEMBER_COUNT);
            ThemeManager.styleFont(newPostPrompt, Theme.SOCIAL_FEED, Theme.NEW_POST_PROMPT);
            ThemeManager.setImageForegroundColor(newPostImageView, Theme.SOCIAL_FEED, Theme.NEW_POST_IMAGE_ICON, Theme.COLOR);
        }

        @Override
        public void bindData(FeedBaseElement baseElement) {
            // The cast requires the adapter to pair this holder only with FeedHeaderElement items.
            FeedHeaderElement feedElement = (FeedHeaderElement)baseElement;
            feedNameView.setText(feedElement.feedName);
            feedNameView.setMaxLines(3);

            membersCountText.setText(feedElement.membersText);
            // Each listener call checks for null, so a holder built without a listener still binds
            // without error.
            membersCountText.setOnClickListener(v -> {
                if (feedActionListener != null) {
                    feedActionListener.onViewMembers();
                }
            });

            // The header image is given a height of half the device width, so a deviceWidth of
            // 1080 gives a 540 px tall image; an empty URL hides the view instead.
            if (!feedElement.headerImageURL.isEmpty()){
                feedImageView.getLayoutParams().height = feedElement.deviceWidth/2;
                ImageLoader.load(feedElement.headerImageURL, feedImageView, feedElement.deviceWidth, 0,0);
                feedImageView.setVisibility(View.VISIBLE);
            } else {
                feedImageView.setVisibility(View.GONE);
            }

            // The read-only branch restyles the prompt and its background and hides both the user
            // avatar and the post icon. The other branch sets its own text, gravity and font
            // again, because a reused holder may still carry read-only styling.
            if (feedElement.isReadOnly) {
                ThemeManager.styleFont(newPostPrompt, Theme.SOCIAL_FEED,
                        Theme.READ_ONLY_FEED_MESG);
                ThemeManager.setBackgroundColor(newPostView, Theme.SOCIAL_FEED,
                        Theme.READ_ONLY_FEED_MESG, Theme.BGCOLOR);
                newPostPrompt.setText(LocalizedStrings.get(newPostPrompt.getContext(), "post_prompt_readonly"));
                newPostPrompt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                avatarImageView.setVisibility(View.GONE);
                newPostImageView.setVisibility(View.GONE);
            } else {
                newPostPrompt.setText(LocalizedStrings.get(newPostPrompt.getContext(), "post_prompt"));
                newPostPrompt.setGravity(Gravity.LEFT);
                ThemeManager.styleFont(newPostPrompt, Theme.SOCIAL_FEED, Theme.NEW_POST_PROMPT);
                newPostImageView.setVisibility(View.VISIBLE);

                // When userAvatarURL is empty, this branch leaves the avatar's current visibility
                // unchanged.
                if (!feedElement.userAvatarURL.isEmpty()) {
                    avatarImageView.setVisibility(View.VISIBLE);
                    ImageLoader.load(feedElement.userAvatarURL, avatarImageView, 0, 0,0);
                }
            }

            addOverlappingAvatars(avatarContainer, feedElement);

            // The new-post click listener is attached only for feeds that accept posts.
            if (!feedElement.isReadOnly) {
                newPostView.setOnClickListener(v -> {
                    if (feedActionListener != null) {
                        feedActionListener.onNewPost();
                    }
                });
            }

            spinner.setAdapter(feedElement.spinnerAdapter);
            // The server's sort constant is mapped to its localized label, and getPosition looks
            // that label up in the adapter, giving index 0 or 1.
            String selected = feedElement.sortType.equals("RECENT ACTIVITY") ? feedElement.choiceRecent : feedElement.choiceTrending;
            spinner.setSelection(feedElement.spinnerAdapter.getPosition(selected));
            // On each selection, the chosen label is mapped back to "RECENT ACTIVITY" or
            // "TRENDING" before the listener is told, so callers never see localized text.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The cast relies on simple_spinner_item producing a TextView; the selected
                    // view is restyled on each selection.
                    TextView spinTextView = (TextView) view;
                    ThemeManager.styleFont(spinTextView, Theme.SOCIAL_FEED, Theme.FEED_SORT_DROPDOWN);
                    String sort = spinTextView.getText().toString().equals(feedElement.choiceRecent) ? "RECENT ACTIVITY" : "TRENDING";
                    if (feedActionListener != null) {
                        feedActionListener.onSortOrderChanged(sort);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /**
         * Rebuilds the avatar row only when its child count differs from the number of URLs, which
         * avoids reloading images on repeated binds. For example, three URLs and three existing
         * children return early, while three URLs and two children clear the row and add three new
         * views.
         */
        private void addOverlappingAvatars(LinearLayout avatarContainer, FeedHeaderElement feedElement) {
            // A null list comes from a response without avatar URLs, so any avatars left from an
            // earlier bind are removed.
            if (feedElement.avatars == null) {
                avatarContainer.removeAllViews();
                return;
            }
            if (avatarContainer.getChildCount() == feedElement.avatars.size()) {
                return;
            }
            avatarContainer.removeAllViews();
            for(int i = 0; i < feedElement.avatars.size(); ++i) {
                ShapeableImageView imageView = new ShapeableImageView(avatarContainer.getContext());
                ImageLoader.load(feedElement.avatars.get(i), imageView, 0,0, 0);
                LinearLayout.LayoutParams params = new
                        LinearLayout.LayoutParams(feedElement.sizePx, feedElement.sizePx);
                // every avatar after the first overlaps the previous one
                if(i != 0) {
                    params.setMarginStart(-feedElement.overlapPx);
                }
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The stroke width is given as 2.0 in pixels.
                imageView.setStrokeWidth(2.0f);
                imageView.setShapeAppearanceModel(feedElement.shapeAppearanceModel);

                // Z translation drops by one per index, so avatar 0 sits at 0 and avatar 2 at -2.
                // Each earlier avatar therefore draws on top of the one that overlaps it.
                imageView.setTranslationZ(-i * 1.0f);

                avatarContainer.addView(imageView);
            }
        }
    }
}
