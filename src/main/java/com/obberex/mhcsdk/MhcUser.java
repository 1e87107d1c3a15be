/*
 * Holds one process-wide user session for the SDK: profile fields, session key, landing-page and
 * menu-selection state, cached images and server themes, and display facts such as density and
 * two-pane layout. Callers reach it through getInstance and read or write it through plain
 * accessors, so a value set by one screen is seen by every other. The constructor fills menuPages,
 * linking menu entries to sets of page ids. cleanData resets profile, logo, landing-link and theme
 * state, while other fields keep their values until set again.
 */
package com.obberex.mhcsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class MhcUser {
    /**
     * Single shared instance, created lazily by getInstance; being static, it lasts as long as the
     * class stays loaded.
     */
    private static MhcUser mUser;
    private Menu lastSelected;
    private Menu landingPageMenu;
    private String appLinkToNavigate;
    String error;
    private String username, firstName, lastName, dob, gender;
    private int unreadMessageCount;
    private Date menuFetchedDate;
    private static int MENU_FETCH_INTERVAL = 60*60*1000; // 1 hour in miliseconds
    private String eulaURL, logoURL;
    private Drawable logo;
    public HashMap<String, Bitmap> appImages = new HashMap<>();
    private int selectedMenuPosition;
    /**
     * -1 means no position is stored; getLandingPagePosition returns this value only while a
     * non-empty landing in-app link is set, and cleanData puts it back to -1.
     */
    private int landingPagePosition = -1;
    private String lastMenuData = "";
    private String helpCenterLink="";
    /**
     * Starts true, so the user counts as having accepted until setEulaAccepted(false) is called.
     */
    private boolean eulaAccepted = true;
    private String quizIdToStart = "";
    private String landingPageInAppLink;
    private String externalLogoutURL = "";
    private boolean preserveCookies;
    /**
     * Either empty or the "sessionid=<id>" form built by setSessionKey; never null, since both the
     * initializer and the setter store a string.
     */
    private String sessionKey = "";
    /** Encrypted login credentials (ou, op, shio) kept while an MFA step is pending. */
    private HashMap<String, String> credentials;

    /**
     * Navigation destinations; lastSelected and landingPageMenu hold one each, and the constructor
     * maps thirteen of them to page-id sets in menuPages.
     */
    public enum Menu {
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

    private boolean seenActivityCard = false;
    private float deviceDensity = 1.0f;
    private int scrollTo = 0;
    private int unreportedPointChange = 0;
    private ListView menuListView;
    private boolean mTwoPane = false;
    HashMap<String, Bitmap> serverSideImages = new HashMap<>();
    /**
     * Typed as a plain HashMap but filled with a ThemeCache so that puts are synchronized;
     * cleanData swaps in a new ThemeCache, and code holding the old reference keeps writing to the
     * discarded map.
     */
    public HashMap<String, JSONObject> serverSideThemes = new ThemeCache();
    private View selectedMenuView;
    Context context;
    private boolean backFromLinkingActivityTracker=false;
    public Theme theme = new Theme();
    /**
     * Maps a menu entry to the page ids that belong to it; filled once in the constructor and
     * public, so callers can change it afterwards.
     */
    public HashMap<Menu, HashSet<String>> menuPages = new HashMap<>();

    /**
     * Builds menuPages. Each entry gets a new set, except DOCTORS, HOSPITALS and URGENT_CARE,
     * which share one set object, so a change made through any of the three shows up under all of
     * them.
     */
    private MhcUser() {
        HashSet<String> pages = new HashSet<>();
        pages.add("23");
        pages.add("24");
        pages.add("25");
        menuPages.put(MhcUser.Menu.ASSESSMENT, pages);

        pages = new HashSet<>();
        pages.add("20");
        pages.add("21");
        menuPages.put(MhcUser.Menu.ACTIVITY_TRACKER, pages);

        pages = new HashSet<>();
        pages.add("17");
        pages.add("19");
        pages.add("18");
        pages.add("110");
        menuPages.put(MhcUser.Menu.MESSAGE_CENTER, pages);

        pages = new HashSet<>();
        pages.add("47");
        pages.add("48");
        pages.add("46");
        menuPages.put(MhcUser.Menu.INCENTIVES, pages);

        pages = new HashSet<>();
        pages.add("54");
        pages.add("56");
        pages.add("55");
        pages.add("53");
        menuPages.put(MhcUser.Menu.POINTS, pages);

        pages = new HashSet<>();
        pages.add("27");
        pages.add("30");
        pages.add("33");
        pages.add("28");
        pages.add("37");
        menuPages.put(MhcUser.Menu.HEALTH_COACH, pages);

        pages = new HashSet<>();
        pages.add("70");
        pages.add("72");
        pages.add("73");
        menuPages.put(MhcUser.Menu.HSA_DEDUCTIBLES, pages);

        pages = new HashSet<>();
        pages.add("62");
        pages.add("63");
        pages.add("61");
        menuPages.put(MhcUser.Menu.REIMBURSEMENTS, pages);

        pages = new HashSet<>();
        pages.add("44");
        pages.add("42");
        pages.add("40");
        menuPages.put(MhcUser.Menu.CHALLENGES, pages);

        pages = new HashSet<>();
        pages.add("84");
        pages.add("96");
        menuPages.put(MhcUser.Menu.SETTINGS_HSA_CARRIERS, pages);

        pages = new HashSet<>();
        pages.add("2");
        pages.add("9");
        pages.add("11");
        pages.add("10");
        pages.add("3");
        // A HashSet ignores a repeated add, so this set ends up holding five ids.
        pages.add("11");
        menuPages.put(MhcUser.Menu.DOCTORS, pages);
        menuPages.put(MhcUser.Menu.HOSPITALS, pages);
        menuPages.put(MhcUser.Menu.URGENT_CARE, pages);
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call,
     * including after cleanData, which resets fields rather than replacing the instance.
     */
    public static MhcUser getInstance() {
        if(mUser ==null) {
            mUser = new MhcUser();
        }
        return mUser;
    }

    public Menu getLandingPageMenu() {
        return landingPageMenu;
    }

    public Menu getMenuAtPosition(int pos) {
        return Menu.HOME;
    }

    /**
     * Chooses in order: the stored position when a non-empty landing in-app link exists, else the
     * menu position of landingPageMenu, else 0. Example: after cleanData the link is "", so the
     * first branch is skipped, and with landingPageMenu null the result is 0.
     */
    public int getLandingPagePosition() {
        if (landingPageInAppLink != null && !landingPageInAppLink.isEmpty())
            return landingPagePosition;
        else if (landingPageMenu != null)
            return getMenuPosition(landingPageMenu);
        return 0;
    }

    public int getMenuPosition(Menu menu) {
        return -1;
    }


    public int getNavLinkPositionInMenu(String assessmentNavLink) {
        return -1;
    }

    /**
     * Re-syncs selectedMenuPosition with lastSelected: it does nothing when nothing was selected,
     * keeps the selection when its module is enabled, and otherwise falls back to the landing menu
     * and landing position, which sets lastSelected to null when no landing menu is set.
     */
    public void validateSelectedMenu() {
        if (lastSelected == null)
            return;
        if (isModuleEnabled(lastSelected)) {
            setSelectedMenuPosition(getMenuPosition(lastSelected));
        }
        else {
            lastSelected = landingPageMenu;
            setSelectedMenuPosition(getLandingPagePosition());
        }
    }

    public boolean isModuleEnabled(Menu menuItem) {
        return true;
    }

    /**
     * Returns "large" for a two-pane layout and "small" otherwise, using the flag set through
     * setmTwoPane.
     */
    public String getFormFactor() {
        return mTwoPane ? "large" : "small";
    }

    /**
     * Profile strings become empty rather than null, so getFullName then yields a single space.
     * New ThemeCache and Theme objects replace the old ones instead of clearing them, and fields
     * not listed here keep their values.
     */
    public void cleanData() {
        username="";
        firstName="";
        lastName="";
        dob="";
        gender="";
        logoURL = "";
        logo = null;
        landingPageInAppLink = "";
        landingPagePosition = -1;
        serverSideThemes = new ThemeCache();
        theme = new Theme();
    }

    /**
     * Joins with one space and does no trimming: "A" and "B" give "A B", empty names give " ", and
     * unset null names give "null null".
     */
    public String getFullName() { return getFirstName() + " " + getLastName(); }
    public Menu getLastSelected() {
        return lastSelected;
    }

    public void setLastSelected(Menu lastSelected) {
        this.lastSelected = lastSelected;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    public String getEulaURL() {
        return eulaURL;
    }

    public void setEulaURL(String eulaURL) {
        this.eulaURL = eulaURL;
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
        this.deviceDensity = deviceDensity;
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
        this.unreportedPointChange = unreportedPointChange;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Reads the same landingPageMenu field as getLandingPageMenu.
     */
    public Menu getLandingPage() {
        return landingPageMenu;
    }

    public void setLandingPage(Menu landingPageMenu) {
        this.landingPageMenu = landingPageMenu;
    }


    public void setLandingPageInAppLink(String link) {
    }

    public String getLandingPageTitle() {
        return "";
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getSelectedMenuPosition() {
        return selectedMenuPosition;
    }

    public void setSelectedMenuPosition(int selectedMenuPosition) {
        this.selectedMenuPosition = selectedMenuPosition;
    }

    public HashMap<String, Bitmap> getServerSideImages() {
        return serverSideImages;
    }

    /**
     * Replaces the map object itself; getServerSideImages then returns the new map, while
     * references taken earlier still point at the old one.
     */
    public void setServerSideImages(HashMap<String, Bitmap> serverSideImages) {
        this.serverSideImages = serverSideImages;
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

    /** Background tasks store themes while a stopping fragment evicts them, so both hold the cache's lock. */
    static class ThemeCache extends HashMap<String, JSONObject> {
        /**
         * Holds the map's own monitor while storing, so two puts never interleave; it returns the
         * previous value for the key, or null.
         */
        @Override
        public synchronized JSONObject put(String key, JSONObject value) {
            return super.put(key, value);
        }
    }

    public HashMap<String, JSONObject> getServerSideThemes() {
        return serverSideThemes;
    }

    /**
     * Stores the given map as it is; the synchronized put applies only when the argument is a
     * ThemeCache.
     */
    public void setServerSideThemes(HashMap<String, JSONObject> serverSideThemes) {
        this.serverSideThemes = serverSideThemes;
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
    }

    public String getHelpCenterLink() {
        return helpCenterLink;
    }

    public void setHelpCenterLink(String helpCenterLink) {
        this.helpCenterLink = helpCenterLink;
    }

    public String getLandingPageInAppLink() {
        // Turns a null link into "", so callers such as getSplashScreenLink never receive null.
        return landingPageInAppLink == null ? "" : landingPageInAppLink;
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
    }

    /**
     * Stores the id as a "sessionid=<id>" pair, so "abc" becomes "sessionid=abc", while an empty
     * id clears the key to "". A null id throws NullPointerException from isEmpty.
     */
    public void setSessionKey(String sessionId) {
        if (!sessionId.isEmpty())
            this.sessionKey = "sessionid=" + sessionId;
        else
            this.sessionKey = "";
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Returns the stored map itself; it is null until setCredentials is called.
     */
    public HashMap<String, String> getCredentials() {
        return credentials;
    }

    public void setCredentials(HashMap<String, String> credentials) {
        this.credentials = credentials;
    }

    /**
     * The page shown first after login, which is the landing page.
     */
    public String getSplashScreenLink() {
        // Never null, since getLandingPageInAppLink maps null to an empty string.
        return getLandingPageInAppLink();
    }

    /**
     * True when the image at url is already cached (see Utils.getServerSideImage).
     */
    public static boolean isImageAvailable(String url) {
        // Static, so it works without getInstance; it is true only when Utils.getServerSideImage
        // returns a non-null result for url.
        return Utils.getServerSideImage(url) != null;
    }
}
