/*
 * Stores the nested element list of an embedded page. The static helper flattens nested embedded
 * pages into one list in which every element carries a hyphen-joined unique ID. The element draws
 * no view of its own: getPageElementView returns null.
 */
package com.obberex.mhcsdk.widgets;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddedPageLayoutElement extends PageLayoutElement {
    private static final String TAG = "EmbeddedPageLayoutElement";
    JSONArray layoutElements;
    public EmbeddedPageLayoutElement(FragmentActivity context) {
        super(context);
    }
    public boolean loadData(JSONObject pageJSON) throws JSONException {
        super.loadData(pageJSON);
        // An existing map is kept, so a reload does not lose elements already loaded.
        // layoutElements likewise keeps its old value when the key is absent.
        if (loadedElementsMap == null)
            loadedElementsMap = new HashMap<>();
        if (pageJSON.has("layoutElements"))
            layoutElements = pageJSON.getJSONArray("layoutElements");
        return true;
    }
    /**
     * Walks the list depth-first, replacing each embedded page with its own flattened children and
     * leaving the page itself out. Placeholders are typed by actualLayoutElementType. Each element
     * is given uniqLayoutElementID in place, so the input objects are changed. A missing type or
     * ID throws JSONException.
     */
    public static JSONArray getEmbeddedElementsList(JSONArray extractFromList, String parentElementID) throws JSONException {
        JSONArray newList = new JSONArray();
        if (extractFromList == null)
            return newList;
        for (int i = 0; i < extractFromList.length(); i++) {
            JSONObject element = extractFromList.getJSONObject(i);
            String elementTypeStr = element.getString("layoutElementType");
            if (elementTypeStr.equals("PlaceholderLayoutElement"))
                elementTypeStr = element.getString("actualLayoutElementType");
            PageLayoutElement.LayoutElementType elementType = PageLayoutElement.LayoutElementType.fromString(elementTypeStr);
            String elementID = element.getString("layoutElementID");
            if (parentElementID != null && !parentElementID.isEmpty())
                elementID = parentElementID + "-" + elementID;
            element.put("uniqLayoutElementID", elementID);
            if (elementType == PageLayoutElement.LayoutElementType.EmbeddedPageLayoutElement) {
               if (element.has("layoutElements")) {
                   JSONArray elementsList = getEmbeddedElementsList(element.getJSONArray("layoutElements"), elementID);
                   for (int x = 0; x < elementsList.length(); x++) {
                       newList.put(elementsList.get(x));
                   }
               }
            } else newList.put(element);
        }
        return newList;
    }
    @Override
    public View getPageElementView(FragmentActivity context, int placeInParent) {
        return null;
    }
    @Override
    public void loadPageElementView(FragmentActivity context, int placeInParent, boolean extraTopPadding) {
    }
    @Override
    public void applyTheme() {
    }
}
