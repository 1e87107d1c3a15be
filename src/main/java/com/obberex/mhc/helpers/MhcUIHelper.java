/*
 * Static helpers for the app's navigation and UI, shared by its screens. navigateLink maps a link
 * to one of several targets: server resolution for named and partner links, an external intent or
 * web-view load, back navigation, a detail fragment from DETAIL_LINKS, the video player, or a menu
 * module from MODULE_LINKS. loadFragment places the result in the one- or two-pane container.
 * getUserModules fills the menu list on the shared MhcAppUser, with blank header and footer rows
 * that getOpenableMenuItem skips, and menu selection is kept on that singleton and its adapter.
 * The rest are dialogs, popups, web views, device metrics, preference wrappers over the SDK's
 * UIHelper, and questionnaire view builders whose ids and tags are read back by the questionnaire
 * screens.
 */
package com.obberex.mhc.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obberex.mhc.FragmentFactory;
import com.obberex.mhc.LoginActivity;
import com.obberex.mhc.LogoutTask;
import com.obberex.mhc.R;
import com.obberex.mhc.TopicOptOutDialogFragment;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.Question;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhcsdk.DialogIf;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.tasks.FetchServerSidePlainImage;
import com.obberex.mhcsdk.utils.NavigationUtil;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.widgets.Icon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The app's navigation, dialog, device and preference helpers. Preferences and the cipher are
 * the SDK's (UIHelper), which LoginUtil writes.
 */
public class MhcUIHelper {
    private static final String TAG = "MhcUIHelper";

    /** In-app link roots and the menu module each opens. */
    private static final String[][] MODULE_LINKS = {
            {"Home", "HOME"}, {"MessageCenter", "MESSAGE_CENTER"}, {"MyAssessment", "ASSESSMENT"},
            {"MyHealthCoach", "HEALTH_COACH"}, {"MyActivityTracker", "ACTIVITY_TRACKER"},
            {"WellnessIncentives", "INCENTIVES"}, {"Points", "POINTS"}, {"reimbursement", "REIMBURSEMENTS"},
            {"challenges", "CHALLENGES"}, {"Deductibles", "HSA_DEDUCTIBLES"}, {"IDCards", "ID_CARDS"},
            {"PlanSummary", "SUMMARY"}, {"Doctors", "DOCTORS"}, {"Hospitals", "HOSPITALS"},
            {"UrgentCare", "URGENT_CARE"}, {"Settings/Profile", "SETTINGS_PROFILE"},
            {"Settings/Dependents", "SETTINGS_DEPENDENTS"}, {"HSACarrier", "SETTINGS_HSA_CARRIERS"},
            {"ActivityDevicesApps", "SETTINGS_TRACKER_APPS"}, {"HelpCenter", "HELP_CENTER"}, {"Logout", "LOGOUT"},
            {"resources", "RESOURCES"}, {"Survey", "SURVEY"}, {"CareGaps", "CARE_GAPS"},
            {"OptOutTopic", "OPT_OUT_TOPIC"}, {"CareGoals", "CARE_GOALS"}, {"Raffles", "RAFFLES"},
            {"Store", "STORE"}, {"EarnedRewards", "EARNED_REWARDS"}, {"PageLayout", "PAGE_LAYOUTS"},
            {"pagelayoutgroup", "PAGE_LAYOUT_GROUP"}};

    /** "<root>/<kind>-<id>" links and the detail screen each opens. */
    private static final String[][] DETAIL_LINKS = {
            {"incentive", FragmentFactory.INCENTIVE_DETAIL_ITEM_TYPE}, {"point", FragmentFactory.POINT_DETAIL_ITEM_TYPE},
            {"item", FragmentFactory.STOREITEM_DETAIL_ITEM_TYPE}, {"order", FragmentFactory.STOREORDER_DETAIL_ITEM_TYPE},
            {"raffle", FragmentFactory.RAFFLE_DETAIL_ITEM_TYPE}, {"caregap", FragmentFactory.CAREGAP_ITEM_TYPE},
            {"caregoal", FragmentFactory.CAREGOAL_ITEM_TYPE}, {"resource", FragmentFactory.RESOURCE},
            {"survey", FragmentFactory.SURVEY_ITEM_TYPE}, {"quiz", FragmentFactory.QUIZ_ITEM_TYPE},
            {"page", FragmentFactory.PAGE_LAYOUT_ITEM_TYPE}, {"group", FragmentFactory.PAGE_GROUP_ITEM_TYPE},
            {"history", FragmentFactory.ASSESSMENT_SUBMISSION}};

    // Navigation, menu and session

    public static void navigateLink(FragmentActivity activity, String link, boolean twoPane) {
        // Each public overload fills in defaults and ends in the private nine-argument method,
        // with alreadyResolved false unless a caller passes true.
        navigateLink(activity, link, twoPane, false);
    }

    public static void navigateLink(FragmentActivity activity, String link, boolean twoPane, boolean direct) {
        navigateLink(activity, link, twoPane, direct, null);
    }

    public static void navigateLink(FragmentActivity activity, String link, boolean twoPane, boolean direct, Bundle args) {
        // The bundle is passed as options, and only its push_on_backstack flag is read; none of
        // its keys go into the opened fragment's arguments.
        navigateLink(activity, link, twoPane, direct, null, null, null, false, args);
    }

    public static void navigateLink(FragmentActivity activity, String link, boolean twoPane, boolean direct,
                                    WebView webView, DialogIf dialog) {
        navigateLink(activity, link, twoPane, direct, webView, dialog, null);
    }

    public static void navigateLink(FragmentActivity activity, String link, boolean twoPane, boolean direct,
                                    WebView webView, DialogIf dialog, DialogInterface.OnDismissListener dismissListener) {
        navigateLink(activity, link, twoPane, direct, webView, dialog, dismissListener, false);
    }

    public static void navigateLink(FragmentActivity activity, String link, boolean twoPane, boolean direct,
                                    WebView webView, DialogIf dialog, DialogInterface.OnDismissListener dismissListener,
                                    boolean alreadyResolved) {
        navigateLink(activity, link, twoPane, direct, webView, dialog, dismissListener, alreadyResolved, null);
    }

    /**
     * Opens an in-app link ("Home", "Points/point-12", "com.obberex://PageLayout/page-3", ...), a
     * named or partner link (resolved by the server first) or a web link. A direct link, and a
     * bundle with push_on_backstack false, replace the screen without a back-stack entry.
     */
    private static void navigateLink(FragmentActivity activity, String link, boolean twoPane, boolean direct,
                                     WebView webView, DialogIf dialog, DialogInterface.OnDismissListener dismissListener,
                                     boolean alreadyResolved, Bundle options) {
        // A null activity, or a null or empty link, does nothing.
        if (activity == null || link == null || link.isEmpty()) {
            return;
        }
        // Every "newtab:" occurrence is removed before parsing, so such links open like plain
        // ones.
        link = link.replace("newtab:", "");
        Uri uri = Uri.parse(link);
        // Named links and partner click/go or mhclink URLs are sent to
        // Navigation.resolveNamedLink; passing alreadyResolved true skips this check.
        if (!alreadyResolved && (Navigation.isNamedLink(uri) || link.contains("/partners/click/")
                || link.contains("/partners/go/") || link.contains("mhclink"))) {
            Navigation.resolveNamedLink(activity, link, twoPane, direct, webView, dialog, dismissListener);
            return;
        }
        String scheme = uri.getScheme();
        // Any scheme other than com.obberex is external: http and https go into the given web view
        // when there is one, everything else to an ACTION_VIEW intent. Schemeless links such as
        // "Home" fall through as in-app links.
        if (scheme != null && !scheme.equals("com.obberex")) {
            if (webView != null && link.startsWith("http")) {
                webView.loadUrl(link);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // ".pdf" anywhere in the link sets the PDF MIME type, so the chooser offers PDF
                // viewers.
                if (link.contains(".pdf")) {
                    intent.setDataAndType(uri, "application/pdf");
                }
                activity.startActivity(intent);
            }
            return;
        }
        // The link is passed through the SDK's sanitizer, and everything from the first '?' on is
        // dropped, leaving the path that the tables below are matched against.
        String path = sanitizeInAppLink(link).split("[?]")[0];
        // Matched case-insensitively anywhere in the path; back navigation takes the URI and the
        // dialog and opens nothing else.
        if (path.toLowerCase(Locale.US).contains("navigate/back")) {
            NavigationUtil.navigateBack(activity, uri, dialog);
            return;
        }
        // action=modal keeps the dialog the link came from open and shows the target as a modal;
        // otherwise that dialog is closed before navigating.
        boolean modal = "modal".equals(uri.getQueryParameter("action"));
        if (dialog != null && !modal) {
            dialog.closeDialog();
        }
        // Example: direct true gives push false; direct false with no options gives true; options
        // with push_on_backstack false give false.
        boolean push = !direct && (options == null || options.getBoolean("push_on_backstack", true));
        Bundle args = new Bundle();
        args.putBoolean("two_pane", twoPane);
        // pageParameters is added only when the link yields a non-empty value.
        String pageParameters = Navigation.getPageParametersFromLink(uri);
        if (!pageParameters.isEmpty()) {
            args.putString("pageParameters", pageParameters);
        }
        // Only the second path level is examined, e.g. "Points/point-12" gives ["Points",
        // "point-12"], dash 5, kind "point" and id "12". dash > 0 rejects an empty kind, and the
        // id is everything after the first dash, so "page-3-x" gives "3-x".
        String[] levels = path.split("/");
        if (levels.length > 1) {
            int dash = levels[1].indexOf('-');
            if (dash > 0) {
                String kind = levels[1].substring(0, dash);
                // Kinds match case-insensitively and the first match wins; when none matches,
                // handling falls through to the video and module checks.
                for (String[] detail : DETAIL_LINKS) {
                    if (detail[0].equalsIgnoreCase(kind)) {
                        args.putString("detail_type", detail[1]);
                        args.putString("user_item_id", levels[1].substring(dash + 1));
                        if (detail[1].equals(FragmentFactory.POINT_DETAIL_ITEM_TYPE)) {
                            args.putString("param2", "Points");
                        }
                        // A modal detail is shown without its toolbar through loadModalPage, sized
                        // by the URI's modal attributes.
                        if (modal) {
                            args.putBoolean("display_toolbar", false);
                            NavigationUtil.loadModalPage(activity, FragmentFactory.createFragment(args),
                                    NavigationUtil.getModalAttrs(uri), 0, dismissListener);
                        } else {
                            loadFragment(activity, FragmentFactory.createFragment(args), twoPane, push);
                        }
                        return;
                    }
                }
            }
        }
        // The whole path must equal the video type ignoring case; quizID is optional and travels
        // as param2.
        if (path.equalsIgnoreCase(FragmentFactory.VIDEO_PLAYER_ITEM_TYPE)) {
            // VideoPlayer?videoURL=<url>[&quizID=<id>]: the quiz is offered when the video ends
            args.putString("detail_type", FragmentFactory.VIDEO_PLAYER_ITEM_TYPE);
            args.putString("param1", uri.getQueryParameter("videoURL"));
            if (uri.getQueryParameter("quizID") != null) {
                args.putString("param2", uri.getQueryParameter("quizID"));
            }
            loadFragment(activity, FragmentFactory.createFragment(args), twoPane, push);
            return;
        }
        // The module is found by its link root; an unknown module or one disabled for this user
        // shows link_not_available instead of a screen.
        MhcAppUser.Menu menu = getModuleFromLink(path);
        MhcAppUser appUser = MhcAppUser.getInstance();
        if (menu == null || !appUser.isModuleEnabled(menu)) {
            showMessageDialog(activity, activity.getString(R.string.link_not_available));
            return;
        }
        // Logout runs LogoutTask rather than opening a screen.
        if (menu == MhcAppUser.Menu.LOGOUT) {
            new LogoutTask(activity).execute((Void) null);
            return;
        }
        // The opt-out topic is the second path level, or "" when there is none, and it is shown
        // with the framework fragment manager rather than the support one.
        if (menu == MhcAppUser.Menu.OPT_OUT_TOPIC) {
            TopicOptOutDialogFragment optOut = new TopicOptOutDialogFragment();
            optOut.setTopic(levels.length > 1 ? levels[1] : "");
            optOut.setFragmentActivity(activity);
            optOut.show(activity.getFragmentManager(), "OptOutTopic");
            return;
        }
        // The selection is recorded on both MhcAppUser and the SDK's MhcUser; MhcUser.Menu.valueOf
        // needs a constant with the same name, or it throws IllegalArgumentException.
        int position = appUser.getMenuPosition(menu);
        appUser.setLastSelected(menu);
        MhcUser.getInstance().setLastSelected(MhcUser.Menu.valueOf(menu.name()));
        appUser.setSelectedMenuPosition(position);
        refreshUnreadMessageCount();
        // The module screen gets its menu position as a string in detail_id.
        args.putString("detail_type", FragmentFactory.MENU_ITEM_TYPE);
        args.putString("detail_id", "" + position);
        args.putString("module_name", menu.name());
        // nav_link is passed only when the path has a second level, e.g. "Settings/Profile" or
        // "Points/history", and "Home" alone has none.
        if (levels.length > 1) {
            args.putString("nav_link", path);
        }
        loadFragment(activity, FragmentFactory.createFragment(args), twoPane, push);
    }

    private static void loadFragment(FragmentActivity activity, Fragment fragment, boolean twoPane, boolean push) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // The two-pane layout uses the detail container, and the phone layout uses
        // frame_container.
        int container = twoPane ? R.id.menuitem_detail_container : R.id.frame_container;
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction()
                .replace(container, fragment);
        // A back-stack entry is added only when pushing onto a container that already holds a
        // fragment, so the first screen never gets one and back from it leaves the activity.
        if (push && manager.findFragmentById(container) != null) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss avoids the exception when a commit comes after the activity
        // saved its state, e.g. from an async callback, but such a transaction can be lost on
        // restore.
        transaction.commitAllowingStateLoss();
    }

    /** Opens the detail screen that args["detail_type"] names. */
    public static void startNewActivity(FragmentActivity activity, Bundle args, boolean twoPane) {
        if (activity == null) {
            return;
        }
        // The caller's bundle is modified in place, and the detail screen is always pushed.
        args.putBoolean("two_pane", twoPane);
        loadFragment(activity, FragmentFactory.createFragment(args), twoPane, true);
    }

    /** Fetches the member's menu (with theme page 0); runs in the background after a login. */
    public static void getUserModules() throws Exception {
        JSONObject response = MhcUtils.makePageAPIAndThemeCalls("getUserModules", null, "0");
        // A non-success status throws with the server's error message, before any menu state on
        // MhcAppUser changes.
        if (!response.getString("status").equals("success")) {
            throw new Exception(MhcUtils.getErrorMessage(response, ""));
        }
        JSONObject data = response.getJSONObject("data");
        ArrayList<UserMenuItem> menuItems = new ArrayList<>();
        // A blank row is added at index 0 and another at the end, as header and footer;
        // getOpenableMenuItem rejects exactly these two positions.
        menuItems.add(new UserMenuItem());
        JSONArray items = data.getJSONArray("menuItems");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            UserMenuItem menuItem = new UserMenuItem();
            menuItem.setName(item.getString("name"));
            menuItem.setIcon(MhcUtils.parseJSON(item, "icon", ""));
            menuItem.setInAppLink(MhcUtils.parseJSON(item, "inAppLink", ""));
            // The resolved link defaults to the raw link when absent, and the module is taken from
            // the resolved link, not the raw one.
            menuItem.setResolvedInAppLink(sanitizeInAppLink(MhcUtils.parseJSON(item, "resolvedInAppLink", menuItem.getInAppLink())));
            menuItem.setIsSectionName(MhcUtils.parseJSONBoolean(item, "isSectionName", false));
            menuItem.setClickableSectionName(MhcUtils.parseJSONBoolean(item, "isClickableSectionName", false));
            menuItem.setUiMenuName(getModuleFromLink(menuItem.getResolvedInAppLink()));
            menuItems.add(menuItem);
        }
        menuItems.add(new UserMenuItem());
        MhcAppUser appUser = MhcAppUser.getInstance();
        appUser.setMenuItemList(menuItems);
        // The old list is refilled with the same row objects rather than copies of them.
        appUser.getOldMenuItemList().clear();
        appUser.getOldMenuItemList().addAll(menuItems);
        appUser.setMenuFetchedDate(new Date());
        // The raw data is kept as a string, from which PhoneNavigationActivity reads
        // bottomNavItems.
        appUser.setLastMenuData(data.toString());
        appUser.setHelpCenterLink(MhcUtils.parseJSON(data, "helpCenterLink", ""));
        // The landing link defaults to "Home" when the server sends none.
        appUser.setLandingPageInAppLink(sanitizeInAppLink(MhcUtils.parseJSON(data, "landingPageInAppLink", "Home")));
        appUser.setLandingPage(getModuleFromLink(appUser.getLandingPageInAppLink()));
    }

    /** The menu row at position, or null for the header, the footer and section rows. */
    public static UserMenuItem getOpenableMenuItem(int position) {
        MhcAppUser appUser = MhcAppUser.getInstance();
        UserMenuItem item = appUser.getUserMenuItem(position);
        // Example: a list of header, three rows and footer (size 5) rejects positions 0 and 4, and
        // a section row only when it is not marked clickable.
        if (item == null || position == 0 || position == appUser.getMenuItemList().size() - 1
                || (item.getIsSectionName() && !item.isClickableSectionName())) {
            return null;
        }
        return item;
    }

    /** Opens a menu row's link as a menu choice: it replaces the screen without a back-stack entry. */
    public static void openMenuLink(FragmentActivity activity, String link, boolean twoPane) {
        // direct true already prevents a back-stack entry; push_on_backstack false gives the same
        // result.
        Bundle options = new Bundle();
        options.putBoolean("push_on_backstack", false);
        options.putBoolean("from_menu", true);
        navigateLink(activity, link, twoPane, true, options);
    }

    /** Ends the local session and returns to the login screen. */
    public static void logout(Context context) {
        MhcAppUser appUser = MhcAppUser.getInstance();
        // Local user data, menu fetch date, session key and stored login status are cleared before
        // the login screen starts.
        appUser.cleanData();
        appUser.setMenuFetchedDate(null);
        MhcUser.getInstance().setSessionKey("");
        saveUserLoginStatus(context, "");
        // Web cookies survive logout only when the user is set to preserve them.
        if (!appUser.isPreserveCookies()) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops the existing
        // back stack so back cannot return to member screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void selectLinkInNavMenu(String link) {
        MhcAppUser appUser = MhcAppUser.getInstance();
        int position = appUser.getNavLinkPositionInMenu(sanitizeInAppLink(link));
        // A negative position means the link is not in the menu, and the selection is left
        // unchanged.
        if (position >= 0) {
            appUser.setSelectedMenuPosition(position);
            appUser.setLastSelected(appUser.getMenuAtPosition(position));
            refreshUnreadMessageCount();
        }
    }

    public static MhcAppUser.Menu getModuleFromLink(String link) {
        if (link == null) {
            return null;
        }
        // Comparison is case-insensitive on the path before any '?'. A root matches only as the
        // whole path or followed by '/', so "settings/profile/edit" gives SETTINGS_PROFILE while
        // "Homework" does not match "Home". The first table entry that matches wins.
        String path = sanitizeInAppLink(link).split("[?]")[0].toLowerCase(Locale.US);
        for (String[] module : MODULE_LINKS) {
            String root = module[0].toLowerCase(Locale.US);
            if (path.equals(root) || path.startsWith(root + "/")) {
                return MhcAppUser.Menu.valueOf(module[1]);
            }
        }
        return null;
    }

    public static String sanitizeInAppLink(String link) {
        return UIHelper.sanitizeInAppLink(link);
    }

    /** Redraws the nav menu: its selection and what it shows. */
    public static void refreshUnreadMessageCount() {
        // Nothing happens until a navigation activity has stored an adapter on the shared user.
        if (MhcAppUser.getInstance().getMenuAdapter() != null) {
            MhcAppUser.getInstance().getMenuAdapter().notifyDataSetChanged();
        }
    }

    public static void saveUserLoginStatus(Context context, String status) {
        // logout stores "" here for a logged-out state.
        storeValue(context, "login_status", status);
    }

    public static void handleSessionKey(Context context, String sessionKey, String serverName) {
        // The SDK stores the key first, then the in-memory MhcUser copy is updated.
        UIHelper.handleSessionKey(context, sessionKey, serverName);
        MhcUser.getInstance().setSessionKey(sessionKey);
    }

    public static void handleRootedDevice(Context context, String errorCode) {
        showMessageDialog(context, context.getString(R.string.unable_to_login),
                context.getString(R.string.rooted_device_msg) + " (" + errorCode + ")");
    }

    // Dialogs, popups, messages

    public static void showMessageDialog(Context context, String message) {
        showMessageDialog(context, "", message);
    }

    public static void showMessageDialog(Context context, String title, String message) {
        showMessageDialog(context, title, message, null, null);
    }

    public static void showMessageDialog(Context context, String title, String message, String buttonLabel) {
        showMessageDialog(context, title, message, buttonLabel, null);
    }

    /** The listener runs after the dialog closes. */
    public static void showMessageDialog(Context context, String title, String message, String buttonLabel,
                                         final View.OnClickListener listener) {
        final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
        // With a listener, the button dismisses the dialog first and then calls the caller's
        // listener; without one, the dialog keeps its default button handling.
        if (listener != null) {
            dialog.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onClick(v);
                }
            });
        }
        // A null title becomes "".
        dialog.setTitle(title == null ? "" : title);
        dialog.setMessage(message);
        dialog.setButtonLabel(buttonLabel);
        dialog.show();
    }

    public static void showMessageDialogWithGravity(Context context, String message, int gravity) {
        MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
        dialog.setMessage(message);
        dialog.show();
        // The message view is looked up after show, and the gravity is skipped when the layout has
        // no such view.
        TextView messageView = dialog.findViewById(R.id.infodialog_messageView);
        if (messageView != null) {
            messageView.setGravity(gravity);
        }
    }

    /** Shows the error; an ended session goes back to the login screen once it is read. */
    public static void showError(final Context context, String errorCode, String errorMessage) {
        // For an ended session the logout happens only when the user taps the dialog's button.
        if ("invalidSession".equals(errorCode)) {
            showMessageDialog(context, "", errorMessage, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout(context);
                }
            });
        } else {
            showMessageDialog(context, errorMessage);
        }
    }

    public static void showInfoContentDialog(Activity activity, String infoUrl) {
        MHCDialog dialog = new MHCDialog(activity, MHCDialog.DialogType.INFO_CONTENT);
        dialog.setInfoURL(infoUrl);
        dialog.show();
    }

    private static PopupWindow showPopup(View rootView, View content, int gravity, int x, int y) {
        // A focusable popup with outside touch enabled closes when the user taps outside it.
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.showAtLocation(rootView, gravity, x, y);
        return popup;
    }

    public static void displayURLPopup(Activity activity, View rootView, String url) {
        WebView webView = new WebView(activity);
        // Sized to 90% of the device width and 70% of its height, e.g. 1080×1920 gives 972×1344;
        // the popup is set to the same size after it is shown.
        webView.setLayoutParams(new ViewGroup.LayoutParams(getDeviceWidth(activity) * 9 / 10, getDeviceHeight(activity) * 7 / 10));
        webView.loadUrl(url);
        PopupWindow popup = showPopup(rootView, webView, Gravity.CENTER, 0, 0);
        popup.setWidth(getDeviceWidth(activity) * 9 / 10);
        popup.setHeight(getDeviceHeight(activity) * 7 / 10);
        MhcThemeManager.stylePopupWindow(popup, "");
    }

    private static TextView helpText(Context context, String text) {
        TextView textView = new TextView(context);
        int padding = getPadding(context, 10);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        return textView;
    }

    public static void displayContextHelp(FragmentActivity activity, View rootView, View anchor, String text) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The help appears just below the anchor: its y is the anchor's screen top plus its
        // height.
        displayContextHelp(activity, rootView, new Point(location[0], location[1] + anchor.getHeight()), text);
    }

    public static void displayContextHelp(FragmentActivity activity, View rootView, Point point, String text) {
        PopupWindow popup = showPopup(rootView, helpText(activity, text), Gravity.NO_GRAVITY, point.x, point.y);
        MhcThemeManager.styleContextHelpWindow(popup);
    }

    public static void displayUploadedReceipt(FragmentActivity activity, View rootView, String url) {
        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(getDeviceWidth(activity) * 9 / 10);
        imageView.setMaxHeight(getDeviceHeight(activity) * 7 / 10);
        // The popup is shown at once, and the image fills in when the background fetch finishes,
        // within 90% width and 70% height.
        new FetchServerSidePlainImage(activity, url, imageView).execute((Void) null);
        showPopup(rootView, imageView, Gravity.CENTER, 0, 0);
    }

    public static Dialog getProgressDialog(Context context) {
        // A translucent, untitled dialog that back cannot cancel, so the caller must dismiss it.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog_layout);
        dialog.setCancelable(false);
        return dialog;
    }

    public static DatePickerDialog getHoloDatePicker(Context context, DatePickerDialog.OnDateSetListener listener,
                                                     int year, int month, int day) {
        return UIHelper.getHoloDatePicker(context, listener, year, month, day);
    }

    /** Offers to email the log when it holds a crash. */
    public static void catLog(Activity activity) {
        StringBuilder log = new StringBuilder();
        boolean crashed = false;
        try {
            // Reads the device log dump; a line containing "FATAL EXCEPTION" marks a crash, and
            // any read failure ends silently with no dialog.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                crashed |= line.contains("FATAL EXCEPTION");
                log.append(line).append('\n');
            }
        } catch (Exception e) {
            return;
        }
        if (crashed) {
            MHCDialog dialog = new MHCDialog(activity, MHCDialog.DialogType.CONFIRM);
            dialog.setMessage(activity.getString(R.string.crash_report_msg));
            // The confirm button goes to SendCrashReportListener with the collected log, and the
            // cancel button to ClearLogListener; both get the dialog.
            dialog.setPositiveListener(new SendCrashReportListener(dialog, log, activity));
            dialog.setNegativeListener(new ClearLogListener(dialog));
            dialog.show();
        }
    }

    /** Sets the title of the themed framework action bar, or else of the AppCompat one. */
    public static void setActionBarTitle(Activity activity, String title) {
        // A framework action bar is themed through MhcThemeManager; the AppCompat bar only gets
        // its title.
        if (activity.getActionBar() != null) {
            MhcThemeManager.styleActionBar(activity.getActionBar(), title);
        } else if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
        }
    }

    public static void trackPage(Activity activity, String screenName) {
        MhcAppUser.getInstance().getTracker(activity).setCurrentScreen(activity, screenName, null);
    }

    // Device and metrics

    public static boolean isTablet(Context context) {
        // The 600dp smallest-width threshold does not change with rotation, e.g. a 411dp-wide
        // phone is never a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    public static boolean isInLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDeviceWidth(Activity activity) {
        return UIHelper.getDeviceWidth(activity);
    }

    public static int getDeviceHeight(Activity activity) {
        return UIHelper.getDeviceHeight(activity);
    }

    public static Point getDeviceSize(Activity activity) {
        return UIHelper.getDeviceSize(activity);
    }

    public static int getPadding(Context context, int dp) {
        return UIHelper.getPadding(context, dp);
    }

    public static int getPadding(Context context) {
        // Defaults to 10dp.
        return getPadding(context, 10);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return UIHelper.convertDpToPixel(dp, context);
    }

    public static float convertPixelsToDp(float px, Context context) {
        return UIHelper.convertPixelsToDp(px, context);
    }

    // Views, WebViews, bitmaps

    public static void addTouchFeedback(View view) {
        UIHelper.addTouchFeedback(view);
    }

    /** Clears the field's error once the user types. */
    public static void addTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error is cleared on every text change, including text set from code.
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Shows server HTML; its links open through navigateLink. */
    public static WebView loadWebView(final FragmentActivity activity, WebView webView, String html) {
        // JavaScript is on, and every link tap goes through navigateLink with twoPane from
        // isTablet. Returning true stops the WebView from loading the link itself.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                navigateLink(activity, request.getUrl().toString(), isTablet(activity));
                return true;
            }
        });
        // The API root is the base URL, so relative links and resources in the HTML resolve
        // against the server.
        webView.loadDataWithBaseURL(MhcUtils.getUrlForApi(""), html, "text/html", "UTF-8", null);
        return webView;
    }

    /** Client login page: the link that carries the auth code finishes the login. */
    public static void loadWebViewURL(final Activity activity, WebView webView, String url, final boolean showDialogs) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String link = request.getUrl().toString();
                // Only links containing "auth=" are taken over, and only from a FragmentActivity;
                // all others load in the web view.
                if (link.contains("auth=") && activity instanceof FragmentActivity) {
                    MhcUtils.postSSOLogin((FragmentActivity) activity, link);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
    }

    public static void showWebViewWithProgressIndicator(Context context, WebView webView, String url, boolean showProgress) {
        // The progress dialog is shown before loading and dismissed when a page finishes.
        final Dialog progress = showProgress ? getProgressDialog(context) : null;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The page's in-app links (com.obberex://...) open their screens.
                if (!"com.obberex".equals(request.getUrl().getScheme()) || !(context instanceof FragmentActivity)) {
                    return false;
                }
                navigateLink((FragmentActivity) context, request.getUrl().toString(), isTablet(context));
                return true;
            }
        });
        if (progress != null) {
            progress.show();
        }
        webView.loadUrl(url);
    }

    public static Bitmap getBitmapFromView(View view) {
        // Measured with no constraints, so the view takes its natural size; Math.max(1, ...) is
        // needed because createBitmap throws on a zero width or height.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return UIHelper.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    public static Path composeRoundedRectPath(RectF rect, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        return UIHelper.composeRoundedRectPath(rect, topLeft, topRight, bottomRight, bottomLeft);
    }

    /** Takes one second off a days/hours/minutes/seconds display. */
    public static void countDown(TextView seconds, TextView minutes, TextView hours, TextView days) {
        TextView[] fields = {seconds, minutes, hours, days};
        // Wrap values for seconds, minutes and hours; days has none and is never set on wrap.
        int[] limits = {59, 59, 23};
        for (int i = 0; i < fields.length; i++) {
            // Each field must hold an integer, or parseInt throws. Example: 00 days, 00 hours, 05
            // minutes, 00 seconds sets seconds to 59 and minutes to 04. All zero sets seconds 59,
            // minutes 59, hours 23 and leaves days at 00.
            int value = Integer.parseInt(fields[i].getText().toString().trim());
            if (value > 0) {
                fields[i].setText(String.format(Locale.US, "%02d", value - 1));
                return;
            }
            if (i < limits.length) {
                fields[i].setText(String.format(Locale.US, "%02d", limits[i]));
            }
        }
    }

    public static SharedPreferences getApplicationPreferences(Context context) {
        return UIHelper.getApplicationPreferences(context);
    }

    // Stored values

    public static void storeValue(Context context, String key, String value) {
        UIHelper.storeValue(context, key, value);
    }

    public static String getStoredValue(Context context, String key) {
        return getStoredValue(context, key, "");
    }

    public static String getStoredValue(Context context, String key, String defaultValue) {
        return UIHelper.getStoredValue(context, key, defaultValue);
    }

    public static void storeEncryptedValue(Context context, String key, String value) {
        UIHelper.storeEncryptedValue(context, key, value);
    }

    public static String getDecryptedValue(Context context, String key, String defaultValue) {
        return UIHelper.getDecryptedValue(context, key, defaultValue);
    }

    public static void setUnReportedPoints(JSONObject extraData) {
        MhcUtils.setUnReportedPoints(extraData);
    }

    // Intents, permissions, support

    public static void sendSupportEmail(Context context) {
        // The chooser needs NEW_TASK when the context is not an activity.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@provider.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.supportSubject));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.supportBody));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.supportSubject)));
    }

    public static void dialPhone(Activity activity, String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static boolean canAccessLocation(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPDFReaderInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI is used only to ask which activities handle PDFs; nothing is opened.
        intent.setDataAndType(Uri.parse("file:///test.pdf"), "application/pdf");
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // Questionnaire view builders
    /** Single input (text, number, decimal, or feet and inches) with units, saved answer and "unknown" box. */
    public static View getQuestionView(FragmentActivity activity, Question q, TextView.OnEditorActionListener editorListener,
                                       View.OnFocusChangeListener focusListener, View.OnClickListener unknownListener) {
        LinearLayout layout = questionLayout(activity, q);
        LinearLayout row = newLayout(activity, false);
        layout.addView(row);
        // An unknown answer shows empty inputs.
        String answer = q.isUnknown() ? "" : q.getCurrentAnswer();
        if (q.getDataType() == Question.DataType.INCHES) {
            // Questionnaire adds the "#ft" and "#inches" fields back up into inches.
            int inches = 0;
            try {
                // Example: "70" gives 5 ft and 10 in; 0 or an unparsable answer leaves both fields
                // empty. Both inputs share one view id and differ by their "#ft" and "#inches"
                // tags.
                inches = Integer.parseInt(answer);
            } catch (Exception e) {
            }
            addInput(activity, row, q, R.id.question_inputView, "#ft", inches > 0 ? inches / 12 + "" : "", editorListener, focusListener);
            addText(activity, row, " ft ", Theme.QUESTIONNAIRE_FIG_LABEL);
            addInput(activity, row, q, R.id.question_inputView, "#inches", inches > 0 ? inches % 12 + "" : "", editorListener, focusListener);
            addText(activity, row, " in", Theme.QUESTIONNAIRE_FIG_LABEL);
        } else {
            addInput(activity, row, q, R.id.question_inputView, "", answer, editorListener, focusListener);
            if (q.getUnits() != null) addText(activity, row, " " + q.getUnits(), Theme.QUESTIONNAIRE_FIG_LABEL);
        }
        addUnknownBox(activity, row, q, unknownListener);
        if (q.displaySavedAnswer()) {
            // A saved "u" shows the unknown label; otherwise the saved value and units are shown,
            // with the last-updated date appended when a saved answer exists.
            String saved = "u".equals(q.getSavedAnswer()) ? activity.getString(R.string.unknown) : q.getSavedAnswerData() + " " + q.getUnits();
            if (q.hasSavedAnswer()) saved += ", " + activity.getString(R.string.last_updated) + " " + q.getSavedAnswerDate();
            addText(activity, layout, saved, Theme.QUESTIONNAIRE_FIG_LABEL);
        }
        return layout;
    }

    /**
     * Choice texts (id = choice number, tag = highlight color) in a container tagged with the question ID.
     * A "boolean" question shows a no_iconView/yes_iconView checkbox icon pair instead.
     */
    public static View getMultiChoiceQuestionView(Context context, Question q, View.OnClickListener listener) {
        LinearLayout layout = questionLayout(context, q);
        LinearLayout header = (LinearLayout) layout.getChildAt(0);
        if (q.isAnswerToBeChecked()) {
            // Yes when the current answer equals the ID of the "Yes" choice. Both icons are added
            // at index 0, so the header reads yes icon, no icon, text, with only one icon visible.
            boolean yes = q.getCurrentAnswer().equals(q.getChoiceID("Yes"));
            addAnswerIcon(context, header, q, R.id.no_iconView, Theme.CHECKBOX_UNCHECKED, !yes, listener);
            addAnswerIcon(context, header, q, R.id.yes_iconView, Theme.CHECKBOX_CHECKED, yes, listener);
            return layout;
        }
        // Quiz hides this "icon_<id>" icon once the answer is changed.
        if (Boolean.FALSE.equals(q.isCurrentAnswerCorrect())) {
            Icon icon = new Icon(context);
            icon.setTag("icon_" + q.getQuestionID());
            MhcThemeManager.setIcon(icon, Theme.INCORRECT_ICON);
            header.addView(icon);
        }
        // Single-row questions lay choices out horizontally with equal weights; the others stack
        // vertically.
        LinearLayout choices = newLayout(context, !q.isSingleRow());
        choices.setTag(q.getQuestionID());
        for (Map.Entry<Integer, String> choice : q.getChoices()) {
            String id = choice.getKey() + "";
            TextView choiceView = addText(context, choices, choice.getValue(), Theme.QUESTIONNAIRE_ANSWER);
            if (q.isSingleRow()) choiceView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            choiceView.setId(choice.getKey());
            choiceView.setTag(q.getHighlightColor());
            choiceView.setOnClickListener(listener);
            MhcThemeManager.styleQuestionnaireBlock(choiceView, Theme.QUESTIONNAIRE_ANSWER);
            // A choice shows as selected when it is the current answer or one of the multi-answer
            // choices.
            MhcThemeManager.styleQuestionnaireChoice(choiceView, q, id.equals(q.getCurrentAnswer()) || q.getAnswers().contains(id));
        }
        layout.addView(choices);
        return layout;
    }

    /** The multi-choice view followed by an "other" field (other_editText, tagged with the question ID). */
    public static View getMultiChoiceQuestionWithInputView(FragmentActivity activity, Question q, View.OnClickListener listener,
                                                           TextView.OnEditorActionListener editorListener,
                                                           View.OnFocusChangeListener focusListener) {
        LinearLayout layout = (LinearLayout) getMultiChoiceQuestionView(activity, q, listener);
        LinearLayout row = newLayout(activity, false);
        layout.addView(row);
        // The "other" field sits below the choices with the hint "Other".
        addInput(activity, row, q, R.id.other_editText, "", q.getOtherAnswer(), editorListener, focusListener).setHint("Other");
        return layout;
    }

    /** A text area (tagged with the question ID) that opens the editing dialog when tapped. */
    public static View getMultiLineQuestionView(FragmentActivity activity, Question q, View.OnClickListener listener) {
        LinearLayout layout = questionLayout(activity, q);
        TextView textArea = addText(activity, layout, q.getCurrentAnswer(), Theme.QUESTIONNAIRE_ANSWER);
        textArea.setTag(q.getQuestionID());
        // At least three lines tall, so it reads as a text area even when empty.
        textArea.setMinLines(3);
        textArea.setOnClickListener(listener);
        MhcThemeManager.styleField(textArea);
        return layout;
    }

    /** A MM/dd/yyyy date (tagged with the question ID) picked in a dialog; setListener is called with it. */
    public static View getDateQuestionView(final FragmentActivity activity, Question q, View.OnClickListener unknownListener,
                                           final View.OnClickListener setListener) {
        LinearLayout layout = questionLayout(activity, q);
        LinearLayout row = newLayout(activity, false);
        layout.addView(row);
        final TextView dateView = addText(activity, row, q.isUnknown() ? "" : q.getCurrentAnswer(), Theme.QUESTIONNAIRE_ANSWER);
        dateView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        dateView.setTag(q.getQuestionID());
        dateView.setHint(R.string.select_date);
        MhcThemeManager.styleField(dateView);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                try {
                    // Empty or unparsable text leaves the picker on today.
                    cal.setTime(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(dateView.getText().toString()));
                } catch (Exception e) {
                }
                getHoloDatePicker(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Calendar months start at 0, so month 0 is written as "01".
                        dateView.setText(String.format(Locale.US, "%02d/%02d/%04d", month + 1, day, year));
                        setListener.onClick(dateView);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        addUnknownBox(activity, row, q, unknownListener);
        return layout;
    }

    /** Answered: an answer (including "u" for unknown), an "other" text or a chosen multi-answer choice. */
    public static void determineIfQuestionIsAnswered(Question q) {
        // Any one of the three kinds of answer is enough for the question to count as answered.
        q.setAnswered(q.hasCurrentAnswer() || q.hasOtherAnswer() || !q.getAnswers().isEmpty());
    }

    private static LinearLayout newLayout(Context context, boolean vertical) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Horizontal rows center their children vertically.
        if (!vertical) layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private static TextView addText(Context context, ViewGroup parent, CharSequence text, String element) {
        TextView textView = new TextView(context);
        textView.setText(text);
        MhcThemeManager.styleQuestionnaireFont(textView, element);
        parent.addView(textView);
        return textView;
    }

    /** Vertical question layout; its first child is a row with the question text (emphasis in bold). */
    private static LinearLayout questionLayout(Context context, Question q) {
        LinearLayout layout = newLayout(context, true);
        LinearLayout header = newLayout(context, false);
        layout.addView(header);
        // The formatted text is used when it is not empty, then the emphasis is appended in bold,
        // then the trailer.
        String text = q.getFormattedQuestionText().isEmpty() ? q.getQuestionText() : q.getFormattedQuestionText();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.append(q.getFormattedQuestionTextEmphasis(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(q.getFormattedQuestionTextTrailer());
        TextView textView = addText(context, header, builder, Theme.QUESTIONNAIRE_BODY);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        textView.setPadding(0, 0, 0, getPadding(context, 5));
        return layout;
    }

    /** Tag "<questionID><suffix>", which Questionnaire splits at '#'. */
    private static EditText addInput(Context context, ViewGroup parent, Question q, int id, String tagSuffix, String text,
                                     TextView.OnEditorActionListener editorListener, View.OnFocusChangeListener focusListener) {
        EditText input = new EditText(context);
        input.setId(id);
        // Example: question 42 with suffix "#ft" gets the tag "42#ft".
        input.setTag(q.getQuestionID() + tagSuffix);
        Question.DataType type = q.getDataType();
        // DECIMAL gets a numeric keyboard with a decimal point, NUMBER and INCHES a plain numeric
        // one, and every other type text.
        input.setInputType(type == Question.DataType.DECIMAL ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : type == Question.DataType.NUMBER || type == Question.DataType.INCHES ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setText(text);
        // Inputs stay disabled while the question is marked unknown.
        input.setEnabled(!q.isUnknown());
        input.setOnEditorActionListener(editorListener);
        input.setOnFocusChangeListener(focusListener);
        MhcThemeManager.styleField(input);
        parent.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return input;
    }

    /** The "unknown" checkbox, tagged with the question ID, when the question allows it. */
    private static void addUnknownBox(Context context, ViewGroup parent, Question q, View.OnClickListener listener) {
        // Questions that do not allow unknown get no checkbox at all.
        if (!q.isUnknownAllowed()) return;
        CheckBox box = new CheckBox(context);
        box.setText(R.string.unknown);
        box.setTag(q.getQuestionID());
        box.setChecked(q.isUnknown());
        box.setOnClickListener(listener);
        MhcThemeManager.styleCheckbox(context, box);
        MhcThemeManager.styleQuestionnaireFont(box, Theme.QUESTIONNAIRE_BODY);
        parent.addView(box);
    }

    /** One of the yes/no icons; only the one for the current answer is visible. */
    private static void addAnswerIcon(Context context, LinearLayout header, Question q, int id, String iconKey, boolean visible,
                                      View.OnClickListener listener) {
        Icon icon = new Icon(context);
        icon.setId(id);
        icon.setTag(q.getQuestionID());
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
        icon.setOnClickListener(listener);
        MhcThemeManager.setIcon(icon, iconKey);
        header.addView(icon, 0);
    }
}
