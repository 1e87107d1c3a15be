/*
 * Holds the data shared by feed items, filled from one JSON object, plus local like state and a
 * delete confirmation dialog. loadData has to run first: it stores the context, which must be a
 * FragmentActivity because of the cast, builds the circular shape model and device width, and
 * reads each field with a default. Optional flags and arrays are read only when their key is
 * present, so missing keys leave the field defaults in place. The like methods change only the
 * local count and flag, and getUserConfirmation builds its dialog from the context saved by
 * loadData.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.shape.ShapeAppearanceModel;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBaseElement {
    public static final String SORT_TRENDING = "TRENDING";
    public static final String SORT_RECENT_ACTIVITY = "RECENT ACTIVITY";

    private static final String TAG = "FeedBaseElement";

    Context context;
    String feedID;
    JSONArray sentimentTypeData;
    ArrayList<String> imageURLs;

    /**
     * Defaults to "0"; subclasses replace it with their own id, which getItemID parses.
     */
    String itemID = "0";
    String userAvatarURL;
    String userName;
    String text;

    public String sentimentType;
    public String selectedLikeImageURL;
    public String unselectedLikeImageURL;

    boolean isDeleted = false;
    boolean isReadOnly;
    boolean userCreated;
    public boolean userLiked = false;
    int numberOfLikes = 0;

    int deviceWidth;

    FeedLayoutElement feedLayoutElement;
    ShapeAppearanceModel shapeAppearanceModel;

    public void loadData(Context context, JSONObject post) {
        this.context = context;

        shapeAppearanceModel = ShapeAppearanceModel.builder(context, R.style.ShapeAppearance_MaterialComponents_MediumComponent, R.style.CircularShape).build();
        deviceWidth = UIHelper.getDeviceWidth((FragmentActivity) context);

        feedID = Utils.parseJSON(post, "feedId", "");
        userAvatarURL = Utils.parseJSON(post, "userAvatarURL", "");
        userName = Utils.parseJSON(post, "userName", "");
        text = Utils.parseJSON(post, "text", "");

        // When both keys are present, only "userCreatedPost" is read.
        if (post.has("userCreatedPost")) {
            userCreated = Utils.parseJSONBoolean(post, "userCreatedPost", false);
        } else if (post.has("userCreatedComment")) {
            userCreated = Utils.parseJSONBoolean(post, "userCreatedComment", false);
        }

        if (post.has("readOnly")) {
            isReadOnly = Utils.parseJSONBoolean(post, "readOnly", false);
        }

        if (post.has("hidden")) {
            isDeleted = Utils.parseJSONBoolean(post, "hidden", false);
        }

        // imageURLs stays null when the key is missing or JSON null; if parsing throws partway,
        // the list keeps the entries added before the failure.
        if (post.has("imageURLs") && !post.isNull("imageURLs")) {
            try {
                JSONArray imageURLsJSON = post.getJSONArray("imageURLs");
                imageURLs = new ArrayList<>(imageURLsJSON.length());
                for (int i = 0; i < imageURLsJSON.length(); i++) {
                    imageURLs.add(imageURLsJSON.getString(i));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot load image urls: " + e);
            }
        }

        if (post.has("sentiments") && !post.isNull("sentiments")) {
            try {
                JSONArray sentimentsArray = post.getJSONArray("sentiments");
                // Only the first sentiment is used. If "count" is missing, userLiked may already
                // be set while numberOfLikes keeps its previous value.
                if (sentimentsArray.length() > 0) {
                    JSONObject sentimentObject = sentimentsArray.getJSONObject(0);
                    userLiked = sentimentObject.getBoolean("userExpressedSentiment");
                    numberOfLikes = sentimentObject.getInt("count");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot load sentiments: " + e);
            }
        }

        if (post.has("sentimentTypeData")) {
            try {
                sentimentTypeData = post.getJSONArray("sentimentTypeData");
                if (sentimentTypeData.length() > 0) {
                    JSONObject dataObject = sentimentTypeData.getJSONObject(0);
                }

                // Each entry overwrites the three fields, so the values of the last entry remain.
                for (int i = 0; i < sentimentTypeData.length(); i++) {
                    JSONObject data = sentimentTypeData.getJSONObject(i);
                    sentimentType = data.getString("type");
                    selectedLikeImageURL = data.getString("selectedImageURL");
                    unselectedLikeImageURL = data.getString("unselectedImageURL");
                }

                // The "like" fallback applies when the array is empty; if an entry throws, the
                // catch skips it, and sentimentType keeps whatever earlier entries set or stays
                // null.
                if (sentimentType == null) {
                    sentimentType = "like";
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot load sentimentTypeData: " + e);
            }
        }

    }

    public void setFeedLayoutElement(FeedLayoutElement feedLayoutElement) {
        this.feedLayoutElement = feedLayoutElement;
    }

    public long getItemID() {
        // Returns 0 for a null, empty or non-numeric id; for example "abc" is logged and gives 0.
        if (itemID != null && !itemID.isEmpty()) {
            try {
                return Long.parseLong(itemID);
            } catch (NumberFormatException e) {
                Log.e(TAG, String.format("%s", itemID));
            }
        }
        return 0;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void delete() {
        isDeleted = true;
    }

    /**
     * Toggles the like and moves the count one step in the matching direction, e.g. liked with 5
     * likes becomes not liked with 4.
     */
    public void react() {
        if (userLiked) {
            numberOfLikes--;
        } else {
            numberOfLikes++;
        }
        userLiked = !userLiked;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }

    public void setNumberOfLikes(int numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
    }

    /**
     * The cancel button only dismisses; the delete button runs the callback before dismissing.
     * Title and message are set only when their lookup is non-null, while both button labels are
     * set as returned, and the title and delete button share the "delete" string.
     */
    public void getUserConfirmation(MHCDialog.OnButtonPressCallback callback) {
        // Load localized strings
        String title = LocalizedStrings.get(context, "delete");
        String message = LocalizedStrings.get(context, "are_you_sure");
        String cancelText = LocalizedStrings.get(context, "cancel");
        String deleteText = LocalizedStrings.get(context, "delete");

        // Build the dialog
        MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.MODAL_PLE);

        if (title != null) {
            dialog.setTitle(title);
        }
        if (message != null) {
            dialog.setMessage(message);
        }

        ArrayList<Button> buttons = new ArrayList<>();
        Button buttonLeft = new Button(context);
        buttonLeft.setText(cancelText);
        buttonLeft.setOnClickListener(view -> {
            dialog.dismiss();
        });
        buttons.add(buttonLeft);

        Button buttonRight = new Button(context);
        buttonRight.setText(deleteText);
        buttonRight.setOnClickListener(view -> {
            callback.processButtonPress();
            dialog.dismiss();
        });
        buttons.add(buttonRight);

        dialog.setButtons(buttons);
        dialog.setButtonsOrientation(LinearLayout.HORIZONTAL);

        dialog.show();
    }
}
