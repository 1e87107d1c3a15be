/*
 * Base for page widgets built from JSON descriptions. The static create reads "layoutElementType",
 * builds the matching subclass and attaches the parent page. The base loadData fills the shared
 * id, height, pin and filter fields, and subclasses add their own fields after it. Each element
 * keeps a list of child elements: the base onStop and onPause pass through every level of
 * children, while user-input lookup and error display look only at the element itself and its
 * direct children. Handlers for API responses, layout, navigation, images and the app are set from
 * outside through setters and kept as fields.
 */
package com.obberex.mhcsdk.widgets;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.APIResponseHandler;
import com.obberex.mhcsdk.AppOperationsIf;
import com.obberex.mhcsdk.ImageHandler;
import com.obberex.mhcsdk.LibPageLayoutFragment;
import com.obberex.mhcsdk.NavigationInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PageLayoutElement  {
    /**
     * Each element kind is tied to the type string used in JSON, and fromString matches that
     * string, not the constant name, so FullWidthButtonLayoutElement is chosen by
     * "MarginsWidthButtonLayoutElement" and MultiLabelItemLayoutElement by
     * "MultiLabelLayoutElement".
     */
    public enum LayoutElementType {
        HTMLLayoutElement("HTMLLayoutElement"),
        MultiUserInputLayoutElement("MultiUserInputLayoutElement"),
        ScrollAreaLayoutElement("ScrollAreaLayoutElement"),
        MultiLabelItemLayoutElement("MultiLabelLayoutElement"),
        ListLayoutElement("ListLayoutElement"),
        SearchLayoutElement("SearchLayoutElement"),
        FullWidthButtonLayoutElement("MarginsWidthButtonLayoutElement"),
        SegmentedControlLayoutElement("SegmentedControlLayoutElement"),
        SelectionListLayoutElement("SelectionListLayoutElement"),
        ModalDialogLayoutElement("ModalDialogLayoutElement"),
        FilteredListLayoutElement("FilteredListLayoutElement"),
        ModalPageLayoutElement("ModalPageLayoutElement"),
        EmbeddedPageLayoutElement("EmbeddedPageLayoutElement"),
        TabsLayoutElement("TabsLayoutElement"),
        ChatLayoutElement("ChatLayoutElement"),
        FeedLayoutElement("FeedLayoutElement"),
        SearchAndFilterLayoutElement("SearchAndFilterLayoutElement");

        public final String type;
        private LayoutElementType(final String _t) {
            this.type = _t;
        }

        /**
         * Scans every constant and compares type strings without regard to case, so
         * "tabslayoutelement" yields TabsLayoutElement; an unknown string gives null, and so does
         * a null argument, since equalsIgnoreCase returns false for null.
         */
        public static LayoutElementType fromString(final String _elementType) {
            for (LayoutElementType s : LayoutElementType.values()) {
                if (s.type.equalsIgnoreCase(_elementType))
                    return s;
            }
            return null;
        }

        /**
         * Returns the JSON type string, so logging and string concatenation show that string
         * rather than the constant name.
         */
        @Override
        public String toString() {
            return type;
        }
    }

    private static final String TAG = "PageLayoutElement";

    /**
     * Direct children. Lookups by id stop at this level, while onStop and onPause go on through
     * each child's own list.
     */
    protected ArrayList<PageLayoutElement> elements;

    /**
     * Empty until loadData finds "layoutElementID"; id lookups compare with equals, so an element
     * that was never loaded matches only the empty id.
     */
    protected String layoutElementID = "";
    /** layoutElementID prefixed with the ids of embedding elements (see EmbeddedPageLayoutElement) */
    protected String uniqLayoutElementID = "";
    /**
     * Parsed from the JSON "height" field; stays 0 when that key is absent or null.
     */
    protected float heightMultiplier = 0;

    protected boolean pinToBottom = false;

    /**
     * Stays HTMLLayoutElement until loadData reads a type; an unrecognised type string there sets
     * it to null.
     */
    protected LayoutElementType layoutElementType = LayoutElementType.HTMLLayoutElement;
    FragmentActivity context;

    protected APIResponseHandler apiResponseHandler = null;
    LayoutHandler layoutHandler = null;
    NavigationInterface navigationHandler = null;
    AppOperationsIf appInterface = null;
    String pageParameters = null;
    protected ImageHandler imageHandler = null;
    protected ArrayList<String> filterValues;
    /** saved state read back when the view is rebuilt (entries written by onPause(Bundle)) */
    protected Bundle arguments = new Bundle();
    /** page parameters keyed by pageParametersID */
    protected JSONObject pageParametersMap;
    protected boolean isRendered = false;
    protected HashMap<String, PageLayoutElement> loadedElementsMap;

    /**
     * Only the child list and the activity are set here; handlers, ids and the parent page stay
     * null or empty until the setters, create or loadData fill them.
     */
    public PageLayoutElement(FragmentActivity parent)
    {
        elements = new ArrayList<PageLayoutElement>();
        context = parent;
    }

    /**
     * creates the layout element matching the "layoutElementType" of the json object, or null if
     * the type is missing or unknown
     */
    public static PageLayoutElement create(FragmentActivity _parent, JSONObject data, LibPageLayoutFragment parentPage)
    {
        // Three early exits return null: no type key, a type value that getString cannot read, and
        // a string that fromString does not know.
        if (!data.has("layoutElementType"))
            return null;

        PageLayoutElement result = null;
        PageLayoutElement.LayoutElementType t = null;
        try {
            t = LayoutElementType.fromString(data.getString("layoutElementType"));
        }
        catch (JSONException e) {
            return null;
        }

        if (t == null)
            return null;

        // Each kind maps to its subclass; MultiUserInputLayoutElement builds a
        // UserInputLayoutElement and ListLayoutElement builds a CollectionLayoutElement.
        // EmbeddedPageLayoutElement has no case, so it reaches default and create returns null for
        // it.
        switch (t)
        {
            case HTMLLayoutElement:
                result = new HTMLLayoutElement(_parent);
                break;

            case MultiUserInputLayoutElement:
                result = new UserInputLayoutElement(_parent);
                break;

            case MultiLabelItemLayoutElement:
                result = new MultiLabelItemLayoutElement(_parent);
                break;

            case ListLayoutElement:
                result = new CollectionLayoutElement(_parent);
                break;

            case SearchLayoutElement:
                result = new SearchLayoutElement(_parent);
                break;

            case ScrollAreaLayoutElement:
                result = new ScrollAreaLayoutElement(_parent);
                break;

            case FullWidthButtonLayoutElement:
                result = new FullWidthButtonLayoutElement(_parent);
                break;

            case SegmentedControlLayoutElement:
                result = new SegmentedControlLayoutElement(_parent);
                break;

            case SelectionListLayoutElement:
                result = new SelectionListLayoutElement(_parent);
                break;

            case FilteredListLayoutElement:
                result = new FilteredListLayoutElement(_parent);
                break;

            case ModalDialogLayoutElement:
                result = new ModalDialogLayoutElement(_parent);
                break;

            case ModalPageLayoutElement:
                result = new ModalPageLayoutElement(_parent);
                break;

            case TabsLayoutElement:
                result = new TabsLayoutElement(_parent);
                break;

            case ChatLayoutElement:
                result = new ChatLayoutElement(_parent);
                break;

            case FeedLayoutElement:
                result = new FeedLayoutElement(_parent);
                break;

            case SearchAndFilterLayoutElement:
                result = new SearchAndFilterLayoutElement(_parent);
                break;

            default:
                break;
        }

        // Only the parent page is attached here; the JSON body is not loaded, so the new element
        // keeps empty ids and default fields until loadData runs.
        if (result != null)
        {
            result.setParentPage(parentPage);
        }
        return result;
    }

    /**
     * returns the user input values of this element or of the child element with the given id
     * @param _id
     * @return
     */
    public JSONArray getUserInputValues(String _id)
    {
        // The element's own id is checked before its children, so when a child shares that id the
        // parent's values are returned. A miss at both levels gives null, and so does a match that
        // is not a user input element.
        if (getLayoutElementID().equals(_id))
        {
            return _getUserInputValues();
        }
        for (PageLayoutElement ele : elements)
        {
            if (ele.getLayoutElementID().equals(_id))
            {
                return ele._getUserInputValues();
            }
        }
        return null;
    }
    private JSONArray _getUserInputValues()
    {
        // The declared type from loadData is checked before the cast; the catch still turns any
        // cast or input-reading exception into null.
        if (!getElementType().equals(LayoutElementType.MultiUserInputLayoutElement))
            return null;

        try {
            UserInputLayoutElement e = (UserInputLayoutElement) this;
            // Values with validation errors are withheld entirely, so callers get null both for an
            // unknown id and for invalid input.
            if (e.hasErrorsInInputValues())
                return null;

            JSONArray resp = e.getUserInputValues();
            if (resp != null)
                return resp;
        }
        catch (Exception e){}
        return null;
    }

    /**
     * loadData is a virtual function that a given LayoutElement can override. Overriding implementations
     * must first call the parent implementation of this function to load the common elements, and then
     * process the element-specific fields
     * @param content
     * @throws JSONException
     */
    public boolean loadData(JSONObject content) throws JSONException {
        // Each key is applied only when present, so fields missing from content keep their current
        // values, and reloading a partial object updates just those fields.
        if (content.has("layoutElementType"))
            layoutElementType = LayoutElementType.fromString(content.getString("layoutElementType"));

        if (content.has("layoutElementID"))
            layoutElementID = content.getString("layoutElementID");
        // Read after layoutElementID, so a missing "uniqLayoutElementID" falls back to the id just
        // loaded; for example, {"layoutElementID":"a"} gives "a" for both.
        uniqLayoutElementID = content.optString("uniqLayoutElementID", layoutElementID);

        if (content.has("height") && !content.isNull("height"))
            heightMultiplier = Float.parseFloat(content.getString("height"));

        if (content.has("pinToBottom"))
            pinToBottom = content.getBoolean("pinToBottom");

        // A present key replaces any earlier list with a new one, read entry by entry with
        // getString.
        if (content.has("filterValues"))
        {
            filterValues = new ArrayList<String>();
            JSONArray vals = content.getJSONArray("filterValues");
            for (int i = 0; i < vals.length(); i++)
            {
                filterValues.add(vals.getString(i));
            }
        }
        // The base version always returns true; any failure surfaces as a thrown exception
        // instead.
        return true;
    }

    public void displayErrorsInElement(String _id, JSONArray _errors)
    {
        // Every direct child with this id and the user input type receives the errors, so elements
        // sharing an id all show them; any exception during display is swallowed.
        for (PageLayoutElement ele : elements)
        {
            if (ele.getLayoutElementID().equals(_id) &&
                    ele.getElementType().equals(LayoutElementType.MultiUserInputLayoutElement))
            {
                try {
                    UserInputLayoutElement inputEle = (UserInputLayoutElement) ele;
                    ((UserInputLayoutElement) ele).displayErrors(_errors);
                }
                catch (Exception e)
                {

                }
            }
        }
    }

    /**
     * Does nothing when no navigation handler has been set.
     */
    public void navigateInAppLink(String _link)
    {
        if (navigationHandler != null)
            navigationHandler.navigateInAppLink(_link);
    }

    public void onStop()
    {
        // Goes depth-first, because each child forwards the call to its own children.
        for (PageLayoutElement ele : this.elements)
            ele.onStop();
    }

    /**
     * Passes the state bundle to every child so each can save its own entries.
     */
    public void onPause(Bundle outState)
    {
        // All elements write into the same bundle, so entries from different elements share one
        // key space.
        for (PageLayoutElement ele : this.elements)
            ele.onPause(outState);
    }

    /**
     * Builds or refreshes the element's view; overridden by elements that render in stages.
     */
    public void loadPageElementView(FragmentActivity theActivity, int placeInParent, boolean forceUpdate) {
    }

    public boolean isLoadingOrRendered() {
        return isRendered;
    }

    public String getApplicablePageParameters() {
        return pageParameters;
    }

    /**
     * Builds the element's Android view for the given pixel height; each subclass supplies its
     * own.
     */
    public abstract View getPageElementView(FragmentActivity theActivity, int heightInPixels);

    public abstract void applyTheme();

    public float getHeightMultiplier() {
        return heightMultiplier;
    }

    public void setHeightMultiplier(float heightMultiplier) {
        this.heightMultiplier = heightMultiplier;
    }

    public LayoutElementType getElementType() {
        return layoutElementType;
    }

    public void setElementType(LayoutElementType layoutElementType) {
        this.layoutElementType = layoutElementType;
    }

    public APIResponseHandler getApiResponseHandler() {
        return apiResponseHandler;
    }

    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }

    /**
     * Shows error messages that came with a successful status, one a line, through the response
     * handler, which must be set.
     */
    protected void showErrorMessages(JSONArray errors, String errorCode) {
        try {
            // Joins the entries with newlines; for example, ["Name required","Bad date"] gives
            // "Name required\nBad date", and an empty array gives an empty message. Only
            // JSONException is caught, so any other failure propagates.
            StringBuilder message = new StringBuilder();
            for (int i = 0; i < errors.length(); i++) {
                message.append(i > 0 ? "\n" : "").append(errors.optString(i));
            }
            // setError is called before showError, so the handler already holds the new errorCode
            // and errorMessage when it is asked to show them.
            apiResponseHandler.setError(new JSONObject().put("errorCode", errorCode).put("errorMessage", message.toString()));
            apiResponseHandler.showError();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public boolean isPinToBottom() {
        return pinToBottom;
    }

    public void setPinToBottom(boolean pinToBottom) {
        this.pinToBottom = pinToBottom;
    }

    public LayoutHandler getLayoutHandler() {
        return layoutHandler;
    }

    public void setLayoutHandler(LayoutHandler layoutHandler) {
        this.layoutHandler = layoutHandler;
    }

    public String getLayoutElementID() {
        return layoutElementID;
    }

    public void setLayoutElementID(String layoutElementID) {
        this.layoutElementID = layoutElementID;
    }

    public void setPageParameters(String _json) {this.pageParameters=_json;}

    public ImageHandler getImageHandler() {
        return imageHandler;
    }

    public void setImageHandler(ImageHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    /**
     * create calls this for every element it builds.
     */
    public void setParentPage(LibPageLayoutFragment p) {this.parentPage = p;}
    public LibPageLayoutFragment getParentPage() {
        return parentPage;
    }

    public void setNavigationHandler(NavigationInterface handler) {
        this.navigationHandler = handler;
    }

    /**
     * Null until loadData reads "filterValues"; the getter returns the stored list itself.
     */
    public ArrayList getFilterValues() {
        return this.filterValues;
    }

    public void setAppInterface(AppOperationsIf _app)
    {
        this.appInterface = _app;
    }
    /**
     * Allows those that implement the LayoutHandler interface to set the height of the specific element
     */
    public interface LayoutHandler
    {
        public void setElementHeight(String layoutElementID, int height);
    }

    View pageLayoutElementView;

    LibPageLayoutFragment parentPage;
}
