/*
 * Reads styling attributes from the currently loaded theme and applies them to Android views, menu
 * items, dialogs, popup windows and map polylines. Each styler gets the shared Theme from the
 * MhcUser singleton. It looks up an element, and sometimes a sub-element, as a map of integer
 * attributes, a map of string icon attributes or raw JSON, then sets colours, fonts, drawables,
 * padding, margins and background alpha on the target. loadTheme must run for a page before its
 * views are styled, because every lookup reads that one Theme object. Keys tested with containsKey
 * are optional; keys read without that test are unboxed and must be present. Opacity values are
 * percentages that are turned into 0–255 drawable alpha.
 */
package com.obberex.mhc.helpers;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.PolylineOptions;
import com.obberex.mhc.R;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.Question;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhc.widgets.FulfillmentStatusBarView;
import com.obberex.mhc.widgets.MessageCountView;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhc.widgets.Tile;
import com.obberex.mhcsdk.FontManager;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ViewUtils;
import com.obberex.mhcsdk.widgets.Icon;
import com.obberex.mhcsdk.widgets.TextDrawable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has all the helper functions used to apply
 * different sections of the theme json to different view types
 * @see com.obberex.mhcsdk.utils.Theme
 */
@SuppressLint("NewApi")
public class MhcThemeManager {

    /**
     * Log tag used by every Log.e call in the class. It is public, static and not final, so any
     * code can reassign it and change the tag of later log lines.
     */
    public static String TAG = "MhcThemeManager";

    /* Loader */
    public static void loadTheme(String pageId) {
        // Makes one page's theme current. The JSON is looked up by page id among the server-side
        // themes cached on MhcUser and handed to that singleton's Theme. Every styler below reads
        // that same Theme, so this call has to come before the page's views are styled.
        MhcAppUser.getInstance();
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        // Map from page id to theme JSON. containsKey is tested first, so theme.loadTheme is never
        // called with a null object for an unknown page.
        HashMap<String, JSONObject> serverSideThemes = sdkUser.getServerSideThemes();

        if(serverSideThemes.containsKey(pageId)) {
            JSONObject jsonObject = serverSideThemes.get(pageId);
            try {
              // A JSONException here is only logged. The caller cannot tell that loading failed,
              // and later stylers read whatever the Theme holds at that point.
              theme.loadTheme(jsonObject);
            } catch(JSONException ex) {
                Log.e(TAG, "Exception while loading theme >> " + ex.toString());
            }
        }
        else {
            // An unknown page id leaves the Theme as it was, so the page is styled with whichever
            // theme was loaded before, if any.
            Log.e(TAG, "THEME NOT FOUND !!!!!!!!!  pageID >>" + pageId);
        }

    }


    /* Top Navigation Bar */

    public static void styleActionBar(ActionBar actionBar, String title) {
        // Styles a platform ActionBar from TOP_NAV_BAR: the background colour first, then either
        // the custom title and icon views or the built-in title. If the bar is null or the theme
        // has no TOP_NAV_BAR element, nothing is applied, not even the title.
        if (actionBar == null) return ;
        HashMap<String, Integer> topNavBarAttr = MhcUser.getInstance().theme.getElement(Theme.TOP_NAV_BAR);
        if(topNavBarAttr == null) return;

        if (topNavBarAttr.containsKey(Theme.BGCOLOR)) {
            int topBardBGColor = topNavBarAttr.get(Theme.BGCOLOR);
            // Wrapping the colour in a ColorDrawable replaces any background drawable that the
            // activity theme gave the bar.
            actionBar.setBackgroundDrawable(new ColorDrawable(topBardBGColor));
        }

        // A colour resource id is passed as the icon, so the icon slot shows a transparent
        // drawable instead of the app icon.
        actionBar.setIcon(R.color.transparent);
        // This branch expects the custom view to contain a TextView with id titleView, which is
        // used without a null check. A missing nav_iconView is tolerated because setIcon returns
        // on a null view.
        if(actionBar.getCustomView() != null) {
            View cv = actionBar.getCustomView();
            TextView titleView = (TextView) cv.findViewById(R.id.titleView);
            // The font comes from the HEADER_TITLE sub-element of TOP_NAV_BAR. styleFont leaves
            // the view unchanged when that sub-element is missing or empty.
            MhcThemeManager.styleFont(titleView, Theme.TOP_NAV_BAR, Theme.HEADER_TITLE);
            // The title is shown with one trailing space appended; for example "Home" becomes
            // "Home ".
            titleView.setText(title + " ");

            Icon iconView = (Icon)cv.findViewById(R.id.nav_iconView);
            // MENU_ICON is applied with the default layout step, so the icon also gets the 40-unit
            // minimum size and centred gravity from setIcon.
            setIcon(iconView, Theme.MENU_ICON);
        }
        else {
            // Without a custom view only the built-in title text is set; no theme font reaches it.
            actionBar.setTitle(title);
        }

    }

    /**
     * For AppCompat activities whose bar has no custom title view: the theme's top bar colour
     * (also on the status bar) when a theme is loaded, and the plain title.
     */
    public static void styleNoThemeSupportActionBar(Activity activity, androidx.appcompat.app.ActionBar actionBar, String title) {
        // activity and actionBar are used without null checks. Unlike styleActionBar, a missing
        // TOP_NAV_BAR element or colour does not stop the title from being set below.
        HashMap<String, Integer> topNavBarAttr = MhcUser.getInstance().theme.getElement(Theme.TOP_NAV_BAR);
        if (topNavBarAttr != null && topNavBarAttr.containsKey(Theme.BGCOLOR)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(topNavBarAttr.get(Theme.BGCOLOR)));
            // The same colour goes to the window's status bar. Window.setStatusBarColor exists
            // from API 21, and the class-level NewApi suppression hides the lint warning for lower
            // levels.
            activity.getWindow().setStatusBarColor(topNavBarAttr.get(Theme.BGCOLOR));
        }
        actionBar.setTitle(title);
    }

    /* App Background */
    public static void styleAppBackground(FragmentActivity activity, FetchServerSideImage.AsyncResponse callback, View appBackgroundView) {
        // Applies the BACKGROUND element: a named image takes priority, otherwise a plain colour.
        // The activity must be alive and the callback and view present. The image path only
        // reports through the callback and never sets appBackgroundView itself.
        if(activity == null || activity.isFinishing() || callback == null || appBackgroundView == null) return ;
        // The raw JSON is read here so that the colour and image entries come back as strings.
        JSONObject bgAttr = MhcUser.getInstance().theme.getRawElement(Theme.BACKGROUND);
        if(bgAttr == null) return ;

        /* Set background color */
        String bgColor = "";
        String image = "";
        // Both keys are read inside one try, and getString throws when a key is absent. A missing
        // BGCOLOR therefore also skips reading IMAGE, both stay empty, and neither branch below
        // runs, so no background and no callback at all.
        try {
            bgColor = bgAttr.getString(Theme.BGCOLOR);
            image = bgAttr.getString(Theme.IMAGE);
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }

        /* Check is image is valid first */
        if(image != null && image.isEmpty() == false) {
            // This uses the three-argument loadImageFromStorage with true, unlike the two-argument
            // call in styleNavMenu. A null result sends the code down the fetch path.
            Bitmap imgResized = MhcUtils.loadImageFromStorage(activity, image, true);
            if(imgResized == null) {
                // The fetch is sized to the full device width and height taken from MhcUIHelper.
                int deviceWidth = MhcUIHelper.getDeviceWidth(activity);
                int deviceHeight  = MhcUIHelper.getDeviceHeight(activity);
                // The task runs asynchronously and is handed the callback. This method returns
                // without waiting for it.
                new FetchServerSideImage(activity, image, null, deviceWidth, deviceHeight, callback).execute((Void) null);
            }
            else {
                // A stored bitmap is delivered synchronously, with true and the image name, before
                // this method returns.
                callback.processFinish(true, image, imgResized);
            }
        }
        /* Check if bg color is valid */
        else if(bgColor != null && bgColor.isEmpty() == false) {
            try {
                int bgColorVal = Color.parseColor(bgColor);
                appBackgroundView.setBackgroundColor(bgColorVal);
                // The colour path reports false with a null name and bitmap, which sets it apart
                // from the image path's true.
                callback.processFinish(false, null, null);
            }
            catch(Exception e) {
                Log.e(TAG, "Error while setting app bg color "  +e.toString());
            }
        }
    }

    /* Navigation Menu */
    public static void styleNavMenu(FragmentActivity activity, FetchServerSideImage.AsyncResponse callback, View navMenuView) {
        // Styles the navigation drawer from NAVIGATION_MENU: first the colour of a vertical
        // divider next to the menu, then a background image or colour. activity and callback
        // matter only on the image path; the colour path sets the view directly and never calls
        // the callback.
        if(navMenuView == null) return ;
        JSONObject navMenuAttr = MhcUser.getInstance().theme.getRawElement(Theme.NAVIGATION_MENU);
        if(navMenuAttr == null) return ;

        /* Set background color */
        String bgColor = "";
        String image = "";
        // The divider default is a single space, which Color.parseColor rejects. An absent
        // DIVIDER_COLOR therefore leaves the divider unchanged.
        String dividerColor = " ";
        // The keys are read in order inside one try. A missing BGCOLOR leaves BG_IMAGE and
        // DIVIDER_COLOR at their defaults, and a missing BG_IMAGE leaves DIVIDER_COLOR unread. The
        // image key here is BG_IMAGE, not the IMAGE key used for the app background.
        try {
            bgColor = navMenuAttr.getString(Theme.BGCOLOR);
            image = navMenuAttr.getString(Theme.BG_IMAGE);
            dividerColor = navMenuAttr.getString(Theme.DIVIDER_COLOR);
        }
        catch(JSONException ex) {

        }

        // The divider is found through the menu view's parent. Any failure on the way is swallowed
        // and the method goes on with the background: no parent, a parent that is not a View, no
        // menu_vertical_div, or an unparsable colour.
        try {
            View verticalDivider = (View)navMenuView.getParent();
            View mainDiv = verticalDivider.findViewById(R.id.menu_vertical_div);
            int dColor = Color.parseColor(dividerColor);
            mainDiv.setBackgroundColor(dColor);
        }
        catch(Exception ex) {}


        /* Check is image is valid first */
        if(image != null && image.isEmpty() == false) {
            // Two-argument loadImageFromStorage, unlike the three-argument call in
            // styleAppBackground; a null result starts a fetch.
            Bitmap imgResized = MhcUtils.loadImageFromStorage(activity, image);
            if(imgResized == null) {
                // The requested width is the menu view's current width, which is 0 until the view
                // has been laid out. The height is the full device height.
                int deviceWidth = navMenuView.getWidth();
                int deviceHeight  = MhcUIHelper.getDeviceHeight(activity);
                new FetchServerSideImage(activity, image, null, deviceWidth, deviceHeight, callback).execute((Void) null);
            }
            else {
                // A stored bitmap is passed straight to the callback; the menu view's background
                // is not set here.
                callback.processFinish(true, image, imgResized);
            }
        }
        /* Check if bg color is valid */
        else if(bgColor != null && bgColor.isEmpty() == false) {
            try {
                // A parse failure is logged with the same message text that styleAppBackground
                // uses, so log lines alone do not show which of the two failed.
                int bgColorVal = Color.parseColor(bgColor);
                navMenuView.setBackgroundColor(bgColorVal);
            }
            catch(Exception e) {
                Log.e(TAG, "Error while setting app bg color "  +e.toString());
            }
        }

    }

    @SuppressLint("NewApi")
    public static void styleNavMenuItem(View linearlayout) {
        // Gives a navigation menu row a state-dependent background from the SELECTED sub-element
        // of NAVIGATION_MENU. It then copies the menu element's left and right padding onto the
        // row's inner layout.
        if(linearlayout == null) return ;

        HashMap<String, Integer> defaultNavMenu = MhcUser.getInstance().theme.getElement(Theme.NAVIGATION_MENU, Theme.SELECTED);
        if(defaultNavMenu == null) return;

        StateListDrawable states = new StateListDrawable();
        int bgColor = 0;
        // Without BGCOLOR the colour stays 0, which is fully transparent ARGB, so selected rows
        // look the same as normal ones.
        if (defaultNavMenu.containsKey(Theme.BGCOLOR)) {bgColor = defaultNavMenu.get(Theme.BGCOLOR);}


        // StateListDrawable uses the first entry whose state set matches. Selected, activated and
        // pressed rows share the highlight. The empty set matches every state, so it must stay
        // last or it would hide the other entries.
        states.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(bgColor));
        states.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(bgColor));
        states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(bgColor));
        states.addState(new int[] { }, new ColorDrawable(0));

        // View.setBackground was added in API 16; lower levels use the deprecated
        // setBackgroundDrawable to the same effect.
        if (Build.VERSION.SDK_INT >= 16) {linearlayout.setBackground(states);}
        else {linearlayout.setBackgroundDrawable(states);}


        // The padding goes to the inner layout with id menu_linearlayoutView, not to the row.
        // applyLeftRightPadding skips a null view and reads LEFT_PADDING and RIGHT_PADDING from
        // NAVIGATION_MENU itself, not from its SELECTED sub-element; both keys must exist there.
        View linearLayoutItem = linearlayout.findViewById(R.id.menu_linearlayoutView);
        applyLeftRightPadding(linearLayoutItem, Theme.NAVIGATION_MENU);
    }

    public static void styleAnimatedPointsItem(TextView textView) {
        // Turns a TextView into a rounded badge from ANIMATED_POINTS: a rectangle with equal
        // corner radii, the theme background colour, uniform padding and the element's font
        // attributes. A null view or a missing element does nothing.
        if(textView == null) return ;
        MhcUser user = MhcUser.getInstance();
        Theme theme = user.theme;

        HashMap<String, Integer> animatedPointsAttributes = theme.getElement(Theme.ANIMATED_POINTS);
        if(animatedPointsAttributes == null) return;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        // The radius of 50 is in raw pixels, as GradientDrawable expects, and is not scaled by
        // screen density.
        float radii = 50;

        // The eight values are x and y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, in that order.
        float[] cornerRadii = new float[] {radii, radii, radii, radii,
                radii, radii, radii, radii};

        shape.setCornerRadii(cornerRadii);

        /* Set background color */
        if(animatedPointsAttributes.containsKey(Theme.BGCOLOR)) {
            int color = animatedPointsAttributes.get(Theme.BGCOLOR);
            shape.setColor(color);
        }

        /* Set paddings */
        int paddingVal = theme.getPxValue(10);
        // The padding is the theme's pixel conversion of 10, applied to all four sides.
        textView.setPadding(paddingVal, paddingVal, paddingVal, paddingVal);

        // Setting the background replaces any earlier drawable, including one set in layout XML.
        if(Build.VERSION.SDK_INT >= 16)
            textView.setBackground(shape);
        else
            textView.setBackgroundDrawable(shape);

        /* Set font */
        _applyFontAttributes(textView, animatedPointsAttributes);
    }

    public static void _applyFontAttributes(TextView view, HashMap<String, Integer> attributes) {
        // Shared font step used by many text stylers. Colour and size are applied only when
        // present. Style and weight take effect only when a font family is also given, because
        // they reach the view only through the FontManager call with that family.
        if(view == null || attributes == null || attributes.isEmpty()) return ;

        /* Set font */
        boolean isItalic = false;
        boolean isBold = false;
        if(attributes.containsKey(Theme.FONT_COLOR)) {
            view.setTextColor(attributes.get(Theme.FONT_COLOR));
        }
        if(attributes.containsKey(Theme.FONT_SIZE)) {
            Integer fontSize = attributes.get(Theme.FONT_SIZE);
            // The size is read as density-independent pixels; for example 16 becomes 32 px at
            // density 2.0.
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }

        // Style and weight default to the theme's NORMAL_VAL code when absent.
        int fontStyle = Theme.NORMAL_VAL;
        if(attributes.containsKey(Theme.FONT_STYLE)) {
            fontStyle = attributes.get(Theme.FONT_STYLE);
        }

        int fontWeight = Theme.NORMAL_VAL;
        if(attributes.containsKey(Theme.FONT_WEIGHT)) {
            fontWeight = attributes.get(Theme.FONT_WEIGHT);
        }

        // Only three pairs change the flags: italic+normal gives italic, normal+bold gives bold,
        // and italic+bold gives both. Any other pair, including unknown codes, stays regular.
        if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL)
            isItalic = true;
        else if(fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL)
            isBold = true;
        else if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL) {
            isBold = true;
            isItalic = true;
        }

        // Without FONT_FAMILY the typeface is left as is, so a bold or italic setting on its own
        // has no visible effect.
        if(attributes.containsKey(Theme.FONT_FAMILY)) {
            int fontFamilyKey = attributes.get(Theme.FONT_FAMILY);
            Typeface typeface = FontManager.getTypeface(view.getContext(), fontFamilyKey,
                    isBold, isItalic);
            view.setTypeface(typeface);
        }
    }

    public static void _applyFontAttributesNoColor(TextView view, HashMap<String, Integer> attributes) {
        // Applies size, family, style and weight but never the text colour, so a colour list set
        // elsewhere survives. FONT_SIZE, FONT_STYLE, FONT_WEIGHT and FONT_FAMILY must all be
        // present, since each Integer is unboxed without a check.
        if(view == null || attributes == null) return ;

        /* Set font */
        Integer fontSize = attributes.get(Theme.FONT_SIZE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        int fontStyle = attributes.get(Theme.FONT_STYLE);
        int fontWeight = attributes.get(Theme.FONT_WEIGHT);

        int fontFamilyKey = attributes.get(Theme.FONT_FAMILY);
        // The family typeface is fetched without style flags. The style is then applied through
        // TextView.setTypeface(Typeface, int), which picks a matching variant of the family or
        // draws a synthetic bold or skew when none exists.
        Typeface typeface = FontManager.getTypeface(view.getContext(), fontFamilyKey);
        view.setTypeface(typeface);

        // Same mapping from style and weight as _applyFontAttributes, except that any other pair
        // explicitly resets the typeface to NORMAL.
        if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL)
            view.setTypeface(view.getTypeface(), Typeface.ITALIC);
        else if(fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL)
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        else if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL)
            view.setTypeface(view.getTypeface(), Typeface.BOLD_ITALIC);
        else
            view.setTypeface(view.getTypeface(), Typeface.NORMAL);
    }


    public static int getElementAttribute(String element, String subelement, String attribute) {
        // Reads one integer attribute from an element, or from its sub-element when subelement is
        // non-empty. It returns 0 both when the element is missing and when the key is absent.
        // Callers cannot tell either case from a stored 0, which as a colour means fully
        // transparent.
        MhcUser mhcUserData = MhcUser.getInstance();
        Theme theme = mhcUserData.theme;

        HashMap<String, Integer> attributes = null;
        if(subelement != null && subelement.isEmpty() == false) {
            attributes = theme.getElement(element, subelement);
        }
        else {
            attributes = theme.getElement(element);
        }
        if(attributes == null) return 0;

        if(attributes.containsKey(attribute))
            return attributes.get(attribute);
        else
            return 0;
    }


    public static void styleMenuItem(MenuItem item, String title) {
        // Styles a toolbar text action from the HEADER_LINK sub-element of TOP_NAV_BAR. The action
        // view must be a TextView, since it is cast. A missing sub-element or a null action view
        // leaves the item untouched, including its title.
        MhcUser user = MhcUser.getInstance();
        Theme theme = user.theme;
        HashMap<String, Integer> attributes = theme.getElement(Theme.TOP_NAV_BAR, Theme.HEADER_LINK);
        if(attributes == null) return ;

        TextView tv = (TextView) item.getActionView();
        if(tv == null) return ;

        tv.setText(title);
        _applyFontAttributes(tv, attributes);

        // The padding is the theme's pixel conversion of 10, applied to all four sides.
        int paddingValue = theme.getPxValue(10);
        tv.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);

        // Touch feedback is added after the text, font and padding are set.
        MhcUIHelper.addTouchFeedback(tv);

    }

    public static void styleMenuItemDefault(MenuItem item, String title) {

        // Fixed fallback that ignores the theme: a hard-coded colour string, a font looked up by
        // name through FontManager.getFontId, 18 dip and regular style. The action view must be a
        // non-null TextView.
        TextView tv = (TextView) item.getActionView();
        tv.setText(title);

        int fontColor = Color.parseColor("#66A1E2");
        int fontKey = FontManager.getFontId("Arimo");
        int fontSize = 18;

        tv.setTextColor(fontColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        Typeface typeface = FontManager.getTypeface(tv.getContext(), fontKey, false, false);
        tv.setTypeface(typeface);
        MhcUIHelper.addTouchFeedback(tv);

    }

    public static void styleInfoIcon(MenuItem item) {
        // Styles an info action from the INFO_ICON element. Icon attributes are strings, so size
        // and colour go through Integer.parseInt. FONT_SIZE must be a decimal string; FONT_COLOR
        // is optional.
        MhcUser user = MhcUser.getInstance();
        Theme theme = user.theme;

        HashMap<String, String> attributes = theme.getIconElement(Theme.INFO_ICON);
        if(attributes == null) return ;

        // The item's action view must be an Icon, since it is cast. A null action view returns
        // before any styling.
        Icon infoView = (Icon) item.getActionView();
        if(infoView == null) return ;

        infoView.setText(attributes.get(Theme.ICON_CHAR));

        if(attributes.containsKey(Theme.FONT_COLOR))
            infoView.setTextColor(Integer.parseInt(attributes.get(Theme.FONT_COLOR)));

        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                Integer.parseInt(attributes.get(Theme.FONT_SIZE)));


        // The padding is the pixel conversion of 10 on the left, top and bottom, and of 20 on the
        // right.
        int top = theme.getPxValue(10);
        int right = theme.getPxValue(20);
        int left = top;
        int bottom = top;

        infoView.setPadding(left, top, right, bottom);
        MhcUIHelper.addTouchFeedback(infoView);
    }

    public static void styleInfoIconDefault(MenuItem item) {
        // The four hex digits are parsed in base 16, and Character.toChars turns the code point
        // into a one-character String for the Icon font. The colour and the 23 dip size are fixed,
        // and the action view must be a non-null Icon.
        String infoIconChar = "f05a";
        String infoCharStr = new String(Character.toChars(Integer.parseInt(infoIconChar, 16)));

        int fontColor = Color.parseColor("#66A1E2");
        int fontSize = 23;

        Icon infoView = (Icon) item.getActionView();
        infoView.setText(infoCharStr);
        infoView.setTextColor(fontColor);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        MhcUIHelper.addTouchFeedback(infoView);

    }

    public static void styleCheckmark(Context context, CheckBox checkbox, String elementName) {
        // Replaces a CheckBox's button with two text-glyph drawables: the CHECKMARK_COMPLETE_ICON
        // glyph when checked and the CHECKMARK_INCOMPLETE_ICON glyph otherwise. The method returns
        // early only when the complete-icon element is missing.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, String> iconElement = theme.getIconElement(Theme.CHECKMARK_COMPLETE_ICON);
        if(iconElement == null) return ;

        TextDrawable checkedDrawable = new TextDrawable(context);
        // The glyph size is parsed from a string and set in dip; FONT_SIZE must be a decimal
        // string.
        checkedDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(iconElement.get(Theme.FONT_SIZE)));
        if(iconElement.containsKey(Theme.FONT_COLOR)) {
            checkedDrawable.setTextColor(Integer.parseInt(iconElement.get(Theme.FONT_COLOR)));
        }
        // Each glyph is centred inside its TextDrawable.
        checkedDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        // The icon font is loaded from the app's assets on every call, and
        // Typeface.createFromAsset throws if the file is not there. The same Typeface object is
        // reused for the unchecked drawable.
        Typeface font = Typeface.createFromAsset( context.getAssets(), "fonts/FontAwesome.ttf" );
        checkedDrawable.setTypeface(font);

        String checkedChar = iconElement.get(Theme.ICON_CHAR);
        checkedDrawable.setText(checkedChar);

        // iconElement is reused for the unchecked icon, so from here on it no longer refers to the
        // checked one.
        iconElement = theme.getIconElement(Theme.CHECKMARK_INCOMPLETE_ICON);

        TextDrawable uncheckedDrawable = new TextDrawable(context);
        uncheckedDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(iconElement.get(Theme.FONT_SIZE)));
        if(iconElement.containsKey(Theme.FONT_COLOR)) {
            uncheckedDrawable.setTextColor(Integer.parseInt(iconElement.get(Theme.FONT_COLOR)));
        }
        uncheckedDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        uncheckedDrawable.setTypeface(font);

        String uncheckedChar = iconElement.get(Theme.ICON_CHAR);
        uncheckedDrawable.setText(uncheckedChar);

        StateListDrawable drawable=new StateListDrawable();


        // The checked entry goes first. The empty state set matches every state, so putting it
        // first would always show the unchecked glyph.
        drawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        drawable.addState(new int[]{}, uncheckedDrawable);

        checkbox.setButtonDrawable(drawable);

        // When an element name is given, the checkbox label takes its size from that element,
        // where FONT_SIZE must exist; the colour is optional. A null name leaves the label as it
        // is.
        if(elementName != null) {
            HashMap<String, Integer> attributes = theme.getElement(elementName);
            checkbox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, attributes.get(Theme.FONT_SIZE));

            if(attributes.containsKey(Theme.FONT_COLOR)) {
                checkbox.setTextColor(attributes.get(Theme.FONT_COLOR));
            }
        }

    }

    public static void styleCheckbox(Context context, CheckBox checkbox) {
        // Builds the same two-glyph button as styleCheckmark, but from CHECKBOX_CHECKED and
        // CHECKBOX_UNCHECKED and without any label styling.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, String> iconElement = theme.getIconElement(Theme.CHECKBOX_CHECKED);
        if(iconElement == null) return ;

        TextDrawable checkedDrawable = new TextDrawable(context);
        checkedDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(iconElement.get(Theme.FONT_SIZE)));
        if(iconElement.containsKey(Theme.FONT_COLOR)) {
            checkedDrawable.setTextColor(Integer.parseInt(iconElement.get(Theme.FONT_COLOR)));
        }
        checkedDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        Typeface font = Typeface.createFromAsset( context.getAssets(), "fonts/FontAwesome.ttf" );
        checkedDrawable.setTypeface(font);

        String checkedChar = iconElement.get(Theme.ICON_CHAR);
        checkedDrawable.setText(checkedChar);

        // From here iconElement holds the unchecked icon; only the checked element was tested for
        // null above.
        iconElement = theme.getIconElement(Theme.CHECKBOX_UNCHECKED);

        TextDrawable uncheckedDrawable = new TextDrawable(context);
        uncheckedDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(iconElement.get(Theme.FONT_SIZE)));
        if(iconElement.containsKey(Theme.FONT_COLOR)) {
            uncheckedDrawable.setTextColor(Integer.parseInt(iconElement.get(Theme.FONT_COLOR)));
        }
        uncheckedDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        uncheckedDrawable.setTypeface(font);

        String uncheckedChar = iconElement.get(Theme.ICON_CHAR);
        uncheckedDrawable.setText(uncheckedChar);

        StateListDrawable drawable=new StateListDrawable();


        // Same state order as styleCheckmark: checked first, then the catch-all empty set.
        drawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        drawable.addState(new int[]{}, uncheckedDrawable);

        checkbox.setButtonDrawable(drawable);

    }

    public static void styleRadioButton(Context context, RadioButton radiobtn) {
        // Builds radio glyphs the way styleCheckbox builds checkbox glyphs. Both RADIO icon
        // elements are fetched up front, and the method returns if either one is missing.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, String> iconElement = theme.getIconElement(Theme.RADIO_COMPLETE_ICON);
        HashMap<String, String> unchecked = theme.getIconElement(Theme.RADIO_INCOMPLETE_ICON);
        if(iconElement == null || unchecked == null) return ;

        TextDrawable checkedDrawable = new TextDrawable(context);
        checkedDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(iconElement.get(Theme.FONT_SIZE)));
        if(iconElement.containsKey(Theme.FONT_COLOR)) {
            checkedDrawable.setTextColor(Integer.parseInt(iconElement.get(Theme.FONT_COLOR)));
        }
        checkedDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        // A fresh Typeface is loaded from assets here as well and shared by both drawables.
        Typeface font = Typeface.createFromAsset( context.getAssets(), "fonts/FontAwesome.ttf" );
        checkedDrawable.setTypeface(font);

        String checkedChar = iconElement.get(Theme.ICON_CHAR);
        checkedDrawable.setText(checkedChar);

        TextDrawable uncheckedDrawable = new TextDrawable(context);
        uncheckedDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(unchecked.get(Theme.FONT_SIZE)));
        if(unchecked.containsKey(Theme.FONT_COLOR)) {
            uncheckedDrawable.setTextColor(Integer.parseInt(unchecked.get(Theme.FONT_COLOR)));
        }
        uncheckedDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        uncheckedDrawable.setTypeface(font);

        String uncheckedChar = unchecked.get(Theme.ICON_CHAR);
        uncheckedDrawable.setText(uncheckedChar);

        StateListDrawable drawable=new StateListDrawable();


        // The catch-all empty state is kept last so the checked glyph can match first.
        drawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        drawable.addState(new int[]{}, uncheckedDrawable);


        radiobtn.setButtonDrawable(drawable);
    }

    public static void makeContentBlock(View view) {
        // Draws a content card from CONTENT_BLOCK: a rounded rectangle with optional fill and 3 px
        // border, then padding, background alpha and margins. The four padding and four margin
        // keys are unboxed without checks and must all exist. The view's params are cast to
        // LinearLayout.LayoutParams.
        if(view == null) return ;
        HashMap<String, Integer> contentBlockAttr = MhcUser.getInstance().theme.getElement(Theme.CONTENT_BLOCK);
        if(contentBlockAttr == null) return ;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        int cornerRadius = 0;

        // Corner radii are set only when CORNER_RADIUS is present; otherwise the shape keeps
        // square corners.
        if (contentBlockAttr.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = contentBlockAttr.get(Theme.CORNER_RADIUS);

            float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};

            shape.setCornerRadii(cornerRadii);
        }

        if (contentBlockAttr.containsKey(Theme.BGCOLOR)) {
            int color = contentBlockAttr.get(Theme.BGCOLOR);
            shape.setColor(color);
        }

        if (contentBlockAttr.containsKey(Theme.BORDER_COLOR)) {
            int color = contentBlockAttr.get(Theme.BORDER_COLOR);
            // The border is 3 raw pixels wide, not scaled by density.
            shape.setStroke(3, color);
        }

        int paddingLeft = contentBlockAttr.get(Theme.LEFT_PADDING);
        int paddingTop = contentBlockAttr.get(Theme.TOP_PADDING);
        int paddingRight = contentBlockAttr.get(Theme.RIGHT_PADDING);
        int paddingBottom = contentBlockAttr.get(Theme.BOTTOM_PADDING);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(shape);
        } else
            view.setBackgroundDrawable(shape);

        // OPACITY is a percentage. For example 40 gives (40*255)/100 = 10200/100 = 102, and
        // integer division turns 50 into 127 rather than 128. When absent, the alpha stays 255.
        int alpha = 255;
        if(contentBlockAttr.containsKey(Theme.OPACITY)) {
            int opacity = contentBlockAttr.get(Theme.OPACITY);
            alpha = (opacity * 255)/100;
        }

        // Alpha is set on the background drawable only, so children and text stay fully opaque,
        // unlike View.setAlpha.
        if(view.getBackground() != null)
            view.getBackground().setAlpha(alpha);

        // The existing params are changed and set back on the view, so the parent lays it out
        // again with the new margins.
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) view.getLayoutParams();
        int leftMargin = contentBlockAttr.get(Theme.LEFT_MARGIN);
        int topMargin = contentBlockAttr.get(Theme.TOP_MARGIN);
        int rightMargin = contentBlockAttr.get(Theme.RIGHT_MARGIN);
        int bottomMargin = contentBlockAttr.get(Theme.BOTTOM_MARGIN);
        mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);


        view.setLayoutParams(mlp);

    }

    public static void makeTile(Tile tile) {
        // Styles a Tile from the TILE element. The corner radius goes both to the tile itself and
        // into its background shape. The top, centre and bottom labels then style themselves from
        // the raw JSON of the same element.
        MhcUser user = MhcUser.getInstance();
        Theme theme = user.theme;
        HashMap<String, Integer> tileAttr = theme.getElement(Theme.TILE);
        if(tileAttr == null) return ;

        int cornerRadius = 0;
        if (tileAttr.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = tileAttr.get(Theme.CORNER_RADIUS);
            // Tile.setCornerRadius is called only when the key exists. _applyBlockBackground reads
            // the same key again on its own.
            tile.setCornerRadius(cornerRadius);
        }

        // The raw JSONObject is passed so that Tile.styleLabel can read label settings itself.
        JSONObject rawAttrs = theme.getRawElement(Theme.TILE);
        _applyBlockBackground(tile, tileAttr);

        tile.styleLabel(rawAttrs, Tile.TOP_LABEL);
        tile.styleLabel(rawAttrs, Tile.CENTER_LABEL);
        tile.styleLabel(rawAttrs, Tile.BOTTOM_LABEL);
    }

    public static int getTileCornerRadius() {
        // Returns the TILE element's CORNER_RADIUS, or 0 when the element or the key is missing.
        MhcUser user = MhcUser.getInstance();
        Theme theme = user.theme;
        HashMap<String, Integer> tileAttr = theme.getElement(Theme.TILE);
        if(tileAttr == null) return 0;


        int cornerRadius = 0;
        if (tileAttr.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = tileAttr.get(Theme.CORNER_RADIUS);
            return cornerRadius;
        }

        return 0;
    }


    public static void makeTileBlock(View view) {


        // Like makeContentBlock but for TILE_BLOCK, with two differences: the corner radii are
        // always set (0 when absent), and OPACITY is required instead of defaulting to full. The
        // view is not null-checked and its params must be LinearLayout params.
        HashMap<String, Integer> tileBlockAttr = MhcUser.getInstance().theme.getElement(Theme.TILE_BLOCK);
        if(tileBlockAttr == null) return ;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        int cornerRadius = 0;

        if (tileBlockAttr.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = tileBlockAttr.get(Theme.CORNER_RADIUS);
        }

        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        shape.setCornerRadii(cornerRadii);



        if (tileBlockAttr.containsKey(Theme.BGCOLOR)) {
            int color = tileBlockAttr.get(Theme.BGCOLOR);
            shape.setColor(color);
        }

        if (tileBlockAttr.containsKey(Theme.BORDER_COLOR)) {
            int color = tileBlockAttr.get(Theme.BORDER_COLOR);
            shape.setStroke(3, color);
        }

        int paddingLeft = tileBlockAttr.get(Theme.LEFT_PADDING);
        int paddingTop = tileBlockAttr.get(Theme.TOP_PADDING);
        int paddingRight = tileBlockAttr.get(Theme.RIGHT_PADDING);
        int paddingBottom = tileBlockAttr.get(Theme.BOTTOM_PADDING);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(shape);
        } else
            view.setBackgroundDrawable(shape);

        // For example OPACITY 80 gives 80*255/100 = 204.
        int opacity = tileBlockAttr.get(Theme.OPACITY);
        int alpha = (opacity * 255)/100;
        if(view.getBackground() != null)
            view.getBackground().setAlpha(alpha);

        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) view.getLayoutParams();
        int leftMargin = tileBlockAttr.get(Theme.LEFT_MARGIN);
        int topMargin = tileBlockAttr.get(Theme.TOP_MARGIN);
        int rightMargin = tileBlockAttr.get(Theme.RIGHT_MARGIN);
        int bottomMargin = tileBlockAttr.get(Theme.BOTTOM_MARGIN);
        mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);


        view.setLayoutParams(mlp);

    }

    public static void makeTabControl(TabBar tabBar) {
        // Segmented tabs use the SEGMENTED_CONTROL element.
        makeTabControl(tabBar, Theme.SEGMENTED_CONTROL);
    }

    public static void makeAnswerSelector(TabBar tabBar) {
        // Answer selectors reuse the same routine with the ANSWER_SELECTOR element.
        makeTabControl(tabBar, Theme.ANSWER_SELECTOR);
    }

    public static void makeTabControl(TabBar tabBar, String segControlElement) {
        // Passes selected and deselected segment styles to a TabBar, then the control's corner
        // radius, vertical tab padding and margins. Within each segment only COLOR and FONT_COLOR
        // default to 0; OPACITY, FONT_FAMILY, FONT_SIZE, FONT_WEIGHT and FONT_STYLE must be
        // present.
        if (tabBar == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> segControlAttr = mTheme.getElement(segControlElement);
        if(segControlAttr == null) return ;

        HashMap<String, Integer> segmentAttr = null;
        HashMap<String, Integer> deselectedSegAttr = null;
        // Only the two sub-element lookups are guarded. An exception from either is logged and
        // nothing at all is applied to the bar.
        try {
            segmentAttr = mTheme.getElement(segControlElement, Theme.SELECTED_SEGMENT);
            deselectedSegAttr = mTheme.getElement(segControlElement, Theme.DESELECTED_SEGMENT);
        }
        catch(Exception ex) {
            Log.e(TAG, "Exception getting seg controls !!!! " + ex.toString());
            return ;
        }

        int color = 0;
        if(segmentAttr.containsKey(Theme.COLOR))
            color = segmentAttr.get(Theme.COLOR);

        int fontColor = 0;
        if(segmentAttr.containsKey(Theme.FONT_COLOR))
            fontColor = segmentAttr.get(Theme.FONT_COLOR);


        int opacity = segmentAttr.get(Theme.OPACITY);

        int fontKey = segmentAttr.get(Theme.FONT_FAMILY);
        int fontSize = segmentAttr.get(Theme.FONT_SIZE);
        int fontWeight = segmentAttr.get(Theme.FONT_WEIGHT);
        int fontStyle = segmentAttr.get(Theme.FONT_STYLE);

        // TabBar receives raw theme values: colour ints, the opacity percentage and the font
        // family, weight and style codes. It decides how to draw them.
        tabBar.setSelectedTabAttributes(color, opacity, fontKey, fontColor, fontSize,
                fontWeight, fontStyle);

        /* Deselected */

        color = 0;
        if(deselectedSegAttr.containsKey(Theme.COLOR))
            color = deselectedSegAttr.get(Theme.COLOR);

        fontColor = 0;
        if(deselectedSegAttr.containsKey(Theme.FONT_COLOR))
            fontColor = deselectedSegAttr.get(Theme.FONT_COLOR);


        opacity = deselectedSegAttr.get(Theme.OPACITY);

        fontKey = deselectedSegAttr.get(Theme.FONT_FAMILY);
        fontSize = deselectedSegAttr.get(Theme.FONT_SIZE);
        fontWeight = deselectedSegAttr.get(Theme.FONT_WEIGHT);
        fontStyle = deselectedSegAttr.get(Theme.FONT_STYLE);

        // Deselected values go through the same path, with COLOR and FONT_COLOR reset to 0 before
        // each optional read.
        tabBar.setDeselectedTabAttributes(color, opacity, fontKey, fontColor, fontSize,
                fontWeight, fontStyle);


        if(segControlAttr.containsKey(Theme.CORNER_RADIUS)) {
            int cornerRadius = segControlAttr.get(Theme.CORNER_RADIUS);
            tabBar.setRadius(cornerRadius);
        }

        // Only top and bottom padding are read for the tabs, and both keys must exist.
        int topPadding = segControlAttr.get(Theme.TOP_PADDING);
        int bottomPadding = segControlAttr.get(Theme.BOTTOM_PADDING);
        tabBar.setTabPadding(topPadding, bottomPadding);

        // The TabBar must sit in a LinearLayout, and all four margin keys must exist.
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) tabBar.getLayoutParams();
        int leftMargin = segControlAttr.get(Theme.LEFT_MARGIN);
        int topMargin = segControlAttr.get(Theme.TOP_MARGIN);
        int rightMargin = segControlAttr.get(Theme.RIGHT_MARGIN);
        int bottomMargin = segControlAttr.get(Theme.BOTTOM_MARGIN);
        mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        tabBar.setLayoutParams(mlp);

    }


    public static void styleSubjectBlock(View v) {
        // Colours a notification subject block from SUBJECT_BLOCK, sets its background alpha and
        // applies all four paddings, which must exist.
        if(v == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> subjBlockAttr = mTheme.getElement(Theme.SUBJECT_BLOCK);
        if(subjBlockAttr == null) return ;

        if(subjBlockAttr.containsKey(Theme.BGCOLOR)) {
            int bgColor = subjBlockAttr.get(Theme.BGCOLOR);
            // setBackgroundColor installs a ColorDrawable, which the alpha step below then dims.
            v.setBackgroundColor(bgColor);
        }

        int alpha = 255;
        if(subjBlockAttr.containsKey(Theme.OPACITY)) {
            int opacity = subjBlockAttr.get(Theme.OPACITY);
            alpha = (opacity * 255)/100;
        }

        // Without BGCOLOR the alpha still lands on whatever background the view already has, for
        // example one from XML.
        if(v.getBackground() != null)
            v.getBackground().setAlpha(alpha);


        int leftPadding = subjBlockAttr.get(Theme.LEFT_PADDING);
        int topPadding = subjBlockAttr.get(Theme.TOP_PADDING);
        int rightPadding = subjBlockAttr.get(Theme.RIGHT_PADDING);
        int bottomPadding = subjBlockAttr.get(Theme.BOTTOM_PADDING);
        v.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

    }

    public static void styleNotificationDate(TextView tv) {
        // Date line font from the SUBJECTBLOCK_DATE sub-element of SUBJECT_BLOCK.
        styleFont(tv, Theme.SUBJECT_BLOCK, Theme.SUBJECTBLOCK_DATE);
    }

    public static void styleNotificationSubject(TextView tv) {
        // Subject line font from the SUBJECTBLOCK_SUBJECT sub-element of SUBJECT_BLOCK.
        styleFont(tv, Theme.SUBJECT_BLOCK, Theme.SUBJECTBLOCK_SUBJECT);
    }

    public static void styleLeaderHeaderBlock(View v) {
        // Styles a list header from LIST_BLOCK. It applies the left and right padding to the view
        // itself, unlike styleListBlock, which pads the leaves inside, and keeps the view's own
        // top and bottom padding.
        if(v == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> listBlockAttr = mTheme.getElement(Theme.LIST_BLOCK);
        if(listBlockAttr == null) return ;

        if(listBlockAttr.containsKey(Theme.BGCOLOR)) {
            int bgColor = listBlockAttr.get(Theme.BGCOLOR);
            v.setBackgroundColor(bgColor);
        }

        int alpha = 255;
        if(listBlockAttr.containsKey(Theme.OPACITY)) {
            int opacity = listBlockAttr.get(Theme.OPACITY);
            // For example OPACITY 100 gives 255, and 0 gives a fully transparent background.
            alpha = (opacity * 255) / 100;
        }


        if(v.getBackground() != null)
            v.getBackground().setAlpha(alpha);

        int leftPadding = listBlockAttr.get(Theme.LEFT_PADDING);
        int rightPadding = listBlockAttr.get(Theme.RIGHT_PADDING);
        int topPadding = v.getPaddingTop();
        int bottomPadding = v.getPaddingBottom();
        v.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    public static void styleListBlock(View v) {
        // Colours a list container from LIST_BLOCK and pushes the side padding down to every leaf
        // view inside it, not onto the container. OPACITY, LEFT_PADDING and RIGHT_PADDING must
        // exist, and v must be a ViewGroup because it is cast.
        if(v == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> listBlockAttr = mTheme.getElement(Theme.LIST_BLOCK);
        if(listBlockAttr == null) return ;

        if(listBlockAttr.containsKey(Theme.BGCOLOR)) {
            int bgColor = listBlockAttr.get(Theme.BGCOLOR);
            v.setBackgroundColor(bgColor);
        }

        int opacity = listBlockAttr.get(Theme.OPACITY);
        int alpha = (opacity * 255)/100;
        if(v.getBackground() != null)
            v.getBackground().setAlpha(alpha);


        int leftPadding = listBlockAttr.get(Theme.LEFT_PADDING);
        int rightPadding = listBlockAttr.get(Theme.RIGHT_PADDING);

        // getChildren returns only leaf views. For example a row LinearLayout holding two
        // TextViews yields those two TextViews, and the row itself gets no padding.
        ArrayList<View> childViews = getChildren((ViewGroup)v);
        for(View childView : childViews) {
            int curPaddingTop = childView.getPaddingTop();
            int curPaddingBottom = childView.getPaddingBottom();
            // Each leaf keeps its own top and bottom padding.
            childView.setPadding(leftPadding, curPaddingTop, rightPadding, curPaddingBottom);
        }

    }

    public static void styleListBlockWithMargins(View v) {
        // Variant of styleListBlock that applies side padding and margins only when their keys
        // exist; OPACITY is still required. Margins need all four keys and LinearLayout params.
        if(v == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> listBlockAttr = mTheme.getElement(Theme.LIST_BLOCK);
        if(listBlockAttr == null) return ;

        if(listBlockAttr.containsKey(Theme.BGCOLOR)) {
            int bgColor = listBlockAttr.get(Theme.BGCOLOR);
            v.setBackgroundColor(bgColor);
        }

        int opacity = listBlockAttr.get(Theme.OPACITY);
        int alpha = (opacity * 255)/100;
        if(v.getBackground() != null)
            v.getBackground().setAlpha(alpha);


        // Both side keys must be present; one alone applies no padding.
        if(listBlockAttr.containsKey(Theme.LEFT_PADDING) && listBlockAttr.containsKey(Theme.RIGHT_PADDING)) {
            int leftPadding = listBlockAttr.get(Theme.LEFT_PADDING);
            int rightPadding = listBlockAttr.get(Theme.RIGHT_PADDING);

            ArrayList<View> childViews = getChildren((ViewGroup) v);
            for (View childView : childViews) {
                int curPaddingTop = childView.getPaddingTop();
                int curPaddingBottom = childView.getPaddingBottom();
                childView.setPadding(leftPadding, curPaddingTop, rightPadding, curPaddingBottom);
            }
        }


        if(hasMarginAttributes(listBlockAttr) == true) {
            LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) v.getLayoutParams();
            int leftMargin = listBlockAttr.get(Theme.LEFT_MARGIN);
            int topMargin = listBlockAttr.get(Theme.TOP_MARGIN);
            int rightMargin = listBlockAttr.get(Theme.RIGHT_MARGIN);
            int bottomMargin = listBlockAttr.get(Theme.BOTTOM_MARGIN);
            mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

            v.setLayoutParams(mlp);
        }


    }

    public static void applyListBlockPadding(View v) {
        // Sets LIST_BLOCK's side padding on the view itself and keeps its vertical padding. Both
        // side keys must exist.
        if(v == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> listBlockAttr = mTheme.getElement(Theme.LIST_BLOCK);
        if(listBlockAttr == null) return ;

        int leftPadding = listBlockAttr.get(Theme.LEFT_PADDING);
        int rightPadding = listBlockAttr.get(Theme.RIGHT_PADDING);
        int topPadding = v.getPaddingTop();
        int bottomPadding = v.getPaddingBottom();

        v.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

    }

    public static ArrayList<View> getChildren(ViewGroup root) {
        // Collects leaf views under root depth-first, in child order. ViewGroups are never added,
        // so root itself is not in the list and an empty nested layout contributes nothing.
        ArrayList<View> allViews = new ArrayList<View>();

        for(int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);

            // Recursion enters any ViewGroup, including adapter views such as ListView, whose
            // result covers only the rows attached at the time of the call.
            if(child instanceof ViewGroup) {
                ArrayList<View> viewArrayList = getChildren((ViewGroup) child);
                allViews.addAll(viewArrayList);
            }
            else
                allViews.add(child);
        }


        return allViews;
    }

    public static void styleListDivider(View dividerView) {
        // Colours a divider from LIST_BLOCK's DIVIDER_COLOR. Unlike the two-argument styleDivider,
        // no alpha is applied.
        if(dividerView == null) return ;
        styleDivider(dividerView, Theme.LIST_BLOCK, Theme.DIVIDER_COLOR);
    }

    public static void styleListViewDivider(ListView listView) {
        // Replaces a ListView's row divider with LIST_BLOCK's DIVIDER_COLOR and forces its height
        // to 1 px.
        if(listView == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> dividerAttr = mTheme.getElement(Theme.LIST_BLOCK);
        if(dividerAttr == null) return ;

        if(dividerAttr.containsKey(Theme.DIVIDER_COLOR)) {
            int color = dividerAttr.get(Theme.DIVIDER_COLOR);
            // The divider drawable is replaced only when DIVIDER_COLOR exists.
            listView.setDivider(new ColorDrawable(color));
        }
        // ListView.setDivider takes the height from the drawable's intrinsic height, which a
        // ColorDrawable lacks, so the height is set here afterwards. It is set to 1 px even when
        // no colour was set.
        listView.setDividerHeight(1);
    }

    public static void styleNoItemsBlock(View rootView, String message) {

        // Builds an empty-state card: content-block styling on contentBlockView, and HEADING2 with
        // the message on mesgView. rootView and mesgView are used without null checks; a missing
        // contentBlockView is skipped by makeContentBlock.
        View contentBlockView = rootView.findViewById(R.id.contentBlockView);
        makeContentBlock(contentBlockView);

        TextView msgView = (TextView) rootView.findViewById(R.id.mesgView);
        makeHeading2(msgView);
        msgView.setText(message);
    }

    public static void addContentDivider(Context context, LinearLayout containerLayout) {
        // Appends a new horizontal rule at the end of the container. It is a View 1 px high
        // spanning the parent width, coloured with CONTENT_DIVIDER's COLOR when present and
        // otherwise left without a background.
        if(containerLayout == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> dividerAttr = mTheme.getElement(Theme.CONTENT_DIVIDER);
        if(dividerAttr == null) return ;

        View div = new View(context);

        if(dividerAttr.containsKey(Theme.COLOR)) {
            int color = dividerAttr.get(Theme.COLOR);
            div.setBackgroundColor(color);
        }

        int dividerWidth = 1;
        // The second LayoutParams argument is the height, so dividerWidth is the thickness of the
        // line in raw pixels.
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerWidth);
        int marginWidth = 0;
        // Both vertical margins are 0; a non-zero marginWidth would add equal space above and
        // below the line.
        dividerLP.setMargins(0, marginWidth, 0, marginWidth);
        containerLayout.addView(div, dividerLP);

    }

    public static void addListDivider(Context context, LinearLayout containerLayout) {
        // Same as addContentDivider, but the colour comes from LIST_BLOCK's DIVIDER_COLOR key.
        if(containerLayout == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> dividerAttr = mTheme.getElement(Theme.LIST_BLOCK);
        if(dividerAttr == null) return ;

        View div = new View(context);

        if(dividerAttr.containsKey(Theme.DIVIDER_COLOR)) {
            int color = dividerAttr.get(Theme.DIVIDER_COLOR);
            div.setBackgroundColor(color);
        }

        int dividerWidth = 1;
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerWidth);
        int marginWidth = 0;
        dividerLP.setMargins(0, marginWidth, 0, marginWidth);
        containerLayout.addView(div, dividerLP);

    }

    public static void addListDivider(Context context, TableLayout containerLayout) {
        // TableLayout version: TableLayout.LayoutParams make the rule a full-width row of the
        // table.
        if(containerLayout == null) return ;

        View div = new View(context);
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> dividerAttr = mTheme.getElement(Theme.LIST_BLOCK);
        if(dividerAttr == null) return ;

        if(dividerAttr.containsKey(Theme.DIVIDER_COLOR)) {
            int color = dividerAttr.get(Theme.DIVIDER_COLOR);
            div.setBackgroundColor(color);
        }

        int dividerWidth = 1;
        TableLayout.LayoutParams dividerLP = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, dividerWidth);
        int marginWidth = 0;
        dividerLP.setMargins(0, marginWidth, 0, marginWidth);
        containerLayout.addView(div, dividerLP);

    }


    public static void setIcon(Icon uiObj, String iconKey) {
        // The two-argument form always runs the layout step that sets a minimum size and centred
        // gravity.
        setIcon(uiObj, iconKey, true);
    }

    public static void setIcon(Icon uiObj, String iconKey, boolean applyLayout) {
        // Sets an Icon's glyph, colour, size and typeface from an icon element whose values are
        // strings. FONT_SIZE, FONT_STYLE, FONT_WEIGHT and FONT_FAMILY must be decimal strings,
        // since each goes through Integer.parseInt; FONT_COLOR is optional. A null view, empty key
        // or unknown element leaves the view untouched.
        if(uiObj == null || iconKey == null || iconKey.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, String> attributes = mTheme.getIconElement(iconKey);
        if(attributes == null) return ;

        uiObj.setText(attributes.get(Theme.ICON_CHAR));

        if(attributes.containsKey(Theme.FONT_COLOR))
            uiObj.setTextColor(Integer.parseInt(attributes.get(Theme.FONT_COLOR)));
        uiObj.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                Integer.parseInt(attributes.get(Theme.FONT_SIZE)));

        int fontStyle = Integer.parseInt(attributes.get(Theme.FONT_STYLE));
        int fontWeight = Integer.parseInt(attributes.get(Theme.FONT_WEIGHT));
        int fontFamilyKey = Integer.parseInt(attributes.get(Theme.FONT_FAMILY));

        // The family typeface is set first, and the style below is derived from it through
        // setTypeface(Typeface, int).
        Typeface typeface = FontManager.getTypeface(uiObj.getContext(), fontFamilyKey);
        uiObj.setTypeface(typeface);

        // Same style and weight mapping as the text font helpers, with any other pair reset to
        // NORMAL.
        if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL)
            uiObj.setTypeface(uiObj.getTypeface(), Typeface.ITALIC);
        else if(fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL)
            uiObj.setTypeface(uiObj.getTypeface(), Typeface.BOLD);
        else if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL)
            uiObj.setTypeface(uiObj.getTypeface(), Typeface.BOLD_ITALIC);
        else
            uiObj.setTypeface(uiObj.getTypeface(), Typeface.NORMAL);



        // With applyLayout, the minimum width and height become MhcUIHelper.getPadding of 40 and
        // the glyph is centred. Pass false to keep the sizing from the layout.
        if(applyLayout) {
            int px40 = MhcUIHelper.getPadding(uiObj.getContext(), 40);

            uiObj.setMinimumWidth(px40);
            uiObj.setMinimumHeight(px40);
            uiObj.setGravity(Gravity.CENTER);
        }
    }

    public static void setMessageTileBlock(View view) {
        // Splits CONTENT_BLOCK styling across two views. The padding goes to the inner
        // home_messageList child, while the background shape, alpha and margins go to the outer
        // view. All padding, margin and OPACITY keys must exist, home_messageList must be found,
        // and the outer view needs LinearLayout params.
        if(view == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> contentBlockAttr = mTheme.getElement(Theme.CONTENT_BLOCK);
        if(contentBlockAttr == null) return ;

        View blockView = view.findViewById(R.id.home_messageList);

        int paddingLeft = contentBlockAttr.get(Theme.LEFT_PADDING);
        int paddingTop = contentBlockAttr.get(Theme.TOP_PADDING);
        int paddingRight = contentBlockAttr.get(Theme.RIGHT_PADDING);
        int paddingBottom = contentBlockAttr.get(Theme.BOTTOM_PADDING);

        blockView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        int cornerRadius = 0;

        if (contentBlockAttr.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = contentBlockAttr.get(Theme.CORNER_RADIUS);

            float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};

            shape.setCornerRadii(cornerRadii);
        }

        if (contentBlockAttr.containsKey(Theme.BGCOLOR)) {
            int color = contentBlockAttr.get(Theme.BGCOLOR);
            shape.setColor(color);
        }

        if (contentBlockAttr.containsKey(Theme.BORDER_COLOR)) {
            int color = contentBlockAttr.get(Theme.BORDER_COLOR);
            shape.setStroke(3, color);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(shape);
        } else
            view.setBackgroundDrawable(shape);


        // OPACITY is held as an Integer and unboxed in the multiplication, so the key must exist.
        Integer opacity = contentBlockAttr.get(Theme.OPACITY);
        int alpha = (opacity * 255) / 100;
        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);

        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) view.getLayoutParams();
        int leftMargin = contentBlockAttr.get(Theme.LEFT_MARGIN);
        int topMargin = contentBlockAttr.get(Theme.TOP_MARGIN);
        int rightMargin = contentBlockAttr.get(Theme.RIGHT_MARGIN);
        int bottomMargin = contentBlockAttr.get(Theme.BOTTOM_MARGIN);
        mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);


        view.setLayoutParams(mlp);
    }

    public static void makeHeading1(TextView tv) {
        // This and the text-role wrappers that follow map one role to its theme element through
        // styleFont, which skips null views and missing elements.
        styleFont(tv, Theme.HEADING1);
    }

    public static void makeHeading2(TextView tv) {
        styleFont(tv, Theme.HEADING2);
    }

    public static void makeHeading3(TextView tv) {
        styleFont(tv, Theme.HEADING3);
    }

    public static void makeBody(TextView tv) {
        styleFont(tv, Theme.BODY);
    }

    public static void makeBodyBold(TextView tv) {
        styleFont(tv, Theme.BODY_BOLD);
    }

    public static void makeBodyEmphasis(TextView tv) {
        styleFont(tv, Theme.BODY_EMPHASIS);
    }

    public static void makeFiguresLabel(TextView tv) {
        styleFont(tv, Theme.FIGURES_LABEL);
    }

    public static void makeFiguresValue(TextView tv) {
        styleFont(tv, Theme.FIGURES_VALUE);
    }

    public static void makeFiguresValueSmall(TextView tv) {
        styleFont(tv, Theme.FIGURES_VALUE_SM);
    }

    public static void makeHighlightNumber(TextView tv) {
        styleFont(tv, Theme.HIGHLIGHT_NUMBER);
    }

    public static void makeNumberEmphasis(TextView tv) {
        styleFont(tv, Theme.NUMBER_EMPHASIS);
    }

    public static void makeTitle(TextView tv) {
        styleFont(tv, Theme.TITLE);
    }

    public static void makeCaption(TextView tv) {
        styleFont(tv, Theme.CAPTION);
    }

    public static void makeLink(TextView linkView) {
        // Styles a link with LINK when the view is enabled and with LINK_INACTIVE otherwise, so
        // set the enabled state before calling. Enabled links also get a touch listener that dims
        // them while pressed.
        if(linkView == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;

        HashMap<String, Integer> attributes = null;

        if(linkView.isEnabled()) {
            attributes = mTheme.getElement(Theme.LINK);
        }
        else {
            attributes = mTheme.getElement(Theme.LINK_INACTIVE);
        }

        if(attributes == null) return ;

        _applyFontAttributes(linkView, attributes);

        if(linkView.isEnabled()) {
            // The listener replaces any touch listener already on the view. A disabled view keeps
            // whatever listener an earlier call gave it.
            linkView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        // ACTION_DOWN drops the whole view's alpha to 0.1. Any other action,
                        // including ACTION_MOVE, restores 1.0, so the dimming lasts only until the
                        // finger moves or lifts.
                        v.setAlpha(0.1f);
                    }
                    else {
                        v.setAlpha(1.0f);
                    }
                    // Returning false leaves the event unconsumed, so the view's own click
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    public static void makeExplanation(TextView tv) {
        styleFont(tv, Theme.EXPLANATION);
    }


    public static void styleFont(TextView tv, String elementKey) {
        // Looks up one element and applies its font attributes. A null view, an empty key or a
        // missing element does nothing.
        if(tv == null || elementKey == null || elementKey.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> attributes = mTheme.getElement(elementKey);
        if(attributes == null) return ;

        _applyFontAttributes(tv, attributes);
    }

    public static void styleFont(TextView tv, String elementKey, String subElementKey) {
        // The two-level form checks only the sub-element key for emptiness; elementKey is passed
        // on as given. An empty attribute map is skipped as well.
        if(tv == null || subElementKey == null || subElementKey.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> attributes = mTheme.getElement(elementKey, subElementKey);
        if(attributes == null || attributes.isEmpty()) return ;

        _applyFontAttributes(tv, attributes);
    }

    public static void styleRiskValues(TextView tv, String risk) {
        // Chooses a figures-label style from the risk string, compared case-sensitively. "high",
        // "borderline" and "good" get their own elements; any other value, such as "High" or "",
        // falls through to FIGURES_LABEL_UNKNOWN. risk must not be null.
        if(tv == null) return;
        if(risk.equals("high")) {
            styleFont(tv, Theme.FIGURES_LABEL_HIGN);
        }
        else if(risk.equals("borderline")) {
            styleFont(tv, Theme.FIGURES_LABEL_BORDERLINE);
        }
        else if(risk.equals("good")) {
            styleFont(tv, Theme.FIGURES_LABEL_GOOD);
        }
        else {
            styleFont(tv, Theme.FIGURES_LABEL_UNKNOWN);
        }
    }

    public static int getChartColor(String element, String color) {
        // Returns a colour attribute of an element: -1 when the element is missing, 0 when the key
        // is absent, otherwise the stored value. As ARGB ints, -1 has the same bits as opaque
        // white and 0 is fully transparent.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> attributes = mTheme.getElement(element);
        if(attributes == null) return -1;

        if(attributes.containsKey(color))
            return attributes.get(color);
        else
            return 0;
    }

    public static void styleSectionTitleHd1(TextView titleView) {
        // Section header background and padding first, then the HEADING1 font on the same view.
        makeSectionBlock(titleView);
        makeHeading1(titleView);
    }

    public static void styleSectionTitleHd2(TextView titleView) {
        // Same as the HEADING1 variant, but with the HEADING2 font.
        makeSectionBlock(titleView);
        makeHeading2(titleView);
    }

    public static void makeSectionBlock(View sectionBlockView) {
        // The one-argument form always applies the uniform padding.
        makeSectionBlock(sectionBlockView, true);
    }

    public static void makeSectionBlock(View sectionBlockView, boolean applyPadding) {
        // Colours a section header from SECTION_HEADER and can pad it evenly. OPACITY must exist.
        if(sectionBlockView == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> attributes = mTheme.getElement(Theme.SECTION_HEADER);
        if(attributes == null) return ;

        if(attributes.containsKey(Theme.BGCOLOR)) {
            int bgColor = attributes.get(Theme.BGCOLOR);
            sectionBlockView.setBackgroundColor(bgColor);
        }

        int opacity = attributes.get(Theme.OPACITY);
        int alpha = (opacity * 255)/100;
        if(sectionBlockView.getBackground() != null)
            sectionBlockView.getBackground().setAlpha(alpha);

        if(applyPadding == true) {
            // The padding is 5 converted with the two-argument getPxValue and the device density
            // held by MhcAppUser, unlike the one-argument form used elsewhere.
            int paddingValue = mTheme.getPxValue(MhcAppUser.getInstance().getDeviceDensity(), 5);
            sectionBlockView.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
        }
    }

    public static void makeNumberBlock(TextView numberTextView, String elementKey) {
        // Makes a fixed-width number field from an element: size, optional colour, a length limit,
        // a width in ems, a background shape and vertical padding. FONT_SIZE, DIGIT_COUNT and
        // OPACITY must exist.
        if(numberTextView == null || elementKey == null || elementKey.isEmpty()) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(elementKey);
        if(attributes == null) return ;

        numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                attributes.get(Theme.FONT_SIZE));
        if(attributes.containsKey(Theme.FONT_COLOR))
            numberTextView.setTextColor(attributes.get(Theme.FONT_COLOR));

        int digitCount = attributes.get(Theme.DIGIT_COUNT);
        InputFilter[] filterArray = new InputFilter[1];
        // The length filter caps text at digitCount characters; with 3, typing "1234" keeps "123".
        filterArray[0] = new InputFilter.LengthFilter(digitCount);
        numberTextView.setFilters(filterArray);

        /* Set width */
        int emWidth = digitCount;
        // A one-digit field is widened to 2 ems; other counts are used as they are, so 4 digits
        // give 4 ems.
        if(emWidth == 1) emWidth++;

        // Setting ems, minimum and maximum to the same value pins the width.
        numberTextView.setEms(emWidth);
        numberTextView.setMinEms(emWidth);
        numberTextView.setMaxEms(emWidth);

        /* Set background */
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        /* Set corner radius */
        if(attributes.containsKey(Theme.CORNER_RADIUS)) {
            int cornerRadius = attributes.get(Theme.CORNER_RADIUS);

            float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};

            shape.setCornerRadii(cornerRadii);
        }

        if(attributes.containsKey(Theme.BGCOLOR)) {
            int color = attributes.get(Theme.BGCOLOR);
            shape.setColor(color);
        }

        if (Build.VERSION.SDK_INT >= 16)
            numberTextView.setBackground(shape);
        else
            numberTextView.setBackgroundDrawable(shape);

        // Only top and bottom padding are replaced, with the pixel conversion of 5; the side
        // padding is kept.
        int px5 = theme.getPxValue(5);
        numberTextView.setPadding(numberTextView.getPaddingLeft(), px5, numberTextView.getPaddingRight(), px5);

        int opacity = attributes.get(Theme.OPACITY);
        int alpha = (opacity * 255)/100;
        if(numberTextView.getBackground() != null)
            numberTextView.getBackground().setAlpha(alpha);

    }

    public static void styleRecommendedBlock(View view) {
        // Recommended-content card drawn by styleBlockWithBorder from REC_CONTENT_BLOCK.
        styleBlockWithBorder(view, Theme.REC_CONTENT_BLOCK);
    }

    public static void styleRecommendedItem(View recItemView) {
        // Styles one recommendation row: chevron icon, title, reward and description found by id,
        // then touch feedback on the whole row. Missing child views are skipped by the helpers.
        if(recItemView == null) return;
        Icon icon = (Icon) recItemView.findViewById(R.id.chevron_iconView);
        setIcon(icon, Theme.CHEVRON_ICON);

        TextView recView = (TextView) recItemView.findViewById(R.id.recView);
        makeHeading3(recView);

        TextView recReward = (TextView) recItemView.findViewById(R.id.recRewardView);
        makeBodyBold(recReward);

        TextView recDesc = (TextView) recItemView.findViewById(R.id.recDescView);
        makeBody(recDesc);

        MhcUIHelper.addTouchFeedback(recItemView);
    }

    public static void styleField(TextView view) {
        // Uses Theme.FIELD_RADIUS as the corner radius when FIELD has none.
        styleField(view, Theme.FIELD_RADIUS);
    }

    public static void styleField(TextView view, int defaultRadius) {
        // Styles an input-like TextView from FIELD: a rounded shape with the element's radius or
        // the given default, optional fill and 1 px border, hint colour and fonts. The background
        // alpha then comes from OPACITY, which must exist.
        if(view == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(Theme.FIELD);
        if(attributes == null) return ;

        int cornerRadius = defaultRadius;
        if(attributes.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = attributes.get(Theme.CORNER_RADIUS);
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        shape.setCornerRadii(cornerRadii);

        if(attributes.containsKey(Theme.BGCOLOR)) {
            int bgColor = attributes.get(Theme.BGCOLOR);
            shape.setColor(bgColor);
        }

        if(attributes.containsKey(Theme.BORDER_COLOR)) {
            int color = attributes.get(Theme.BORDER_COLOR);
            int strokeWidth = 1;
            shape.setStroke(strokeWidth, color);
        }

        if (Build.VERSION.SDK_INT >= 16)
            view.setBackground(shape);
        else
            view.setBackgroundDrawable(shape);

        if(attributes.containsKey(Theme.PLACEHOLDER_FONT_COLOR)) {
            int fontColor = attributes.get(Theme.PLACEHOLDER_FONT_COLOR);
            view.setHintTextColor(fontColor);
        }

        // _applyFontAttributes sets the normal text colour; the hint colour set above is separate
        // and stays.
        _applyFontAttributes(view, attributes);

        int opacity = attributes.get(Theme.OPACITY);
        int alpha = (opacity * 255) / 100;
        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);
    }


    public static void styleSpinner(View view) {
        // Background-only variant of the FIELD styling for spinners: no fonts or hint colour, a 1
        // px border, and OPACITY optional with a default of 255.
        if(view == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(Theme.FIELD);
        if(attributes == null) return ;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        int cornerRadius = Theme.FIELD_RADIUS;
        if(attributes.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = attributes.get(Theme.CORNER_RADIUS);
        }

        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        shape.setCornerRadii(cornerRadii);

        if(attributes.containsKey(Theme.BGCOLOR)) {
            int bgColor = attributes.get(Theme.BGCOLOR);
            shape.setColor(bgColor);
        }

        if(attributes.containsKey(Theme.BORDER_COLOR)) {
            int color = attributes.get(Theme.BORDER_COLOR);
            int strokeWidth = 1;
            shape.setStroke(strokeWidth, color);
        }

        if (Build.VERSION.SDK_INT >= 16)
            view.setBackground(shape);
        else
            view.setBackgroundDrawable(shape);

        int alpha = 255;
        if (attributes.containsKey(Theme.OPACITY)) {
            int opacity = attributes.get(Theme.OPACITY);
            alpha = (opacity * 255) / 100;
        }
        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);
    }

    public static void styleSpinnerSelectedItem(TextView view) {
        // Applies FIELD fonts to a spinner's selected-item text. A null view or missing element is
        // tolerated because _applyFontAttributes checks both.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(Theme.FIELD);
        _applyFontAttributes(view, attributes);
    }

    public static void styleField(EditText view) {
        // Overload resolution picks this version over styleField(TextView) when the argument is
        // typed as EditText. It differs in a 3 px border, a fixed FIELD_RADIUS default and an
        // optional OPACITY.
        if(view == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(Theme.FIELD);
        if(attributes == null) return ;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        int cornerRadius = Theme.FIELD_RADIUS;
        if(attributes.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = attributes.get(Theme.CORNER_RADIUS);
        }

        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        shape.setCornerRadii(cornerRadii);

        if(attributes.containsKey(Theme.BGCOLOR)) {
            int bgColor = attributes.get(Theme.BGCOLOR);
            shape.setColor(bgColor);
        }

        if(attributes.containsKey(Theme.BORDER_COLOR)) {
            int color = attributes.get(Theme.BORDER_COLOR);
            int strokeWidth = 3;
            shape.setStroke(strokeWidth, color);
        }

        if (Build.VERSION.SDK_INT >= 16)
            view.setBackground(shape);
        else
            view.setBackgroundDrawable(shape);

        if(attributes.containsKey(Theme.PLACEHOLDER_FONT_COLOR)) {
            int fontColor = attributes.get(Theme.PLACEHOLDER_FONT_COLOR);
            view.setHintTextColor(fontColor);
        }

        _applyFontAttributes(view, attributes);

        if (attributes.containsKey(Theme.OPACITY)) {
            int opacity = attributes.get(Theme.OPACITY);
            int alpha = (opacity * 255) / 100;
            if (view.getBackground() != null)
                view.getBackground().setAlpha(alpha);


        }



    }

    public static void styleBlockWithPaddingAndMargin(View view, String elementKey, String subElementKey) {
        // Applies only padding and margins from an element or sub-element. Each group is
        // all-or-nothing, guarded by hasPaddingAttributes and hasMarginAttributes.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = null;
        if(subElementKey != null && subElementKey.isEmpty() == false) {
            attributes = theme.getElement(elementKey, subElementKey);
        }
        else {
            attributes = theme.getElement(elementKey);
        }


        if(attributes == null) return ;

        if(view == null) return ;

        if(hasPaddingAttributes(attributes) == true) {
            int leftPadding = attributes.get(Theme.LEFT_PADDING);
            int topPadding = attributes.get(Theme.TOP_PADDING);
            int rightPadding = attributes.get(Theme.RIGHT_PADDING);
            int bottomPadding = attributes.get(Theme.BOTTOM_PADDING);

            view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }

        if(hasMarginAttributes(attributes) == true) {
            // Any MarginLayoutParams subclass is accepted, so any parent whose params carry
            // margins works, and a view without params is skipped.
            if (view.getLayoutParams() != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                int leftMargin = attributes.get(Theme.LEFT_MARGIN);
                int topMargin = attributes.get(Theme.TOP_MARGIN);
                int rightMargin = attributes.get(Theme.RIGHT_MARGIN);
                int bottomMargin = attributes.get(Theme.BOTTOM_MARGIN);
                mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

                // The params object is changed in place, so requestLayout is needed for the parent
                // to apply the new margins.
                view.requestLayout();
            }
        }



    }

    public static void styleBlockWithBorder(View view, String elementKey) {
        // Bordered block used by several wrappers: optional padding, a rounded shape with optional
        // fill and 3 px border, background alpha from OPACITY (required), and optional margins.
        // The view is not null-checked.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(elementKey);
        if(attributes == null) return ;

        if(hasPaddingAttributes(attributes) == true) {
            int leftPadding = attributes.get(Theme.LEFT_PADDING);
            int topPadding = attributes.get(Theme.TOP_PADDING);
            int rightPadding = attributes.get(Theme.RIGHT_PADDING);
            int bottomPadding = attributes.get(Theme.BOTTOM_PADDING);

            view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        if (attributes.containsKey(Theme.CORNER_RADIUS)) {
            int cornerRadius = attributes.get(Theme.CORNER_RADIUS);

            float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};

            shape.setCornerRadii(cornerRadii);
        }

        if (attributes.containsKey(Theme.BGCOLOR)) {
            int color = attributes.get(Theme.BGCOLOR);
            shape.setColor(color);
        }

        if (attributes.containsKey(Theme.BORDER_COLOR)) {
            int color = attributes.get(Theme.BORDER_COLOR);
            shape.setStroke(3, color);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(shape);
        } else {
            view.setBackgroundDrawable(shape);
        }


        int opacity = attributes.get(Theme.OPACITY);
        int alpha = (opacity * 255) / 100;
        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);

        if(hasMarginAttributes(attributes) == true) {
            LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) view.getLayoutParams();
            // A view without params keeps its margins. Params that are not LinearLayout params
            // fail the cast above.
            if (mlp != null) {
                int leftMargin = attributes.get(Theme.LEFT_MARGIN);
                int topMargin = attributes.get(Theme.TOP_MARGIN);
                int rightMargin = attributes.get(Theme.RIGHT_MARGIN);
                int bottomMargin = attributes.get(Theme.BOTTOM_MARGIN);
                mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

                view.setLayoutParams(mlp);
            }
        }

    }

    public static void styleBlockWithNoBorder(View view, String elementKey) {
        // Flat block: all four paddings are required, then a plain background colour and alpha,
        // with no shape, border or corners.
        if(view == null || elementKey == null || elementKey.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(elementKey);
        if(attributes == null) return ;

        /* Set padding */
        int leftPadding = attributes.get(Theme.LEFT_PADDING);
        int topPadding = attributes.get(Theme.TOP_PADDING);
        int rightPadding = attributes.get(Theme.RIGHT_PADDING);
        int bottomPadding = attributes.get(Theme.BOTTOM_PADDING);
        view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        /* Set color */
        if (attributes.containsKey(Theme.BGCOLOR)) {
            int backgroundColor = attributes.get(Theme.BGCOLOR);
            view.setBackgroundColor(backgroundColor);
        }

        /* Set opacity */
        int alpha = 255;
        if(attributes.containsKey(Theme.OPACITY)) {
            int opacity = attributes.get(Theme.OPACITY);
            alpha = (opacity * 255) / 100;
        }

        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);

    }

    public static void styleBlockNoPadding(View view, String elementKey) {
        // Same colour and alpha handling as styleBlockWithNoBorder, but the padding is left alone.
        if(view == null || elementKey == null || elementKey.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(elementKey);
        if(attributes == null) return ;

        /* Set color */
        if (attributes.containsKey(Theme.BGCOLOR)) {
            int backgroundColor = attributes.get(Theme.BGCOLOR);
            view.setBackgroundColor(backgroundColor);
        }

        /* Set opacity */
        int alpha = 255;
        if(attributes.containsKey(Theme.OPACITY)) {
            int opacity = attributes.get(Theme.OPACITY);
            alpha = (opacity * 255) / 100;
        }

        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);
    }

    public static void styleMapMarker(TextView view, boolean complete) {
        // Styles a map marker label for a complete or incomplete step: the font from the matching
        // CHALLENGE_MAP sub-element, then a rounded box. BLOCK_COLOR must exist; the border
        // defaults to 3 px white and the opacity to 100 percent.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        HashMap<String, Integer> attr = null;
        if(complete) {
            // styleFont reads the same sub-element on its own and returns quietly when it is
            // missing; a null attr then stops the box step.
            styleFont(view, Theme.CHALLENGE_MAP, Theme.MAP_COMPLETE);
            attr = theme.getElement(Theme.CHALLENGE_MAP, Theme.MAP_COMPLETE);
        }
        else {
            styleFont(view, Theme.CHALLENGE_MAP, Theme.MAP_INCOMPLETE);
            attr = theme.getElement(Theme.CHALLENGE_MAP, Theme.MAP_INCOMPLETE);
        }
        if(attr == null) return ;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        if (attr.containsKey(Theme.CORNER_RADIUS)) {
            int radius = attr.get(Theme.CORNER_RADIUS);
            float[] cornerRadii = new float[]{radius, radius, radius, radius,
                    radius, radius, radius, radius};

            shape.setCornerRadii(cornerRadii);
        }

        int bgColor = attr.get(Theme.BLOCK_COLOR);
        shape.setColor(bgColor);

        int borderStroke = 3;
        int borderColor = Color.WHITE;
        if (attr.containsKey(Theme.BORDER_COLOR))
            borderColor = attr.get(Theme.BORDER_COLOR);

        shape.setStroke(borderStroke, borderColor);

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(shape);
        } else {
            view.setBackgroundDrawable(shape);
        }

        // With no OPACITY key the default of 100 gives alpha 255.
        int opacity = 100;
        if(attr.containsKey(Theme.OPACITY))
            opacity = attr.get(Theme.OPACITY);
        int alpha = (opacity * 255) / 100;
        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);

    }

    public static void styleRaceBanner(View view) {
        // Banner background and alpha (OPACITY required), three divider colours, and horizontal
        // padding of the race text. divider1 to divider3 and raceText_View must be in the view
        // when their steps run.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attr = theme.getElement(Theme.RACE_BANNER);
        if(attr == null) return ;

        if(attr.containsKey(Theme.BGCOLOR)) {
            view.setBackgroundColor(attr.get(Theme.BGCOLOR));
        }
        int opacity = attr.get(Theme.OPACITY);
        int alpha = (opacity * 255)/100;
        if(view.getBackground() != null)
            view.getBackground().setAlpha(alpha);


        if(attr.containsKey(Theme.DIVIDER_COLOR)) {
            view.findViewById(R.id.divider1).setBackgroundColor(attr.get(Theme.DIVIDER_COLOR));
            view.findViewById(R.id.divider2).setBackgroundColor(attr.get(Theme.DIVIDER_COLOR));
            view.findViewById(R.id.divider3).setBackgroundColor(attr.get(Theme.DIVIDER_COLOR));
        }

        int px10 = theme.getPxValue(10);
        View raceText_View = view.findViewById(R.id.raceText_View);
        raceText_View.setPadding(px10, raceText_View.getPaddingTop(), px10, raceText_View.getPaddingBottom());
    }

    public static void styleMapSegments(PolylineOptions options, boolean complete) {
        // Sets a map polyline's width to 4 screen pixels and its colour from the CHALLENGE_MAP
        // sub-element's DIVIDER_COLOR. Changes made to the options after the polyline has been
        // added do not reach it.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        HashMap<String, Integer> attr = null;
        if(complete)
            attr = theme.getElement(Theme.CHALLENGE_MAP, Theme.MAP_COMPLETE);
        else
            attr = theme.getElement(Theme.CHALLENGE_MAP, Theme.MAP_INCOMPLETE);
        if(attr == null) return ;

        options.width(4);

        if (attr.containsKey(Theme.DIVIDER_COLOR)) {
            options.color(attr.get(Theme.DIVIDER_COLOR));
        }
    }

    public static void styleDivider(View dividerView, String elementKey) {
        // Divider colour from COLOR and alpha from OPACITY, with a default of 255; for example
        // opacity 20 gives 51.
        if(dividerView == null || elementKey == null || elementKey.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(elementKey);
        if(attributes == null) return ;

        if (attributes.containsKey(Theme.COLOR)) {
            int backgroundColor = attributes.get(Theme.COLOR);
            dividerView.setBackgroundColor(backgroundColor);
        }

        // With no OPACITY the background is made fully opaque, which also resets an alpha set
        // earlier.
        int alpha = 255; // No opacity - set to full
        if(attributes.containsKey(Theme.OPACITY)) {
            int opacity = attributes.get(Theme.OPACITY);
            alpha = (opacity * 255) / 100;
        }
        if (dividerView.getBackground() != null)
            dividerView.getBackground().setAlpha(alpha);

    }

    /**
     * Three-argument form: the colour comes from the named key, for example DIVIDER_COLOR, and no
     * alpha is applied.
     */
    public static void styleDivider(View dividerView, String elementKey, String fieldKey) {
        if(dividerView == null || elementKey == null || elementKey.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(elementKey);
        if(attributes == null) return ;

        if (attributes.containsKey(fieldKey)) {
            int backgroundColor = attributes.get(fieldKey);
            dividerView.setBackgroundColor(backgroundColor);
        }
    }


    public static void styleFooterBar(View footerBarView) {
        // The footer bar shares the progress bar styling but uses the FOOTER_BAR element.
        styleProgressBar(footerBarView, Theme.FOOTER_BAR);
    }

    public static void styleProgressBar(View progressBar) {
        // Default progress bar styling with the PROGRESS_BAR element.
        styleProgressBar(progressBar, Theme.PROGRESS_BAR);
    }

    public static void styleProgressBar(View progressBarView, String element) {
        // Sets the bar's background through styleBlockNoPadding, then gives BODY_EMPHASIS to up to
        // four labels found by id. Labels missing from the layout are skipped by styleFont.
        if(progressBarView == null) return ;
        styleBlockNoPadding(progressBarView, element);

        TextView progressView = (TextView) progressBarView.findViewById(R.id.assessment_progressView);
        styleFont(progressView, Theme.BODY_EMPHASIS);

        TextView progressLbl = (TextView) progressBarView.findViewById(R.id.progressLblView);
        styleFont(progressLbl, Theme.BODY_EMPHASIS);

        TextView submittedLbl = (TextView) progressBarView.findViewById(R.id.submittedDateLblView);
        styleFont(submittedLbl, Theme.BODY_EMPHASIS);

        TextView submittedView = (TextView) progressBarView.findViewById(R.id.submittedDateView);
        styleFont(submittedView, Theme.BODY_EMPHASIS);

    }

    public static void styleQuestionnaireBlock(View view, String element) {
        // Applies the element's four paddings, which must exist, and an alpha to the existing
        // background. No background colour is set here. The view is not null-checked.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        HashMap<String, Integer> styleAttrs = theme.getElement(element);
        if(styleAttrs == null) return ;

        view.setPadding(styleAttrs.get(Theme.LEFT_PADDING), styleAttrs.get(Theme.TOP_PADDING),
                styleAttrs.get(Theme.RIGHT_PADDING), styleAttrs.get(Theme.BOTTOM_PADDING));

        int alpha = 255;
        if(styleAttrs.containsKey(Theme.OPACITY)) {
            int opacity = styleAttrs.get(Theme.OPACITY);
            alpha = (opacity * 255) / 100;
        }

        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);
    }

    public static void styleQuestionnaireFont(TextView textView, String element) {
        // Same font rules as _applyFontAttributesNoColor, reached through an element key. All four
        // font keys must exist and the view is not null-checked.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        HashMap<String, Integer> styleAttrs = theme.getElement(element);
        if(styleAttrs == null) return ;

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                styleAttrs.get(Theme.FONT_SIZE));

        int fontStyle = styleAttrs.get(Theme.FONT_STYLE);
        int fontWeight = styleAttrs.get(Theme.FONT_WEIGHT);

        Typeface typeface = FontManager.getTypeface(textView.getContext(), styleAttrs.get(Theme.FONT_FAMILY));
        textView.setTypeface(typeface);

        if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL)
            textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
        else if(fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL)
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        else if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL)
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
        else
            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
    }

    public static void styleQuestionnaireChoice(TextView textView, Question q, boolean isSelected) {


        // A selected choice gets the selected state and a background parsed from the question's
        // highlight colour string. Its alpha is the question's selected-answer opacity, passed
        // straight to Drawable.setAlpha, which takes 0–255. An unselected choice only gets a
        // transparent background.
        if (isSelected) {
            textView.setSelected(true);
            textView.setBackgroundColor(Color.parseColor(q.getHighlightColor()));

            if (textView.getBackground() != null) {
                textView.getBackground().setAlpha(q.getSelectedAnswerOpacity());
            }
        }
        else {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }

    }


    public static void styleDialog(Dialog dialog, String title) {
        // Searches the dialog's own content root, as no separate view is given.
        styleDialog(dialog, title, null);
    }

    public static void styleDialog(Dialog dialog, String title, View dialogView) {
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        // Styles a dialog's title, title divider and content padding, then the window background
        // from POP_UP. With no dialogView given, the views are looked up under the dialog's
        // android.R.id.content root.
        View contentView = null;
        if (dialogView == null)
            contentView = dialog.findViewById(android.R.id.content);
        else
            contentView = dialogView;

        if (contentView == null) return;


        TextView titleView = (TextView) contentView.findViewById(R.id.titleView);
        if (titleView != null) {
            // A null or empty title hides the title view instead of styling it.
            if (title == null || title.isEmpty() == true) {
                titleView.setVisibility(View.GONE);
            } else {
                MhcThemeManager.styleFont(titleView, Theme.POP_UP, Theme.POPUP_HEADER);
                titleView.setText(title);
            }
        }
        View titleDividerView = contentView.findViewById(R.id.titleDividerView);
        if (titleDividerView != null) {
            MhcThemeManager.styleDivider(titleDividerView, Theme.POP_UP, Theme.DIVIDER_COLOR);
        }


        // The content block gets the pixel conversion of 20 on all sides.
        int px20 = theme.getPxValue(20);
        View contentBlockView = contentView.findViewById(R.id.contentBlockView);
        if (contentBlockView != null) {
            contentBlockView.setPadding(px20, px20, px20, px20);
        }

        HashMap<String, Integer> popupAttrs = theme.getElement(Theme.POP_UP);
        // The title, divider and padding above are applied even when POP_UP is missing; only the
        // window background depends on it.
        if (popupAttrs == null) return;

        if (popupAttrs.containsKey(Theme.BGCOLOR)) {
            int bgColor = popupAttrs.get(Theme.BGCOLOR);
            ColorDrawable colorDrawable = new ColorDrawable(bgColor);
            // The dialog's window background is replaced with a plain ColorDrawable in the POP_UP
            // colour.
            dialog.getWindow().setBackgroundDrawable(colorDrawable);

        }
    }


    public static void styleDialogTitleBar(View contentView, String title) {
        // Styles only the title and divider under contentView, which must be non-null. Unlike
        // styleDialog, an empty title is set as given rather than hidden.
        TextView titleView = (TextView) contentView.findViewById(R.id.titleView);
        if (titleView != null) {
            MhcThemeManager.styleFont(titleView, Theme.POP_UP, Theme.POPUP_HEADER);
            titleView.setText(title);
        }

        View titleDividerView = contentView.findViewById(R.id.titleDividerView);
        if (titleDividerView != null) {
            MhcThemeManager.styleDivider(titleDividerView, Theme.POP_UP, Theme.DIVIDER_COLOR);
        }

    }


    public static void styleSelectableText(TextView textView, String element, String font) {
        // The font element and the block element are looked up independently, so either can be
        // missing without affecting the other.
        styleFont(textView, font);
        styleBlockNoPadding(textView, element);
    }


    public static void styleSelectedListItemFont(TextView textView, String itemElementKey) {
        // Applies size, family, style and weight but not colour, so a state-based text colour from
        // styleSelectableListItem is kept.
        if(textView == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        HashMap<String, Integer> attributes = theme.getElement(itemElementKey);
        if(attributes == null) return ;

        _applyFontAttributesNoColor(textView, attributes);
    }

    public static void styleSelectableListItem(View listView) {
        // Highlights a list item in the selected, activated and pressed states using LIST_BLOCK's
        // SELECTED_ITEM sub-element. A TextView item also gets a matching text colour list.
        if(listView == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        HashMap<String, Integer> attrs = theme.getElement(Theme.LIST_BLOCK, Theme.SELECTED_ITEM);
        if(attrs == null) return ;

        if(attrs.containsKey(Theme.BGCOLOR)) {
            StateListDrawable states = new StateListDrawable();
            int bgColor = attrs.get(Theme.BGCOLOR);

            states.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(bgColor));
            states.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(bgColor));
            states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(bgColor));
            // The catch-all empty state comes last with a transparent colour, so unhighlighted
            // items show the parent behind them.
            states.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));

            if (Build.VERSION.SDK_INT >= 16) {
                listView.setBackground(states);
            }
            else {
                listView.setBackgroundDrawable(states);
            }
        }

        if(listView instanceof TextView &&
                attrs.containsKey(Theme.FONT_COLOR)) {
            TextView listItemText = (TextView) listView;
            int fontColor = attrs.get(Theme.FONT_COLOR);
            // getCurrentTextColor reads the colour for the view's current state. Call this while
            // the item is unselected and after its normal colour is set; otherwise the highlight
            // colour also becomes the default.
            int fontNormalColor = listItemText.getCurrentTextColor();
            // The state order matches the background list, with the empty set last so it does not
            // mask the others.
            final int[][] textColorStates = new int[][] {
                            new int[]{android.R.attr.state_selected},
                            new int[]{android.R.attr.state_activated},
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    };

            final int[] textColors = new int[] {fontColor, fontColor, fontColor, fontNormalColor};
            ColorStateList csl = new ColorStateList(textColorStates, textColors);
            listItemText.setTextColor(csl);
        }
    }


    public static void stylePopupWindow(PopupWindow popup, String title) {
        // Styles a PopupWindow from POP_UP. A missing element leaves the popup untouched. The
        // content view's padding, title and divider are styled only when that view exists.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(Theme.POP_UP);
        if(attributes == null) return ;

        if(attributes.containsKey(Theme.BGCOLOR)) {
            int color = attributes.get(Theme.BGCOLOR);
            ColorDrawable cd = new ColorDrawable(color);
            popup.setBackgroundDrawable(cd);
        }

        View layout = popup.getContentView();
        if(layout == null) return ;

        // The pixel conversion of 20 pads the content block on all sides and the buttons layout on
        // the left and right only.
        int paddingValue = theme.getPxValue(20);

        View contentBlock = layout.findViewById(R.id.contentBlockView);
        if(contentBlock != null)
            contentBlock.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);

        View buttonLayout = layout.findViewById(R.id.buttonsLayoutView);
        if(buttonLayout != null) {
            buttonLayout.setPadding(paddingValue, buttonLayout.getPaddingTop(),
                    paddingValue, buttonLayout.getPaddingBottom());
        }

        TextView title_View = (TextView) layout.findViewById(R.id.titleView);
        if (title_View != null) {
            MhcThemeManager.styleFont(title_View, Theme.POP_UP, Theme.POPUP_HEADER);
            title_View.setText(title);
        }

        View titleDivider_View = layout.findViewById(R.id.titleDividerView);
        if (titleDivider_View != null) {
            MhcThemeManager.styleDivider(titleDivider_View, Theme.POP_UP, Theme.DIVIDER_COLOR);
        }

    }

    public static void styleContextHelpWindow(PopupWindow window) {
        // Sets a help popup's background from POP_UP and gives its content BODY text. The content
        // view is expected to be a TextView itself; any other view throws inside the try and is
        // left unstyled.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(Theme.POP_UP);
        if(attributes == null) return ;

        if(attributes.containsKey(Theme.BGCOLOR)) {
            int color = attributes.get(Theme.BGCOLOR);
            ColorDrawable cd = new ColorDrawable(color);
            window.setBackgroundDrawable(cd);
        }

        View layout = window.getContentView();
        if(layout == null) return ;

        try {
            TextView bodyTextView = (TextView) layout;
            makeBody(bodyTextView);
        }
        catch(Exception ex) {

        }
    }

    public static void styleCircularChart(CircularProgressBar circularChartView, String element) {
        // Sets the three colours of a circular chart from an element. A missing INCOMPLETE_COLOR
        // or COMPLETE_COLOR becomes 0, which is transparent, while the border colour is set only
        // when present.
        if(circularChartView == null || element == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attrs = theme.getElement(element);
        if(attrs == null) return ;

        int incompleteColor = 0;
        if(attrs.containsKey(Theme.INCOMPLETE_COLOR))
            incompleteColor = attrs.get(Theme.INCOMPLETE_COLOR);
        circularChartView.setBackgroundBarColor(incompleteColor);

        if(attrs.containsKey(Theme.INTERIOR_BORDER_COLOR)) {
            int interiorBorderColor = attrs.get(Theme.INTERIOR_BORDER_COLOR);
            circularChartView.setBorderColor(interiorBorderColor);
        }

        int completeColor = 0;
        if(attrs.containsKey(Theme.COMPLETE_COLOR))
            completeColor = attrs.get(Theme.COMPLETE_COLOR);
        circularChartView.setProgressBarColor(completeColor);
    }

    public static void styleMessageCount(MessageCountView mcView, boolean reset) {
        // Styles a message-count badge from NOTIFICATION_BLOCK: background colour with alpha, font
        // colour and the required FONT_SIZE. Unless reset is true, it also takes the CONTENT_BLOCK
        // corner radius.
        if(mcView == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        HashMap<String, Integer> attrs = theme.getElement(Theme.NOTIFICATION_BLOCK);
        if(attrs == null) return ;

        // The alpha is worked out before the colour and handed to setBgColor together with it; for
        // example opacity 60 gives 153.
        int alpha = 255;
        if(attrs.containsKey(Theme.OPACITY)) {
            int opacity = attrs.get(Theme.OPACITY);
            alpha = (opacity * 255) / 100;
        }

        if(attrs.containsKey(Theme.BGCOLOR)) {
            int bgColor = attrs.get(Theme.BGCOLOR);
            mcView.setBgColor(bgColor, alpha);
        }

        if(attrs.containsKey(Theme.FONT_COLOR)) {
            int fontColor = attrs.get(Theme.FONT_COLOR);
            mcView.setFontColor(fontColor);
        }

        int fontSize = attrs.get(Theme.FONT_SIZE);
        mcView.setFontSize(fontSize);

        if(reset == false) {
            /* Set corner radius */
            attrs = theme.getElement(Theme.CONTENT_BLOCK);
            if (attrs == null) return;
            if(attrs.containsKey(Theme.CORNER_RADIUS)) {
                int cornerRadius = attrs.get(Theme.CORNER_RADIUS);
                mcView.setCornerRadius(cornerRadius);
            }
        }

    }

    public static int getContentBlockWidth(FragmentActivity activity) {
        // Usable content width is the device width minus the theme's content-block boundary width;
        // for example 1080 - 60 = 1020. A null activity gives 0.
        if(activity == null) return 0;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        int width = MhcUIHelper.getDeviceWidth(activity);

        int innerBoundaryWidth = theme.getCbBoundaryWidth();
        width = width - innerBoundaryWidth;

        return width;
    }

    public static void styleStatusBar(final FragmentActivity activity, FulfillmentStatusBarView statusBarView, boolean showCompleted, boolean showIncomplete, boolean showVital) {
        // Sets up a fulfilment status bar from STATUS_CHART, then sizes its height from the
        // content-block width. OPACITY must exist; the vital colour comes from BORDER_COLOR, and
        // the other colours default to 0.
        if(statusBarView == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attrs = theme.getElement(Theme.STATUS_CHART);
        if(attrs == null) return ;

        int cornerRadius = 0;
        if(attrs.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = attrs.get(Theme.CORNER_RADIUS);
        }
        int opacity = attrs.get(Theme.OPACITY);

        int completeColor = 0;
        if(attrs.containsKey(Theme.COMPLETE_COLOR)) {
            completeColor = attrs.get(Theme.COMPLETE_COLOR);
        }

        int incompleteColor = 0;
        if(attrs.containsKey(Theme.INCOMPLETE_COLOR)) {
            incompleteColor = attrs.get(Theme.INCOMPLETE_COLOR);
        }

        int vitalColor = 0;
        if(attrs.containsKey(Theme.BORDER_COLOR)) {
            vitalColor = attrs.get(Theme.BORDER_COLOR);
        }

        statusBarView.init(completeColor, incompleteColor, vitalColor, opacity, cornerRadius, showCompleted, showIncomplete, showVital);


        int cBoundaryWidth = getContentBlockWidth(activity);
        // The height is 10 percent of the content width, truncated; for example 1020 px gives 102
        // px.
        int statusBarHeight = (int)((double)cBoundaryWidth * 0.1);

        // The view must already have layout params, so call this after it is placed in a layout.
        statusBarView.getLayoutParams().height = statusBarHeight;
        statusBarView.requestLayout();

    }


    public static void styleListDateBlock(View view) {
        // Draws a rounded date badge from LIST_DATE_BLOCK with 5-unit vertical padding and the
        // required OPACITY. It then applies the same font attributes to up to three date
        // TextViews; missing ones are skipped.
        if(view == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        HashMap<String, Integer> attrs = theme.getElement(Theme.LIST_DATE_BLOCK);
        if(attrs == null) return ;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        int cornerRadius = 0;

        if (attrs.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = attrs.get(Theme.CORNER_RADIUS);

            float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};

            shape.setCornerRadii(cornerRadii);
        }

        if (attrs.containsKey(Theme.BGCOLOR)) {
            int color = attrs.get(Theme.BGCOLOR);
            shape.setColor(color);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(shape);
        } else
            view.setBackgroundDrawable(shape);


        int px5 = theme.getPxValue(5);
        view.setPadding(view.getPaddingLeft(), px5, view.getPaddingRight(), px5);


        Integer opacity = attrs.get(Theme.OPACITY);
        int alpha = (opacity * 255)/100;
        if(view.getBackground() != null)
            view.getBackground().setAlpha(alpha);

        TextView mDateView = (TextView) view.findViewById(R.id.date1_View);

        _applyFontAttributes(mDateView, attrs);
        mDateView = (TextView) view.findViewById(R.id.date2_View);
        _applyFontAttributes(mDateView, attrs);
        mDateView = (TextView) view.findViewById(R.id.date3_View);
        _applyFontAttributes(mDateView, attrs);
    }


    public static void styleEmphasisBlock(View view) {
        // Emphasis panel drawn by styleBlockWithBorder from EMPHASIS_BLOCK.
        styleBlockWithBorder(view, Theme.EMPHASIS_BLOCK);
    }

    public static void _applyBlockBackground(View view, HashMap<String, Integer> attributes) {
        // Shared shape background for tiles: optional radius, optional fill and a 3 px border,
        // with alpha from an optional percentage. Neither the view nor the map is null-checked.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        if (attributes.containsKey(Theme.CORNER_RADIUS)) {
            int cornerRadius = attributes.get(Theme.CORNER_RADIUS);

            float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};

            shape.setCornerRadii(cornerRadii);
        }

        if (attributes.containsKey(Theme.BGCOLOR)) {
            int color = attributes.get(Theme.BGCOLOR);
            shape.setColor(color);
        }

        if (attributes.containsKey(Theme.BORDER_COLOR)) {
            int color = attributes.get(Theme.BORDER_COLOR);
            shape.setStroke(3, color);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(shape);
        } else
            view.setBackgroundDrawable(shape);


        // The variable named opacity ends up holding the 0–255 alpha; for example 60 becomes 153,
        // and the default is 255.
        int opacity = 255;
        if(attributes.containsKey(Theme.OPACITY)) {
            opacity = attributes.get(Theme.OPACITY);
            opacity = (opacity * 255)/100;
        }


        if(view.getBackground() != null)
            view.getBackground().setAlpha(opacity);
    }


    public static void makeStoreTile(Tile tile) {
        // Store tiles take the corner radius and background from STORE_TILE, and only the top and
        // bottom labels are styled.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;

        /* Store tile */
        HashMap<String, Integer> tileAttr = theme.getElement(Theme.STORE_TILE);
        if(tileAttr == null) return ;

        /* Set corner radius */
        if (tileAttr.containsKey(Theme.CORNER_RADIUS)) {
            int cornerRadius = tileAttr.get(Theme.CORNER_RADIUS);
            tile.setCornerRadius(cornerRadius);
        }

        _applyBlockBackground(tile, tileAttr);


        JSONObject rawAttrs = theme.getRawElement(Theme.STORE_TILE);
        tile.styleLabel(rawAttrs, Tile.TOP_LABEL);
        tile.styleLabel(rawAttrs, Tile.BOTTOM_LABEL);

    }

    public static void makeStoreTileBlock(View view) {
        // Store tile block: background from _applyBlockBackground, then padding and margins, all
        // eight of which must exist. The view needs LinearLayout params.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> tileBlockAttr = theme.getElement(Theme.STORE_TILE_BLOCK);
        if(tileBlockAttr == null) return ;

        _applyBlockBackground(view, tileBlockAttr);

        /* Padding */
        int paddingLeft = tileBlockAttr.get(Theme.LEFT_PADDING);
        int paddingTop = tileBlockAttr.get(Theme.TOP_PADDING);
        int paddingRight = tileBlockAttr.get(Theme.RIGHT_PADDING);
        int paddingBottom = tileBlockAttr.get(Theme.BOTTOM_PADDING);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        /* Margins */
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) view.getLayoutParams();
        int leftMargin = tileBlockAttr.get(Theme.LEFT_MARGIN);
        int topMargin = tileBlockAttr.get(Theme.TOP_MARGIN);
        int rightMargin = tileBlockAttr.get(Theme.RIGHT_MARGIN);
        int bottomMargin = tileBlockAttr.get(Theme.BOTTOM_MARGIN);
        mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);


        view.setLayoutParams(mlp);
    }



    /* Banner Block */
    public static void styleBannerBlock(View view) {
        // Banner panel drawn by styleBlockWithBorder from BANNER_BLOCK.
        styleBlockWithBorder(view, Theme.BANNER_BLOCK);
    }


    /* Helpers */

    public static int getColor(String color, int defaultValue) {
        // Parses a colour string and returns the default if parsing throws. For example
        // getColor("#00FF00", 0) gives 0xFF00FF00, and an unparsable string gives the default
        // unchanged.
        try {
            defaultValue = Color.parseColor(color);
        }
        catch(Exception ex) {

        }
        return defaultValue;
    }


    public static void applyLeftRightPadding(View view, String element) {
        // Copies an element's left and right padding onto a view and keeps its vertical padding.
        // Both keys must exist.
        if(view == null) return ;

        HashMap<String, Integer> naviAttr = MhcUser.getInstance().theme.getElement(element);
        if(naviAttr == null) return ;

        int paddingLeft = naviAttr.get(Theme.LEFT_PADDING);
        int paddingRight = naviAttr.get(Theme.RIGHT_PADDING);
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, view.getPaddingBottom());

    }


    public static int getAlphaColor(int color, int alpha) {
        // Keeps the RGB channels and replaces the alpha; for example colour 0xFF336699 with alpha
        // 128 gives 0x80336699. Color.argb takes red, green, blue in that order, even though the
        // channels are read above in a different order.
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        return Color.argb(alpha, red, green, blue);
    }

    /* Input Block */
    public static void makeInputBlock(View view) {
        // Input container drawn by styleBlockWithBorder from INPUT_BLOCK.
        MhcThemeManager.styleBlockWithBorder(view, Theme.INPUT_BLOCK);
    }

    public static void makeInputBooleanLabel(TextView view) {
        MhcThemeManager.styleFont(view, Theme.INPUT_BOOLEAN_LABEL);
    }

    public static void makeInputFieldAlert(TextView view) {
        MhcThemeManager.styleFont(view, Theme.INPUT_FIELD_ALERT);
    }

    public static void makeInputFieldLabel(TextView view) {
        MhcThemeManager.styleFont(view, Theme.INPUT_FIELD_LABEL);
    }

    public static void makeInputFieldHint(TextView view) {
        MhcThemeManager.styleFont(view, Theme.INPUT_FIELD_HINT);
    }

    public static void makeInputFieldText(EditText view) {
        // The EditText argument selects the styleFont(EditText, String) overload.
        MhcThemeManager.styleFont(view, Theme.INPUT_FIELD_TEXT);
    }


    /*
    Input field style
    */
    public static void styleInputField(EditText view, String element, boolean styleAlert) {
        // Styles an input field: padding when all four keys exist, hint colour, fonts, then the
        // shared field background, with the alert border when styleAlert is true.
        if(view == null) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(element);
        if(attributes == null) return ;

        if(hasPaddingAttributes(attributes) == true) {
            int leftPadding = attributes.get(Theme.LEFT_PADDING);
            int topPadding = attributes.get(Theme.TOP_PADDING);
            int rightPadding = attributes.get(Theme.RIGHT_PADDING);
            int bottomPadding = attributes.get(Theme.BOTTOM_PADDING);

            view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }

        if(attributes.containsKey(Theme.PLACEHOLDER_FONT_COLOR)) {
            int fontColor = attributes.get(Theme.PLACEHOLDER_FONT_COLOR);
            view.setHintTextColor(fontColor);
        }

        _applyFontAttributes(view, attributes);
        _setViewBackground(view, attributes, styleAlert);
    }

    private static void _setViewBackground(View view, HashMap<String, Integer> styleAttrs, boolean styleAlert) {
        // Builds the field background: corners from CORNER_RADIUS or FIELD_RADIUS, optional fill,
        // and a 1 px border. OPACITY must exist.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        int cornerRadius = Theme.FIELD_RADIUS;
        if(styleAttrs.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = styleAttrs.get(Theme.CORNER_RADIUS);
        }

        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        shape.setCornerRadii(cornerRadii);

        if(styleAttrs.containsKey(Theme.BGCOLOR)) {
            int bgColor = styleAttrs.get(Theme.BGCOLOR);
            shape.setColor(bgColor);
        }

        // The alert border wins only when it is requested and ALERT_BORDER_COLOR exists; otherwise
        // the normal BORDER_COLOR is used if present.
        if(styleAlert && styleAttrs.containsKey(Theme.ALERT_BORDER_COLOR)) {
            int color = styleAttrs.get(Theme.ALERT_BORDER_COLOR);
            int strokeWidth = 1;
            shape.setStroke(strokeWidth, color);
        }
        else if(styleAttrs.containsKey(Theme.BORDER_COLOR)) {
            int color = styleAttrs.get(Theme.BORDER_COLOR);
            int strokeWidth = 1;
            shape.setStroke(strokeWidth, color);
        }

        // setBackground is called without the API 16 check used elsewhere in the class.
        view.setBackground(shape);
        int opacity = styleAttrs.get(Theme.OPACITY);
        int alpha = (opacity * 255) / 100;
        if (view.getBackground() != null)
            view.getBackground().setAlpha(alpha);
    }


    public static void styleDropDownField(View dropDown, String element, boolean isAlert) {
        // Pads a drop-down and gives it the shared field background. false is passed, so the
        // normal border is used.
        if(dropDown == null) return ;


        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(element);
        if(attributes == null) return ;

        if(hasPaddingAttributes(attributes) == true) {
            int leftPadding = attributes.get(Theme.LEFT_PADDING);
            int topPadding = attributes.get(Theme.TOP_PADDING);
            int rightPadding = attributes.get(Theme.RIGHT_PADDING);
            int bottomPadding = attributes.get(Theme.BOTTOM_PADDING);

            dropDown.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }

        _setViewBackground(dropDown, attributes, false);
    }

    public static void _applyFontAttributesUserInput(EditText view, HashMap<String, Integer> attributes) {
        // Font step for EditText fields with FONT_SIZE, FONT_STYLE, FONT_WEIGHT and FONT_FAMILY
        // all required; colour is optional. The bold and italic flags go to FontManager as in
        // _applyFontAttributes.
        if(view == null || attributes == null || attributes.isEmpty()) return ;

        /* Set font */
        boolean isItalic = false;
        boolean isBold = false;
        if(attributes.containsKey(Theme.FONT_COLOR)) {
            view.setTextColor(attributes.get(Theme.FONT_COLOR));
        }
        // The Integer size is unboxed and widened to float before being set in dip.
        float fontSize = attributes.get(Theme.FONT_SIZE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        int fontStyle = attributes.get(Theme.FONT_STYLE);
        int fontWeight = attributes.get(Theme.FONT_WEIGHT);

        if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL)
            isItalic = true;
        else if(fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL)
            isBold = true;
        else if(fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL) {
            isBold = true;
            isItalic = true;
        }

        int fontFamilyKey = attributes.get(Theme.FONT_FAMILY);
        Typeface typeface = FontManager.getTypeface(view.getContext(), fontFamilyKey,
                isBold, isItalic);
        view.setTypeface(typeface);
    }

    public static void styleFont(EditText et, String element) {
        // Same as styleFont(TextView, String); the compiler chooses it when the argument is typed
        // as EditText.
        if(et == null || element == null || element.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(element);
        if(attributes == null) return ;

        _applyFontAttributes(et, attributes);
    }

    public static boolean hasFontAttributes(HashMap<String, Integer> attributes) {
        // Returns true only when all five font keys map to non-null values. A key mapped to null
        // counts as absent.
        if(attributes == null) return false;

        Integer fontColor = attributes.get(Theme.FONT_COLOR);
        Integer fontFamily = attributes.get(Theme.FONT_FAMILY);
        Integer fontSize = attributes.get(Theme.FONT_SIZE);
        Integer fontStyle = attributes.get(Theme.FONT_STYLE);
        Integer fontWeight = attributes.get(Theme.FONT_WEIGHT);

        if(fontColor == null || fontFamily == null || fontSize == null || fontStyle == null || fontWeight == null)
            return false;
        else
            return true;

    }

    public static boolean hasBlockAttributes(HashMap<String, Integer> attributes) {
        // Returns true only when BGCOLOR, BORDER_COLOR and OPACITY are all present; the checks
        // stop at the first one missing.
        if(attributes == null) return false;

        Integer value = attributes.get(Theme.BGCOLOR);
        if(value == null) return false;
        value = attributes.get(Theme.BORDER_COLOR);
        if(value == null) return false;
        value = attributes.get(Theme.OPACITY);
        if(value == null) return false;

        return true;

    }

    public static boolean hasPaddingAttributes(HashMap<String, Integer> attributes) {
        // All-or-nothing guard: true only when all four padding keys are present, so callers can
        // unbox all four safely.
        if(attributes == null) return false;

        Integer value = attributes.get(Theme.TOP_PADDING);
        if(value == null) return false;

        value = attributes.get(Theme.BOTTOM_PADDING);
        if(value == null) return false;

        value = attributes.get(Theme.LEFT_PADDING);
        if(value == null) return false;

        value = attributes.get(Theme.RIGHT_PADDING);
        if(value == null) return false;

        return true;
    }

    public static boolean hasMarginAttributes(HashMap<String, Integer> attributes) {
        // All-or-nothing guard for the four margin keys, used before reading them.
        if(attributes == null) return false;

        Integer value = attributes.get(Theme.TOP_MARGIN);
        if(value == null) return false;

        value = attributes.get(Theme.BOTTOM_MARGIN);
        if(value == null) return false;

        value = attributes.get(Theme.LEFT_MARGIN);
        if(value == null) return false;

        value = attributes.get(Theme.RIGHT_MARGIN);
        if(value == null) return false;

        return true;
    }

    public static void styleShadowContainer(View view, String elementKey) {
        // Looks up the element and passes its attributes to styleShadowContainerWithAttr.
        if(view == null || elementKey == null || elementKey.isEmpty()) return ;

        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(elementKey);
        if(attributes == null) return ;

        styleShadowContainerWithAttr(view, attributes);
    }

    public static void styleShadowContainerWithAttr(View view, HashMap<String, Integer> attributes) {
        // Styles a container with optional padding and margins, then a background that has a drawn
        // shadow when an elevation is set and a plain bordered shape otherwise, and finally an
        // optional alpha.
        if(view == null || attributes == null || attributes.isEmpty()) return ;

        if(hasPaddingAttributes(attributes) == true) {
            int leftPadding = attributes.get(Theme.LEFT_PADDING);
            int topPadding = attributes.get(Theme.TOP_PADDING);
            int rightPadding = attributes.get(Theme.RIGHT_PADDING);
            int bottomPadding = attributes.get(Theme.BOTTOM_PADDING);

            view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }

        if(hasMarginAttributes(attributes) == true) {
            // LinearLayout params are tried first. The ClassCastException from other parents is
            // caught and the params are retried as RecyclerView.LayoutParams, as for item views in
            // a RecyclerView; other parent types throw from the catch block.
            try {
                LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (mlp != null) {
                    int leftMargin = attributes.get(Theme.LEFT_MARGIN);
                    int topMargin = attributes.get(Theme.TOP_MARGIN);
                    int rightMargin = attributes.get(Theme.RIGHT_MARGIN);
                    int bottomMargin = attributes.get(Theme.BOTTOM_MARGIN);
                    mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

                    view.setLayoutParams(mlp);
                }
            } catch (Exception e) {
                RecyclerView.LayoutParams mlp = (RecyclerView.LayoutParams) view.getLayoutParams();
                if (mlp != null) {
                    int leftMargin = attributes.get(Theme.LEFT_MARGIN);
                    int topMargin = attributes.get(Theme.TOP_MARGIN);
                    int rightMargin = attributes.get(Theme.RIGHT_MARGIN);
                    int bottomMargin = attributes.get(Theme.BOTTOM_MARGIN);
                    mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

                    view.setLayoutParams(mlp);
                }
            }
        }

        int cornerRadius = 0;
        if (attributes.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = attributes.get(Theme.CORNER_RADIUS);
        }

        // The defaults are a white fill, a white border, a gray shadow and elevation 0.
        int fillColor = Color.WHITE;
        if (attributes.containsKey(Theme.BGCOLOR)) {
            fillColor = attributes.get(Theme.BGCOLOR);
        }

        int strokeColor = Color.WHITE;
        if (attributes.containsKey(Theme.BORDER_COLOR)) {
            strokeColor = attributes.get(Theme.BORDER_COLOR);
        }

        int shadowColor = Color.GRAY;
        if(attributes.containsKey(Theme.SHADOW_COLOR)) {
            shadowColor = attributes.get(Theme.SHADOW_COLOR);
        }

        int shadowSize = 0;
        if(attributes.containsKey(Theme.SHADOW_ELEVATION)) {
            shadowSize = attributes.get(Theme.SHADOW_ELEVATION);
        }

        /* Apply shadow only when an elevation is set */
        if(shadowSize > 0) {
            // A positive elevation uses ViewUtils.generateBackgroundWithShadow, which gets no
            // border colour, so BORDER_COLOR matters only on the plain path.
            view.setBackground(ViewUtils.generateBackgroundWithShadow(view, fillColor, cornerRadius, shadowColor, shadowSize));
        }
        else {
            // With no elevation a plain rounded rectangle with a 3 px border is used.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};

            shape.setCornerRadii(cornerRadii);
            shape.setColor(fillColor);
            shape.setStroke(3, strokeColor);
            view.setBackground(shape);
        }


        int opacity = 255;
        // Alpha is applied only when OPACITY is present; otherwise the new background keeps its
        // own alpha.
        if(attributes.containsKey(Theme.OPACITY)) {
            opacity = attributes.get(Theme.OPACITY);
            opacity = (opacity* 255)/100;
            if(view.getBackground() != null)
                view.getBackground().setAlpha(opacity);
        }
    }

    public static void makeShadowContainer(View view, HashMap<String, Integer> attributes) {
        // Background-only form of the shadow container: no padding or margins, and the plain path
        // uses a 1 px border instead of 3.
        if(view == null || attributes == null || attributes.isEmpty()) return ;

        int cornerRadius = 0;
        if (attributes.containsKey(Theme.CORNER_RADIUS)) {
            cornerRadius = attributes.get(Theme.CORNER_RADIUS);
        }

        int fillColor = Color.WHITE;
        if (attributes.containsKey(Theme.BGCOLOR)) {
            fillColor = attributes.get(Theme.BGCOLOR);
        }

        int strokeColor = Color.WHITE;
        if (attributes.containsKey(Theme.BORDER_COLOR)) {
            strokeColor = attributes.get(Theme.BORDER_COLOR);
        }

        int shadowColor = Color.GRAY;
        if(attributes.containsKey(Theme.SHADOW_COLOR)) {
            shadowColor = attributes.get(Theme.SHADOW_COLOR);
        }

        int shadowSize = 0;
        if(attributes.containsKey(Theme.SHADOW_ELEVATION)) {
            shadowSize = attributes.get(Theme.SHADOW_ELEVATION);
        }

        /* Apply shadow only when an elevation is set */
        if(shadowSize > 0) {
            view.setBackground(ViewUtils.generateBackgroundWithShadow(view, fillColor, cornerRadius, shadowColor, shadowSize));
        }
        else {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};

            shape.setCornerRadii(cornerRadii);
            shape.setColor(fillColor);
            shape.setStroke(1, strokeColor);
            view.setBackground(shape);
        }


        int opacity = 255;
        if(attributes.containsKey(Theme.OPACITY)) {
            opacity = attributes.get(Theme.OPACITY);
            opacity = (opacity* 255)/100;
            if(view.getBackground() != null)
                view.getBackground().setAlpha(opacity);
        }
    }


    public static void styleSearch(View parentView) {
        // Styles a search widget by view id: the outer block, icon, input block and field, hint
        // colour, label, hint, alert text and alert icon. parentView, searchInputBlock,
        // searchInputView and search_input are used without null checks; the label, hint, alert
        // and icon views may be missing.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> searchAttr = theme.getElement(Theme.SEARCH_FIELD);
        if(searchAttr == null) return ;

        View searchInputBlockView = parentView.findViewById(R.id.searchInputBlock);
        styleBlockWithBorder(searchInputBlockView, Theme.SEARCH_INPUT_BLOCK);

        Icon searchIcon = (Icon) parentView.findViewById(R.id.search_icon);
        setIcon(searchIcon, Theme.SEARCH_ICON);

        View searchInputView = parentView.findViewById(R.id.searchInputView);

        /* Style search input */
        styleBlockWithBorder(searchInputView, Theme.SEARCH_FIELD);

        EditText searchV = (EditText) parentView.findViewById(R.id.search_input);
        // The EditText argument selects the EditText overload of styleFont, using the SEARCH_FIELD
        // element.
        styleFont(searchV, Theme.SEARCH_FIELD);

        if(searchAttr.containsKey(Theme.PLACEHOLDER_FONT_COLOR)) {
            int hintColor = searchAttr.get(Theme.PLACEHOLDER_FONT_COLOR);
            searchV.setHintTextColor(hintColor);
        }


        /* Search label */
        TextView labelV = (TextView) parentView.findViewById(R.id.searchLabel);
        styleFont(labelV, Theme.SEARCH_FIELD_LABEL);

        /* Field hint */
        TextView hintV = (TextView) parentView.findViewById(R.id.searchHint);
        styleFont(hintV, Theme.SEARCH_FIELD_HINT);

        /* Field alert */
        TextView alertV = (TextView) parentView.findViewById(R.id.ui_err_mesg);
        styleFont(alertV, Theme.SEARCH_FIELD_ALERT);

        Icon alertIconView = (Icon) parentView.findViewById(R.id.ui_alertIcon);
        setIcon(alertIconView, Theme.ALERT_ICON);
    }

    public static void styleSegmentedControl(View tabBarView, ArrayList<TextView> tabs, View selectedTab) {
        // Draws a segmented control from PLE_SEGMENTED_CONTROL: an outlined rounded bar, a filled
        // shape per tab with the end tabs rounded on their outer side, fonts chosen by selection,
        // colours for views tagged "div", and margins.
        if(tabBarView == null) return ;
        MhcUser user = MhcUser.getInstance();
        Theme theme = user.theme;
        HashMap<String, Integer> segControlAttr = theme.getElement(Theme.PLE_SEGMENTED_CONTROL);
        if(segControlAttr == null) return ;

        HashMap<String, Integer> segmentAttr = null;
        HashMap<String, Integer> deselectedSegAttr = null;

        try {
            segmentAttr = theme.getElement(Theme.PLE_SEGMENTED_CONTROL, Theme.SELECTED_SEGMENT);
            deselectedSegAttr = theme.getElement(Theme.PLE_SEGMENTED_CONTROL, Theme.DESELECTED_SEGMENT);
        }
        catch(Exception ex) {
            Log.e(TAG, "Exception getting seg controls !!!! " + ex.toString());
            return ;
        }

        int tabCornerRadius = 0;
        if(segControlAttr.containsKey(Theme.CORNER_RADIUS))
            tabCornerRadius = segControlAttr.get(Theme.CORNER_RADIUS);

        // Tab opacities are percentages that default to 100 when absent.
        int unselectedTabOpacity = 100;
        if(deselectedSegAttr.containsKey(Theme.OPACITY))
            unselectedTabOpacity = deselectedSegAttr.get(Theme.OPACITY);

        int deselectedTabColor = 0;
        if(deselectedSegAttr.containsKey(Theme.COLOR)) {
            deselectedTabColor = deselectedSegAttr.get(Theme.COLOR);
        }

        int selectedTabColor = 0;
        if(segmentAttr.containsKey(Theme.COLOR)) {
            selectedTabColor = segmentAttr.get(Theme.COLOR);
        }

        int selectedTabOpacity = 100;
        if(segmentAttr.containsKey(Theme.OPACITY))
            selectedTabOpacity = segmentAttr.get(Theme.OPACITY);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        float[] cornerRadii = new float[]{tabCornerRadius, tabCornerRadius, tabCornerRadius, tabCornerRadius,
                tabCornerRadius, tabCornerRadius, tabCornerRadius, tabCornerRadius};

        shape.setCornerRadii(cornerRadii);

        // The bar gets only a 1 px outline in the selected colour and no fill.
        shape.setStroke(1, selectedTabColor);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            tabBarView.setBackground(shape);
        else
            tabBarView.setBackgroundDrawable(shape);


        int perRadius = tabCornerRadius;
        // The first tab rounds its top-left and bottom-left corners; the last tab rounds its
        // top-right and bottom-right.
        float[] cornerRadiiFirst = new float[]{perRadius,perRadius,0,0,0,0,perRadius,perRadius};
        float[] cornerRadiiLast = new float[]{0,0,perRadius,perRadius,perRadius,perRadius,0,0};
        GradientDrawable firstTabShape = _getDrawable(cornerRadiiFirst, deselectedTabColor, unselectedTabOpacity);
        GradientDrawable lastTabShape = _getDrawable(cornerRadiiLast, deselectedTabColor, unselectedTabOpacity);
        // The deselected shapes are built once, so the middle one is the same drawable object on
        // every unselected middle tab.
        GradientDrawable middleTabShape = _getDrawable(null, deselectedTabColor, unselectedTabOpacity);


        int numTabs = tabs.size();
        // The vertical tab padding is 10 times the device density, truncated; density 2.625 gives
        // 26 px.
        int sidePadding = (int)(10 * MhcAppUser.getInstance().getDeviceDensity());
        for(int i=0; i<tabs.size(); i++) {
            TextView tabView = tabs.get(i);
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(0, sidePadding, 0, sidePadding);


            // The selected tab is matched by reference, so selectedTab must be one of the TextView
            // objects in tabs.
            if(tabView == selectedTab) {
                _applyFontAttributes(tabView, segmentAttr);
                // With a single tab, the i == 0 test wins, so only its left corners are rounded.
                // With two tabs, index 1 counts as the last.
                if(i == 0) {
                    float[] cfirst = {perRadius,perRadius,0,0,0,0,perRadius,perRadius};
                    GradientDrawable selectedTabShape = _getDrawable(cfirst, selectedTabColor, selectedTabOpacity);
                    tabView.setBackgroundDrawable(selectedTabShape);

                }
                else if(i == numTabs-1) {
                    float[] clast = {0,0,perRadius,perRadius,perRadius,perRadius,0,0};
                    GradientDrawable selectedTabShape = _getDrawable(clast, selectedTabColor, selectedTabOpacity);
                    tabView.setBackgroundDrawable(selectedTabShape);
                }
                else {
                    GradientDrawable selectedTabShape = _getDrawable(null, selectedTabColor, selectedTabOpacity);
                    tabView.setBackgroundDrawable(selectedTabShape);
                }
            }
            else {

                _applyFontAttributes(tabView, deselectedSegAttr);

                if(i == 0)
                    tabView.setBackgroundDrawable(firstTabShape);
                else if(i == numTabs - 1)
                    tabView.setBackgroundDrawable(lastTabShape);
                else
                    tabView.setBackgroundDrawable(middleTabShape);
            }
        }

        // Every descendant tagged "div", at any depth, takes the selected colour.
        ArrayList<View> divViews = getViewsByTag((ViewGroup) tabBarView, "div");
        for(View divView : divViews) {
            divView.setBackgroundColor(selectedTabColor);
        }

        /* Margins */
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)tabBarView.getLayoutParams();
        if(mlp != null) {
            int leftMargin = segControlAttr.get(Theme.LEFT_MARGIN);
            int topMargin = segControlAttr.get(Theme.TOP_MARGIN);
            int rightMargin = segControlAttr.get(Theme.RIGHT_MARGIN);
            int bottomMargin = segControlAttr.get(Theme.BOTTOM_MARGIN);
            mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        }
    }

    public static GradientDrawable _getDrawable(float[] cornerRadii, int bgcolor, float opacity) {
        // Builds a filled rectangle with a 1 px border of the same colour. The opacity percentage
        // applies to the whole drawable, border included; for example 50 gives (int) 127.5 = 127.
        // Null radii keep the corners square.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        if(cornerRadii != null) {
            shape.setCornerRadii(cornerRadii);
        }
        shape.setColor(bgcolor);
        shape.setAlpha((int)(255 * opacity / 100));

        shape.setStroke(1, bgcolor);

        return shape;
    }

    public static void styleScrollAreaBlock(View scrollAreaView) {
        // Colours a scroll area from SCROLLAREA_BLOCK with the required OPACITY. Side padding is
        // applied only when both keys exist, and margins only when all four exist and the params
        // are LinearLayout params.
        if(scrollAreaView == null) return ;
        MhcUser sdkUser = MhcUser.getInstance();
        Theme mTheme = sdkUser.theme;
        HashMap<String, Integer> scrollAreaAttr = mTheme.getElement(Theme.SCROLLAREA_BLOCK);
        if(scrollAreaAttr == null) return ;

        if(scrollAreaAttr.containsKey(Theme.BGCOLOR)) {
            int bgColor = scrollAreaAttr.get(Theme.BGCOLOR);
            scrollAreaView.setBackgroundColor(bgColor);
        }

        int opacity = scrollAreaAttr.get(Theme.OPACITY);
        int alpha = (opacity * 255) / 100;
        if (scrollAreaView.getBackground() != null)
            scrollAreaView.getBackground().setAlpha(alpha);


        if(scrollAreaAttr.containsKey(Theme.LEFT_PADDING) && scrollAreaAttr.containsKey(Theme.RIGHT_PADDING)) {
            int leftPadding = scrollAreaAttr.get(Theme.LEFT_PADDING);
            int rightPadding = scrollAreaAttr.get(Theme.RIGHT_PADDING);
            int topPadding = scrollAreaView.getPaddingTop();
            int bottomPadding = scrollAreaView.getPaddingBottom();
            scrollAreaView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }



        if(hasMarginAttributes(scrollAreaAttr) == true) {
            LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) scrollAreaView.getLayoutParams();
            if(mlp != null) {
                int leftMargin = scrollAreaAttr.get(Theme.LEFT_MARGIN);
                int topMargin = scrollAreaAttr.get(Theme.TOP_MARGIN);
                int rightMargin = scrollAreaAttr.get(Theme.RIGHT_MARGIN);
                int bottomMargin = scrollAreaAttr.get(Theme.BOTTOM_MARGIN);
                mlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

                scrollAreaView.setLayoutParams(mlp);
            }
        }

    }

    private static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        // Depth-first search for descendants whose tag equals the given string. A ViewGroup that
        // carries the tag is added after its matching descendants, and root itself is never
        // checked.
        ArrayList<View> allViews = new ArrayList<>();

        for(int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);

            if(child instanceof ViewGroup) {
                ArrayList<View> viewArrayList = getViewsByTag((ViewGroup)child, tag);
                allViews.addAll(viewArrayList);
            }

            final Object tagObj = child.getTag();
            // Matching uses the tag object's equals, so only a tag that considers itself equal to
            // the string matches.
            if(tagObj != null && child.getTag().equals(tag))
                allViews.add(child);
        }

        return allViews;
    }

    public static void alignTextView(TextView textView, int align) {
        // LEFT_ALIGNMENT and RIGHT_ALIGNMENT keep the text vertically centred; any other value
        // centres it both ways.
        if(align == Theme.LEFT_ALIGNMENT)
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        else if(align == Theme.RIGHT_ALIGNMENT)
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        else
            textView.setGravity(Gravity.CENTER);
    }

    public static int getFontAttribute(String element, String attributeKey) {
        // Returns one integer attribute of an element, or -1 when the element is missing or empty,
        // or the key is absent.
        MhcUser sdkUser = MhcUser.getInstance();
        Theme theme = sdkUser.theme;
        HashMap<String, Integer> attributes = theme.getElement(element);

        if(attributes == null || attributes.isEmpty()) return -1;
        if(attributes.containsKey(attributeKey)) {
            return attributes.get(attributeKey);
        }

        return -1;
    }


 }
