/*
 * Describes one message action button by its type key and either a pair of selected and unselected
 * image URLs or a local drawable resource id, which is used when no URL is set.
 */
package com.obberex.mhcsdk.chat;

public class ChatActionItem {
    public static final String LIKE = "like";
    public static final String DISLIKE = "dislike";
    public static final String COPY = "copy";

    String type;
    String selectedImageURL;
    String unselectedImageURL;
    /**
     * This stays 0 with the URL constructor, and both URLs stay null with the resource
     * constructor.
     */
    int imageResourceId;


    public ChatActionItem(String type, String selectedImageURL, String unselectedImageURL) {
        this.type = type;
        this.selectedImageURL = selectedImageURL;
        this.unselectedImageURL = unselectedImageURL;
    }

    public ChatActionItem(String type, int imageResourceId) {
        this.type = type;
        this.imageResourceId = imageResourceId;
    }

    public String getType() {
        return type;
    }
    public String getSelectedImageURL() {
        return selectedImageURL;
    }
    public String getUnselectedImageURL() {
        return unselectedImageURL;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }
}
