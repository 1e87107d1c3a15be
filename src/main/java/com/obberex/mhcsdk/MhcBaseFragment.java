/*
 * Base fragment for the SDK's screens. It reads its title and two-pane flag from the arguments. It
 * routes in-app links and fragments into the SDK container through NavigationUtil. API errors are
 * recorded as a code and message pair that showError later displays. Server payloads passed to
 * setUnReportedPoints are held in extraData until displayEarnedPoints runs processExtraData, which
 * shows a modal layout element and runs client actions such as ratings, clipboard copy and account
 * linking. On stop, the shared cache of server-side themes is pruned to the pages of the last
 * selected menu.
 */
package com.obberex.mhcsdk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.tasks.LinkAccountTask;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.NavigationUtil;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;
import com.obberex.mhcsdk.widgets.PageLayoutElement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the shared state below and fill it as they build a page; this class also
 * serves as the API response handler for modal dialogs and account-link tasks it starts.
 */
public class MhcBaseFragment extends Fragment implements APIResponseHandler, NavigationInterface {

    private static final String TAG = "MhcBaseFragment";
    /**
     * Request code sent with the document-creation intent in createAndSaveDocument and matched
     * again in onActivityResult.
     */
    protected static final int CREATE_FILE = 111;
    /**
     * Taken from the "two_pane" argument in onCreate; stays false when the argument is absent.
     */
    protected boolean mTwoPane = false;
    protected String title = "";
    protected String screenName = "";
    protected String inAppLink = "";
    protected boolean isLandingPage = false;
    private boolean backButtonDisabled = false;
    protected String infoURL = "";
    /**
     * Most recent async task started for this screen; handleClientActions replaces it with a
     * LinkAccountTask and onPause dismisses whatever it holds.
     */
    protected MHCAsyncTask task = null;
    /**
     * errorCode, errorMessage and debugMessage hold the last recorded failure; the setters below
     * overwrite them and showError reads the first two.
     */
    protected String errorCode = "";
    protected String errorMessage = "";
    protected String debugMessage = "";
    protected boolean fullscreen = false;
    protected String[] pageIds;
    protected String pageId = "";
    /**
     * When set, receives title changes and the user-state-affected flag, and is passed along to
     * NavigationUtil for in-app links.
     */
    protected DialogIf dialogInterface = null;
    protected ImageView bgImageView;
    /**
     * Played on the points view in displayEarnedPoints; nothing here assigns it, so a subclass
     * must set it, and pointsMenuItem, before points are shown.
     */
    Animation animZoomInOut;
    protected MenuItem pointsMenuItem;
    protected Menu actionBarMenu;
    /**
     * Payload kept between setUnReportedPoints and processExtraData, which clears it once handled.
     */
    protected JSONObject extraData;
    protected View rootView;
    // Set by pages that want the host's bottom navigation hidden (always, or while scrolling).
    protected boolean hideBottomNavigation = false;
    protected boolean hideBottomNavigationWhenScrolling = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here; without a "title" key the title stays the empty
        // string.
        if (getArguments().containsKey("title")) {
            this.title = getArguments().getString("title");
        }
        mTwoPane = getArguments().getBoolean("two_pane", mTwoPane);
    }

    /** The shared action-bar menu, every item hidden; screens show the ones they use. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before calling super, and the menu is kept in actionBarMenu so screens can
        // reveal their items later.
        inflater.inflate(R.menu.actions_bar_menu, menu);
        actionBarMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The theme is loaded even when there is no view yet; only background styling needs the view,
     * and it reports back through delegate.
     */
    protected void loadTheme(String themeName) {
        ThemeManager.loadTheme(themeName);

        View view = getView();
        if (view == null) 
            return;

        ThemeManager.styleAppBackground(getActivity(), delegate, view);
    }

    protected Context context;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Cached so clipboard, ratings, error strings and LinkAccountTask can use it; it is null
        // until the fragment is attached.
        this.context = getActivity();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void navigateInAppLink(final String inAppLink, WebView webView, DialogInterface.OnDismissListener onDismissListener) {
        // Load Native Fragments
        NavigationUtil.getAndLoadFragmentForLink(
                getActivity(),
                inAppLink,
                MHCSDK.getContainerId(),
                webView,
                dialogInterface,
                onDismissListener
        );
    }

    @Override
    public void navigateInAppLink(final String inAppLink, WebView webView) {
        navigateInAppLink(inAppLink, webView, null);
    }

    @Override
    public void navigateInAppLink(final String inAppLink) {
        navigateInAppLink(inAppLink, null);
    }

    @Override
    public void loadFragmentDirectly(Fragment fragment) {
        // Uses the SDK container id, whereas loadFragment below targets the container that
        // currently holds this fragment's view.
        NavigationUtil.loadFragment(getActivity(), fragment, MHCSDK.getContainerId());
    }

    public void reloadCurrentFragment() {
        NavigationUtil.reloadCurrentFragment(getActivity());
    }

    public void loadFragment(Fragment fragment) {
        // getView() must be non-null, so this can only run while the fragment has a view.
        ViewGroup parent = (ViewGroup) getView().getParent();

        if (parent == null) {
            return;
        }

        if (fragment == null) {
            return;
        }

        Fragment curFrag = getActivity().getSupportFragmentManager().findFragmentById(parent.getId());
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        // A back-stack entry named "native" is added only when the container already held a
        // different fragment. For example, replacing screen A with B can be undone with back,
        // while loading into an empty container cannot.
        fragmentTransaction.replace(parent.getId(), fragment);
        if (curFrag != null) {
            if (fragment != curFrag) {
                fragmentTransaction.addToBackStack("native");
            }
        }

        fragmentTransaction.commit();
    }

    @Override
    public void setUnReportedPoints(JSONObject extraData) {
        // Stored for processExtraData; a JSONException while reading the points key is swallowed.
        this.extraData = extraData;

        try {
            if (extraData.has("unreportedPointChange")) {
                int unreportedPointChange = extraData.getInt("unreportedPointChange");
            }
        } catch (JSONException ex) {
            // Ignore
        }
    }

     @Override
     public void displayModalPageLayoutElement(JSONObject modalDialogLayoutElement) {
         // A null element is ignored. The dialog's responses come back to this fragment, and its
         // view is built only when loadData reports success.
         if (modalDialogLayoutElement == null) return;

         try {
              PageLayoutElement modalDialog = PageLayoutElement.create(getActivity(), modalDialogLayoutElement, null);
              modalDialog.setApiResponseHandler(MhcBaseFragment.this);
              boolean loaded = modalDialog.loadData(modalDialogLayoutElement);

              if (loaded) {
                   modalDialog.getPageElementView(getActivity(), 0);
              }
         } catch (JSONException ex) {
             // Ignore
         }
     }

     @Override
     public void displayEarnedPoints() {
         // The pending change is read from the user singleton. With 5 points, the action view
         // shows "+5" and plays the animation, and the counter is reset to 0 so the same points
         // are not shown twice.
         int pointsEarned = MhcUser.getInstance().getUnreportedPointChange();

         if (pointsEarned != 0) {
             TextView textView = (TextView)pointsMenuItem.getActionView();
             textView.setVisibility(View.INVISIBLE);
             ThemeManager.styleAnimatedPointsItem(textView);
             textView.setText("+" + pointsEarned);
             textView.startAnimation(animZoomInOut);

             MhcUser.getInstance().setUnreportedPointChange(0);
         }

         // Runs even when no points were earned, so a stored modal or client actions are still
         // handled.
         processExtraData();
     }

     public void processExtraData() {
         // The modal is shown first, then client actions. extraData is cleared only when both
         // succeed; if either throws, the payload is kept and handled again on the next call.
         if (extraData != null) { 
             try {
                  if (extraData.has("modalDialogLayoutElement")) {
                      JSONObject modalDialogLayoutElement = extraData.getJSONObject("modalDialogLayoutElement");
                      PageLayoutElement modalDialog = PageLayoutElement.create(getActivity(), modalDialogLayoutElement, null);
                      modalDialog.setApiResponseHandler(MhcBaseFragment.this);
                      boolean loaded = modalDialog.loadData(modalDialogLayoutElement);

                      if (loaded) {
                          modalDialog.getPageElementView(getActivity(), 0);
                      }
                  }

                  if (extraData.has("clientActions")) {
                       handleClientActions(extraData.getJSONArray("clientActions"));
                  }

                  extraData = null;
             } catch (Exception e) {
                  Log.e(TAG, "Failed to process extra data:" + e.getMessage());
             }
         }
     }

     @Override
     public void handleClientActions(JSONArray clientActions) {
          // Each entry has its own try block, so one malformed action is logged and the rest still
          // run. Entries without "name", or with an unknown name, are skipped.
          if (clientActions == null) return;

          for (int i = 0; i < clientActions.length(); i++) {
               try {
                    JSONObject clientActionJSON = clientActions.getJSONObject(i);
                    if (clientActionJSON.has("name")) {
                         String actionName = clientActionJSON.getString("name");
                         if (actionName.equals("enterRatings")) {
                              navigateToRatings();
                         } else if (actionName.equals("enterRatingsInApp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                              reviewApp();
                         } else if (actionName.equals("copyToClipboard")) {
                              if (clientActionJSON.has("parameters")) {
                                   JSONObject parameters = clientActionJSON.getJSONObject("parameters");
                                   if (parameters.has("copyText")) {
                                       final String copyText = parameters.getString("copyText");
                                       // The clipboard write is posted to the UI thread, so the
                                       // action may be run from another thread.
                                       getActivity().runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               copyToClipboard(copyText);
                                           }
                                       });
                                   }

                              }
                         } else if (actionName.equals("linkExternalApp")) {

                             if (clientActionJSON.has("parameters")) {
                                 JSONObject parameters = clientActionJSON.getJSONObject("parameters");
                                 // Missing parameters default to the empty string before being
                                 // handed to the link task.
                                 String appId = Utils.parseJSON(parameters, "appID", "");
                                 String successInAppLink = Utils.parseJSON(parameters, "successInAppLink", "");
                                 String failureInAppLink = Utils.parseJSON(parameters, "failureInAppLink", "");

                                 // Replaces any earlier task reference, so onPause dismisses only
                                 // this newest one.
                                 task = new LinkAccountTask(context, MhcBaseFragment.this, appId,
                                         successInAppLink, failureInAppLink);
                                 task.execute((Void) null);
                              }
                         } else if (actionName.equals("unlinkExternalApp")) {
                             // Nothing to do
                         } else if (actionName.equals("userStateAffected")) {
                              // Only flags the dialog, when one is attached; nothing else happens
                              // here.
                              if (dialogInterface != null) dialogInterface.setUserStateAffected(true);
                         }
                    }
               } catch (Exception e) {
                    Log.e(TAG, "Error while executing action: " + clientActions.toString() + "error >>> " + e.toString());
               }
          }
     }


     public void copyToClipboard(String text) {
          // Uses the cached context, so the fragment must be attached.
          ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

          // Builds an HTML clip labelled with the app name: the plain-text form comes from
          // Html.fromHtml and the raw string is kept as the HTML form.
          ClipData clip = ClipData.newHtmlText(getResources().getString(R.string.app_name), Html.fromHtml(text), text);
          clipboard.setPrimaryClip(clip);
     }

     public void navigateToRatings() {
         // The market scheme is tried first; if no app can open it, the catch opens the web
         // listing for the same package instead.
         Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
         Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
         // To count with Play market backstack, After pressing back button,
         // to taken back to our application, we need to add following flags to intent.
         goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
         try {
             startActivity(goToMarket);
         } catch (ActivityNotFoundException e) {
             startActivity(new Intent(Intent.ACTION_VIEW,
                 Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
         }
     }


     /**
      * Asynchronous two-step flow: request a ReviewInfo, then launch the review with it. Failures
      * at either step are only logged, and the outcome of the flow is not observed.
      */
     private void reviewApp() {
         final ReviewManager manager = ReviewManagerFactory.create(context);

         // Captured before the asynchronous request, so the review launches against the activity
         // present at call time.
         final Activity activity = getActivity();

         Task<ReviewInfo> request = manager.requestReviewFlow();
         request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
             @Override
             public void onComplete(@NonNull Task<ReviewInfo> task) {
                 if (task.isSuccessful()) {
                     // We can get the ReviewInfo object
                     ReviewInfo reviewInfo = task.getResult();

                     Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                     flow.addOnFailureListener(new OnFailureListener() {
                         @Override
                         public void onFailure(Exception e) {
                             Log.e(TAG, "In-app rating flow failed ... " + e.getMessage());
                             // There was some problem, continue regardless of the result.
                         }
                     });

                     flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                         @Override
                         public void onComplete(@NonNull Task<Void> task) {
                             Log.e(TAG, "In-app rating review completed, Thank You!");
                             // The flow has finished. The API does not indicate whether the user
                             // reviewed or not, or even whether the review dialog was shown. Thus, no
                             // matter the result, we continue our app flow.
                         }
                     });

                 } else {
                     // There was some problem, continue regardless of the result.
                 }
             }
         }).addOnFailureListener(new OnFailureListener() {
             @Override
             public void onFailure(Exception e) {
                 Log.e(TAG, "In-App Rating Request Failed ... " + e.getMessage());
                 // There was some problem, continue regardless of result.
             }
         });
     }




    /**
     * Kept so the chosen URL is still available when the document picker returns.
     */
    protected String downloadFileURL;
    /**
     * Opens the system picker to create a PDF with the suggested file name; the result arrives in
     * onActivityResult with CREATE_FILE.
     */
    protected void createAndSaveDocument(String downloadFileURL, String fileName) {
        this.downloadFileURL = downloadFileURL;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful CREATE_FILE result that carries data is handled; any other request
        // code or a cancelled picker falls through.
        if (requestCode == CREATE_FILE && resultCode == Activity.RESULT_OK 
                && resultData != null) 
        {
            Uri uri = resultData.getData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    public void onBackPressed() {
        // Does nothing once the activity is gone or finishing; otherwise it pops the activity's
        // fragment back stack.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mTwoPane) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Any task still referenced is dismissed whenever the screen pauses.
        if(task !=null){
            task.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MhcUser user = MhcUser.getInstance();
        // Without menu page data, the theme cache is left unchanged.
        if(user.menuPages == null) return;
        MhcUser.Menu curMenu = user.getLastSelected();
        HashSet<String> pages = user.menuPages.get(curMenu);

        // A menu with no recorded pages still keeps the fixed page ids added below.
        if(pages == null) pages = new HashSet<>();

        // Themes of these pages are always kept in the cache
        pages.add("0");
        pages.add("19");
        pages.add("110");
        pages.add("18");

        // Entries are removed through the iterator while holding the map's lock. For example, a
        // cache with keys "0", "5" and "7" and a page set of {"5"} plus the fixed ids keeps "0"
        // and "5" and drops "7".
        synchronized (user.getServerSideThemes()) {
            for(Iterator<Map.Entry<String, JSONObject>> it = user.getServerSideThemes().entrySet().iterator(); it.hasNext(); ) {
                if(!pages.contains(it.next().getKey())){
                   it.remove();
                }
            }
        }
    }

    @Override
    public void setError(JSONObject responseObj) {
        // A missing "errorCode" field leaves the code as the empty string.
        errorMessage = Utils.getErrorMessage(responseObj, "");
        errorCode = Utils.parseJSON(responseObj, "errorCode", "");
    }

    @Override
    public void setAPIException() {
        // These setters record a fixed code with a localized message; they use the cached context,
        // so the fragment must be attached.
        errorCode = "apiError";
        errorMessage = context.getResources().getString(R.string.server_err);
    }
    public void setJSONException() {
        errorCode = "jsonError";
        errorMessage = context.getResources().getString(R.string.page_loading_err);
    }
    public void setFileDownloadException() {
        errorCode = "downloadError";
        errorMessage = context.getResources().getString(R.string.doc_download_err);
    }
    @Override
    public void showError() {
        // Shows whatever pair was recorded last; if nothing was recorded, both values are empty
        // strings.
        UIHelper.showError(context, errorCode, errorMessage);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The stored title always changes. The activity's ActionBar is touched only when the SDK
        // is not using a toolbar: its custom view's titleView is preferred, and the bar's own
        // title is used otherwise.
        this.title = title;
        if(!MHCSDK.getInstance().isSupportsToolBar()){
            ActionBar appBar = getActivity().getActionBar();
            if (appBar == null)
                return;
            if (appBar.getCustomView() != null) {
                TextView titleView = (TextView) appBar.getCustomView().findViewById(R.id.titleView);
                if (titleView != null) {
                    titleView.setText(title);
                }
            } else {
                appBar.setTitle(title);
            }
        }
        // The dialog title is updated whether or not the action bar was changed.
        if(dialogInterface != null){
            dialogInterface.updateTitleBar(title);
        }
    }

    public String getInAppLink() {
        return inAppLink;
    }

    public void setInAppLink(String inAppLink) {
        this.inAppLink = inAppLink;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Receives the result of a background image fetch and shows or hides the background_view found
     * in this fragment's view hierarchy. It returns quietly if the view or image view is missing.
     */
    protected FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse() {
        @Override
        public void processFinish(boolean success, String imageName, Bitmap bitmap) {
            ViewGroup v = (ViewGroup) getView();
            if (v == null) {
                return;
            }

            // With an empty API key, the lookup starts one level higher, in the parent of this
            // fragment's view.
            if (MHCSDK.getApiKey().isEmpty()) {
                v = (ViewGroup) v.getParent();
            }

            if (v == null) {
                return;
            }

            bgImageView = v.findViewById(R.id.background_view);

            if (bgImageView == null) {
                return;
            }

            // On a failed fetch the background view is hidden with GONE rather than left showing
            // an old image.
            if (!success) {
                bgImageView.setVisibility(View.GONE);
                return;
            }

            BitmapDrawable bmpdrawable = new BitmapDrawable(getResources(), bitmap);
            bgImageView.setImageDrawable(bmpdrawable);
            bgImageView.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Must be set for title changes and the user-state flag to reach the dialog.
     */
    public void setDialogInterface(DialogIf dialogInterface){
        this.dialogInterface = dialogInterface;
    }

    public boolean isLandingPage() {
        return isLandingPage;
    }

    /**
     * Static, so one value is shared by every instance of this class and its subclasses.
     */
    protected static int quizIdToStart;

    @Override
    public void navigateLink(FragmentActivity activity, String link, boolean addToStack, boolean replace, WebView webView) {

    }

    @Override
    public void navigateLink(String link) {

    }
}
