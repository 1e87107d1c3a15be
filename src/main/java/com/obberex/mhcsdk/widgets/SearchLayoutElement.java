/*
 * Shows a search box whose submitted query goes to the server's getSearchResults endpoint, and
 * renders the returned list inside a nested CollectionLayoutElement. loadData reads the field
 * definition and creates that collection; the handler and page-parameter setters forward to the
 * collection, so loadData must run before them. getPageElementView inflates the layout, wires the
 * keyboard search action and hides the results area. Each search runs FetchSearchResultsTask: its
 * background step calls the API with this element's ID, fieldKey and pageParameters, and its UI
 * step switches between the results with the hint text and an alert line.
 */
package com.obberex.mhcsdk.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.APIResponseHandler;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.NavigationInterface;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLayoutElement extends PageLayoutElement {
    private static final String TAG = "SearchLayoutElement";
    String label;
    View errorLayout;
    TextView searchHint;
    TextView searchError;
    String hintText;
    String placeholder;
    /**
     * Set in getPageElementView; it holds the collection's view and is switched between VISIBLE
     * and GONE by search results.
     */
    LinearLayout resultsContainer = null;
    CollectionLayoutElement collectionLayoutElement;
    String fieldKey;

    /**
     * Last query submitted through the keyboard search action; null until the first search.
     */
    String queryString;

    public SearchLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject dataObj) throws JSONException {
        super.loadData(dataObj);

        if(dataObj.has("searchFields")) {
            JSONArray searchFields = dataObj.getJSONArray("searchFields");
            // Only the first search field is used; an empty searchFields array makes
            // getJSONObject(0) throw a JSONException out of loadData.
            JSONObject searchField = searchFields.getJSONObject(0);

            if(searchField.has("fieldKey"))
                this.fieldKey = searchField.getString("fieldKey");

            if(searchField.has("helpText"))
                this.hintText = searchField.getString("helpText");

            if(searchField.has("label"))
                this.label = searchField.getString("label");

            if(searchField.has("placeholder"))
                this.placeholder = searchField.getString("placeholder");


        } // if

        // A new collection is built on every loadData call, and the setters below dereference it,
        // so calling them before loadData throws a NullPointerException.
        collectionLayoutElement = new CollectionLayoutElement(context);
        collectionLayoutElement.setSearchLayoutElement(this);

        return true;
    }

    @Override
    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        super.setApiResponseHandler(apiResponseHandler);
        collectionLayoutElement.setApiResponseHandler(apiResponseHandler);
    }

    @Override
    public void setNavigationHandler(NavigationInterface navigationInterface) {
        super.setNavigationHandler(navigationInterface);
        collectionLayoutElement.setNavigationHandler(navigationInterface);
    }

    @Override
    public void setPageParameters(String pageParams) {
        super.setPageParameters(pageParams);
        collectionLayoutElement.setPageParameters(pageParams);
    }

    @Override
    public void applyTheme() {
        ThemeManager.styleSearch(pageLayoutElementView);
    }

    @Override
    public View getPageElementView(final FragmentActivity activity, int position) {
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.lib_ple_search_layout, null);
        // The tag starts empty and is replaced by layoutElementID below only when a layoutHandler
        // exists.
        pageLayoutElementView.setTag("");

        loadPageElementView(activity, position, pageLayoutElementView);

        resultsContainer = (LinearLayout)pageLayoutElementView.findViewById(R.id.searchResults);
        resultsContainer.addView( collectionLayoutElement.getPageElementView(activity, position));
        // Stays hidden until a search returns a list entry with elements.
        resultsContainer.setVisibility(View.GONE);

        if(layoutHandler != null) {
            final View view = pageLayoutElementView;
            view.setTag(layoutElementID);

            // Waits for the first layout pass with a positive measured height, reports it once
            // under the element's ID, then unregisters so later layouts report nothing.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = view.getMeasuredHeight();

                    if (height > 0) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (layoutHandler != null)
                            layoutHandler.setElementHeight(view.getTag().toString(), height);
                    } // if
                }
            });
        }

        return pageLayoutElementView;
    }

    public View loadPageElementView(final FragmentActivity activity, int position, View view) {

        // Label and hint keep the layout's own text when their values are null or empty.
        if(label != null && !label.isEmpty()) {
            TextView tv = (TextView) view.findViewById(R.id.searchLabel);
            tv.setText(label);
        }

        searchHint = (TextView)view.findViewById(R.id.searchHint);
        if(hintText != null && !hintText.isEmpty()) {
            searchHint.setText(hintText);
        }

        // The error views are looked up in pageLayoutElementView, which getPageElementView assigns
        // before calling this method.
        searchError = pageLayoutElementView.findViewById(R.id.ui_err_mesg);
        errorLayout = pageLayoutElementView.findViewById(R.id.ui_alert_layout);
        errorLayout.setVisibility(View.GONE);

        View searchBox = view.findViewById(R.id.searchInputView);
        EditText et = (EditText)searchBox.findViewById(R.id.search_input);

        if(placeholder != null && !placeholder.isEmpty())
            et.setHint(placeholder);

        //Register to do search
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a query; returning true consumes it,
                // while other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    // Stored so getQueryString can return the last submitted query.
                    queryString = textView.getText().toString();
                    performSearch(queryString);

                    return true;
                }
                return false;
            }
        });

        return pageLayoutElementView;
    }

    private void _setHint() {
        if(hintText != null && !hintText.isEmpty()) {
            searchHint.setText(hintText);
        } else {
            searchHint.setText("");
        }

        searchHint.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void _setAlert() {
        searchHint.setVisibility(View.GONE);
        searchError.setText(context.getResources().getString(R.string.no_records));
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void performSearch(String queryString) {
        // Each call starts its own task, and the request uses the query passed here rather than
        // the stored queryString.
        FetchSearchResultsTask fetchTask = new FetchSearchResultsTask(context, queryString);
        fetchTask.execute((Void)null);
    }

    /**
     * Results and errors are fields of each task, so values from an earlier search never carry
     * into a later one.
     */
    private class FetchSearchResultsTask extends MHCAsyncTask {
        JSONArray results;
        String queryStr;
        JSONArray errors;
        public FetchSearchResultsTask(Context context, String queryStr) {
            super(context);
            this.queryStr = queryStr;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String apiName = Utils.getUrlForApi("getSearchResults/");

                // Let's build our parameters
                List pairs = new ArrayList();

                pairs.add(new NameValuePair("layoutElementID", "" + layoutElementID));

                JSONObject paramsJSON = new JSONObject();
                // The query is sent as a one-key JSON object: fieldKey zip and query 10001 give
                // {"zip":"10001"}. With no fieldKey loaded, put throws and the catch below reports
                // an API exception.
                paramsJSON.put(fieldKey, this.queryStr);
                pairs.add(new NameValuePair("parameters", paramsJSON.toString()));

                // Page parameters are sent only when non-empty.
                if(pageParameters != null && !pageParameters.isEmpty()) {
                    pairs.add(new NameValuePair("pageParameters", pageParameters));
                }

                JSONObject apiReturn = Utils.getAPIResult(apiName, pairs);

                // A response without status makes getString throw and takes the catch path; a
                // non-success status hands the whole response to the handler and fails the task.
                if (!apiReturn.getString("status").equals("success")) {
                    if (apiResponseHandler != null)
                        apiResponseHandler.setError(apiReturn);
                    return false;
                } // if

                apiReturn.has("extraData");

                // Missing data leaves results and errors null, which onPostExecute shows as the
                // no-records alert.
                if(apiReturn.has("data")) {
                    JSONObject searchData = apiReturn.getJSONObject("data");
                    if(searchData.has("errorMessages")) {
                        errors = searchData.getJSONArray("errorMessages");
                    }
                    if(searchData.has("layoutElements")) {
                        results = searchData.getJSONArray("layoutElements");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);

                if (apiResponseHandler != null) {
                    apiResponseHandler.setAPIException();
                }
                return false;
            }

            return true;
        } // doInBackground

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Either failure path of doInBackground ends here with showError, after setError or
            // setAPIException has recorded the cause.
            if (!success) {
                if (apiResponseHandler != null)
                    apiResponseHandler.showError();

                return;
            }

            // Until a list entry below says otherwise, no results are shown.
            resultsContainer.setVisibility(View.GONE);
            _setAlert();
            // Server messages replace the no-records text, joined by newlines, so ["Too short",
            // "Try again"] shows as two lines.
            if(errors != null && errors.length() > 0) {
                StringBuilder errorText = new StringBuilder();
                for(int i=0; i<errors.length(); i++) {
                    if(errorText.length() > 0)
                        errorText.append("\n");
                    errorText.append(errors.optString(i));
                }
                searchError.setText(errorText.toString());
            }

            // Let's convert the results into PageLayoutElement
            if(apiResponseHandler != null && errors == null && results != null ) {
                try {
                    for(int i=0; i<results.length(); i++) {
                        JSONObject obj = results.getJSONObject(i);

                        LayoutElementType layoutElementType = null;
                        if(obj.has("layoutElementType"))
                            layoutElementType = PageLayoutElement.LayoutElementType.fromString(obj.getString("layoutElementType"));

                        // Entries of any other type are skipped; if no list entry is found, the
                        // alert set above stays.
                        if(layoutElementType == null ||
                                !layoutElementType.equals(PageLayoutElement.LayoutElementType.ListLayoutElement)) {
                            continue;
                        }

                        JSONArray layoutElements = null;
                        if(obj.has("layoutElements"))
                            layoutElements = obj.getJSONArray("layoutElements");

                        // Every list entry loads into the same collection, so with several list
                        // entries the last one decides what is shown.
                        if(layoutElements != null && layoutElements.length() > 0) {
                            // loadData replaces the collection's content with this entry, and
                            // applyTheme restyles it.
                            collectionLayoutElement.loadData(obj);
                            collectionLayoutElement.applyTheme();

                            resultsContainer.setVisibility(View.VISIBLE);
                            _setHint();
                        } else {
                            resultsContainer.setVisibility(View.GONE);
                            _setAlert();
                        }
                    } // for
                } catch (JSONException e) {
                    Log.e(TAG, "Exception", e);
                }
            } // if
        } // onPostExecute
    }

    /**
     * Returns the key loaded from the first search field, or null if none was given.
     */
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * Returns the query from the last keyboard search, or null before any.
     */
    public String getQueryString() {
        return queryString;
    }
}
