/*
 * Holds one app-wide copy of the signed-in user's session state: the fetched drawer menu, landing
 * page, current selection, UI flags and analytics handles. The first getInstance call runs the
 * constructor, which maps each module to its page layout ids in menuPages and sets MHCSDK options.
 * Lookups walk menuItemList in order, so a row's index there is its drawer position, while
 * isModuleEnabled checks oldMenuItemList plus a fixed always-allowed set. Several setters also
 * copy their value into the MhcUser singleton, and the name, EULA and credential accessors read or
 * write only that object. setLandingPageInAppLink needs menuItemList filled first so it can find
 * the landing row.
 */
package com.obberex.mhc.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obberex.mhc.R;
import com.obberex.mhc.adapters.MenuAdapter;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.MhcUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Reached only through getInstance, because the constructor is private; every caller in the
 * process shares the one object held in mUser.
 */
public class MhcAppUser {

    // User
    Context context;
    /**
     * Set lazily by getInstance and never cleared here, so it lives as long as the class is
     * loaded.
     */
    private static MhcAppUser mUser;
    /**
     * Static so that the single Google Analytics instance and its tracker are made once and reused
     * by getDefaultTracker.
     */
    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    String error;
    private Menu landingPageMenu;
    private String landingPageInAppLink;


    /**
     * -1 means the landing in-app link has not yet been matched to a menu row; only
     * setLandingPageInAppLink sets it to a real index, and cleanData puts it back to -1.
     */
    private int landingPagePosition = -1;

    // User Messsages
    ArrayList<UserMessage> messageList = new ArrayList<>();
    /**
     * Menu rows in drawer order, so an item's index here is the value used as a menu position
     * throughout this class.
     */
    ArrayList<UserMenuItem> menuItemList = new ArrayList<>();
    /**
     * The list isModuleEnabled checks instead of menuItemList, so a module's enabled state follows
     * whatever list the caller stored here.
     */
    ArrayList<UserMenuItem> oldMenuItemList = new ArrayList<>();
    ArrayList<UserIDCard> cards = new ArrayList<>();

    private String lastMenuData = "";
    private String helpCenterLink = "";
    private String quizIdToStart = "";
    private String logoURL = "";

    private boolean seenActivityCard = false;
    private float deviceDensity = 1.0f;
    private int scrollTo = 0;
    private int unreportedPointChange = 0;

    private ListView menuListView;
    private View selectedMenuView;


    // Logo Icons once fetched from memory..
    public HashMap<String, Bitmap> appImages = new HashMap<>();
    private Drawable logo;

    private Menu lastSelected;


    ArrayList<UserExternalAccount> externalAccountList;

    private int unreadMessageCount;
    private MenuAdapter menuAdapter;
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static int MENU_FETCH_INTERVAL = 1000*60*60;

    /**
     * Index into menuItemList of the highlighted row; validateSelectedMenu may set it to -1 when
     * the chosen menu has no row.
     */
    private int selectedMenuPosition;


    private Date menuFetchedDate;
    private boolean mTwoPane = false;

    private boolean backFromLinkingActivityTracker = false;


    private String externalLogoutURL = "";
    private boolean preserveCookies = false;

    private String appLinkToNavigate;
    private String email;


    // Class private constructor
    private MhcAppUser() {
        // Page layout ids that belong to each module's menu

        HashSet<String> assessmentPages = new HashSet<>();
        // Each module gets its own set of layout id strings, so a page id can be looked up under
        // the module it belongs to.
        assessmentPages.add("23");
        assessmentPages.add("24");
        assessmentPages.add("25");
        menuPages.put(Menu.ASSESSMENT, assessmentPages);

        HashSet<String> activityTrackerPages = new HashSet<>();
        activityTrackerPages.add("20");
        activityTrackerPages.add("21");
        menuPages.put(Menu.ACTIVITY_TRACKER, activityTrackerPages);

        HashSet<String> messageCenterPages = new HashSet<>();
        messageCenterPages.add("17");
        messageCenterPages.add("19");
        messageCenterPages.add("18");
        messageCenterPages.add("110");
        menuPages.put(Menu.MESSAGE_CENTER, messageCenterPages);

        HashSet<String> incentivesPages = new HashSet<>();
        incentivesPages.add("47");
        incentivesPages.add("48");
        incentivesPages.add("46");
        menuPages.put(Menu.INCENTIVES, incentivesPages);

        HashSet<String> pointsPages = new HashSet<>();
        pointsPages.add("54");
        pointsPages.add("56");
        pointsPages.add("55");
        pointsPages.add("53");
        menuPages.put(Menu.POINTS, pointsPages);

        HashSet<String> healthCoachPages = new HashSet<>();
        healthCoachPages.add("27");
        healthCoachPages.add("30");
        healthCoachPages.add("33");
        healthCoachPages.add("28");
        healthCoachPages.add("37");
        menuPages.put(Menu.HEALTH_COACH, healthCoachPages);

        HashSet<String> hsaDeductiblesPages = new HashSet<>();
        hsaDeductiblesPages.add("70");
        hsaDeductiblesPages.add("72");
        hsaDeductiblesPages.add("73");
        menuPages.put(Menu.HSA_DEDUCTIBLES, hsaDeductiblesPages);

        HashSet<String> reimbursementsPages = new HashSet<>();
        reimbursementsPages.add("62");
        reimbursementsPages.add("63");
        reimbursementsPages.add("61");
        menuPages.put(Menu.REIMBURSEMENTS, reimbursementsPages);

        HashSet<String> challengesPages = new HashSet<>();
        challengesPages.add("44");
        challengesPages.add("42");
        challengesPages.add("40");
        menuPages.put(Menu.CHALLENGES, challengesPages);

        HashSet<String> hsaCarriersPages = new HashSet<>();
        hsaCarriersPages.add("84");
        hsaCarriersPages.add("96");
        menuPages.put(Menu.SETTINGS_HSA_CARRIERS, hsaCarriersPages);

        // Doctors, hospitals and urgent care share the same set of provider pages
        HashSet<String> providerPages = new HashSet<>();
        providerPages.add("2");
        providerPages.add("9");
        providerPages.add("11");
        providerPages.add("10");
        providerPages.add("3");
        providerPages.add("11");
        // One set object is stored under three keys, so a change made through any of the three
        // entries shows up under all of them.
        menuPages.put(Menu.DOCTORS, providerPages);
        menuPages.put(Menu.HOSPITALS, providerPages);
        menuPages.put(Menu.URGENT_CARE, providerPages);


        // These MHCSDK calls run only once, when the singleton is first built, so they set
        // process-wide defaults before any SDK screen is shown.
        MHCSDK.setSupportsToolBar(false);
        MHCSDK.setUseLocalStorage(true);
        MHCSDK.setHasMenu(true);

        // Update Log Level if needed
        MHCSDK.setLogLevel(MHCSDK.LOG_DEBUG);

        // This is specific to this app.. animation type..
        MHCSDK.setAnimationType(MHCSDK.MHC_ANIM);

        // This is specific to the sdk.. when using the MHCSDK you have to specify what view
        // you are using for the fragment container
        MHCSDK.setContainerId(R.id.frame_container);
    }


    /**
     * Although this appears after the constructor, field initializers run before the constructor
     * body in Java, so the map exists when the constructor fills it.
     */
    public HashMap<Menu, HashSet<String>> menuPages = new HashMap<>();

    // Singleton access
    public static MhcAppUser getInstance() {
        // Lazy creation with no locking; the first caller builds the instance and runs the SDK
        // setup in the constructor.
        if (mUser == null) {
            mUser = new MhcAppUser();
        }

        return mUser;
    }

    // This method helps integrate the global tracker powered by Google Analytics
    synchronized public Tracker getDefaultTracker(Context ctx) {
        if (sAnalytics == null) {
            sAnalytics = GoogleAnalytics.getInstance(ctx);
        }
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }

        return sTracker;
    }



    // This method returns the shared Firebase Analytics instance
    synchronized public FirebaseAnalytics getTracker(Context ctx) {
        // Created on first use from the caller's context and reused after that.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        }

        return mFirebaseAnalytics;
    }


    // These methods help access once fetched menu list
    public String getLandingPageTitle() {
        if (menuItemList == null) {
            return "";
        }

        // Returns the display name of the first row whose menu equals landingPageMenu; if
        // landingPageMenu is null, equals never matches and the result is the empty string.
        for (UserMenuItem menuItem : menuItemList) {
            if (menuItem.getUiMenuName() != null &&
                    menuItem.getUiMenuName().equals(landingPageMenu)) {
                return menuItem.getName();
            }
        }

        return "";
    }


    public Menu getLandingPageMenu() {
        return landingPageMenu;
    }


    // In the landing page position, that is used for the list display to visually highlight the
    // landing page menu.. return -1 if the position is not calculated yet
    public int getLandingPagePosition() {
        // A non-empty in-app link wins over landingPageMenu; the cached index is -1 until
        // setLandingPageInAppLink has matched a row.
        if (landingPageInAppLink != null && !landingPageInAppLink.isEmpty()) {
            // if we have a landing page item then.. return the corresponding position
            return landingPagePosition;
        }

        if (landingPageMenu != null) {
            // This can also return -1 when the landing menu has no row in menuItemList.
            return getMenuPosition(landingPageMenu);
        }

        // Falls back to the first row when neither an in-app link nor a landing menu is set.
        return 0;
    }


    // Given a menu this request returns associated position within the menu list.
    public int getMenuPosition(Menu menu) {
        if (menuItemList == null) {
            return -1;
        }

        int position = 0;

        // Linear scan that returns the first match, so duplicate rows for one menu always resolve
        // to the lowest index; for example, if the menu is on rows 2 and 5, the result is 2.
        for (UserMenuItem menuItem : menuItemList) {

            if (menuItem.getUiMenuName() != null &&
                    menuItem.getUiMenuName().equals(menu)) {
                return position;
            }

            position += 1;
        }

        return -1;
    }


    // Given a position this method returns associated menu item
    public Menu getMenuAtPosition(int position) {
        if (menuItemList != null && position >= 0) {
            try {
                // An index past the end throws IndexOutOfBoundsException, which the catch turns
                // into HOME; a row whose menu name is null returns null, not HOME.
                return menuItemList.get(position).getUiMenuName();
            }

            // Code that catches if the menu position is out of bound
            catch(Exception e) {
                return Menu.HOME;
            }
        }

        return Menu.HOME;
    }

    // Returns true if the menu is always allowed or is part of the previously fetched menu list
    public boolean isModuleEnabled(Menu menuItem) {
        if (menuItem == null) {
            return false;
        }

        // These modules count as enabled even when they are not in the fetched list, because the
        // check returns before the list is scanned.
        List<Menu> allowedToProceed = Arrays.asList(
                Menu.SURVEY,
                Menu.RESOURCES,
                Menu.CARE_GAPS,
                Menu.CARE_GOALS,
                Menu.OPT_OUT_TOPIC,
                Menu.PAGE_LAYOUTS,
                Menu.PAGE_LAYOUT_GROUP,
                Menu.LOGOUT);

        if (allowedToProceed.contains(menuItem)) {
            return true;
        }

        // Scans oldMenuItemList, not menuItemList, so a module can be enabled here even though
        // getMenuPosition finds no row for it.
        for (UserMenuItem menu : oldMenuItemList) {
            if (menu.getUiMenuName() != null &&
                    menu.getUiMenuName().equals(menuItem)) {
                return true;
            }
        }

        return false;
    }


    public UserMenuItem getMessageCenterMenuItem() {
        if (menuItemList != null) {
            // Rows with a null menu name are skipped; the first message center row is returned, or
            // null if there is none or the list is null.
            for (UserMenuItem item: menuItemList) {
                if (item.getUiMenuName() != null) {
                    if (item.getUiMenuName().equals(Menu.MESSAGE_CENTER)) {
                        return item;
                    }
                }
            }
        }

        return null;
    }


    public UserMenuItem getUserMenuItem(int position) {

        // Negative and out-of-range positions give null rather than an exception, so callers can
        // pass -1 from the position lookups directly.
        if (position < 0) {
            return null;
        }

        if (menuItemList != null) {
            if (menuItemList.size() > position) {
                return menuItemList.get(position);
            }
        }

        return null;
    }


    // The menu is considered stale if more than one hour has lapsed since the menu was fetched
    public boolean isUserMenuStale() {

        Date currentDate = new Date();
        // A menu that was never fetched counts as stale, so the first check always asks for a
        // fetch.
        if (menuFetchedDate == null) {
            return true;
        }

        // Strictly greater, so exactly 3,600,000 ms old is still fresh; fetched 61 minutes ago
        // gives 3,660,000 > 3,600,000, which is stale.
        return (currentDate.getTime() - menuFetchedDate.getTime()) > MENU_FETCH_INTERVAL;
    }


    // This is a check that failsafes against the menu getting locked on a disabled menu item.
    // If the selected menu is a disabled menu then we reset the selection to the landing page.
    public void validateSelectedMenu() {
        if (lastSelected == null) {
            return;
        }

        if (isModuleEnabled(lastSelected)) {
            // The position can be -1 when the menu is enabled only through the always-allowed list
            // and has no row in menuItemList.
            setSelectedMenuPosition(getMenuPosition(lastSelected));
        }

        else {
            // Falling back to the landing page keeps lastSelected and the highlighted position in
            // step.
            lastSelected = landingPageMenu;
            setSelectedMenuPosition(getLandingPagePosition());
        }
    }


    public String getFormFactor() {
        // Derived from the two-pane flag set through setmTwoPane.
        if (mTwoPane) {
            return "large";
        }

        return "small";
    }


    // Clears the logo and landing page data along with the SDK user data.
    public void cleanData() {
        // Only the logo and landing-link state are reset here; menu lists, selection and analytics
        // handles stay as they are.
        logoURL = "";
        logo = null;
        landingPageInAppLink = "";
        landingPagePosition = -1;


        MhcUser.getInstance().cleanData();
    }


    public String getFullName() {
        // Plain concatenation, so first "A" and last "B" give "A B", and a null part appears as
        // the text "null".
        return getFirstName() + " " + getLastName();
    }


    public Menu getLastSelected() {
        return lastSelected;
    }


    public void setLastSelected(Menu lastSelected) {
        this.lastSelected = lastSelected;
    }


    // Getters and setters for the user
    public String getFirstName() {
        // No local copy is kept; the name lives only in the MhcUser singleton.
        return MhcUser.getInstance().getFirstName();
    }


    public void setFirstName(String firstName) {
        MhcUser.getInstance().setFirstName(firstName);
    }


    public String getLastName() {
        return MhcUser.getInstance().getLastName();
    }


    public void setLastName(String lastName) {
        MhcUser.getInstance().setLastName(lastName);
    }


    public ArrayList<UserMessage> getMessageList() {
        return messageList;
    }


    public void setMessageList(ArrayList<UserMessage> messageList) {
        this.messageList = messageList;
    }


    public ArrayList<UserMenuItem> getOldMenuItemList() {
        // Replaces a null list with an empty one, so callers can always iterate or add to the
        // result.
        if (oldMenuItemList == null) {
            oldMenuItemList = new ArrayList<>();
        }

        return oldMenuItemList;
    }


    public ArrayList<UserMenuItem> getMenuItemList() {
        if (menuItemList == null) {
            menuItemList = new ArrayList<>();
        }

        return menuItemList;
    }


    public void setMenuItemList(ArrayList<UserMenuItem> menuItemList) {
        this.menuItemList = menuItemList;
    }

    /**
     * Returns a drawer position for a link prefix, or -1, trying the currently selected row before
     * scanning.
     */
    public int getNavLinkPositionInMenu(String linkPrefix) {
        if (menuItemList == null) {
            return -1;
        }

        int position = getSelectedMenuPosition();
        UserMenuItem menuItem = getUserMenuItem(position);

        // If the current menu being viewed already starts with the link then we
        // know we are already at this link
        if (menuItem != null) {
            // A selected row matches when either its resolved link starts with the prefix or,
            // failing that, its raw in-app link does after the scheme part is removed.
            if (menuItem.getResolvedInAppLink() != null &&
                    menuItem.getResolvedInAppLink().startsWith(linkPrefix)) {
                return position;
            }

            else if (menuItem.getInAppLink() != null &&
                    menuItem.getInAppLink().replace("com.obberex://", "").startsWith(linkPrefix)) {
                return position;
            }
        }

        // Reset so that the scan below counts from the first row rather than from the selected
        // position.
        position = 0;

        // now we search for the position of the same link within the menus..
        for (UserMenuItem item: menuItemList) {
            // In the scan, the raw in-app link is tested only when the resolved link is null; for
            // example, with row 3 selected but not matching and row 1 matching, the result is 1.
            if (item.getResolvedInAppLink() != null) {
                if (item.getResolvedInAppLink().startsWith(linkPrefix)) {
                    return position;
                }
            }

            else if (item.getInAppLink() != null &&
                    item.getInAppLink().replace("com.obberex://", "").startsWith(linkPrefix)) {
                return position;
            }

            position += 1;
        }

        return -1;

    }


    public ArrayList<UserExternalAccount> getExternalAccountList() {
        return externalAccountList;
    }


    public void setExternalAccountList(ArrayList<UserExternalAccount> externalAccountList) {
        this.externalAccountList = externalAccountList;
    }


    public ArrayList<UserIDCard> getCards() {
        return cards;
    }


    public void setCards(ArrayList<UserIDCard> cards) {
        this.cards = cards;
    }


    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }


    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }


    // Highlights the drawer menu row of the link (e.g. one chosen in the bottom navigation).
    public void selectDrawerNavMenu(String link) {
        // Delegates the lookup and highlighting to MhcUIHelper.
        MhcUIHelper.selectLinkInNavMenu(link);
    }


    public MenuAdapter getMenuAdapter() {
        return menuAdapter;
    }


    public void setMenuAdapter(MenuAdapter menuAdapter) {
        this.menuAdapter = menuAdapter;
    }


    // These methods access user data held by the SDK user.
    public boolean isEulaAccepted() {
        return MhcUser.getInstance().isEulaAccepted();
    }


    public void setEulaAccepted(boolean eulaAccepted) {
        MhcUser.getInstance().setEulaAccepted(eulaAccepted);
    }


    public String getEulaURL() {
        return MhcUser.getInstance().getEulaURL();
    }


    public void setEulaURL(String eulaURL) {
        MhcUser.getInstance().setEulaURL(eulaURL);
    }


    // Encrypted credentials (ou, op, shio) kept by LoginUtil while an MFA step is pending.
    public HashMap<String, String> getCredentials() {
        // Read straight from the MhcUser singleton; no copy is held in this class.
        return MhcUser.getInstance().getCredentials();
    }


    public String getEmail() {
        return email;
    }


    public void setEmail(String email) {
        this.email = email;
    }


    public String getQuizIdToStart() {
        return quizIdToStart;
    }


    public void setQuizIdToStart(String quizIdToStart) {
        this.quizIdToStart = quizIdToStart;
    }


    public boolean hasSeenActivityCard() {
        return seenActivityCard;
    }


    public void setSeenActivityCard(boolean seenActivityCard) {
        this.seenActivityCard = seenActivityCard;
    }


    public String getLogoURL() {
        return logoURL;
    }


    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }


    public Drawable getLogo() {
        return logo;
    }


    public void setLogo(Drawable logo) {
        this.logo = logo;
    }


    public float getDeviceDensity() {
        return deviceDensity;
    }


    public void setDeviceDensity(float deviceDensity) {
        // Kept both here and in the MhcUser singleton, so SDK code sees the same density as app
        // code.
        this.deviceDensity = deviceDensity;

        MhcUser.getInstance().setDeviceDensity(deviceDensity);
    }


    public int getScrollTo() {
        return scrollTo;
    }


    public void setScrollTo(int scrollTo) {
        this.scrollTo = scrollTo;
    }


    public int getUnreportedPointChange() {
        return unreportedPointChange;
    }


    public void setUnreportedPointChange(int unreportedPointChange) {
        // The MhcUser singleton gets the same value so that both holders agree.
        this.unreportedPointChange = unreportedPointChange;

        MhcUser.getInstance().setUnreportedPointChange(unreportedPointChange);
    }


    public String getError() {
        return error;
    }


    public void setError(String error) {
        // Also pushed to the MhcUser singleton.
        this.error = error;

        MhcUser.getInstance().setError(error);
    }


    public Menu getLandingPage() {
        return landingPageMenu;
    }


    public void setLandingPage(Menu landingPageMenu) {
        this.landingPageMenu = landingPageMenu;
    }


    public Context getContext() {
        return context;
    }


    public void setContext(Context context) {
        // Also handed to the MhcUser singleton, so both hold the same Context.
        this.context = context;

        MhcUser.getInstance().setContext(context);
    }


    public int getSelectedMenuPosition() {
        return selectedMenuPosition;
    }


    public void setSelectedMenuPosition(int selectedMenuPosition) {
        this.selectedMenuPosition = selectedMenuPosition;
    }


    public boolean isBackFromLinkingActivityTracker() {
        return backFromLinkingActivityTracker;
    }


    public void setBackFromLinkingActivityTracker(boolean backFromLinkingActivityTracker) {
        this.backFromLinkingActivityTracker = backFromLinkingActivityTracker;
    }


    public Date getMenuFetchedDate() {
        return menuFetchedDate;
    }


    public void setMenuFetchedDate(Date menuFetchedDate) {
        this.menuFetchedDate = menuFetchedDate;
    }


    public String getLastMenuData() {
        return lastMenuData;
    }


    public void setLastMenuData(String lastMenuData) {
        this.lastMenuData = lastMenuData;
    }


    public ListView getMenuListView() {
        return menuListView;
    }


    public void setMenuListView(ListView menuListView) {
        this.menuListView = menuListView;
    }


    public View getSelectedMenuView() {
        return selectedMenuView;
    }


    public void setSelectedMenuView(View selectedMenuView) {
        this.selectedMenuView = selectedMenuView;
    }


    public boolean ismTwoPane() {
        return mTwoPane;
    }


    public void setmTwoPane(boolean mTwoPane) {
        this.mTwoPane = mTwoPane;

        MhcUser.getInstance().setmTwoPane(mTwoPane);
    }


    public String getHelpCenterLink() {
        return helpCenterLink;
    }


    public void setHelpCenterLink(String helpCenterLink) {
        this.helpCenterLink = helpCenterLink;
    }


    public String getLandingPageInAppLink() {
        // Never returns null; an unset link reads as the empty string.
        if (landingPageInAppLink == null) {
            return "";
        }

        return landingPageInAppLink;
    }


    public void setLandingPageInAppLink(String landingPageInAppLink) {
        this.landingPageInAppLink = landingPageInAppLink;

        // Empties the stored link when its module is not enabled according to isModuleEnabled,
        // which getLandingPagePosition then treats as no in-app landing page.
        Menu menu = MhcUIHelper.getModuleFromLink(this.landingPageInAppLink);

        if (!isModuleEnabled(menu)) {
            this.landingPageInAppLink = "";
        }

        // Now try to resolve the landing page in app link menu from the user menu list
        int position = 0;
        // Matches each row's resolved link against the argument passed in; when several rows
        // match, the last one wins because the loop does not stop, and if none match,
        // landingPagePosition keeps its earlier value.
        for (UserMenuItem menuItem : menuItemList) {
            if (menuItem.getResolvedInAppLink() != null &&
                    menuItem.getResolvedInAppLink().equals(landingPageInAppLink)) {
                landingPagePosition = position;
            }

            position += 1;
        }
    }


    public String getExternalLogoutURL() {
        return externalLogoutURL;
    }


    public void setExternalLogoutURL(String externalLogoutURL) {
        this.externalLogoutURL = externalLogoutURL;
    }


    public boolean isPreserveCookies() {
        return preserveCookies;
    }


    public void setPreserveCookies(boolean preserveCookies) {
        this.preserveCookies = preserveCookies;
    }


    public String getAppLinkToNavigate() {
        return appLinkToNavigate;
    }


    public void setAppLinkToNavigate(String appLinkToNavigate) {
        this.appLinkToNavigate = appLinkToNavigate;

        // The MhcUser singleton receives the same link.
        MhcUser.getInstance().setAppLinkToNavigate(appLinkToNavigate);
    }


    // Menu Enum for easy access across the app..
    public enum Menu {
        /**
         * Lookups compare these constants with equals against each row's menu name, so rows with a
         * null menu name never match any of them.
         */
        HOME,
        MESSAGE_CENTER,
        ASSESSMENT,
        HEALTH_COACH,
        ACTIVITY_TRACKER,
        INCENTIVES,
        POINTS,
        REIMBURSEMENTS,
        CHALLENGES,
        HSA_DEDUCTIBLES,
        ID_CARDS,
        SUMMARY,
        DOCTORS,
        HOSPITALS,
        URGENT_CARE,
        SETTINGS_PROFILE,
        SETTINGS_DEPENDENTS,
        SETTINGS_HSA_CARRIERS,
        SETTINGS_TRACKER_APPS,
        HELP_CENTER,
        LOGOUT,
        RESOURCES,
        SURVEY,
        CARE_GAPS,
        OPT_OUT_TOPIC,
        CARE_GOALS,
        RAFFLES,
        STORE,
        EARNED_REWARDS,
        PAGE_LAYOUTS,
        PAGE_LAYOUT_GROUP
    }
}
