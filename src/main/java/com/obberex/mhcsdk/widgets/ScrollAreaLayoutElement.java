/*
 * Page layout element that holds child elements and adds their views one after another to a
 * LinearLayout container. loadData builds the children from the JSON array under layoutElements.
 * getPageElementView inflates the container, passes handlers and page parameters to each child,
 * and adds the child views. applyTheme styles the container and then each child. Once laid out,
 * the container reports its measured height to the layout handler.
 */
package com.obberex.mhcsdk.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ThemeManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollAreaLayoutElement extends PageLayoutElement {
    private static final String TAG = "ScrollAreaLayoutElement";

    public ScrollAreaLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject jsonLayoutElement) throws JSONException {

        super.loadData(jsonLayoutElement);

        // After the base fields are loaded, children are read only for the ScrollAreaLayoutElement
        // type; a missing layoutElements key still returns true with no children.
        if (this.layoutElementType.equals(LayoutElementType.ScrollAreaLayoutElement) == true) {
            if (jsonLayoutElement.has("layoutElements") == true) {
                JSONArray anArray = jsonLayoutElement.getJSONArray("layoutElements");
                for (int i = 0; i < anArray.length(); i++) {
                    JSONObject jsonChildElement = anArray.getJSONObject(i);
                    PageLayoutElement pageElement = PageLayoutElement.create(context, jsonChildElement, this.getParentPage());

                    // The first child that cannot be created or loaded aborts with false, and
                    // children already added stay in elements.
                    if (pageElement == null) {
                        return false;
                    }

                    if (pageElement.loadData(jsonChildElement) == false) {
                        return false;
                    }

                    this.elements.add(pageElement);
                }
            }
        }
        return true;
    }
    @Override
    public void applyTheme() {

        // set theme style for current element
        ThemeManager.styleScrollAreaBlock(pageLayoutElementView);

        // delegate call to children
        for (PageLayoutElement element : elements) {
            element.applyTheme();
        }
    }

    @Override
    public View getPageElementView(FragmentActivity context, int widthDP) {
        // Inflated without a parent, so the container is not attached to any layout here.
        pageLayoutElementView = LayoutInflater.from(context)
                .inflate(R.layout.lib_ple_scrollarea_layout, null);
        pageLayoutElementView.setTag("");

        loadPageElementView(context, widthDP, pageLayoutElementView);

        return pageLayoutElementView;
    }

    public View loadPageElementView(FragmentActivity context, int displayWidthDP, View pageLayoutElementView) {

        pageLayoutElementView.setTag(this.layoutElementID);
        // The layout's root must be a LinearLayout for this cast.
        LinearLayout scrollingAreaView = (LinearLayout) pageLayoutElementView;

        for (PageLayoutElement element : elements) {

            // Handlers and page parameters reach each child before its view is built, so the child
            // already has them while it creates that view.
            element.setApiResponseHandler(this.apiResponseHandler);
            element.setNavigationHandler(this.navigationHandler);

            // set page parameters
            element.setPageParameters(pageParameters);

            // add view to this root view
            View childView = element.getPageElementView(context, displayWidthDP);
            scrollingAreaView.addView(childView);
        }

        pageLayoutElementView.setTag(this.layoutElementID);
        pageLayoutElementView.setTag(this.layoutElementID);

        // get yourself height, send it back to page response to set you height
        final View finalPageLayoutElementView = pageLayoutElementView;
        // Waits for the first layout pass with a positive measured height, then removes itself and
        // reports that height keyed by the view's tag, which holds layoutElementID. While the
        // height stays 0, the listener remains attached and runs on every layout.
        ViewTreeObserver viewTreeObserver = finalPageLayoutElementView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Remove listener to prevent continual callbacks for the same height
                        int elementHeight = finalPageLayoutElementView.getMeasuredHeight();

                        if (elementHeight > 0) {
                            pageLayoutElementView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (layoutHandler != null){
                                layoutHandler.setElementHeight(finalPageLayoutElementView.getTag().toString(), elementHeight);
                            }
                        }
                    }
                });
        finalPageLayoutElementView.clearFocus();

        return finalPageLayoutElementView;
    }

    /**
     * Returns the list itself, so changes made by callers affect which children are built and
     * themed.
     */
    public ArrayList<PageLayoutElement> getElements() {
        return elements;
    }

    public void setElements(ArrayList<PageLayoutElement> elements) {
        this.elements = elements;
    }

}
