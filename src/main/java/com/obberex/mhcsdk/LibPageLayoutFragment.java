/*
 * Builds a server-defined page. It gets a JSON list of layout elements for a page id, either from
 * a background fetch or from fragment arguments when the page sits in a group. Each entry becomes
 * a PageLayoutElement, and its view goes into a header, scrolling, footer or bottom-pinned
 * container. The fragment is also the shared callback target for those elements: pinned elements
 * report their heights so the main layout can be shrunk, and elements ask for navigation, titles
 * and photos. Image requests pass through permissions, then a camera or gallery activity, then an
 * optional crop, and end by handing a file to the ImageHandlerResponse the element supplied.
 * Element lists, the size map and the photo file are fields shared across these callbacks, so
 * loadPageElements must run before height reports or input lookups arrive.
 */
package com.obberex.mhcsdk;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.MHCException;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;
import com.obberex.mhcsdk.widgets.ModalPageLayoutElement;
import com.obberex.mhcsdk.widgets.PageLayoutElement;
import com.obberex.mhcsdk.widgets.PageLayoutElement.LayoutHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the layout handler, image handler and app-operations target for every element it
 * creates. Argument keys read in onCreateView configure it before the first fetch or build.
 */
public class LibPageLayoutFragment  extends MhcBaseFragment
        implements PageLayoutElement.LayoutHandler, ImageHandler,
        AppOperationsIf {
    /**
     * These request codes tell onActivityResult which step of the image flow returned: selection,
     * capture, or the crop that follows a capture. The two permission codes do the same for
     * onRequestPermissionsResult.
     */
    static final int REQUEST_TAKE_PHOTO = 20;
    private static final int REQUEST_SELECT_IMAGE = 10;
    private static final int REQUEST_CROP_IMAGE = 30;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 111;
    private static final int IMAGE_SELECTION_PERMISSION_REQUEST_CODE = 112;
    private final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    private final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String TAG = "LibPageLayoutFragment";
    /**
     * Server id of the page. It is sent to the layout API and is also the key for this page's
     * theme in the user's server-side theme map.
     */
    protected String pageLayoutId = "";
    protected String pageName = "";
    /**
     * Raw parameter string. It is added to the API call when non-empty and is passed to every
     * element through setPageParameters.
     */
    protected String pageParameters = "";
    protected boolean fetchBeforeDisplay = true;
    /**
     * When true, onActivityCreated skips the server fetch and builds the page from layoutElements
     * already supplied.
     */
    protected boolean isInGroup = false;
    /**
     * Source list for loadPageElements. It is replaced by the fetch result or by
     * setLayoutElements, and stays unchanged when the argument JSON fails to parse.
     */
    protected JSONArray layoutElements = new JSONArray();
    protected JSONObject pageParametersMap;
    /**
     * Rebuilt on every loadPageElements call. allElements holds every created element except extra
     * modal ones, while the other lists mirror the container each view went into.
     */
    ArrayList<PageLayoutElement> headerElements, footerElements, listElements,
            pinnedElements, allElements;
    /**
     * Heights reported by pinned elements, keyed by element id. A repeat report for the same id
     * overwrites the old value and does not raise the count.
     */
    HashMap<String, Integer> elementSizeMap;
    int actionBarHeight = 0;
    private View rootView;
    /**
     * The first modal element of the page; any later modal element is dropped.
     */
    ModalPageLayoutElement modalPageLayoutElement;
    /**
     * File for the current image flow. It is created before capture, overwritten by the crop
     * result, or set from a gallery path, and it must survive until the matching onActivityResult.
     */
    File photoFile = null;
    boolean supportsToolBar = true;
    /**
     * Both handlers default to this fragment and are handed to each element during
     * loadPageElements, so a setter only affects elements built after it is called.
     */
    NavigationInterface navigationHandler = this;
    APIResponseHandler apiResponseHandler = this;
    /**
     * Callback of the most recent image request; a new request replaces it.
     */
    ImageHandlerResponse imageHandlerDelegate = null;

    public LibPageLayoutFragment() {
    }

    /**
     * Reads every setting from the arguments bundle, which must be non-null, and inflates one of
     * two layouts depending on whether a toolbar is shown. No element is built here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // if the user has set display toolbar in the arguments, then then we
        // use that information
        if (getArguments().containsKey("display_toolbar")) {
            this.supportsToolBar =
                    getArguments().getBoolean("display_toolbar");
        } else {
            // else we use the SDK-wide setting
            supportsToolBar = MHCSDK.isSupportsToolBar();
        }
        if (supportsToolBar) {
            rootView = inflater.inflate(R.layout.lib_page_layout_with_scrollview, container, false);
        } else {
            rootView = inflater.inflate(R.layout.lib_page_layout_with_scrollview_no_toolbar, container, false);
        }
        if (supportsToolBar) {
            // set the toolbar's navigationOnClickListener.
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The toolbar's back arrow behaves like the system back button.
                    getActivity().onBackPressed();
                }
            });
        }
        if (getArguments().containsKey("user_item_id")) {
            // Read before theme_elements below, because the theme is stored under this id.
            pageLayoutId = getArguments().getString("user_item_id");
        }

        // Retrieve parameters
        if (getArguments().containsKey("pageParameters")) {
            pageParameters = getArguments().getString("pageParameters");
        }

        if (getArguments().containsKey("layout_elements")) {
            String jsonString =
                    getArguments().getString("layout_elements");
            try {
                layoutElements = new JSONArray(jsonString);
            } catch (JSONException e) {
                // ignore invalid layout elements
            }
        }

        // now load the theme elements
        if (getArguments().containsKey("theme_elements")) {
            String themeString = getArguments().getString("theme_elements");
            try {
                JSONObject themeElementsJSON = new JSONObject(themeString);
                // Stored under the page id, which is the same key passed to loadTheme in
                // loadPageElements and the same key the server fetch writes.
                MhcUser.getInstance().getServerSideThemes().put(pageLayoutId,
                        themeElementsJSON);
            } catch (JSONException e) {
                // ignore this theme
            }
        }
        if (getArguments().containsKey("fetch_before_display")) {
            fetchBeforeDisplay =
                    getArguments().getBoolean("fetch_before_display");
        }
        if (getArguments().containsKey("is_in_group")) {
            isInGroup =
                    getArguments().getBoolean("is_in_group");
        }

        // make sure the data is persistent across config changes.
        setRetainInstance(true);
        return rootView;
    }

    /**
     * There are three outcomes. A standalone page always fetches and builds in onPostExecute, a
     * grouped page with elements builds at once, and a grouped page with no elements builds
     * nothing here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isInGroup) {
            // The fragment passes itself as both the API handler and the layout handler.
            task = new FetchPageLayoutElementTask(context, this, this);
            task.execute((Void) null);
        } else if (layoutElements != null && layoutElements.length() > 0) {
            // page is part of a group, so we load this immediately
            loadPageElements();
        }
    }

    /**
     * Re-runs the fetch. On success loadPageElements clears and rebuilds every container, so
     * repeat calls do not duplicate views.
     */
    public void refreshDataFromServer() {
        task = new FetchPageLayoutElementTask(context, this, this);
        task.execute((Void) null);
    }

    /**
     * Does nothing without a toolbar, and also tolerates a layout that lacks one.
     */
    private void styleToolBar() {
        if (!supportsToolBar) return;
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ThemeManager.styleToolBar(toolbar);
        }
    }

    /**
     * Builds the page from layoutElements in array order. For example, header H, scroll S, footer
     * F, pinned P, then C puts H in the header, S in the scroll area, F in the footer, and both P
     * and C in the pinned area. An unsupported element or a failed loadData stops the loop with a
     * dialog and keeps the views already added. A JSON error skips only that entry.
     */
    private void loadPageElements() {
        // first load the theme of the page
        loadTheme(pageLayoutId);
        // The theme is loaded before any element is created, so each element's applyTheme call
        // comes after it.
        styleToolBar();
        // pre cache the width of the screen.
        int dw = UIHelper.getDeviceWidth(getActivity());
        // first find the header container
        LinearLayout headerLLV = (LinearLayout) rootView.findViewById(R.id.header_linearLayoutView);
        // Each container and its list are cleared together so that a refresh rebuilds from empty.
        headerLLV.removeAllViews();
        headerElements = new ArrayList<PageLayoutElement>();

        LinearLayout scrollLLV =
                (LinearLayout) rootView.findViewById(R.id.page_scrollLayout);
        scrollLLV.removeAllViews();
        listElements = new ArrayList<PageLayoutElement>();

        LinearLayout footerLLV =
                (LinearLayout) rootView.findViewById(R.id.footer_linearLayoutView);
        footerLLV.removeAllViews();
        footerElements = new ArrayList<PageLayoutElement>();

        // get other pinned elements
        LinearLayout pinnedLLv =
                (LinearLayout) rootView.findViewById(R.id.footer_pinned_linearLayoutView);
        pinnedLLv.removeAllViews();
        pinnedElements = new ArrayList<PageLayoutElement>();

        allElements = new ArrayList<PageLayoutElement>();
        // Reset so that a modal element from a previous build is not carried over.
        modalPageLayoutElement = null;
        elementSizeMap = new HashMap<String, Integer>();

        // elements go to the header until the scroll area is reached, then to the footer;
        // once a pinned element is found, the following elements go to the pinned area
        ArrayList<PageLayoutElement> viewToBeAdded = headerElements;
        LinearLayout viewWhereElementsAdded = headerLLV;
        boolean isPinnedElement = false;
        for (int i = 0; i < layoutElements.length(); i++) {
            PageLayoutElement pa = null;
            try {
                JSONObject layoutElementInfo = layoutElements.getJSONObject(i);
                // create returns null for an element type this build cannot handle.
                pa = PageLayoutElement.create(getActivity(), layoutElementInfo, this);
                if (pa == null) {
                /* if the pa is NULL, then we know that this app version
                does not support that element.
                 */
                    UIHelper.showMessageDialog(getActivity(), "You are using an older version of the app. To access the contents of this page, please visit the Play Store and upgrade to the latest version.");
                    return;
                }
                if (pa instanceof ModalPageLayoutElement && modalPageLayoutElement == null) {
                    modalPageLayoutElement = ((ModalPageLayoutElement) pa);
                } else if (pa instanceof ModalPageLayoutElement) {
                    // this is an invalid layout with more than one modal element.
                    // ignore this.
                    continue;
                }
                allElements.add(pa);
                // load the data of the layout element and set page params to them
                if (!pa.loadData(layoutElementInfo)) {
                    UIHelper.showMessageDialog(getActivity(), "You are using an older version of the app. To access the contents of this page, please visit the Play Store and upgrade to the latest version.");
                    return;
                }
                //set page parameters
                pa.setPageParameters(pageParameters);
                pa.setApiResponseHandler(apiResponseHandler);
                pa.setNavigationHandler(navigationHandler);
                pa.setAppInterface(this);
                pa.setImageHandler(this);
                // Pinning is one-way. From the first pinned element on, every later non-scroll
                // element lands in the pinned area, even if it is not itself pinned. Every element
                // in the pinned area gets this fragment as its layout handler, so each reports its
                // height to setElementHeight.
                if (pa.isPinToBottom()) {
                    isPinnedElement = true;
                    // Elements in the pinned area report their heights here. That keeps the count of
                    // reports in setElementHeight equal to the pinned element count.
                    pa.setLayoutHandler(this);
                    viewWhereElementsAdded = pinnedLLv;
                    viewToBeAdded = pinnedElements;
                }

                // A scroll-area element always goes to the scroll container, even after pinning.
                // Any other element goes to the current target container.
                if (!pa.getElementType().equals(PageLayoutElement.LayoutElementType.ScrollAreaLayoutElement)) {
                    // header or footer
                    viewToBeAdded.add(pa);
                    if (isPinnedElement) {
                        pa.setLayoutHandler(this);
                    }
                    // The view is built with the device width cached above.
                    viewWhereElementsAdded.addView(pa.getPageElementView(getActivity(), dw));
                } else {
                    // scroll area layout
                    LinearLayout viewWhereListElementsAdded =
                            (LinearLayout) rootView.findViewById(R.id.page_scrollLayout);
                    viewWhereListElementsAdded.addView(pa.getPageElementView(getActivity(), dw));
                    listElements.add(pa);
                    // Before pinning, the first scroll-area element switches later elements from
                    // the header to the footer. After pinning, the target stays the pinned area.
                    if (!isPinnedElement) {
                        viewToBeAdded = footerElements;
                        viewWhereElementsAdded = footerLLV;
                    }
                }
                // The theme is applied only after the view exists.
                pa.applyTheme();
            } catch (JSONException e) {
                Log.e(TAG, "EXCEPTION :" + e);
                MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_HIGH, e.toString(), e);
            }
        }

        // Reached only when every entry was handled. It returns the scroll position to the top and
        // drops focus from any field.
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.page_scrollView);
        scrollView.smoothScrollTo(0, 0);
        rootView.clearFocus();
    }

    /**
     * Updates the toolbar when one is shown, and also the dialog title bar when the page is
     * displayed in a dialog.
     */
    @Override
    public void setTitle(String title) {
        if (supportsToolBar) {
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            toolbar.setTitle(title);
        }
        if  (dialogInterface != null) {
            dialogInterface.updateTitleBar(title);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // allElements is null until the first build, hence the check.
        if (allElements != null ) {
            for (PageLayoutElement p : allElements) {
                p.onStop();
            }
        }
    }

    /*
        An empty link reloads the current fragment before the in-app navigation.
     */
    @Override
    public void navigateLink(String link) {
        if (link == null || link.isEmpty()) {
            super.reloadCurrentFragment();
        }
        super.navigateInAppLink(link);
    }

    /**
     * Resizes the main layout once every pinned element has reported, setting its height to the
     * root view height minus the pinned heights. For example, a root of 1800 px with pinned
     * heights 120 and 80 gives 1800 - 200 = 1600 px. Later reports for the same ids recompute the
     * height.
     */
    @Override
    public void setElementHeight(String elementId, int height) {
        elementSizeMap.put(elementId, height);
        // the current size of the sizeMap is equal to the pinned element count
        // means we have info about all
        if (elementSizeMap.size() == pinnedElements.size()) {
            int allOurHeight = rootView.getHeight();
            int bottomElementHeight = 0;
            for (PageLayoutElement p : pinnedElements) {
                bottomElementHeight += elementSizeMap.get(p.getLayoutElementID());
            }
            LinearLayout llv = (LinearLayout) rootView.findViewById(R.id.page_linearLayoutView);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            allOurHeight - bottomElementHeight);
            // Fresh RelativeLayout params replace any earlier ones, which relies on the parent of
            // this view being a RelativeLayout.
            llv.setLayoutParams(params);
        }
    }

    /**
     * Returns the user input values of the first element that has them.
     */
    public JSONArray getUserInputValues(String layoutElementID) {
        JSONArray nvps = null;
        for (PageLayoutElement p : allElements) {
            nvps = p.getUserInputValues(layoutElementID);
            if (nvps != null) {
                return nvps;
            }
        }
        return nvps;
    }

    /**
     * No element is skipped after a match, so the errors reach every element.
     */
    public void displayErrorsInElement(String fieldName, JSONArray errors) {
        for (PageLayoutElement p : allElements) {
            p.displayErrorsInElement(fieldName, errors);
        }
    }

    /**
     * On API 23 and later the camera starts only from onRequestPermissionsResult after the prompt.
     * Earlier versions grant permissions at install, so the camera starts at once.
     */
    @Override
    public void initiateImageCapture(ImageHandlerResponse handler) {
        this.imageHandlerDelegate = handler;
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{CAMERA_PERMISSION,
                    READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION},
                    CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            startCameraIntent();
        }
    }

    /**
     * Same flow as capture, but it asks only for the two storage permissions and opens a picker.
     */
    @Override
    public void initiateImageSelection(ImageHandlerResponse handler) {
        this.imageHandlerDelegate = handler;
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{READ_STORAGE_PERMISSION,
                    WRITE_STORAGE_PERMISSION},
                    IMAGE_SELECTION_PERMISSION_REQUEST_CODE);
        } else {
            startImageSelection();
        }
    }

    /**
     * Flags are chosen by requestCode, not by which permission was refused, so a refused storage
     * permission in the camera request counts as a camera refusal. A refusal with no rationale to
     * show sets a Denied flag, and any other refusal clears a Permitted flag. Messages are checked
     * in that order and only one shows. Example: in a camera request where camera is granted but
     * write storage is refused with a rationale, isCameraPermitted is false, so the camera_perm
     * message shows and the camera does not start. With empty arrays no flag changes and the
     * action starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean isCameraPermissionDenied = false;
        boolean isStoragePermissionDenied = false;
        boolean isCameraPermitted = true;
        boolean isStoragePermitted = true;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (!shouldShowRequestPermissionRationale(permission)
                    && grantResult != PackageManager.PERMISSION_GRANTED) {
                if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
                    isCameraPermissionDenied = true;
                } else if (requestCode == IMAGE_SELECTION_PERMISSION_REQUEST_CODE) {
                    isStoragePermissionDenied = true;
                }
            } else if (grantResult != PackageManager.PERMISSION_GRANTED) {
                if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
                    isCameraPermitted = false;
                } else if (requestCode == IMAGE_SELECTION_PERMISSION_REQUEST_CODE) {
                    isStoragePermitted = false;
                }
            }
        }
        if (isCameraPermissionDenied) {
            UIHelper.showMessageDialog(getActivity(),
                    getResources().getString(R.string.insufficient_perms),
                    getResources().getString(R.string.camera_perm_dna));
        } else if (isStoragePermissionDenied) {
            UIHelper.showMessageDialog(getActivity(),
                    getResources().getString(R.string.insufficient_perms),
                    getResources().getString(R.string.storage_perm_dna));
        } else if (!isCameraPermitted) {
            UIHelper.showMessageDialog(getActivity(),
                    getResources().getString(R.string.insufficient_perms),
                    getResources().getString(R.string.camera_perm));
        } else if (!isStoragePermitted) {
            UIHelper.showMessageDialog(getActivity(),
                    getResources().getString(R.string.insufficient_perms),
                    getResources().getString(R.string.storage_perm));
        } else if (isCameraPermitted && requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            startCameraIntent();
        } else if (isStoragePermitted && requestCode == IMAGE_SELECTION_PERMISSION_REQUEST_CODE) {
            startImageSelection();
        }
    }

    /**
     * Passes a FileProvider content URI so that the camera app writes the full image into
     * photoFile. If no camera app resolves or the file cannot be created, nothing starts and the
     * delegate gets no callback.
     */
    private void startCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity()
                .getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                photoFile = Utils.createImageFile(getActivity());
            } catch (IOException ex) {
                Log.e(TAG, "Cannot create file " + ex.toString());
                return;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                // The authority must match a provider declared in the manifest, or getUriForFile
                // throws.
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.obberex.mhc.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Both branches return through REQUEST_SELECT_IMAGE. Below API 19 a generic content chooser
     * limited to local files is used; otherwise a picker over external media images opens.
     */
    public void startImageSelection() {
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, REQUEST_SELECT_IMAGE);
        } else {
            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, REQUEST_SELECT_IMAGE);
        }
    }

    /**
     * A cancelled or failed result ends every flow with processFinish(false, null). A capture
     * leads to a crop request whose result writes into the same photoFile, so the delegate is
     * called only after the crop, not after the capture.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                 Intent data) {
        if (imageHandlerDelegate == null) {
            Log.e(TAG, "No image handler found ......");
        }
        if (resultCode != Activity.RESULT_OK) {
            if (imageHandlerDelegate != null) {
                imageHandlerDelegate.processFinish(false, null);
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_SELECT_IMAGE:
                // The URI is resolved to a file path. When that fails, the delegate gets false and
                // null.
                final Uri uri = data.getData();
                String filePath = Utils.getPathFromUri(getActivity(), uri);
                photoFile = filePath == null ? null : new File(filePath);
                if (imageHandlerDelegate != null) {
                    imageHandlerDelegate.processFinish(photoFile != null, photoFile);
                }
                break;
            case REQUEST_TAKE_PHOTO:
                // photoFile was set in startCameraIntent, and setRetainInstance keeps this
                // instance, and so the field, across configuration changes.
                performCrop(photoFile.getAbsolutePath());
                break;
            case REQUEST_CROP_IMAGE:
                // The cropped image replaces the captured photo in its file, which goes to the handler.
                Bundle extras = data.getExtras();
                // The crop activity returns the bitmap in the extras because return-data was
                // requested.
                Bitmap selectedBitmap = extras.getParcelable("data");
                try (FileOutputStream out = new FileOutputStream(photoFile)) {
                    // A quality of 100 is the maximum for JPEG.
                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot save the cropped image " + e);
                }
                if (imageHandlerDelegate != null) {
                    imageHandlerDelegate.processFinish(true, photoFile);
                }
                break;
        }
    }

    /**
     * Asks for a square crop at 280 by 280 pixels, with the bitmap returned inline. Devices
     * without a crop activity get a toast, and the delegate is not called.
     */
    private void performCrop(String picUri) {
        try {
            // Start Crop Activity

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            File f = new File(picUri);

            // The file is shared through the same FileProvider as the capture.
            Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.obberex.mhc.fileprovider", f);

            cropIntent.setDataAndType(contentUri, "image/*");
            // Lets the crop activity read the content URI.
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 280);
            cropIntent.putExtra("outputY", 280);
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "your device doesn't support the crop action!";
            Toast toast = Toast.makeText(getActivity(), errorMessage,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Fetches the page definition off the main thread and stores the results in the fragment's
     * fields. onPostExecute then builds the page on the main thread.
     */
    private class FetchPageLayoutElementTask extends MHCAsyncTask {
        APIResponseHandler apiHandler;
        LayoutHandler layoutHandler;

        public FetchPageLayoutElementTask(Context context, APIResponseHandler responseHandler,
                                          LayoutHandler handler) {
            super(context);
            this.apiHandler = responseHandler;
            this.layoutHandler = handler;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                final String API_NAME = "getPageLayoutForID/";
                String apiName = Utils.getUrlForApi(API_NAME);
                MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_LOW, "Making API call: " + apiName, null);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The page id and the form factor are always sent; pageParameters is added only
                // when it is non-null and non-empty.
                nameValuePairs.add(new NameValuePair("pageLayoutID", pageLayoutId));
                nameValuePairs.add(new NameValuePair("formFactor", MhcUser.getInstance().getFormFactor()));
                if (pageParameters != null && !pageParameters.isEmpty()) {
                    nameValuePairs.add(new NameValuePair("pageParameters", pageParameters));
                }

                JSONObject apiResults = Utils.getAPIResult(apiName, nameValuePairs);

                // Any status other than success is reported through setError and fails the task. A
                // missing status or data key throws JSONException, which the generic catch below
                // handles.
                if (apiResults.getString("status").equals("success")) {
                    // first get the extraData
                    if(apiResults.has("extraData") )
                        setUnReportedPoints(apiResults.getJSONObject("extraData"));
                    JSONObject dataObject =
                            apiResults.getJSONObject("data");
                    if (dataObject.has("pageTitle")) {
                        pageName = dataObject.getString("pageTitle");
                        // screenName follows the page title.
                        screenName = pageName;
                    }
                    // When layoutElements is absent the previous array stays, so a refresh without
                    // it rebuilds the old elements.
                    if (dataObject.has("layoutElements")) {
                        layoutElements =
                                dataObject.getJSONArray("layoutElements");
                    }
                    // now load the theme elements
                    if (dataObject.has("themeElements")) {
                        MhcUser.getInstance().getServerSideThemes().put(pageLayoutId,
                                dataObject.getJSONObject("themeElements"));
                    }
                } else {
                    setError(apiResults);
                    return false;
                }
            } catch (MHCException e) {
                errorCode = e.getErrorCode();
                errorMessage = e.getErrorMessage();
                return false;
            } catch (SocketTimeoutException e) {
                // Timeouts and refused connections share the connectionError code.
                errorCode = "connectionError";
                errorMessage = e.getMessage();
                return false;
            } catch (ConnectException e) {
                errorCode = "connectionError";
                errorMessage = e.getMessage();
                return false;
            } catch (Exception e) {
                // Any other failure is logged, and errorCode and errorMessage keep their current
                // values.
                Log.e(TAG, "Exception loading page layout >> " + e.toString());
                MHCSDK.MHCLog(TAG, MHCSDK.SEVERITY_HIGH, e.toString(), e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            } else {
                // The fragment may have been detached, or its activity may be finishing, while the
                // request ran; in that case nothing is drawn.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // The title is set only when it differs from the current one.
                    if (!pageName.equals(getTitle())) {
                        setTitle(pageName);
                    }
                    displayEarnedPoints();
                    loadPageElements();
                }
            }
        }
    }

    /**
     * Receives the end of an image flow: true with the file on success, or false with null after a
     * cancelled result or an unresolved selection.
     */
    public interface ImageHandlerResponse {
        public abstract void processFinish(boolean success, File imageFile);
    }

    public String getPageLayoutId() {
        return pageLayoutId;
    }

    public void setPageLayoutId(String pageLayoutId) {
        this.pageLayoutId = pageLayoutId;
    }

    public boolean isFetchBeforeDisplay() {
        return fetchBeforeDisplay;
    }

    public void setFetchBeforeDisplay(boolean fetchBeforeDisplay) {
        this.fetchBeforeDisplay = fetchBeforeDisplay;
    }


    public void setNavigationHandler(NavigationInterface navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }

    public boolean hasLayoutElements() {
        // Returns false for both a null and an empty array.
        return layoutElements != null && layoutElements.length() > 0;
    }

    public void setLayoutElements(JSONArray layoutElements) {
        this.layoutElements = layoutElements;
    }

    public void setPageParametersMap(JSONObject pageParametersMap) {
        this.pageParametersMap = pageParametersMap;
    }

    /**
     * True when the page is shown inside a dialog (ModalPageLayoutFragment).
     */
    public boolean isDisplayedModally() {
        return dialogInterface != null;
    }

    /**
     * Copies the texts as one block, one per line.
     */
    public void copyToClipboard(List<String> texts) {
        copyToClipboard(TextUtils.join("\n", texts));
    }

    /**
     * These three overrides have empty bodies, so calling them on this fragment does nothing.
     */
    @Override
    public void showEULADialogAfterSSO(FragmentActivity activity, String appLink) {
    }

    @Override
    public void handleRootedDevice(Context context, String rootErrorCode) {
    }

    @Override
    public void startApp(FragmentActivity context, String appLink) {
    }
}
