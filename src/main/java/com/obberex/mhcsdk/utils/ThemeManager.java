/*
 * Applies a server-supplied visual theme to Android views. Most methods read the shared Theme held
 * by the MhcUser singleton and look up a named element, and sometimes a sub-element, as a map of
 * integer attributes or of string icon attributes. They then copy colours, fonts, padding,
 * margins, corner radii and opacity from that map onto the view they are given. loadTheme replaces
 * the values of that shared Theme, so styling done before it uses the old values. Block methods
 * build a GradientDrawable, install it, then lower its alpha from a 0–100 opacity, and most font
 * styling goes through _applyFontAttributes or a near copy of it. A missing element usually makes
 * a method return without touching the view, while missing single attributes are handled
 * differently from method to method.
 */
package com.obberex.mhcsdk.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.obberex.mhcsdk.FontManager;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.widgets.FilteredListLayoutElement;
import com.obberex.mhcsdk.widgets.FulfillmentStatusBarView;
import com.obberex.mhcsdk.widgets.Icon;
import com.obberex.mhcsdk.widgets.PageLayoutElementButton;
import com.obberex.mhcsdk.widgets.PageLayoutElementTile;
import com.obberex.mhcsdk.widgets.SegmentPageLayoutElementTile;
import com.obberex.mhcsdk.widgets.SelectionListLayoutElement;
import com.obberex.mhcsdk.widgets.TabsLayoutElement;
import com.obberex.mhcsdk.widgets.TextDrawable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ThemeManager {
	
	/**
	 * Log tag used by loadTheme, styleAppBackground, makePageLayoutElementButton and
	 * styleSegmentedControl.
	 */
	public static String TAG = "ThemeManager";
	
	/**
	 * Replaces the shared theme's values with the server-side theme stored under themeName; a name
	 * not held by getServerSideThemes is ignored and the current theme stays as it is. Views
	 * styled after this call pick up the new values, views styled before keep the old ones.
	 */
	public static void loadTheme(String themeName) {
		MhcUser mhcUser = MhcUser.getInstance();
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String, JSONObject> themes = mhcUser.getServerSideThemes();
		if ( themes.containsKey(themeName) ) {
			JSONObject json = themes.get(themeName);
			try {
			theme.loadTheme(json);
			}
			catch(JSONException e){
				// A JSONException is logged and swallowed, so callers get no signal that the named
				// theme did not load.
				Log.e(TAG, "Exception while loading theme >> "+e.toString());
			}
		}
	}
	
	/**
	 * Gives the screen its themed background, and a background image takes priority over a
	 * background colour. An image found in storage is handed to response at once; otherwise a
	 * FetchServerSideImage task sized to the device screen is started with response. Only the
	 * colour path paints mainView itself; on the image path drawing is left to
	 * response.processFinish.
	 */
	public static void styleAppBackground(final FragmentActivity activity, final FetchServerSideImage.AsyncResponse response, View mainView) {
		
		// A finishing activity is skipped, so no fetch is started and no callback is fired for a
		// screen that is closing.
		if (activity == null || activity.isFinishing() || response == null || mainView == null)
			return;
				
		Theme theme = MhcUser.getInstance().theme;		
		JSONObject bgElement = theme.getRawElement(Theme.BACKGROUND);
		
		if (bgElement == null)
			return;
		
		String bgColor = "";
		String backgroundImage = "";
		// Both keys are read inside one try, so when the colour key is absent the image key is not
		// read either; both stay empty and neither branch below runs.
		try {
			bgColor = bgElement.getString(Theme.BGCOLOR);
			backgroundImage = bgElement.getString(Theme.IMAGE);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (backgroundImage != null && !backgroundImage.isEmpty()) {
			// A null bitmap sends the image to the download path instead of the immediate
			// callback.
			Bitmap bm = Utils.loadImageFromStorage(activity, backgroundImage, MHCSDK.isUseLocalStorage());
			if (bm == null) {
				int width = UIHelper.getDeviceWidth(activity);
				int height = UIHelper.getDeviceHeight(activity);

				// The fetch is sized to the full device width and height; response goes to the
				// task, so this method returns without waiting for the image.
				FetchServerSideImage fetchImage = new FetchServerSideImage(
						activity, backgroundImage, null, width, height, response);
				fetchImage.execute((Void) null);
			}
			else {
				// true with the image name and bitmap marks an image result; the colour path
				// passes false with two nulls.
				response.processFinish(true, backgroundImage, bm);
			}
		}
		else if (bgColor != null && !bgColor.isEmpty()) {
			try{
				// An unparsable colour string is logged and response is not called at all, so the
				// callback is not guaranteed to run on this path.
				mainView.setBackgroundColor(Color.parseColor(bgColor));
				response.processFinish(false, null, null);
			}
			catch(Exception e){
				Log.e(TAG,"Error while setting app bg color "+e.toString());
			}
			
		}
		
	}
	
	
	/**
	 * Turns a label into a pill: a rectangle with fixed 50 px radii on all corners, filled with
	 * the animated points background colour, padded by theme.getPxValue(10) on every side and
	 * given the element's font attributes.
	 */
	public static void styleAnimatedPointsItem(TextView label) {
		if (label == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.ANIMATED_POINTS);
		
		if (attribs == null)
			return;
		
		int radius = 50;
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
        // setCornerRadii takes an x and y radius for each corner in the order top-left, top-right,
        // bottom-right, bottom-left, so eight equal values round every corner alike.
        gd.setCornerRadii(new float[] {radius, radius, radius, radius,radius,radius,radius,radius});
        
        if (attribs.containsKey(Theme.BGCOLOR)) {        
        	gd.setColor(attribs.get(Theme.BGCOLOR));
        }
		
        int padding = theme.getPxValue(10);
        label.setPadding(padding, padding, padding, padding);
		// View.setBackground exists from API 16; older devices take the deprecated
		// setBackgroundDrawable, and the same switch recurs in the block methods below.
		if (Build.VERSION.SDK_INT >= 16)
			label.setBackground(gd);
		else
			label.setBackgroundDrawable(gd);	
		
		_applyFontAttributes(label, attribs);
	}

	
	/**
	 * Central font routine used by most styling methods. Each attribute is applied only when
	 * present, so a partial element changes only what it names. Colour and size (as dip) are set
	 * directly, while style and weight become bold/italic flags that reach the view only through
	 * FontManager when FONT_FAMILY is present; a bold weight without a family leaves the typeface
	 * unchanged.
	 */
	public static void _applyFontAttributes(TextView label, HashMap<String, Integer> attribs) {
		if (label == null || attribs == null || attribs.isEmpty())
			return;
		
		if (attribs.containsKey(Theme.FONT_COLOR)) {        
			label.setTextColor(attribs.get(Theme.FONT_COLOR));     
        }
		if (attribs.containsKey(Theme.FONT_SIZE))
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, attribs.get(Theme.FONT_SIZE));
		
		// Missing style or weight count as normal. Example: style ITALIC_VAL with no weight gives
		// italic only, and weight BOLD_VAL with style ITALIC_VAL gives both flags.
		int fontStyle = Theme.NORMAL_VAL;
		int fontWeight = Theme.NORMAL_VAL;
		if (attribs.containsKey(Theme.FONT_STYLE))
			fontStyle = attribs.get(Theme.FONT_STYLE);		
		if (attribs.containsKey(Theme.FONT_WEIGHT))
			fontWeight = attribs.get(Theme.FONT_WEIGHT);
        
		boolean isBold = false;
		boolean isItalic = false; 
        // A pair not matched by these three branches, such as an unknown weight value, leaves both
        // flags false and yields the regular face.
        if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL) {
        	isItalic = true;
        } 
        else if (fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL) {
        	isBold = true;
        }
        else if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL) {
        	isBold = true;
			isItalic = true;
        }
        
        if (attribs.containsKey(Theme.FONT_FAMILY)) {
			Typeface typeface = FontManager.getTypeface(label.getContext(), attribs.get(Theme.FONT_FAMILY), isBold, isItalic);
			label.setTypeface(typeface);
        }
	}
	
	
	/**
	 * Like _applyFontAttributes but leaves the text colour alone, so a colour set elsewhere, such
	 * as the ColorStateList from styleSelectableListItem, is kept. It reads size, style, weight
	 * and family without presence checks, so the element needs all four. The family typeface is
	 * installed first and the style is then applied on top with setTypeface(typeface, style)
	 * rather than through FontManager's bold/italic variant.
	 */
	public static void _applyFontAttributesNoColor(TextView label, HashMap<String, Integer> attribs) {
		if (label == null || attribs == null)
			return;
		
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, attribs.get(Theme.FONT_SIZE));
		int fontStyle = attribs.get(Theme.FONT_STYLE);
		int fontWeight = attribs.get(Theme.FONT_WEIGHT);
		label.setTypeface(FontManager.getTypeface(label.getContext(), attribs.get(Theme.FONT_FAMILY)));
		if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL) {
			label.setTypeface( label.getTypeface(), Typeface.ITALIC);
		} 
		else if (fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL) {
			label.setTypeface( label.getTypeface(), Typeface.BOLD);
		}
		else if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL) {
			label.setTypeface( label.getTypeface(), Typeface.BOLD_ITALIC);
		}
		else {
			label.setTypeface(label.getTypeface(), Typeface.NORMAL);
		}
	}
	
	
	//returns attribute value
	public static int getElementAttribute(String elementName, String subElementName, String attribName) {

		// With a non-empty subElementName the attribute comes from that sub-element of
		// elementName, otherwise from the element itself. A missing element and a missing
		// attribute both return 0, which as a colour is also transparent black, so callers cannot
		// tell a stored 0 from an absent value.
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String, Integer> attribs;
		if (subElementName != null && !subElementName.isEmpty())
			attribs = theme.getElement(elementName, subElementName);
		else
			attribs = theme.getElement(elementName);
		
		if (attribs == null)
			return 0;
		else if (attribs.containsKey(attribName))
			return attribs.get(attribName);
		else
			return 0;
	}
	
/**** ************* ICONS *********************************************************************** */
	
	
	public static void styleMenuItem(MenuItem mi, String title) {
		// Styles the action view of a menu item from the header link sub-element of the top nav
		// bar. The action view is cast to TextView; when the item has none, nothing happens. Text
		// and font are set first, then 10-unit padding on every side and touch feedback.
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.TOP_NAV_BAR, Theme.HEADER_LINK);
		
		if (attribs == null)
			return;
		
		TextView item = (TextView) mi.getActionView();
		if (item == null)
			return;
		
		item.setText(title);
		_applyFontAttributes(item, attribs);
		int padding = theme.getPxValue(10);
		item.setPadding(padding, padding, padding, padding);
		
		UIHelper.addTouchFeedback(item);
	}
	
	
	/**
	 * Fixed styling used when no theme values are involved: a set link colour, 18 dip text and the
	 * regular face of the font FontManager registers as Arimo. Unlike styleMenuItem it adds no
	 * padding.
	 */
	public static void styleMenuItemDefault(MenuItem mi, String title) {

		TextView item = (TextView) mi.getActionView();
		item.setText(title);

		String linkColor = "#66A1E2";//use Theme.RECOMMENDED_COLOR later
		int id = FontManager.getFontId("Arimo");
		item.setTextColor(Color.parseColor(linkColor));
		item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		Typeface regular = FontManager.getTypeface(item.getContext(), id, false, false);
		item.setTypeface(regular);
		UIHelper.addTouchFeedback(item);
	}
	
	
	/**
	 * Icon elements come back as string maps, so numeric values are parsed with Integer.parseInt
	 * and must be decimal integer text; a colour is its ARGB int written in decimal. ICON_CHAR
	 * becomes the text of the Icon action view.
	 */
	public static void styleInfoIcon(MenuItem mi) {
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, String> attribs = theme.getIconElement(Theme.INFO_ICON);
		
		if (attribs == null)
			return;
	
		Icon item = (Icon) mi.getActionView();
		if (item == null)
			return;
		
		item.setText(attribs.get(Theme.ICON_CHAR));    
		
		if (attribs.containsKey(Theme.FONT_COLOR)) { 
			int color = Integer.parseInt(attribs.get(Theme.FONT_COLOR));    
			item.setTextColor(color);
        }
		item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attribs.get(Theme.FONT_SIZE)));
		
		// Padding is asymmetric: v on the left, top and bottom, and the larger h on the right
		// only.
		int v = theme.getPxValue(10);
		int h = theme.getPxValue(20);
		item.setPadding(v, v, h, v);
		
		UIHelper.addTouchFeedback(item);
	}
	
	/**
	 * The hexadecimal string is parsed as a Unicode code point and Character.toChars turns it into
	 * the one- or two-char string the Icon shows; colour and the 23 dip size are fixed.
	 */
	public static void styleInfoIconDefault(MenuItem mi) {
		String iconChar = "f05a";
		String charStr = new String(Character.toChars(Integer.parseInt(iconChar, 16)));		
		String color = "#66A1E2";//use Theme.RECOMMENDED_COLOR later
		
		Icon item = (Icon) mi.getActionView();
		item.setText(charStr);
		item.setTextColor(Color.parseColor(color));
		item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
		
		UIHelper.addTouchFeedback(item);
	}

	
	/**
	 * Replaces the checkbox's button with two text glyphs drawn in an icon font loaded from the
	 * app assets: the complete icon for the checked state and the incomplete icon for every other
	 * state. Only the complete element is checked for null before use. When elementName is given,
	 * that element's size and optional colour style the checkbox's own label.
	 */
	public static void styleCheckmark(Context context, CheckBox checkbox, String elementName) {
		Theme theme =  MhcUser.getInstance().theme;
		
		HashMap<String, String> attribs = theme.getIconElement(Theme.CHECKMARK_COMPLETE_ICON);
		
		if (attribs == null)
			return;
						
        TextDrawable complete = new TextDrawable(context);
        complete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attribs.get(Theme.FONT_SIZE)));
        if (attribs.containsKey(Theme.FONT_COLOR)) {
        	int color = Integer.parseInt(attribs.get(Theme.FONT_COLOR));
        	complete.setTextColor(color);
        }
        complete.setTextAlign(Alignment.ALIGN_CENTER);
        // Typeface.createFromAsset reads the font file on every call of this method; the one
        // Typeface is shared by both drawables.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.ttf");
        complete.setTypeface(font);
        complete.setText(attribs.get(Theme.ICON_CHAR));
        
        attribs = theme.getIconElement(Theme.CHECKMARK_INCOMPLETE_ICON);        
        TextDrawable incomplete = new TextDrawable(context); 
        incomplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attribs.get(Theme.FONT_SIZE)));
        if (attribs.containsKey(Theme.FONT_COLOR)) {
        	int color = Integer.parseInt(attribs.get(Theme.FONT_COLOR));        	
        	incomplete.setTextColor(color);
        }
        incomplete.setTextAlign(Alignment.ALIGN_CENTER);
        incomplete.setTypeface(font);
        incomplete.setText(attribs.get(Theme.ICON_CHAR));
        
		// States are matched in the order they were added and an empty state set matches anything,
		// so the checked entry must be added before the catch-all one or it would never be shown.
		StateListDrawable listDrawable = new StateListDrawable();
		listDrawable.addState(new int[]{android.R.attr.state_checked},complete);
		listDrawable.addState(new int[]{},incomplete);
		
		checkbox.setButtonDrawable(listDrawable);
		
		if (elementName != null) {
			HashMap<String, Integer> elementAttribs = theme.getElement(elementName);
			checkbox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, elementAttribs.get(Theme.FONT_SIZE));
	        if (elementAttribs.containsKey(Theme.FONT_COLOR))
				checkbox.setTextColor(elementAttribs.get(Theme.FONT_COLOR));
		}
	}
	
	
	/**
	 * Same construction as styleCheckmark, from the checked and unchecked checkbox icon elements,
	 * and the checkbox label is left as it is.
	 */
	public static void styleCheckbox(Context context, CheckBox cb) {
		Theme theme =  MhcUser.getInstance().theme;
		
		HashMap<String, String> attribs = theme.getIconElement(Theme.CHECKBOX_CHECKED);
		
		if (attribs == null)
			return;
						
        TextDrawable checked = new TextDrawable(context);
        checked.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attribs.get(Theme.FONT_SIZE)));
        if (attribs.containsKey(Theme.FONT_COLOR)) {
        	int color = Integer.parseInt(attribs.get(Theme.FONT_COLOR));
        	checked.setTextColor(color);
        }
        checked.setTextAlign(Alignment.ALIGN_CENTER);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.ttf");
        checked.setTypeface(font);
        checked.setText(attribs.get(Theme.ICON_CHAR));
        
        attribs = theme.getIconElement(Theme.CHECKBOX_UNCHECKED);        
        TextDrawable unchecked = new TextDrawable(context);
        unchecked.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attribs.get(Theme.FONT_SIZE)));
        if (attribs.containsKey(Theme.FONT_COLOR)) {
        	int color = Integer.parseInt(attribs.get(Theme.FONT_COLOR));
        	unchecked.setTextColor(color);
        }
        unchecked.setTextAlign(Alignment.ALIGN_CENTER);
        unchecked.setTypeface(font);
        unchecked.setText(attribs.get(Theme.ICON_CHAR));
        
		StateListDrawable listDrawable = new StateListDrawable();
		listDrawable.addState(new int[]{android.R.attr.state_checked},checked);
		listDrawable.addState(new int[]{},unchecked);
		
		cb.setButtonDrawable(listDrawable);
	}
	
	
	/**
	 * Builds the same two-state glyph button for a RadioButton from the radio icon elements;
	 * unlike the checkbox versions, both elements are checked for null before any drawable is
	 * built.
	 */
	public static void styleRadioButton(Context context, RadioButton cb) {
		Theme theme =  MhcUser.getInstance().theme;
		
		HashMap<String, String> attrComplete = theme.getIconElement(Theme.RADIO_COMPLETE_ICON);
		HashMap<String, String> attrIncomplete = theme.getIconElement(Theme.RADIO_INCOMPLETE_ICON);
		
		if (attrComplete == null || attrIncomplete == null)
			return;
						
        TextDrawable complete = new TextDrawable(context);
        complete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attrComplete.get(Theme.FONT_SIZE)));
        if (attrComplete.containsKey(Theme.FONT_COLOR)) {
        	int color = Integer.parseInt(attrComplete.get(Theme.FONT_COLOR));
        	complete.setTextColor(color);
        }
        complete.setTextAlign(Alignment.ALIGN_CENTER);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.ttf");
        complete.setTypeface(font);
        complete.setText(attrComplete.get(Theme.ICON_CHAR));
        
        TextDrawable incomplete = new TextDrawable(context); 
        incomplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attrIncomplete.get(Theme.FONT_SIZE)));
        if (attrIncomplete.containsKey(Theme.FONT_COLOR)) {
        	int color = Integer.parseInt(attrIncomplete.get(Theme.FONT_COLOR));
        	incomplete.setTextColor(color);
        }
        incomplete.setTextAlign(Alignment.ALIGN_CENTER);
        incomplete.setTypeface(font);
        incomplete.setText(attrIncomplete.get(Theme.ICON_CHAR));
        
		StateListDrawable listDrawable = new StateListDrawable();
		listDrawable.addState(new int[]{android.R.attr.state_checked},complete);
		listDrawable.addState(new int[]{},incomplete);
		
		cb.setButtonDrawable(listDrawable);
	}
	
	
 	
/**** ************* FORMATTING **********************************************************************
    block styling */		
	
	public static void makeContentBlock(View mainLayout) {
		
		// Gives a view the content-block card look: a rectangle with optional radius, fill and 3
		// px border, four-sided padding, opacity and margins. Padding and margin keys are read
		// without presence checks and the layout params are cast to LinearLayout.LayoutParams, so
		// the element needs all eight values and the view needs LinearLayout params.
		if (mainLayout == null)
			return;
				
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.CONTENT_BLOCK);
		
		if (attribs == null)
			return;
		
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
        
		if (attribs.containsKey(Theme.CORNER_RADIUS)) {
			int radius = attribs.get(Theme.CORNER_RADIUS);
	        gd.setCornerRadii(new float[] {radius, radius, radius, radius,
	        							   radius, radius, radius, radius});
        }
		
        if (attribs.containsKey(Theme.BGCOLOR)) {        
        	gd.setColor(attribs.get(Theme.BGCOLOR));
        }
        
        if (attribs.containsKey(Theme.BORDER_COLOR)) {        
        	gd.setStroke(3, attribs.get(Theme.BORDER_COLOR));
        }
		
        mainLayout.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING), 
				 attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
        
		// The new drawable is installed before its alpha is set, so getBackground returns it and
		// the opacity applies to its fill and border together.
		if (Build.VERSION.SDK_INT >= 16)
			mainLayout.setBackground(gd);
		else
			mainLayout.setBackgroundDrawable(gd);
		  
	    // OPACITY is a percentage mapped to 0–255 by integer division: 100 gives 255, 50 gives
	    // 12750/100 = 127, and a missing key keeps full opacity.
	    int opacity = 255;
	    if (attribs.containsKey(Theme.OPACITY))
			opacity = (attribs.get(Theme.OPACITY) * 255)/100;
	    
	    if (mainLayout.getBackground() != null)
		    mainLayout.getBackground().setAlpha(opacity);

		// The params object is changed in place and set back with setLayoutParams so the parent
		// lays the view out again with the new margins.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
		params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN), 
						 attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
		mainLayout.setLayoutParams(params);

	}
	
	
	/**
	 * Returns the tile element's corner radius, or 0 when the element or the attribute is missing,
	 * which gives square corners in a GradientDrawable.
	 */
	public static int getTileCornerRadius() {
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.TILE);
		if (attribs == null)
			return 0;
		else if (attribs.containsKey(Theme.CORNER_RADIUS))
			return attribs.get(Theme.CORNER_RADIUS);
		else
			return 0;
		
	}
	
	
	/**
	 * Same card styling as makeContentBlock but from the tile block element; corners default to 0,
	 * there is no null check on the view, and OPACITY is read without a presence check, so the
	 * element must carry it.
	 */
	public static void makeTileBlock(View mainLayout) {
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.TILE_BLOCK);
		
		if (attribs == null)
			return;
		
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		
		int radius = 0;
		if (attribs.containsKey(Theme.CORNER_RADIUS)) 
			radius = attribs.get(Theme.CORNER_RADIUS);
		
        gd.setCornerRadii(new float[] {radius, radius, radius, radius,
        							   radius, radius, radius, radius});
       
        if (attribs.containsKey(Theme.BGCOLOR))        
        	gd.setColor(attribs.get(Theme.BGCOLOR));
       
        if (attribs.containsKey(Theme.BORDER_COLOR))        
        	gd.setStroke(3, attribs.get(Theme.BORDER_COLOR));
		
        mainLayout.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING), 
				 attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
        
		if (Build.VERSION.SDK_INT >= 16)
			mainLayout.setBackground(gd);
		else
			mainLayout.setBackgroundDrawable(gd);
		  
	    // Example: OPACITY 80 gives (80*255)/100 = 204.
	    int opacity = (attribs.get(Theme.OPACITY) * 255)/100;
	    
	    if (mainLayout.getBackground() != null)
		    mainLayout.getBackground().setAlpha(opacity);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
		params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN), 
						 attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
		mainLayout.setLayoutParams(params);

	}
				
		
	/**
	 * Flat background colour, opacity and required four-sided padding for a notification subject
	 * block. Without BGCOLOR the alpha is applied to whatever background the view already has.
	 */
	public static void styleSubjectBlock(View mainLayout) {
		
		if (mainLayout == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.SUBJECT_BLOCK);
		
		if (attribs == null)
			return;
        
        if (attribs.containsKey(Theme.BGCOLOR))        
        	mainLayout.setBackgroundColor(attribs.get(Theme.BGCOLOR));
		
	    int opacity = 255;
	    if (attribs.containsKey(Theme.OPACITY)) {	    	
		    opacity = (attribs.get(Theme.OPACITY) * 255)/100;
	    }
	    
	    if (mainLayout.getBackground() != null) {		    
		    mainLayout.getBackground().setAlpha(opacity);
	    }
	    mainLayout.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING), 
							 attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
	}
	
	
	/**
	 * Date and subject labels both take their fonts from sub-elements of the subject block
	 * element.
	 */
	public static void styleNotificationDate(TextView label) {
		styleFont(label, Theme.SUBJECT_BLOCK, Theme.SUBJECTBLOCK_DATE);
	}
	
	public static void styleNotificationSubject(TextView label) {
		styleFont(label, Theme.SUBJECT_BLOCK, Theme.SUBJECTBLOCK_SUBJECT);
	}
		
	
	
	/**
	 * Uses the list block's colour and opacity like styleListBlock, but pads the view itself
	 * horizontally instead of its descendants.
	 */
	public static void styleLeaderHeaderBlock(View mainLayout) {
		
		if (mainLayout == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.LIST_BLOCK);
				
		if (attribs == null)
			return;
        
        if (attribs.containsKey(Theme.BGCOLOR))        
        	mainLayout.setBackgroundColor(attribs.get(Theme.BGCOLOR));

	    int opacity = 255;
	    if (attribs.containsKey(Theme.OPACITY)) 
		    opacity = (attribs.get(Theme.OPACITY) * 255)/100;
	    
	    if (mainLayout.getBackground() != null) 
		    mainLayout.getBackground().setAlpha(opacity);
	    

	    mainLayout.setPadding(attribs.get(Theme.LEFT_PADDING), mainLayout.getPaddingTop(), //top and bottom padding will be for others
				  attribs.get(Theme.RIGHT_PADDING), mainLayout.getPaddingBottom());

	}
	
	
	/**
	 * Colours the list container, then sets left and right padding on every leaf view inside it,
	 * found by getChildren, keeping each leaf's own top and bottom padding. The container is cast
	 * to ViewGroup, its own padding is unchanged, and nested groups are not padded themselves,
	 * only their leaves. OPACITY and both horizontal padding keys are required.
	 */
	public static void styleListBlock(View mainLayout) {
		
		if (mainLayout == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.LIST_BLOCK);
				
		if (attribs == null)
			return;
		
        if (attribs.containsKey(Theme.BGCOLOR))
        	mainLayout.setBackgroundColor(attribs.get(Theme.BGCOLOR));
        
	    int opacity = (attribs.get(Theme.OPACITY) * 255)/100;
	    
	    if(mainLayout.getBackground() != null)
		    mainLayout.getBackground().setAlpha(opacity);
	    

	    int left = attribs.get(Theme.LEFT_PADDING);
	    int right = attribs.get(Theme.RIGHT_PADDING);

		ViewGroup vg = (ViewGroup)mainLayout;		
		ArrayList<View> children = getChildren(vg);		
		for (View child : children) {			
			child.setPadding(left, child.getPaddingTop(), 
					right, child.getPaddingBottom());
		}
	}
	
	/**
	 * Variant of styleListBlock where leaf padding needs both horizontal keys and margins need all
	 * four margin keys; the margin step casts the params to LinearLayout.LayoutParams.
	 */
	public static void styleListBlockWithMargins(View mainLayout) {
		
		if (mainLayout == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.LIST_BLOCK);
				
		if (attribs == null)
			return;
		
        if (attribs.containsKey(Theme.BGCOLOR))
        	mainLayout.setBackgroundColor(attribs.get(Theme.BGCOLOR));
        
	    int opacity = (attribs.get(Theme.OPACITY) * 255)/100;
	    
	    if(mainLayout.getBackground() != null)
		    mainLayout.getBackground().setAlpha(opacity);
	    

	    if ( attribs.containsKey(Theme.LEFT_PADDING) && attribs.containsKey(Theme.RIGHT_PADDING) ) {
			int left = attribs.get(Theme.LEFT_PADDING);
			int right = attribs.get(Theme.RIGHT_PADDING);
	
			ViewGroup vg = (ViewGroup) mainLayout;
			ArrayList<View> children = getChildren(vg);
			for (View child : children) {
				child.setPadding(left, child.getPaddingTop(), 
					right, child.getPaddingBottom());
			}
	    }
	    
	    if ( hasMarginAttributes(attribs) ) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
			params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN),
					attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
			mainLayout.setLayoutParams(params);
	    }
	}
	
	
	/**
	 * Applies only the list block's left and right padding, to the view itself, keeping its
	 * vertical padding.
	 */
	public static void applyListBlockPadding(View mainLayout) {
		
		if (mainLayout == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.LIST_BLOCK);
				
		if (attribs == null)
			return;

	    int left = attribs.get(Theme.LEFT_PADDING);
	    int right = attribs.get(Theme.RIGHT_PADDING);

	    mainLayout.setPadding(left, mainLayout.getPaddingTop(), 
				  right, mainLayout.getPaddingBottom());
	}

	
	/**
	 * Depth-first collection of leaf views: a ViewGroup child is replaced by its own leaves and
	 * never added itself, so an empty nested group contributes nothing. Example: a root holding a
	 * TextView and then a LinearLayout with two ImageViews returns the TextView followed by the
	 * two ImageViews.
	 */
	public static ArrayList<View> getChildren(ViewGroup layout) {

		ArrayList<View> result = new ArrayList<View>();
		for (int i=0; i < layout.getChildCount(); i++) {
			
		    View child = layout.getChildAt(i);
		    if (child instanceof ViewGroup) 
		    	result.addAll(getChildren((ViewGroup)child));
		    else
		    	result.add(child);
		    
		}
		
		return result;
	}
	

	/**
	 * Colours a divider with the list block's divider colour through the three-argument
	 * styleDivider, which applies no opacity.
	 */
	public static void styleListDivider(View divider) {
		
		if (divider == null)
			return;		
		styleDivider(divider, Theme.LIST_BLOCK, Theme.DIVIDER_COLOR);
	}
	
	
	public static void styleListViewDivider(ListView lv) {
		if (lv == null)
			return;		
		
		Theme theme = MhcUser.getInstance().theme;
        HashMap<String, Integer> attributes = theme.getElement(Theme.LIST_BLOCK);
        
        if (attributes == null)
        	return;

        if (attributes.containsKey(Theme.DIVIDER_COLOR)) {
        	int color = attributes.get(Theme.DIVIDER_COLOR);
        	lv.setDivider(new ColorDrawable(color));
        }
        // ListView.setDivider resets the divider height to the drawable's intrinsic height, which
        // a ColorDrawable does not define, so the 1 px height is set afterwards; it is set even
        // when the theme gives no colour.
        lv.setDividerHeight(1);
	}
	
	
	
	/**
	 * Appends a full-width 1 px line at the end of the LinearLayout. Without a COLOR the line is
	 * still added with no background, so it is invisible but still takes its 1 px.
	 */
	public static void addContentDivider(Context context, LinearLayout layout) {

		if (layout == null)
			return;		
				
		Theme theme = MhcUser.getInstance().theme;
        HashMap<String, Integer> dividerSpecs = theme.getElement(Theme.CONTENT_DIVIDER);
		
		if (dividerSpecs == null)
			return;
		
		View divider = new View(context);
		
		if (dividerSpecs.containsKey(Theme.COLOR)) {
			divider.setBackgroundColor(dividerSpecs.get(Theme.COLOR));
		}
		int width = LayoutParams.MATCH_PARENT;
		int height = 1;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(0, 0, 0, 0);
		
		layout.addView(divider, params);
	}
	
	
	/**
	 * Same 1 px line as addContentDivider, coloured with the list block's divider colour.
	 */
	public static void addListDivider(Context context, LinearLayout layout) {

		if (layout == null)
			return;		
				
		Theme theme = MhcUser.getInstance().theme;
        HashMap<String, Integer> dividerSpecs = theme.getElement(Theme.LIST_BLOCK);
		
		if (dividerSpecs == null)
			return;
		
		View divider = new View(context);
		
		if (dividerSpecs.containsKey(Theme.DIVIDER_COLOR)) 
			divider.setBackgroundColor(dividerSpecs.get(Theme.DIVIDER_COLOR));
				
		int width = LayoutParams.MATCH_PARENT;
		int height = 1;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(0, 0, 0, 0);
		
		layout.addView(divider, params);

	}
	
	/**
	 * TableLayout version of addListDivider; it uses TableLayout.LayoutParams to match the parent
	 * type.
	 */
	public static void addListDivider(Context context, TableLayout layout ) {

		if (layout == null)
			return;				
		View divider = new View(context);
		Theme theme = MhcUser.getInstance().theme;
		        
        HashMap<String, Integer> dividerSpecs = theme.getElement(Theme.LIST_BLOCK);
		
		if (dividerSpecs == null)
			return;
		
		if (dividerSpecs.containsKey(Theme.DIVIDER_COLOR)) 
			divider.setBackgroundColor(dividerSpecs.get(Theme.DIVIDER_COLOR));

		int width = LayoutParams.MATCH_PARENT;
		int height = 1;
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(width, height);
		params.setMargins(0, 0, 0, 0);
		
		layout.addView(divider, params);

	}

	
	/**
	 * Convenience overload that also applies the centred minimum-size layout.
	 */
	public static void setIcon(Icon iconView, String elementName) {
		setIcon(iconView, elementName, true);
	}
	/**
	 * 
	 * @param iconView - icon view
	 * @param elementName - name of icon element in theme file
	 * @param builtLayout - if true apply layout o/w just apply icon attributes in theme file
	 */
	public static void setIcon(Icon iconView, String elementName, boolean builtLayout) {
		// Besides char, colour and size it reads style, weight and family, all parsed from
		// strings, so icon elements used here must carry FONT_STYLE, FONT_WEIGHT and FONT_FAMILY.
		if (iconView == null || elementName == null || elementName.isEmpty())
			return;
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, String> attribs = theme.getIconElement(elementName);
		if (attribs == null)
			return;
		
		iconView.setText(attribs.get(Theme.ICON_CHAR));
        if (attribs.containsKey(Theme.FONT_COLOR))
        	iconView.setTextColor(Integer.parseInt(attribs.get(Theme.FONT_COLOR)));        
		iconView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attribs.get(Theme.FONT_SIZE)));
		
		int fontStyle = Integer.parseInt(attribs.get(Theme.FONT_STYLE));
		int fontWeight = Integer.parseInt(attribs.get(Theme.FONT_WEIGHT));
		int typefaceValue = Integer.parseInt(attribs.get(Theme.FONT_FAMILY));		
		// The family typeface is installed first so that the style chosen below is derived from
		// it.
		iconView.setTypeface(FontManager.getTypeface(iconView.getContext(), typefaceValue));

		if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL) {
			iconView.setTypeface( iconView.getTypeface(), Typeface.ITALIC);
		} 
		else if (fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL) {
			iconView.setTypeface( iconView.getTypeface(), Typeface.BOLD);
		}
		else if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL) {
			iconView.setTypeface( iconView.getTypeface(), Typeface.BOLD_ITALIC);
		}
		else {
			iconView.setTypeface( iconView.getTypeface(), Typeface.NORMAL);
		}
		
		if(builtLayout){
			// The value UIHelper.getPadding returns for 40 is used as both minimum width and
			// height, so the icon gets a square area at least that large with the glyph centred.
			int padding = UIHelper.getPadding(iconView.getContext(), 40);
		
			iconView.setMinimumWidth(padding);
			iconView.setMinimumHeight(padding);
			iconView.setGravity(Gravity.CENTER);
		}
	}
	
	
/**** ************* TYPOGRAPHY **********************************************************************/	

	public static void makeHeading1(TextView label) {
		// The make* typography helpers forward to styleFont with one theme element name each and
		// inherit its null checks.
		styleFont(label, Theme.HEADING1);
	}
	
	
	public static void makeHeading2(TextView label) {
		styleFont(label, Theme.HEADING2);
	}
	
	
	public static void makeHeading3(TextView label) {
		styleFont(label, Theme.HEADING3);
	}
	
	
	public static void makeBody(TextView label) {
		styleFont(label, Theme.BODY);
	}
	
	
	public static void makeBodyBold(TextView textView){
		styleFont(textView, Theme.BODY_BOLD);
	}
	
	public static void makeBodyEmphasis(TextView textView){
		styleFont(textView, Theme.BODY_EMPHASIS);
	}
	
	public static void makeFiguresLabel(TextView label) {
		styleFont(label, Theme.FIGURES_LABEL);
	}
	

	public static void makeFiguresValue(TextView label) {
		styleFont(label, Theme.FIGURES_VALUE);
	}
	
	
	public static void makeFiguresValueSmall(TextView label) {
		styleFont(label, Theme.FIGURES_VALUE_SM);
	}
	
	
	public static void makeHighlightNumber(TextView label) {
		styleFont(label, Theme.HIGHLIGHT_NUMBER);
	}
	
	public static void makeNumberEmphasis(TextView label) {
		styleFont(label, Theme.NUMBER_EMPHASIS);
	}

	public static void makeTitle(TextView label) {
		styleFont(label, Theme.TITLE);
	}
	
	
	public static void makeCaption(TextView label) {
		styleFont(label, Theme.CAPTION);
	}
	
	public static void makeLink(final TextView label) {
		if (label == null)
			return;
		
		// Enabled labels use the link element and get a press effect; disabled ones use the
		// inactive link element and no listener, so the enabled state must be set before this
		// call.
		Theme theme = MhcUser.getInstance().theme;	
		
		HashMap<String, Integer> attribs;
		// this applies opacity effect on click, but should be disabled on inactive
		if ((label).isEnabled())
			attribs = theme.getElement(Theme.LINK);
		else
			attribs = theme.getElement(Theme.LINK_INACTIVE);
		
		if (attribs == null)
			return;
		
		_applyFontAttributes(label, attribs);

		if ((label).isEnabled()) {
			label.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Any action other than ACTION_DOWN restores full opacity, so moving the
					// finger, lifting it or cancelling all return the label to normal.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						v.setAlpha((float) 0.1);
					else
						v.setAlpha((float) 1.0);
					// Returning false leaves the event unconsumed, so the label's own click
					// handling still runs.
					return false;
				}
			});
		}
	}
	
	
	public static void makeExplanation(TextView label) {
		styleFont(label, Theme.EXPLANATION);
	}

	
	/**
	 * Looks up one element and applies its font attributes; a null, empty or unknown name leaves
	 * the label untouched.
	 */
	public static void styleFont(TextView label, String elementName) {
		if (label == null || elementName == null || elementName.isEmpty())
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(elementName);
		
		if (attribs == null)
			return;
		
		_applyFontAttributes(label, attribs);
	}
	
	
	public static void styleFont(TextView label, String elementName, String subElementName) {
		// Sub-element variant; only the sub-element name is checked here, the element name is
		// passed to the theme as given.
		if (label == null || subElementName == null || subElementName.isEmpty())
			return;

		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(elementName, subElementName);
		
		if (attribs == null || attribs.isEmpty())
			return;
		
		_applyFontAttributes(label, attribs);
	}
		
	
	/**
	 * Maps the risk string to a figures-label element. Exact, case-sensitive matches of high,
	 * borderline and good select their element, and anything else, such as High or an empty
	 * string, falls back to the unknown style.
	 */
	public static void styleRiskValues(TextView label, String risk) {

		if (label == null)
			return;

		if (risk.equals("high")) {
			styleFont(label, Theme.FIGURES_LABEL_HIGN);
		} else if (risk.equals("borderline")) {
			styleFont(label, Theme.FIGURES_LABEL_BORDERLINE);
		} else if (risk.equals("good")) {
			styleFont(label, Theme.FIGURES_LABEL_GOOD);
		} else {
			styleFont(label, Theme.FIGURES_LABEL_UNKNOWN);
		}
	}
	
	
	/**
	 * Returns white when the element is missing but 0 (transparent) when only the colour attribute
	 * is missing, so callers see different fallbacks for the two cases.
	 */
	public static int getChartColor(String elementName, String colorElement) {
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(elementName);
		
		if (attribs == null)
			return Color.WHITE;
		
		if (attribs.containsKey(colorElement))
			return attribs.get(colorElement);
		else
			return 0;
	}
	
	
/**** ************* ELEMENT SETTING **********************************************************************/
	
	
	public static void styleSectionTitleHd1(TextView label) {
		// Section block background and padding first, then the heading font; the two steps set
		// different properties, so their order does not change the result.
		ThemeManager.makeSectionBlock(label);
		ThemeManager.makeHeading1(label);
	}
	
	
	public static void styleSectionTitleHd2(TextView label) {		
		ThemeManager.makeSectionBlock(label);
		ThemeManager.makeHeading2(label);
	}
	
	
	public static void makeSectionBlock(View mainLayout) {
		// Defaults to adding the padding.
		makeSectionBlock(mainLayout, true);
	}
	
	public static void makeSectionBlock(View mainLayout, boolean shouldSetPadding) {
		
		if (mainLayout == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		// Section header colour and opacity; OPACITY is read without a presence check, so the
		// element must carry it.
		HashMap<String,Integer> attribs = theme.getElement(Theme.SECTION_HEADER);
		
		if (attribs == null)
			return;
		
        if (attribs.containsKey(Theme.BGCOLOR))        
        	mainLayout.setBackgroundColor(attribs.get(Theme.BGCOLOR));	
        
	    int opacity = (attribs.get(Theme.OPACITY)*255)/100;
	    
	    if (mainLayout.getBackground() != null)
		    mainLayout.getBackground().setAlpha(opacity);
	    
	    //Text in a section block still wants some padding, an image-only block may not,
	    //so the caller decides whether to set the padding
	    if(shouldSetPadding){
		    // This getPxValue call passes the device density from MhcUser explicitly, unlike the
		    // one-argument form used elsewhere.
		    int padding = theme.getPxValue(MhcUser.getInstance().getDeviceDensity(), 5);
	    	mainLayout.setPadding(padding, padding, padding, padding);
	    }

	}
 		
	/**
	 * Shapes a TextView into a fixed-width number box: size, colour, a length filter, an ems
	 * width, a rounded background, 5-unit top and bottom padding and opacity. FONT_SIZE,
	 * DIGIT_COUNT and OPACITY are read without presence checks.
	 */
	public static void makeNumberBlock(TextView view, String elementName) {
		
		if (view == null || elementName == null || elementName.isEmpty())
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(elementName);
		
		if (attribs == null)
			return;
		
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, attribs.get(Theme.FONT_SIZE));
        
		if (attribs.containsKey(Theme.FONT_COLOR)) 
			view.setTextColor(attribs.get(Theme.FONT_COLOR));       
		
        int digits = attribs.get(Theme.DIGIT_COUNT);
        // The filter caps how many characters the view accepts at DIGIT_COUNT.
        InputFilter filter = new InputFilter.LengthFilter(digits);
        view.setFilters(new InputFilter[]{filter});
        // A single-digit box is widened to two ems while the filter still allows one character:
        // DIGIT_COUNT 1 gives a 1-char filter and 2 ems, DIGIT_COUNT 4 gives 4 and 4.
        if (digits == 1) {
        	digits++;
        }
        
        // Setting ems, min ems and max ems to the same value pins the width.
        view.setEms(digits);
        view.setMinEms(digits);
        view.setMaxEms(digits);
        
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);		

		if (attribs.containsKey(Theme.CORNER_RADIUS)){
			int radius = attribs.get(Theme.CORNER_RADIUS);
			gd.setCornerRadii(new float[] {radius, radius, radius, radius,
											radius, radius, radius, radius});
		}
		
		if (attribs.containsKey(Theme.BGCOLOR))
			gd.setColor(attribs.get(Theme.BGCOLOR));
		
		if (Build.VERSION.SDK_INT >= 16)
			view.setBackground(gd);
		else
			view.setBackgroundDrawable(gd);  
		
		int padding = theme.getPxValue(5);
		// Only top and bottom padding are replaced; left and right keep their current values.
		view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);
	    int opacity = (attribs.get(Theme.OPACITY)*255)/100;
	    if (view.getBackground() != null)
			view.getBackground().setAlpha(opacity);		
	}

		
	public static void styleRecommendedBlock(View mainLayout) {
		// Recommended-content block, styled through styleBlockWithBorder.
		styleBlockWithBorder(mainLayout, Theme.REC_CONTENT_BLOCK);
	}

	
	public static void styleField(TextView mainLayout) {
		// Java picks styleField(EditText) instead whenever the argument's static type is EditText,
		// and that version draws a 3 px border instead of 1 px.
		styleField(mainLayout, Theme.FIELD_RADIUS);
	}
	
	
	/**
	 * Rounded field box with 1 px border, hint colour and font from the field element. Font
	 * attributes are applied after the background, and OPACITY is read without a presence check.
	 */
	public static void styleField(TextView field, int defaultRadius) {
		if (field == null)
			return;
	
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(Theme.FIELD);	
		
		if (attribs == null)
			return;
		
		// Presence, not value, decides: without CORNER_RADIUS the caller's defaultRadius is used,
		// while a stored 0 gives square corners.
		int radius = attribs.containsKey(Theme.CORNER_RADIUS) ? attribs.get(Theme.CORNER_RADIUS) : defaultRadius;
		
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);

		gd.setCornerRadii(new float[] {radius, radius, radius, radius,
								   radius, radius, radius, radius});
        
        if (attribs.containsKey(Theme.BGCOLOR))  
        	gd.setColor(attribs.get(Theme.BGCOLOR));
		
    	if (attribs.containsKey(Theme.BORDER_COLOR))  
    		gd.setStroke(1, attribs.get(Theme.BORDER_COLOR));

		if (Build.VERSION.SDK_INT >= 16)
			field.setBackground(gd);			
		else
			field.setBackgroundDrawable(gd);

    	if (attribs.containsKey(Theme.PLACEHOLDER_FONT_COLOR))  
    		field.setHintTextColor(attribs.get(Theme.PLACEHOLDER_FONT_COLOR));
        
		_applyFontAttributes(field, attribs);    
		
	    int opacity = (attribs.get(Theme.OPACITY)*255)/100;
	    
	    if (field.getBackground() != null) {
		    field.getBackground().setAlpha(opacity);
	    }
	}
	
	
	/**
	 * Gives a spinner the field element's box: corners defaulting to Theme.FIELD_RADIUS, fill, 1
	 * px border and opacity defaulting to full. No font is applied here; styleSpinnerSelectedItem
	 * styles the selected item's text.
	 */
	public static void styleSpinner(View spinner) {
		if (spinner == null)		
			return;
		
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(Theme.FIELD);
		
		if (attribs == null)
			return;
		
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		
		int radius = Theme.FIELD_RADIUS;
		if (attribs.containsKey(Theme.CORNER_RADIUS))
			radius = attribs.get(Theme.CORNER_RADIUS);
		
	    gd.setCornerRadii(new float[] {radius, radius, radius, radius,
	    							radius, radius, radius, radius});
	    
	    if (attribs.containsKey(Theme.BGCOLOR))  
        	gd.setColor(attribs.get(Theme.BGCOLOR));
		
    	if (attribs.containsKey(Theme.BORDER_COLOR))  
    		gd.setStroke(1, attribs.get(Theme.BORDER_COLOR));

		if (Build.VERSION.SDK_INT >= 16) {
		    spinner.setBackground(gd);
		}
		else {
		    spinner.setBackgroundDrawable(gd);
		}
		
	    int opacity = 255;
	    if (attribs.containsKey(Theme.OPACITY))
	    	opacity = (attribs.get(Theme.OPACITY)*255)/100;
	    
	    if (spinner.getBackground() != null)
		    spinner.getBackground().setAlpha(opacity);
	}
	
	
	public static void styleSpinnerSelectedItem(TextView item) {
		// Font of the spinner's selected-item view from the field element; a null item or missing
		// element is absorbed by _applyFontAttributes.
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(Theme.FIELD);
		_applyFontAttributes(item, attribs);
	}


	/**
	 * EditText variant of styleField with a 3 px border, and opacity applied only when present.
	 */
	public static void styleField(EditText mainLayout) {
		
		if (mainLayout == null)
			return;

		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(Theme.FIELD);		
		
		if (attribs == null)
			return;
	
		GradientDrawable gd = new GradientDrawable();		
		gd.setShape(GradientDrawable.RECTANGLE);
				
		int radius = Theme.FIELD_RADIUS;
		if (attribs.containsKey(Theme.CORNER_RADIUS))
			radius = attribs.get(Theme.CORNER_RADIUS);
		
        gd.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
        
        if (attribs.containsKey(Theme.BGCOLOR))  
        	gd.setColor(attribs.get(Theme.BGCOLOR));
		
    	if (attribs.containsKey(Theme.BORDER_COLOR))  
    		gd.setStroke(3, attribs.get(Theme.BORDER_COLOR));

		if (Build.VERSION.SDK_INT >= 16)
			mainLayout.setBackground(gd);			
		else
			mainLayout.setBackgroundDrawable(gd);  		
 
    	if (attribs.containsKey(Theme.PLACEHOLDER_FONT_COLOR))  
    		mainLayout.setHintTextColor(attribs.get(Theme.PLACEHOLDER_FONT_COLOR));  
    	
		_applyFontAttributes(mainLayout, attribs);
				
	    if (attribs.containsKey(Theme.OPACITY)){
		    int opacity = (attribs.get(Theme.OPACITY)*255)/100;
			if (mainLayout.getBackground() != null)
			    mainLayout.getBackground().setAlpha(opacity);}
	}
		
	
	public static void styleBlockWithPaddingAndMargin(View block, String elementName, String subElementName) {
		
		// Padding is set only when all four padding keys exist and margins only when all four
		// margin keys exist and the params support margins, so a partial element or an unusual
		// parent skips that step. A null block is allowed and only costs the lookup.
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs;
		if (subElementName != null && !subElementName.isEmpty())
			attribs = theme.getElement(elementName, subElementName);
		else
			attribs = theme.getElement(elementName);		
		if (attribs == null)
			return;

		if (block != null) {
			
			if (hasPaddingAttributes(attribs)) {
				block.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING),
				attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
			}
			
			if (hasMarginAttributes(attribs) && block.getLayoutParams() != null 
					&& block.getLayoutParams() instanceof MarginLayoutParams) {
				
				MarginLayoutParams params = (MarginLayoutParams) block.getLayoutParams();
			    params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN),
			    				attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
			    // The params object is changed in place without setLayoutParams, so requestLayout
			    // is needed for the new margins to be laid out.
			    block.requestLayout();   
			}			
		}
	}
	
	public static void styleBlockWithBorder(View mainLayout, String name) {
		// General bordered block: guarded padding, a rectangle with optional radius, fill and 3 px
		// border, opacity and guarded margins. OPACITY is required, and the margin step casts the
		// params to LinearLayout.LayoutParams and skips null params.
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(name);		
		if (attribs == null)
			return;
		
		if (hasPaddingAttributes(attribs)) {
			mainLayout.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING),
			attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
		}
		
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		
		if (attribs.containsKey(Theme.CORNER_RADIUS)) {
			int radius = attribs.get(Theme.CORNER_RADIUS);
			gd.setCornerRadii(new float[] {radius, radius, radius, radius,
									       radius, radius, radius, radius});
		}

        if (attribs.containsKey(Theme.BGCOLOR))
        	gd.setColor(attribs.get(Theme.BGCOLOR));

        if (attribs.containsKey(Theme.BORDER_COLOR))
        	gd.setStroke(3, attribs.get(Theme.BORDER_COLOR));
		
		if (Build.VERSION.SDK_INT >= 16)
			mainLayout.setBackground(gd);   
		else
			mainLayout.setBackgroundDrawable(gd);  
		
        int opacity = (attribs.get(Theme.OPACITY)*255)/100;
        if (mainLayout.getBackground() != null)
        	mainLayout.getBackground().setAlpha(opacity);			

        if (hasMarginAttributes(attribs)) {
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
        	if (params != null) {
        		params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN),
        				attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
        		mainLayout.setLayoutParams(params);
        	}
        }        
	}

	
	public static void styleBlockWithNoBorder(View mainLayout, String name) {
		
		// Flat colour block with required four-sided padding and opacity defaulting to full; no
		// rounded shape or border.
		if (mainLayout == null || name == null || name.isEmpty())
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(name);
		
		if (attribs == null)
			return;

		mainLayout.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING), 
							 attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
        
        if (attribs.containsKey(Theme.BGCOLOR))        
    		mainLayout.setBackgroundColor(attribs.get(Theme.BGCOLOR));    
        
        int opacity = 255;
        if (attribs.containsKey(Theme.OPACITY))
        	opacity = (attribs.get(Theme.OPACITY)*255)/100;
        
        if (mainLayout.getBackground() != null)
        	mainLayout.getBackground().setAlpha(opacity);		
	}
	
	
	//styling for content blocks without padding
	public static void styleBlockNoPadding(View mainLayout, String name) {
		
		// Leaves padding and margins untouched; without BGCOLOR only the alpha of the existing
		// background changes.
		if (mainLayout == null || name == null || name.isEmpty())
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(name);
		
		if (attribs == null)
			return;
		
        if (attribs.containsKey(Theme.BGCOLOR))        
        	mainLayout.setBackgroundColor(attribs.get(Theme.BGCOLOR));    
        
        int opacity = 255;
        if (attribs.containsKey(Theme.OPACITY))
        	opacity = (attribs.get(Theme.OPACITY)*255)/100;
        
        if (mainLayout.getBackground() != null)
        	mainLayout.getBackground().setAlpha(opacity);		
	}
	

	public static void styleMapMarker(TextView view, boolean complete) {
		// A challenge map marker: the complete or incomplete sub-element supplies both the font
		// and the background. BLOCK_COLOR is read without a presence check, the border is 3 px and
		// falls back to white, and opacity defaults to full.
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs;
		if (complete) {
			styleFont(view, Theme.CHALLENGE_MAP, Theme.MAP_COMPLETE);
			attribs = theme.getElement(Theme.CHALLENGE_MAP, Theme.MAP_COMPLETE);
		}
		else {
			styleFont(view, Theme.CHALLENGE_MAP, Theme.MAP_INCOMPLETE);
			attribs = theme.getElement(Theme.CHALLENGE_MAP, Theme.MAP_INCOMPLETE);
		}
		
		if (attribs == null)
			return;
		
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);

		if (attribs.containsKey(Theme.CORNER_RADIUS)) {
			int radius = attribs.get(Theme.CORNER_RADIUS);
			gd.setCornerRadii(new float[] {radius, radius, radius, radius,
									        radius, radius, radius, radius});
		}
        
		gd.setColor(attribs.get(Theme.BLOCK_COLOR));
		int borderColor = Color.WHITE;
		if (attribs.containsKey(Theme.BORDER_COLOR))
			borderColor = attribs.get(Theme.BORDER_COLOR);
		gd.setStroke(3, borderColor);
		
		if (Build.VERSION.SDK_INT >= 16)
			view.setBackground(gd); 
		else
			view.setBackgroundDrawable(gd);

	    int opacity = 255;
	    if (attribs.containsKey(Theme.OPACITY))
			opacity = (attribs.get(Theme.OPACITY)*255)/100;
        
	    if (view.getBackground() != null)
        	view.getBackground().setAlpha(opacity);
	}
	
	
	public static void styleDivider(View divider, String blockName) {
		// Colours a divider with the element's COLOR and applies its opacity, defaulting to full.
		if (divider == null || blockName == null || blockName.isEmpty())
			return;
				
		Theme theme = MhcUser.getInstance().theme;
        HashMap<String, Integer> attribs = theme.getElement(blockName);				
		if (attribs == null)
			return;
		
		if (attribs.containsKey(Theme.COLOR)) 
			divider.setBackgroundColor(attribs.get(Theme.COLOR)); 
		
		int opacity = 255;
		if (attribs.containsKey(Theme.OPACITY)) 
			opacity = (attribs.get(Theme.OPACITY)*255)/100;

	    if (divider.getBackground() != null)
		    divider.getBackground().setAlpha(opacity);	
	}
	
	public static void styleDivider(View divider, String blockName, String elementName){
		// Three-argument form: the colour comes from the named attribute of the block and no
		// opacity is applied; a missing attribute leaves the divider as it is.
		if (divider == null || blockName == null || blockName.isEmpty())
			return;
				
		Theme theme = MhcUser.getInstance().theme;
        HashMap<String, Integer> attribs = theme.getElement(blockName);				
		if (attribs == null)
			return;
		if(attribs.containsKey(elementName))
			divider.setBackgroundColor(attribs.get(elementName));
	}
	

	public static void styleQuestionnaireBlock(View view, String elementName) {
		// Sets required four-sided padding and adjusts the alpha of the view's existing
		// background; no background is created, so a view without one only gets padding.
		HashMap<String,Integer> block = MhcUser.getInstance().theme.getElement(elementName);
		if (block == null)
			return;
		
		view.setPadding(block.get(Theme.LEFT_PADDING), block.get(Theme.TOP_PADDING), 
		 		 block.get(Theme.RIGHT_PADDING), block.get(Theme.BOTTOM_PADDING));
			
	    int opacity = 255;
	    if (block.containsKey(Theme.OPACITY))
	    	opacity = (block.get(Theme.OPACITY)*255)/100;
	    
	    if (view.getBackground() != null)
	    	view.getBackground().setAlpha(opacity);
	}
	
	
	public static void styleQuestionnaireFont(TextView view, String elementName) {
		// Same font steps as _applyFontAttributesNoColor: the text colour is left alone and size,
		// style, weight and family are all required.
		HashMap<String,Integer> labelAttr = MhcUser.getInstance().theme.getElement(elementName);
		if (labelAttr == null)
			return;
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelAttr.get(Theme.FONT_SIZE));
		int fontStyle = labelAttr.get(Theme.FONT_STYLE);
		int fontWeight = labelAttr.get(Theme.FONT_WEIGHT);
		view.setTypeface(FontManager.getTypeface(view.getContext(), labelAttr.get(Theme.FONT_FAMILY)));

		if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL) {
			view.setTypeface( view.getTypeface(), Typeface.ITALIC);
		} 
		else if (fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL) {
			view.setTypeface( view.getTypeface(), Typeface.BOLD);
		}
		else if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL) {
			view.setTypeface( view.getTypeface(), Typeface.BOLD_ITALIC);
		}
		else {
			view.setTypeface(view.getTypeface(), Typeface.NORMAL);
		}	
	}
	
	
	public static void styleDialog(Dialog dialog, String popUpTitle) {
		// Without an explicit main view the dialog's content view is searched instead.
		styleDialog(dialog, popUpTitle, null);
	}
	
	
	/**
	 * Styles a dialog's title, title divider and window background. The title view is hidden when
	 * popUpTitle is null or empty; otherwise it gets the pop-up header font and the text. The
	 * window background is replaced only when the pop-up element has BGCOLOR, and that step is
	 * reached only when mainView is found.
	 */
	public static void styleDialog(Dialog dialog, String popUpTitle, View mainView) {
		
		Theme theme =  MhcUser.getInstance().theme;
		
		if (mainView == null)
			mainView = dialog.findViewById(android.R.id.content);
		
		if (mainView == null)
			return;
		
		TextView popUpTitleText = (TextView) mainView.findViewById(R.id.titleView);
		if (popUpTitleText != null) {
			if (popUpTitle != null && !popUpTitle.isEmpty()) {
				ThemeManager.styleFont(popUpTitleText, Theme.POP_UP, Theme.POPUP_HEADER);
				popUpTitleText.setText(popUpTitle);
			}
			else {
				popUpTitleText.setVisibility(View.GONE);
			}
		}
		
		View dividerView = mainView.findViewById(R.id.titleDividerView);
		if (dividerView != null) {
			styleDivider(dividerView, Theme.POP_UP, Theme.DIVIDER_COLOR);			
		}
		
		HashMap<String,Integer> attribs = theme.getElement(Theme.POP_UP); 
        
		if (attribs == null)
			return;
		
        if (attribs.containsKey(Theme.BGCOLOR)){
        	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(attribs.get(Theme.BGCOLOR)));
        }
	}
	
	
	public static void styleSelectableText(TextView label, String blockCode, String fontCode) {
		
		styleFont(label, fontCode);
		styleBlockNoPadding(label, blockCode);
	}


	//todo: setPadding, color etc.
	public static void styleSelectedListItemFont(TextView label, String blockCode) {
		// Applies the block's font without colour, so a state-dependent text colour already set on
		// the label stays.
		if (label == null)
			return;

		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(blockCode);
		
		if (attribs == null)
			return;
		
		_applyFontAttributesNoColor(label, attribs);
	}
	
	
	/**
	 * Highlights an item while selected, activated or pressed using the list block's selected-item
	 * colours; in other states the background is transparent and the text keeps the colour it had
	 * when this ran.
	 */
	public static void styleSelectableListItem(View item) {
		
		if (item == null)
			return;

		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(Theme.LIST_BLOCK, Theme.SELECTED_ITEM);
		
		if (attribs == null)
			return;
		
        if (attribs.containsKey(Theme.BGCOLOR)) {
        	// The first state set that matches the view's state wins and the empty set matches
        	// everything, so the transparent default must come last.
        	StateListDrawable sld = new StateListDrawable();
        	int bgcolor =  attribs.get(Theme.BGCOLOR);
        	sld.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(bgcolor));
        	sld.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(bgcolor));
        	sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(bgcolor));
        	sld.addState(new int[]{},new ColorDrawable(Color.TRANSPARENT));
           	
      		if (Build.VERSION.SDK_INT >= 16)        		
        		item.setBackground(sld);        	
        	else        	
        		item.setBackgroundDrawable(sld);
       	
        }
        if (item instanceof TextView) {
        	TextView view = (TextView) item;
        	if (attribs.containsKey(Theme.FONT_COLOR)) {
    	    	int activeColor = attribs.get(Theme.FONT_COLOR);
            	// The inactive colour is captured now from the view's current state; calling this
            	// on an item that is already selected and styled would capture the active colour
            	// as the default.
            	int inactive = view.getCurrentTextColor();
        		final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_selected}, // selected
                    new int[]{android.R.attr.state_activated}, // activated
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{} // default for unselected--current font color
                    };
                final int[] colors = new int[]{
                    activeColor,
                    activeColor,
                	activeColor,
                	inactive
                };

                ColorStateList csl = new ColorStateList(states, colors);
                view.setTextColor(csl);        	        		
        	}
        }
	}
	
	
	public static void styleContextHelpWindow(PopupWindow popup) {
		// Sets the pop-up background on the PopupWindow, then the body font on its content view.
		// If the content view is not a TextView the cast fails silently, after the background has
		// already been set.
		Theme theme = MhcUser.getInstance().theme;
        HashMap<String,Integer> attribs = theme.getElement(Theme.POP_UP);				
		if (attribs == null)
			return;
		
        if (attribs.containsKey(Theme.BGCOLOR))  
        	popup.setBackgroundDrawable(new ColorDrawable(attribs.get(Theme.BGCOLOR)));       
        
        View view = popup.getContentView();
        if (view == null)
        	return;
        
        //this assumes that the content view is a single textview
        try{
        	ThemeManager.makeBody((TextView)view);
        }
        catch(Exception e){
        	
        }
	}
	
	
	/**
	 * Width left for content blocks: device width minus the theme's boundary width, for example
	 * 1080 − 60 = 1020; 0 for a null activity.
	 */
	public static int getContentBlockWidth(FragmentActivity activity){
		
		if (activity == null)
			return 0;
		
		Theme theme = MhcUser.getInstance().theme;
		
		int width = UIHelper.getDeviceWidth(activity);

		return (width - theme.getCbBoundaryWidth());
	}
	
	
	/**
	 * Hands the status-chart colours, radius and opacity to the fulfilment bar, then sizes it.
	 * Missing colours and radius become 0; OPACITY is required and passed as the theme's raw
	 * value, not converted to 0–255 as elsewhere.
	 */
	public static void styleStatusBar(FragmentActivity activity, FulfillmentStatusBarView statusBarView, boolean containDad,
			boolean completeFirst, boolean containMom) {
		
		if (statusBarView == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(Theme.STATUS_CHART);				
		if (attribs == null)
			return;
		
		int radius = 0;
		if (attribs.containsKey(Theme.CORNER_RADIUS))
			radius = attribs.get(Theme.CORNER_RADIUS);
		int opacity = attribs.get(Theme.OPACITY);
			
		int completeColor = 0;
		if (attribs.containsKey(Theme.COMPLETE_COLOR))
			completeColor = attribs.get(Theme.COMPLETE_COLOR);
			
		int incompleteColor = 0;
		if (attribs.containsKey(Theme.INCOMPLETE_COLOR))
			incompleteColor = attribs.get(Theme.INCOMPLETE_COLOR);
		
		int borderColor = 0;
		if (attribs.containsKey(Theme.BORDER_COLOR))
			borderColor = attribs.get(Theme.BORDER_COLOR);		

		statusBarView.init(completeColor, incompleteColor, borderColor, opacity, 
						   radius, containDad, completeFirst, containMom);
		// The height is one tenth of the content width: 1020 px gives (int)(1020*0.1) = 102 px.
		int w = ThemeManager.getContentBlockWidth(activity);
		int h = (int) (w * 0.1);
		
        // The height is set on the existing params in place, so requestLayout is needed for it to
        // take effect.
        android.view.ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();
		lp.height = h;
        statusBarView.requestLayout();	
	}

	
	public static void styleEmphasisBlock(View view) {
		styleBlockWithBorder(view, Theme.EMPHASIS_BLOCK);
	}
	
	
	/**
	 * Builds the rectangle with optional radius, fill and 3 px border used by makeStoreTileBlock,
	 * installs it, then applies opacity defaulting to full. blockAttr must not be null.
	 */
	public static void _applyBlockBackground(View v, HashMap<String, Integer> blockAttr) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
        
		if (blockAttr.containsKey(Theme.CORNER_RADIUS)) {
			int radius = blockAttr.get(Theme.CORNER_RADIUS);
	        gd.setCornerRadii(new float[] {radius, radius, radius, radius,
	        							   radius, radius, radius, radius});
        }
		
        if (blockAttr.containsKey(Theme.BGCOLOR)) 
        	gd.setColor(blockAttr.get(Theme.BGCOLOR));
        
        if (blockAttr.containsKey(Theme.BORDER_COLOR))        
        	gd.setStroke(3, blockAttr.get(Theme.BORDER_COLOR));
		
		if (Build.VERSION.SDK_INT >= 16)
			v.setBackground(gd);
		else
			v.setBackgroundDrawable(gd);
		  
	    int opacity = 255;
	    if (blockAttr.containsKey(Theme.OPACITY))
			opacity = (blockAttr.get(Theme.OPACITY) * 255) / 100;
	    
	    if (v.getBackground() != null)
		    v.getBackground().setAlpha(opacity);
	}


	/**
	 * Store tile: background through _applyBlockBackground, then required padding and margins, the
	 * margins through LinearLayout params.
	 */
	public static void makeStoreTileBlock(View block) {
		Theme theme =  MhcUser.getInstance().theme;
		HashMap<String,Integer> blockAttr = theme.getElement(Theme.STORE_TILE_BLOCK);			
		if (blockAttr == null)
			return;
		_applyBlockBackground(block, blockAttr);
		
	    block.setPadding(blockAttr.get(Theme.LEFT_PADDING), blockAttr.get(Theme.TOP_PADDING), 
	 		 blockAttr.get(Theme.RIGHT_PADDING), blockAttr.get(Theme.BOTTOM_PADDING));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)block.getLayoutParams();
		params.setMargins(blockAttr.get(Theme.LEFT_MARGIN), blockAttr.get(Theme.TOP_MARGIN), 
		 		 blockAttr.get(Theme.RIGHT_MARGIN), blockAttr.get(Theme.BOTTOM_MARGIN));
		block.setLayoutParams(params);		
	}
	
	
	public static void styleBannerBlock(View view) {
		styleBlockWithBorder(view, Theme.BANNER_BLOCK);
	}
	
	
	/**
	 * Parses a colour string with a fallback: getColor("#FF0000", Color.WHITE) is red, while any
	 * string Color.parseColor rejects gives defaultVal.
	 */
	public static int getColor(String colorStr, int defaultVal) {
		int color = defaultVal;
		try {
			color = Color.parseColor(colorStr);
		} 
		catch (Exception e) {
			color = defaultVal;
		}
		
		return color;
	}
	
	
	//This method is used to set left/right padding of content blocks and field box 
	public static void applyLeftRightPadding(View view, String blockCode) {
		if (view == null)
			return;
		// Top and bottom padding are kept; both horizontal keys are required.
		Theme theme =  MhcUser.getInstance().theme;		
		HashMap<String,Integer> blockAttr = theme.getElement(blockCode);			
		if (blockAttr == null)
			return;
		
		int left = blockAttr.get(Theme.LEFT_PADDING);
		int right = blockAttr.get(Theme.RIGHT_PADDING);
	    view.setPadding(left, view.getPaddingTop(), 
	 		 		    right, view.getPaddingBottom());
	}
	
	/**
	 * Keeps the RGB of color and replaces its alpha: 0xFF336699 with alpha 128 gives 0x80336699.
	 */
	public static int getAlphaColor(int color, int alpha){
		int r = Color.red(color);
		int b = Color.blue(color);
		int g = Color.green(color);
		return Color.argb(alpha, r, g, b);
	}
	
	public static void makeInputBlock(View view) {
		styleBlockWithBorder(view, Theme.INPUT_BLOCK);
	}

	
	public static void makeInputBooleanLabel(TextView label) {
		styleFont(label, Theme.INPUT_BOOLEAN_LABEL);
	}

	
	public static void makeInputFieldAlert(TextView alert) {
		 styleFont(alert, Theme.INPUT_FIELD_ALERT);
	}
	
	
	public static void makeInputFieldLabel(TextView label) {
		styleFont(label, Theme.INPUT_FIELD_LABEL);
	}
	
	
	public static void makeInputFieldHint(TextView hint) {
		styleFont(hint, Theme.INPUT_FIELD_HINT);
	}

	
	/**
	 * The makeInput* helpers forward to styleFont with the matching input element; this one
	 * resolves to the EditText overload of styleFont.
	 */
	public static void makeInputFieldText(EditText inputField) {
		styleFont(inputField, Theme.INPUT_FIELD_TEXT);
	}
	
	
	/**
	 * Full styling of a text input from one block element: guarded padding, hint colour, font, and
	 * a rounded box whose border switches to the alert colour when hasAlert is true.
	 */
	public static void styleInputField(EditText inputField, String blockCode, boolean hasAlert) {
		if (inputField == null)
			return;
		
		Theme theme =  MhcUser.getInstance().theme;		
		HashMap<String,Integer> blockAttr = theme.getElement(blockCode);				
		if (blockAttr == null)
			return;

		if (hasPaddingAttributes(blockAttr)) {
			inputField.setPadding(blockAttr.get(Theme.LEFT_PADDING), blockAttr.get(Theme.TOP_PADDING),
								 blockAttr.get(Theme.RIGHT_PADDING), blockAttr.get(Theme.BOTTOM_PADDING));
		}
		
		if (blockAttr.containsKey(Theme.PLACEHOLDER_FONT_COLOR)){
			inputField.setHintTextColor(blockAttr.get(Theme.PLACEHOLDER_FONT_COLOR));
		}

		_applyFontAttributes(inputField, blockAttr);

		_setViewBackground(inputField, blockAttr, hasAlert);
	}

	/**
	 * Shared box for inputs and drop-downs: radius defaults to Theme.FIELD_RADIUS, the border is 1
	 * px, and OPACITY is read without a presence check.
	 */
	private static void _setViewBackground(View v, HashMap<String, Integer> attr, boolean showAlert) {
		GradientDrawable gd = new GradientDrawable();		
		gd.setShape(GradientDrawable.RECTANGLE);
		
		int defaultRadius = Theme.FIELD_RADIUS;
		int radius = attr.containsKey(Theme.CORNER_RADIUS)?attr.get(Theme.CORNER_RADIUS):defaultRadius;
		
        gd.setCornerRadii(new float[] {radius, radius, radius, radius, 
									   radius, radius, radius, radius});
        
        if (attr.containsKey(Theme.BGCOLOR))
        	gd.setColor(attr.get(Theme.BGCOLOR));
		
    	// The alert colour is used only when an alert is shown and the element defines it;
    	// otherwise the normal border colour is used if present, and with neither key the box has
    	// no border.
    	if (showAlert && attr.containsKey(Theme.ALERT_BORDER_COLOR)) {  
    		gd.setStroke(1, attr.get(Theme.ALERT_BORDER_COLOR));
    	} 
    	else if (attr.containsKey(Theme.BORDER_COLOR)) {
    		gd.setStroke(1, attr.get(Theme.BORDER_COLOR));
    	}
    	
        v.setBackground(gd);			

	    int opacity = (attr.get(Theme.OPACITY)*255)/100;	    	
	    if (v.getBackground() != null)
		    v.getBackground().setAlpha(opacity);
	}

	
	/**
	 * Guarded padding and the same box as styleInputField, drawn with the normal border.
	 */
	public static void styleDropDownField(View dropDownView, String blockCode, boolean hasAlert) {
		if (dropDownView == null)
			return;
		
		Theme theme =  MhcUser.getInstance().theme;		
		HashMap<String,Integer> blockAttr = theme.getElement(blockCode);				
		if (blockAttr == null)
			return;

		if (hasPaddingAttributes(blockAttr)) {
			dropDownView.setPadding(blockAttr.get(Theme.LEFT_PADDING), blockAttr.get(Theme.TOP_PADDING),
								 blockAttr.get(Theme.RIGHT_PADDING), blockAttr.get(Theme.BOTTOM_PADDING));
		}
				
		_setViewBackground(dropDownView, blockAttr, false);
	}
	
	
	/* Do setting of hint, if necessary, separately */
	public static void _applyFontAttributesUserInput(EditText inputField, HashMap<String, Integer> attribs) {
		// Unlike _applyFontAttributes it reads size, style, weight and family without presence
		// checks and replaces the typeface on every call.
		if (inputField == null || attribs == null || attribs.isEmpty())
			return;
		
		if (attribs.containsKey(Theme.FONT_COLOR)) 
			inputField.setTextColor(attribs.get(Theme.FONT_COLOR));            
        
		inputField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, attribs.get(Theme.FONT_SIZE));
		
		int fontStyle = attribs.get(Theme.FONT_STYLE);
		int fontWeight = attribs.get(Theme.FONT_WEIGHT);

		boolean isBold = false;
		boolean isItalic = false;
		
        if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.NORMAL_VAL) {
        	isBold = false;
        	isItalic = true;
        } 
        else if (fontStyle == Theme.NORMAL_VAL && fontWeight == Theme.BOLD_VAL) {
        	isBold = true;
        	isItalic = false;
        }
        else if (fontStyle == Theme.ITALIC_VAL && fontWeight == Theme.BOLD_VAL) {
        	isBold = true;
            isItalic = true;
        }
		Typeface typeface = FontManager.getTypeface(inputField.getContext(), attribs.get(Theme.FONT_FAMILY), isBold, isItalic);
		inputField.setTypeface(typeface);        
	}
	
	
	/**
	 * EditText overload, picked by the argument's static type; it applies the element's font
	 * exactly as styleFont(TextView, String) does.
	 */
	public static void styleFont(EditText inputField, String blockCode) {
		if (inputField == null || blockCode == null || blockCode.isEmpty())
			return;
		
		Theme theme =  MhcUser.getInstance().theme;	
		HashMap<String,Integer> blockAttr = theme.getElement(blockCode);		
		
		if (blockAttr == null)
			return;

		_applyFontAttributes(inputField, blockAttr);
	}
	
	/* if we have separate attributes for button states*/
	public static void makePageLayoutElementButton(PageLayoutElementButton btn, String elemName){
		// Collects normal, disabled and touched state attributes into the button and calls init
		// last, so init sees every value set here.
		if(btn == null)
			return;
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> btnAttr = theme.getElement(elemName);
		if(btnAttr == null)
			return;
			
		HashMap<String,Integer> disabledStateAttr = null;
		HashMap<String,Integer> touchedStateAttr = null;
		
		// A failure while reading the state sub-elements returns before init, leaving the button
		// unstyled.
		try	{
			disabledStateAttr = theme.getElement(elemName, Theme.DISABLED_BUTTON);
			touchedStateAttr = theme.getElement(elemName, Theme.TOUCHED_BUTTON);
		}
		catch(Exception e){
			Log.e(TAG,"Exception getting button state attributes !!!! "+e.toString());
			return;
		}
		
		// Each state is all-or-nothing: a missing attribute or a missing state map makes unboxing
		// throw, the empty catch swallows it, and that state's setter is not called while the
		// other states still apply.
		try {
			int disabledBGColor = disabledStateAttr.get(Theme.BGCOLOR);
			int disabledBorderColor = disabledStateAttr.get(Theme.BORDER_COLOR);
			int disabledOpacity = disabledStateAttr.get(Theme.OPACITY);
			int disabledTypefaceValue = disabledStateAttr.get(Theme.FONT_FAMILY);
			int disabledFontColor = disabledStateAttr.get(Theme.FONT_COLOR);
			int disabledFontSize = disabledStateAttr.get(Theme.FONT_SIZE);
			int disabledFontWeight = disabledStateAttr.get(Theme.FONT_WEIGHT);
			int disabledFontStyle = disabledStateAttr.get(Theme.FONT_STYLE);
			btn.setDisabledAttributes(disabledBGColor, disabledBorderColor, disabledOpacity, disabledTypefaceValue,
									  disabledFontColor, disabledFontSize, disabledFontWeight,  disabledFontStyle);
		} catch (Exception e) {}
		
		try {
			int bgColor = btnAttr.get(Theme.BGCOLOR);
			int borderColor = btnAttr.get(Theme.BORDER_COLOR);
			int opacity = btnAttr.get(Theme.OPACITY);
			int typefaceValue = btnAttr.get(Theme.FONT_FAMILY);
			int fontColor = btnAttr.get(Theme.FONT_COLOR);
			int fontSize = btnAttr.get(Theme.FONT_SIZE);
			int fontWeight = btnAttr.get(Theme.FONT_WEIGHT);
			int fontStyle = btnAttr.get(Theme.FONT_STYLE);
			
			btn.setNormalAttributes(bgColor, borderColor, opacity, typefaceValue, fontColor, 
										fontSize, fontWeight, fontStyle);
		} catch (Exception e) {}
		
		try {
			int touchedBGColor = touchedStateAttr.get(Theme.BGCOLOR);
			int touchedBorderColor = touchedStateAttr.get(Theme.BORDER_COLOR);
			int touchedOpacity = touchedStateAttr.get(Theme.OPACITY);
			int touchedTypefaceValue = touchedStateAttr.get(Theme.FONT_FAMILY);
			int touchedFontColor = touchedStateAttr.get(Theme.FONT_COLOR);
			int touchedFontSize = touchedStateAttr.get(Theme.FONT_SIZE);
			int touchedFontWeight = touchedStateAttr.get(Theme.FONT_WEIGHT);
			int touchedFontStyle = touchedStateAttr.get(Theme.FONT_STYLE);
			btn.setTouchedAttributes(touchedBGColor, touchedBorderColor, touchedOpacity, touchedTypefaceValue,
					touchedFontColor, touchedFontSize, touchedFontWeight, touchedFontStyle);
								
		} catch (Exception e) {}
		
		if(btnAttr.containsKey(Theme.CORNER_RADIUS)){
			btn.setRadius(btnAttr.get(Theme.CORNER_RADIUS));
		}

		// Padding needs all four keys; a missing one skips padding entirely.
		try {
			btn.setPadding(btnAttr.get(Theme.LEFT_PADDING), btnAttr.get(Theme.TOP_PADDING), 
										btnAttr.get(Theme.RIGHT_PADDING), btnAttr.get(Theme.BOTTOM_PADDING));
			
		} catch (Exception e) {	}
		
		//try setting margin for all kinds of layout
		try{
		  // The casts are tried in turn: a ClassCastException, null params or a missing margin key
		  // falls through to the next parent type, and if none fits the margins are skipped.
		  LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btn.getLayoutParams(); 
		  params.setMargins(btnAttr.get(Theme.LEFT_MARGIN), btnAttr.get(Theme.TOP_MARGIN), 
													btnAttr.get(Theme.RIGHT_MARGIN), btnAttr.get(Theme.BOTTOM_MARGIN));
		  btn.setLayoutParams(params);
		}
		catch(Exception e){
			try{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn.getLayoutParams(); 
				params.setMargins(btnAttr.get(Theme.LEFT_MARGIN), btnAttr.get(Theme.TOP_MARGIN), 
										btnAttr.get(Theme.RIGHT_MARGIN), btnAttr.get(Theme.BOTTOM_MARGIN));
				btn.setLayoutParams(params);
			}
			catch(Exception ee){
				try{
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)btn.getLayoutParams(); 
					params.setMargins(btnAttr.get(Theme.LEFT_MARGIN), btnAttr.get(Theme.TOP_MARGIN), 
											btnAttr.get(Theme.RIGHT_MARGIN), btnAttr.get(Theme.BOTTOM_MARGIN));
					btn.setLayoutParams(params);
				}
				catch(Exception eee){
					
				}
			}
		}
		
		btn.init();
	}

	public static boolean hasFontAttributes(HashMap<String,Integer> attribs){
		// True only when all five font keys are present; like the three checks below, it returns
		// false for a null map.
		if(attribs == null)
			return false;
		if(attribs.get(Theme.FONT_COLOR) == null || attribs.get(Theme.FONT_FAMILY) == null ||
		   attribs.get(Theme.FONT_SIZE) == null || attribs.get(Theme.FONT_STYLE) == null ||
		   attribs.get(Theme.FONT_WEIGHT) == null)
			return false;
		return true;
	}

	public static boolean hasBlockAttributes(HashMap<String,Integer> attribs){
		// Requires background colour, border colour and opacity together.
		if(attribs == null)
			return false;
		if(attribs.get(Theme.BGCOLOR) == null || attribs.get(Theme.BORDER_COLOR) == null ||
				   attribs.get(Theme.OPACITY) == null)
			return false;
		return true;
	}
	
	public static boolean hasPaddingAttributes(HashMap<String,Integer> attribs){
		// The padding and margin checks guard the four-sided setPadding and setMargins calls,
		// which would otherwise unbox a null value.
		if(attribs == null)
			return false;
		if(attribs.get(Theme.TOP_PADDING) == null || attribs.get(Theme.BOTTOM_PADDING) == null ||
				   attribs.get(Theme.LEFT_PADDING) == null || attribs.get(Theme.RIGHT_PADDING) == null)
			return false;
		return true;
	}
	
	public static boolean hasMarginAttributes(HashMap<String,Integer> attribs) {
		if (attribs == null)
			return false;
		if (attribs.get(Theme.TOP_MARGIN) == null || attribs.get(Theme.BOTTOM_MARGIN) == null ||
				   attribs.get(Theme.LEFT_MARGIN) == null || attribs.get(Theme.RIGHT_MARGIN) == null)
			return false;
		return true;
	}
	
	public static void styleShadowContainer(View v, String elemName) {
		// Looks up the named element and hands it to styleShadowContainerWithAttr.
		if (v == null || elemName == null || elemName.isEmpty())
			return;
		
		Theme theme = MhcUser.getInstance().theme;	
		HashMap<String,Integer> attribs = theme.getElement(elemName);	
		
		if (attribs == null)
			return;
				
		styleShadowContainerWithAttr(v, attribs);	
	}
	
	/**
	 * Guarded padding and margins, then a background: a shadowed drawable from ViewUtils when
	 * SHADOW_ELEVATION is above 0, otherwise a rectangle with a 3 px border. Missing values
	 * default to radius 0, white fill and border, gray shadow and no elevation; opacity is applied
	 * only when present.
	 */
	public static void styleShadowContainerWithAttr(View v, HashMap<String,Integer> attribs) {
		if (v == null || attribs == null || attribs.isEmpty())
			return;
		
		if(hasPaddingAttributes(attribs)){
			v.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING), 
										   attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
		}
		
		if(hasMarginAttributes(attribs)){
			// LinearLayout params are tried first; a ClassCastException moves on to RecyclerView
			// params.
			try{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();  
				if(params != null){
				  params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN), 
														 		  attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
				  v.setLayoutParams(params);
				}
			}
			catch(Exception e){
				//not a LinearLayout child, try RecyclerView params
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)v.getLayoutParams(); 
				if(params != null){
					params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN), 
																   attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
				  v.setLayoutParams(params);
				}
			}
			
		}
		
		int radius = attribs.containsKey(Theme.CORNER_RADIUS)?attribs.get(Theme.CORNER_RADIUS):0;
		int bgColor = attribs.containsKey(Theme.BGCOLOR)?attribs.get(Theme.BGCOLOR):Color.WHITE;
		int borderColor = attribs.containsKey(Theme.BORDER_COLOR)?attribs.get(Theme.BORDER_COLOR):Color.WHITE;
		int shadowColor = attribs.containsKey(Theme.SHADOW_COLOR)?attribs.get(Theme.SHADOW_COLOR):Color.GRAY;
		int shadowElevation = attribs.containsKey(Theme.SHADOW_ELEVATION)?attribs.get(Theme.SHADOW_ELEVATION):0;
		
		// Elevation 0 or less, including a missing key, takes the plain rectangle path, which also
		// draws the border; the shadow path is given no border colour.
		if (shadowElevation > 0) {
			Drawable bg = ViewUtils.generateBackgroundWithShadow(v, bgColor, radius, shadowColor, shadowElevation);
			v.setBackground(bg);
		}
		else {
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.RECTANGLE);
	        gd.setCornerRadii(new float[] {radius, radius, radius, radius,
	        							   radius, radius, radius, radius});
	        // Without a shadow, a missing background or border colour takes its default above.
	        gd.setColor(bgColor);
	    	gd.setStroke(3, borderColor);	
	    	v.setBackground(gd);
		}
		
	    if (attribs.containsKey(Theme.OPACITY)) {
		    int opacity = (attribs.get(Theme.OPACITY)*255)/100;
			if (v.getBackground() != null){
			    v.getBackground().setAlpha(opacity);
			}
		}
	}
	
	/**
	 * Background-only version of styleShadowContainerWithAttr: same defaults and shadow switch, no
	 * padding or margins, and a 1 px instead of a 3 px border. A null or empty map leaves the view
	 * unchanged.
	 */
	public static void makeShadowContainer(View v, HashMap<String,Integer> attribs) {
		if (v == null || attribs == null || attribs.isEmpty())
			return;
		int radius = attribs.containsKey(Theme.CORNER_RADIUS)?attribs.get(Theme.CORNER_RADIUS):0;
		int bgColor = attribs.containsKey(Theme.BGCOLOR)?attribs.get(Theme.BGCOLOR):Color.WHITE;
		int borderColor = attribs.containsKey(Theme.BORDER_COLOR)?attribs.get(Theme.BORDER_COLOR):Color.WHITE;
		int shadowColor = attribs.containsKey(Theme.SHADOW_COLOR)?attribs.get(Theme.SHADOW_COLOR):Color.GRAY;
		int shadowElevation = attribs.containsKey(Theme.SHADOW_ELEVATION)?attribs.get(Theme.SHADOW_ELEVATION):0;
		
		if (shadowElevation > 0) {
			Drawable bg = ViewUtils.generateBackgroundWithShadow(v, bgColor, radius, shadowColor, shadowElevation);
			v.setBackground(bg);
		}
		else {
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.RECTANGLE);
	        gd.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
	        gd.setColor(bgColor);
	    	gd.setStroke(1, borderColor);	
	    	v.setBackground(gd);
		}
		
	    if (attribs.containsKey(Theme.OPACITY)) {
		    int opacity = (attribs.get(Theme.OPACITY)*255)/100;
			if (v.getBackground() != null){
			    v.getBackground().setAlpha(opacity);
			}
		}
	}
	
	
	public static void styleSearch(View searchView) {
		
		// Styles a search block through its child ids: the input block and field boxes, the search
		// icon, the input font and hint colour, label, hint, error message and alert icon. It
		// returns before any of this when the search field element is missing; the font and icon
		// helpers return on a null view.
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String,Integer> attribs = theme.getElement(Theme.SEARCH_FIELD);		
		if (attribs == null)
			return;
	    
		styleBlockWithBorder(searchView.findViewById(R.id.searchInputBlock),
				Theme.SEARCH_INPUT_BLOCK);
		
		Icon icon = (Icon) searchView.findViewById(R.id.search_icon);
		ThemeManager.setIcon(icon, Theme.SEARCH_ICON);
		
		styleBlockWithBorder(searchView.findViewById(R.id.searchInputView),
				Theme.SEARCH_FIELD);
		
		EditText searchInput = (EditText) searchView.findViewById(R.id.search_input);
		styleFont(searchInput, Theme.SEARCH_FIELD);
    	if (attribs.containsKey(Theme.PLACEHOLDER_FONT_COLOR))  
    		searchInput.setHintTextColor(attribs.get(Theme.PLACEHOLDER_FONT_COLOR));
		
		TextView label = (TextView) searchView.findViewById(R.id.searchLabel);
		ThemeManager.styleFont(label, Theme.SEARCH_FIELD_LABEL);
		
		TextView hint = (TextView) searchView.findViewById(R.id.searchHint);
		ThemeManager.styleFont(hint, Theme.SEARCH_FIELD_HINT);

		TextView alertMessage = (TextView) searchView.findViewById(R.id.ui_err_mesg);
		ThemeManager.styleFont(alertMessage, Theme.SEARCH_FIELD_ALERT);
		
		Icon infoIcon = (Icon) searchView.findViewById(R.id.ui_alertIcon);
		ThemeManager.setIcon(infoIcon, Theme.ALERT_ICON);
	}
	
	
	/**
	 * Draws a segmented control. The container gets a rounded 1 px outline, the first and last
	 * segments get backgrounds rounded on their outer side, and middle segments square ones. The
	 * segment that is the same object as selectedSegment gets the selected colours, all others the
	 * deselected ones. Views tagged div take the selected colour, and margins come from the
	 * control element.
	 */
	public static void styleSegmentedControl(View container, ArrayList<TextView> segments, 
			                                 View selectedSegment) {

		if(container == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(Theme.PLE_SEGMENTED_CONTROL);
		if(attribs == null)
			return;

		HashMap<String,Integer> segSelAttribs = null;
		HashMap<String,Integer> segDeselAttribs = null;		
		try	{
			segSelAttribs = theme.getElement(Theme.PLE_SEGMENTED_CONTROL, Theme.SELECTED_SEGMENT);
			segDeselAttribs = theme.getElement(Theme.PLE_SEGMENTED_CONTROL, Theme.DESELECTED_SEGMENT);			
		}
		catch(Exception e){
			Log.e(TAG,"Exception getting seg controls !!!! "+e.toString());
			return;
		}
		
		int radius = 0;
		if (attribs.containsKey(Theme.CORNER_RADIUS))
			radius = attribs.get(Theme.CORNER_RADIUS);
		
		// Opacity defaults to 100 percent and colours to 0 (transparent) when a segment
		// sub-element lacks them.
		int deSelectedOpacity = (segDeselAttribs.containsKey(Theme.OPACITY))?segDeselAttribs.get(Theme.OPACITY):100;
		
		int deSelectedBGColor = (segDeselAttribs.containsKey(Theme.COLOR))?segDeselAttribs.get(Theme.COLOR):0;
		
		int selectedBGColor = (segSelAttribs.containsKey(Theme.COLOR))?segSelAttribs.get(Theme.COLOR):0;
		int selectedOpacity = (segSelAttribs.containsKey(Theme.OPACITY))?segSelAttribs.get(Theme.OPACITY):100;
		
		GradientDrawable containerBGDrawable = new GradientDrawable();
		containerBGDrawable.setShape(GradientDrawable.RECTANGLE);
	    containerBGDrawable.setCornerRadii(new float[] {radius, radius, radius, radius, 
	    												radius, radius, radius, radius});
	    
	    // The container outline uses the selected colour, as do the div dividers below, so outline
	    // and dividers match the selected segment's fill.
	    containerBGDrawable.setStroke(1, selectedBGColor);
	    if (Build.VERSION.SDK_INT < 16)
	    	container.setBackgroundDrawable(containerBGDrawable);
	    else
	    	container.setBackground(containerBGDrawable);
	    
	    // Radii run top-left, top-right, bottom-right, bottom-left as x/y pairs, so leftRadii
	    // rounds only the left corners and rightRadii only the right ones; null for the middle
	    // skips setCornerRadii and leaves square corners.
	    float[] leftRadii = new float[] {radius, radius, 0, 0, 0, 0, radius, radius};
	    float[] rightRadii = new float[] {0, 0, radius, radius, radius, radius, 0, 0};
	    float[] midRadii = null;
	    
	    // The deselected drawables are built once and shared by every deselected segment in the
	    // same position; a selected segment gets a fresh drawable.
	    GradientDrawable leftDeSelSegBGDrawable = _getDrawable(leftRadii, deSelectedBGColor, deSelectedOpacity);
	    GradientDrawable rightDeSelSegBGDrawable = _getDrawable(rightRadii, deSelectedBGColor, deSelectedOpacity);
	    GradientDrawable midDeSelSegBGDrawable = _getDrawable(midRadii, deSelectedBGColor, deSelectedOpacity);
	    
	    int numSegs = segments.size();

	    float scale = MhcUser.getInstance().getDeviceDensity();
	    // Vertical padding is 10 scaled by the device density: at density 2.0 it is 20 px.
	    int padding = (int) (10*scale);
		for(int i=0; i<segments.size(); i++){
			
			TextView segment = segments.get(i);
			segment.setGravity(Gravity.CENTER);
			segment.setPadding(0, padding, 0, padding);
			// With a single segment the leftmost branch is reached first, so that segment is
			// rounded on the left only.
			if(segment == selectedSegment){//selected segment
				_applyFontAttributes(segment, segSelAttribs);
				if(i==0){//leftmost segment
					GradientDrawable seg = _getDrawable(leftRadii, selectedBGColor, selectedOpacity);
					segment.setBackgroundDrawable(seg);
				}
				else if(i == numSegs-1){//rightmost segment
					GradientDrawable seg = _getDrawable(rightRadii, selectedBGColor, selectedOpacity);
					segment.setBackgroundDrawable(seg);
				}
				else{//mid segment
					GradientDrawable seg = _getDrawable(midRadii, selectedBGColor, selectedOpacity);
					segment.setBackgroundDrawable(seg);
				}
				
			}
			else{//deselected segment
				_applyFontAttributes(segment, segDeselAttribs);
				
				if(i==0){//leftmost segment				
					segment.setBackgroundDrawable(leftDeSelSegBGDrawable);
				}
				else if(i == numSegs-1){//rightmost segment					
					segment.setBackgroundDrawable(rightDeSelSegBGDrawable);
				}
				else{//mid segment						
					segment.setBackgroundDrawable(midDeSelSegBGDrawable);
				}
				
			}
			
		}

		ArrayList<View> divs = getViewsByTag((ViewGroup) container, "div");
		for(int i=0;i<divs.size(); i++){
			View div = divs.get(i);
			div.setBackgroundColor(selectedBGColor);
		}
		
		// Margins are set on the params in place without setLayoutParams or requestLayout; all
		// four margin keys are required.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)container.getLayoutParams(); 
		if(params == null)
			return;
		
		params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN), 
				attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
	}
	
	
	/**
	 * Rectangle filled and outlined in one colour, with alpha from a 0–100 opacity: opacity 40
	 * gives (255*40)/100 = 102. A null radii array leaves the corners square.
	 */
	public static GradientDrawable _getDrawable(float[] cornerRadii, int bgColor, float opacity){
		GradientDrawable drawable = new GradientDrawable();
	    drawable.setShape(GradientDrawable.RECTANGLE);
	    if(cornerRadii != null)
	    	drawable.setCornerRadii(cornerRadii);
	    	
	    drawable.setColor(bgColor);
	    int aVal = (int) ((255 * opacity)/100);
	    drawable.setAlpha(aVal);	    	
	    drawable.setStroke(1, bgColor);
	    return drawable;
	}
	
	
	/**
	 * Scroll-area colour, required opacity, horizontal padding when both keys exist, and margins
	 * when all four exist and params are present; the params are cast to
	 * LinearLayout.LayoutParams.
	 */
	public static void styleScrollAreaBlock(View mainLayout) {
		
		if (mainLayout == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;		
		HashMap<String, Integer> attribs = theme.getElement(Theme.SCROLLAREA_BLOCK);
				
		if (attribs == null)
			return;
		
        if (attribs.containsKey(Theme.BGCOLOR))
        	mainLayout.setBackgroundColor(attribs.get(Theme.BGCOLOR));
        
	    int opacity = (attribs.get(Theme.OPACITY) * 255)/100;
	    if(mainLayout.getBackground() != null)
		    mainLayout.getBackground().setAlpha(opacity);
	    
	    if ( attribs.containsKey(Theme.LEFT_PADDING) && attribs.containsKey(Theme.RIGHT_PADDING) ) {
			int left = attribs.get(Theme.LEFT_PADDING);
			int right = attribs.get(Theme.RIGHT_PADDING);
			mainLayout.setPadding(left, mainLayout.getPaddingTop(), right, mainLayout.getPaddingBottom());
	    }

	    if ( hasMarginAttributes(attribs) ) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
			if(params!=null){
				params.setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN),
						attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
				mainLayout.setLayoutParams(params);
			}			
	    }

	}
	
	/**
	 * SelectionList *
	 */
	public static void styleSelectionListBlock(SelectionListLayoutElement selectionList, View view) {
		
		// Styles a selection list view: the block's padding, margins and shadow background, an
		// optional background image, the header and its title and body fonts and alignment, spacer
		// views sized from inter-item padding, divider colour, and the button group's padding,
		// margins and side alignment. Spacer and divider views are found by their tags anywhere
		// under view.
		if(view == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(Theme.SELECTION_LIST_BLOCK);
		if(attribs == null)
			return;
	
		styleShadowContainerWithAttr(view, attribs);
		
		//background image with the block's opacity
    	JSONObject json = theme.getRawElement(Theme.SELECTION_LIST_BLOCK);
		// Opacity in the raw JSON is a fraction, unlike the percentages elsewhere: "0.5" becomes
		// (int)(0.5*100) = 50, then 50*255/100 = 127; an empty value keeps 255.
		String opacityStr = Utils.parseJSON(json, "opacity", "");
		int alphaVal = 255;
    	if(!opacityStr.isEmpty())
    		alphaVal = (int) (Float.valueOf(opacityStr) * 100) * 255 / 100;
    	// The image URL and alpha are handed to the selection list, which draws the image itself.
    	if(json.has(Theme.BG_IMAGE)){
    		String url = Utils.parseJSON(json, Theme.BG_IMAGE, null);
    		selectionList.styleBackground(url, alphaVal);
    	}
		
		//header block
		View headerBlock = view.findViewById(R.id.headerBlockView);
		styleBlockWithPaddingAndMargin(headerBlock, Theme.SELECTION_LIST_BLOCK, Theme.HEADER);

		TextView title = (TextView)view.findViewById(R.id.titleTextView);
		styleFont(title, Theme.SELECTION_LIST_BLOCK, Theme.TITLE_TEXT);
		if(attribs.containsKey(Theme.TITLE_TEXT_ALIGNMENT))
	    	alignTextView(title, attribs.get(Theme.TITLE_TEXT_ALIGNMENT));
		
		TextView body = (TextView)view.findViewById(R.id.bodyTextView);
		styleFont(body, Theme.SELECTION_LIST_BLOCK, Theme.BODY_TEXT);
		if(attribs.containsKey(Theme.BODY_TEXT_ALIGNMENT))
			alignTextView(body, attribs.get(Theme.BODY_TEXT_ALIGNMENT));
		
		
		int interItemHorizontalPadding = 0, interItemVerticalPadding = 0;
		int headerVertPadding = 0;
		// Header spacers take the header sub-element's inter-item vertical padding; the item
		// spacers below use the block's own values.
		HashMap<String, Integer> attributes = theme.getElement(Theme.SELECTION_LIST_BLOCK, Theme.HEADER);
		if(attributes != null && attributes.containsKey(Theme.INTER_ITEM_VERT_PADDING))
		    headerVertPadding = attributes.get(Theme.INTER_ITEM_VERT_PADDING);
		
		// hdrVDiv spacers get fresh LinearLayout params of full width with the header padding as
		// height, replacing their existing params.
		ArrayList<View> vDivs = getViewsByTag((ViewGroup)view, "hdrVDiv");
		for(View v : vDivs){
			int width = LayoutParams.MATCH_PARENT;
			int height = headerVertPadding;
			v.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}

		if(attribs.containsKey(Theme.INTER_ITEM_HOR_PADDING))
	    	interItemHorizontalPadding = attribs.get(Theme.INTER_ITEM_HOR_PADDING);
	    // hDiv spacers separate columns with TableRow params whose width is the horizontal
	    // padding; a missing key gives 0-width spacers.
	    ArrayList<View> hDivs = getViewsByTag((ViewGroup)view, "hDiv");
	    for(View v : hDivs){
			int width = interItemHorizontalPadding;
			int height = LayoutParams.MATCH_PARENT;
			v.setLayoutParams(new TableRow.LayoutParams(width, height));
		}

		if(attribs.containsKey(Theme.INTER_ITEM_VERT_PADDING))
	    	interItemVerticalPadding = attribs.get(Theme.INTER_ITEM_VERT_PADDING);		
	    // vDiv spacers separate rows with the vertical padding as height.
	    ArrayList<View> vDivs2 = getViewsByTag((ViewGroup)view, "vDiv");
	    for(View v : vDivs2){
			int width = LayoutParams.MATCH_PARENT;
			int height = interItemVerticalPadding;
			v.setLayoutParams(new TableRow.LayoutParams(width, height));
		}
		

		if(attribs.containsKey(Theme.DIVIDER_COLOR)){
			int color = attribs.get(Theme.DIVIDER_COLOR);
			ArrayList<View> dividers = getViewsByTag((ViewGroup)view, "divider");
			for(View v: dividers){
				v.setBackgroundColor(color);
			}
		}
		
		//button group block
		View buttonGroup = view.findViewById(R.id.buttonGroupView);
		styleBlockWithPaddingAndMargin(buttonGroup, Theme.SELECTION_LIST_BLOCK, Theme.BUTTON_GROUP);

		attributes = theme.getElement(Theme.SELECTION_LIST_BLOCK, Theme.BUTTON_GROUP);
		// Alignment pins the button group to the parent's right or left edge through
		// RelativeLayout rules, so the group must have RelativeLayout params; any other alignment
		// value adds no rule.
		if(attributes != null && attributes.containsKey(Theme.ALIGNMENT)){
			
			View buttonGroupWrapper = view.findViewById(R.id.buttonGroupView);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonGroupWrapper.getLayoutParams();
			if(attributes.get(Theme.ALIGNMENT) == Theme.RIGHT_ALIGNMENT)
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			else if(attributes.get(Theme.ALIGNMENT) == Theme.LEFT_ALIGNMENT)
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			
			buttonGroupWrapper.setLayoutParams(params);
		}		
		
	}
	
	/**
	 * Sizes the spacer views in the filter items table for chip display, and for every display
	 * type sets the gap between filters and list as the table's bottom padding. The chip and
	 * filters-to-list padding keys are read without presence checks.
	 */
	public static void styleFiltersGroup(View view, String displayType) {
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(Theme.FILTERED_LIST_BLOCK);
		if(attribs == null)
			return;
		
		if(displayType.equals(FilteredListLayoutElement.FILTER_DISPLAY_CHIP)){
			TableLayout table = (TableLayout) view.findViewById(R.id.itemsTableView);
			int iCPadding = attribs.get(Theme.INTER_CHIP_HORIZONTAL_PADDING);
			// Tagged spacers: hDiv width is the horizontal chip gap, vDiv height the vertical one.
			ArrayList<View> hDivs = getViewsByTag(table, "hDiv");
		    for(View v : hDivs){
				int width = iCPadding;
				int height = LayoutParams.MATCH_PARENT;
				v.setLayoutParams(new TableRow.LayoutParams(width, height));
			}

			iCPadding = attribs.get(Theme.INTER_CHIP_VERTICAL_PADDING);
			ArrayList<View> vDivs = getViewsByTag(table, "vDiv");
		    for(View v : vDivs){
				int width = LayoutParams.MATCH_PARENT;
				int height = iCPadding;
				v.setLayoutParams(new TableRow.LayoutParams(width, height));
			}
		}
		
		int filtersToListPadding = attribs.get(Theme.FILTERS_TO_LIST_PADDING);
		View itemsTable = view.findViewById(R.id.itemsTableView);
		itemsTable.setPadding(itemsTable.getPaddingLeft(), itemsTable.getPaddingTop(), 
				itemsTable.getPaddingRight(), filtersToListPadding);
	}
	
	public static void styleSelectionItemBlock(PageLayoutElementTile tileElement, boolean isMultiColumn) {
		
		// Selection items are styled as page layout tiles from the selection item block element.
		String elementName = Theme.SELECTION_ITEM_BLOCK;

		stylePageLayoutElementTile(tileElement, isMultiColumn, elementName);
	}
	
	
	/**
	 * Styles a filter tile from its element: label alignment and padding, the tile's background
	 * colour, border, opacity, radius and image URL from the raw JSON, highlighted overrides when
	 * the tile is selected, the label font, and finally the shadow container and background image.
	 */
	public static void styleFilterTile(PageLayoutElementTile tileElement, String elementName){
		if(tileElement == null)
			return;
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(elementName);
		if(attribs == null)
			return;
		
		JSONObject json = theme.getRawElement(elementName);
		
		//now for the label
		View tileFrame = tileElement.tileFrame;
		
		TextView labelView = (TextView) tileFrame.findViewById(R.id.textLabelView);
		
		if(attribs.containsKey(Theme.LINE1_TEXT_ALIGNMENT))
	    	alignTextView(labelView, attribs.get(Theme.LINE1_TEXT_ALIGNMENT));
		
		// Padding placement depends on the tile kind: a chip with a shadow pads the image-and-text
		// container with raw JSON values defaulting to 10, a plain chip pads the label
		// horizontally only, and other tiles pad the label on all sides.
		boolean isChip = elementName.equals(Theme.FILTER_CHIP_BLOCK);
		if(hasPaddingAttributes(attribs)){
			JSONObject rawAttributes = theme.getRawElement(elementName);
	    	int left = Utils.parseJSONGetInt(rawAttributes, Theme.LEFT_PADDING, 10);
	    	int top = Utils.parseJSONGetInt(rawAttributes, Theme.TOP_PADDING, 10);
	    	int right = Utils.parseJSONGetInt(rawAttributes, Theme.RIGHT_PADDING, 10);
	    	int bottom = Utils.parseJSONGetInt(rawAttributes, Theme.BOTTOM_PADDING, 10);
	    	
	    	if(isChip && tileElement.hasShadow(elementName)){
	    		View field = tileFrame.findViewById(R.id.imageAndTextTile);
	    		if(field != null)
	    			field.setPadding(left, top, right, bottom);
	    	}
	    	else if(isChip){
				labelView.setPadding(attribs.get(Theme.LEFT_PADDING), 0, 
					attribs.get(Theme.RIGHT_PADDING), 0);
	    	}
	    	else if(!isChip)
	    		labelView.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING), 
	    				attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
		}
		
		// An empty backgroundColor yields transparent and an unparsable one white; the border
		// colour follows the same pattern with transparent in both cases.
		String bgColor = Utils.parseJSON(json, "backgroundColor", "#FFFFFF");
    	tileElement.setBgColor(!bgColor.isEmpty() ? getColor(bgColor, Color.WHITE) : Color.TRANSPARENT);
    	
		String borderColorStr = Utils.parseJSON(json, "borderColor", "");
		tileElement.setBorderColor(!borderColorStr.isEmpty() ? getColor(borderColorStr, Color.TRANSPARENT) : Color.TRANSPARENT);
		
		String opacityStr = Utils.parseJSON(json, "opacity", "");
    	// Opacity here is a fraction turned into a percentage for the tile: "0.5" gives 50, and an
    	// empty value gives 100.
    	tileElement.setOpacity(!opacityStr.isEmpty() ? (int) (100 * Float.valueOf(opacityStr) ) : 100);
    	
    	tileElement.setCornerRadius(Utils.parseJSONGetInt(json, "cornerRadius", 0));
    	tileElement.setBgImageURL(Utils.parseJSON(json, "backgroundImage", ""));
    	
    	
    	HashMap<String,Integer> fontAttribs = theme.getElementAttrs(new String[] {elementName, Theme.LINE1_TEXT});
    	// A selected tile switches to the highlighted sub-element for the shadow container, the
    	// font and the tile properties.
    	if(tileElement.isSelected()){
    		attribs = theme.getElement(elementName, Theme.HIGHLIGHTED);
    		fontAttribs = theme.getElementAttrs(new String[] {elementName, Theme.HIGHLIGHTED, Theme.LINE1_TEXT});
    		try{
    			// Without a highlighted JSON object the exception is swallowed and the tile
    			// properties below are read again from the base element.
    			json = json.getJSONObject(Theme.HIGHLIGHTED);
    		}
    		catch(Exception e){
    			
    		}

	    	bgColor = Utils.parseJSON(json, "backgroundColor", "#FFFFFF");
	    	tileElement.setBgColor(!bgColor.isEmpty() ? getColor(bgColor, Color.WHITE) : Color.TRANSPARENT);
	    	
			borderColorStr = Utils.parseJSON(json, "borderColor", "");
			tileElement.setBorderColor(!borderColorStr.isEmpty() ? getColor(borderColorStr, Color.TRANSPARENT) : Color.TRANSPARENT);
			
			opacityStr = Utils.parseJSON(json, "opacity", "");
	    	tileElement.setOpacity(!opacityStr.isEmpty() ? (int) (100 * Float.valueOf(opacityStr) ) : 100);
	    	
	    	tileElement.setCornerRadius(Utils.parseJSONGetInt(json, "cornerRadius", 0));
	    	tileElement.setBgImageURL(Utils.parseJSON(json, "backgroundImage", ""));
	    }

		_applyFontAttributes(labelView, fontAttribs);
		
    	// The frame's own padding is cleared; spacing comes from the padding set above.
    	tileFrame.setPadding(0, 0, 0, 0);
    	
    	View imageAndTextTile = tileFrame.findViewById(R.id.imageAndTextTile);
    	// The shadow background goes on the image-and-text container inside the frame, whereas
    	// stylePageLayoutElementTile styles the frame itself.
    	makeShadowContainer(imageAndTextTile, attribs);
    	
    	// Runs last, after setBgImageURL, so the tile uses the URL chosen for its current
    	// selection state.
    	tileElement.setBackgroundImage();
	}
	
	
	public static void styleFilter(PageLayoutElementTile tileElement) {
		
		// Tiles that are SegmentPageLayoutElementTile instances use the segment element, others
		// the chip element; after the shared styling, chips get the chip-to-label spacer height
		// and segments a centred label.
		String elementName = Theme.FILTER_CHIP_BLOCK;
		boolean isSaved = true;
		if (tileElement instanceof SegmentPageLayoutElementTile){
			elementName = Theme.FILTER_SEG_BLOCK;
			isSaved = false;
		}
		
		//let's do all the stuff in styleFilterTile()
		styleFilterTile(tileElement, elementName);
		
		Theme theme = MhcUser.getInstance().theme;
		if (isSaved){
			HashMap<String,Integer> attribs = theme.getElement(Theme.FILTERED_LIST_BLOCK);
			// CHIP_IMG_LABEL_PADDING is treated as dp and converted to pixels for the spacer
			// height; the key must exist in the filtered list element, and the height is set on
			// the spacer's existing params.
			int chipLabelPadding = attribs.get(Theme.CHIP_IMG_LABEL_PADDING);
			int height = (int) UIHelper.convertDpToPixel(chipLabelPadding, tileElement.getContext());
			View hidden = tileElement.findViewById(R.id.chipToLabelHt);
			hidden.getLayoutParams().height = height;
		}
		else{ //for segment: center the label, only horizontally if a bg image is set
			// Without a background image the label is centred both ways; with one it is centred
			// horizontally only.
			if(tileElement.getBgImageURL() == null || tileElement.getBgImageURL().isEmpty()){
				TextView labelView = (TextView) tileElement.findViewById(R.id.textLabelView);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				flp.gravity = Gravity.CENTER;
				labelView.setLayoutParams(flp);//center align
			}
			else{
				TextView labelView = (TextView) tileElement.findViewById(R.id.textLabelView);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				flp.gravity = Gravity.CENTER_HORIZONTAL;
				labelView.setLayoutParams(flp);//center align horizontally
			}
		}
	}
	
	
	/**
	 * Same tile styling as styleFilterTile for general page layout tiles, with label padding on
	 * all four sides when present and the shadow background on the tile frame.
	 */
	public static void stylePageLayoutElementTile(PageLayoutElementTile tileElement, boolean isMultiColumn, String elementName) {

		if(tileElement == null)
			return;
		
		Theme theme = MhcUser.getInstance().theme;
		HashMap<String,Integer> attribs = theme.getElement(elementName);
		if(attribs == null)
			return;
		
		JSONObject json = theme.getRawElement(elementName);

		//now for the label
		View tileFrame = tileElement.tileFrame;
		TextView labelView = (TextView) tileFrame.findViewById(R.id.tile_centerLabel);
		// Multi-column tiles use the list item label and single-column tiles the text label, so
		// one of these two lookups replaces the centre label found first.
		if(isMultiColumn)
			labelView = (TextView) tileFrame.findViewById(R.id.listItemLabelView);
		
		if(!isMultiColumn)
			labelView = (TextView) tileFrame.findViewById(R.id.textLabelView);

		if(attribs.containsKey(Theme.LINE1_TEXT_ALIGNMENT))
	    	alignTextView(labelView, attribs.get(Theme.LINE1_TEXT_ALIGNMENT));
		
		if(hasPaddingAttributes(attribs)){
			labelView.setPadding(attribs.get(Theme.LEFT_PADDING), attribs.get(Theme.TOP_PADDING), 
    				attribs.get(Theme.RIGHT_PADDING), attribs.get(Theme.BOTTOM_PADDING));
		}
		
		String bgColor = Utils.parseJSON(json, "backgroundColor", "#FFFFFF");
    	tileElement.setBgColor(!bgColor.isEmpty() ? getColor(bgColor, Color.WHITE) : Color.TRANSPARENT);
    	
		String borderColorStr = Utils.parseJSON(json, "borderColor", "");
		tileElement.setBorderColor(!borderColorStr.isEmpty() ? getColor(borderColorStr, Color.TRANSPARENT) : Color.TRANSPARENT);
		
		String opacityStr = Utils.parseJSON(json, "opacity", "");
    	tileElement.setOpacity(!opacityStr.isEmpty() ? (int) (100 * Float.valueOf(opacityStr) ) : 100);
    	
    	tileElement.setCornerRadius(Utils.parseJSONGetInt(json, "cornerRadius", 0));
    	tileElement.setBgImageURL(Utils.parseJSON(json, "backgroundImage", ""));

    	
    	HashMap<String,Integer> fontAttribs = theme.getElementAttrs(new String[] {elementName, Theme.LINE1_TEXT});
    	if(tileElement.isSelected()){
    		attribs = theme.getElement(elementName, Theme.HIGHLIGHTED);
    		fontAttribs = theme.getElementAttrs(new String[] {elementName, Theme.HIGHLIGHTED, Theme.LINE1_TEXT});
    		try{
    			json = json.getJSONObject(Theme.HIGHLIGHTED);
    		}
    		catch(Exception e){
    			
    		}
    		    		
	    	bgColor = Utils.parseJSON(json, "backgroundColor", "#FFFFFF");
	    	tileElement.setBgColor(!bgColor.isEmpty() ? getColor(bgColor, Color.WHITE) : Color.TRANSPARENT);
	    	
			borderColorStr = Utils.parseJSON(json, "borderColor", "");
			tileElement.setBorderColor(!borderColorStr.isEmpty() ? getColor(borderColorStr, Color.TRANSPARENT) : Color.TRANSPARENT);
			
			opacityStr = Utils.parseJSON(json, "opacity", "");
	    	tileElement.setOpacity(!opacityStr.isEmpty() ? (int) (100 * Float.valueOf(opacityStr) ) : 100);
	    	
	    	tileElement.setCornerRadius(Utils.parseJSONGetInt(json, "cornerRadius", 0));
	    	tileElement.setBgImageURL(Utils.parseJSON(json, "backgroundImage", ""));
	    }

		_applyFontAttributes(labelView, fontAttribs);	

		tileFrame.setPadding(0, 0, 0, 0);
    	
    	// attribs may be the highlighted sub-element here; makeShadowContainer returns without
    	// change when it is null or empty.
    	makeShadowContainer(tileFrame, attribs);
    	
    	tileElement.setBackgroundImage();
	}
	
	/**
	 * Depth-first search below root for views whose tag equals tag; groups are both searched and
	 * tested, so a matching group follows its matching descendants in the list. root itself is not
	 * tested.
	 */
	private static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        ArrayList<View> views = new ArrayList<>();
        for(int i = 0; i < root.getChildCount(); i++){
            View child = root.getChildAt(i);
            if(child instanceof ViewGroup)
                views.addAll(getViewsByTag((ViewGroup)child, tag));
            
            final Object tagObj = child.getTag();
            if(tagObj != null && tagObj.equals(tag))
                views.add(child);
        }
        return views;
	}
	
	/**
	 * LEFT and RIGHT alignment keep vertical centring; any other value, including an unknown one,
	 * centres both ways.
	 */
	public static void alignTextView(TextView textView, int alignment) {
		if(alignment == Theme.LEFT_ALIGNMENT)
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		else if(alignment == Theme.RIGHT_ALIGNMENT)
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		else
			textView.setGravity(Gravity.CENTER);
	}
	
	
	/**
	 * Returns -1 for a missing element or attribute, unlike getElementAttribute's 0; as a colour,
	 * -1 is opaque white.
	 */
	public static int getFontAttribute(String blockCode, String attribCode) {
		
		Theme theme =  MhcUser.getInstance().theme;	
		HashMap<String,Integer> blockAttr = theme.getElement(blockCode);		
		
		if (blockAttr == null || blockAttr.isEmpty() || !blockAttr.containsKey(attribCode))
			return -1;
		
		return blockAttr.get(attribCode);
	}
	
	
	/**
	 * Colours the toolbar from the top nav bar element, then finds the child TextView whose text
	 * equals the toolbar title and applies the header title font to it. The search stops at the
	 * first match, and nothing is styled when no child TextView shows the title text.
	 */
	public static void styleToolBar(Toolbar toolBar) {
		if (toolBar == null)
			return;

		Theme theme = MhcUser.getInstance().theme;
		HashMap<String, Integer> attribs = theme.getElement(Theme.TOP_NAV_BAR);
		if (attribs == null)
			return;

		if (attribs.containsKey(Theme.BGCOLOR))
			toolBar.setBackgroundDrawable(new ColorDrawable(attribs.get(Theme.BGCOLOR)));

		attribs = theme.getElement(Theme.TOP_NAV_BAR, Theme.HEADER_TITLE);
		if (attribs == null || attribs.isEmpty())
			return;

		for (int i = 0; i < toolBar.getChildCount(); i++) {
			View view = toolBar.getChildAt(i);
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				if (textView.getText().equals(toolBar.getTitle())) {
					ThemeManager.styleFont(textView, Theme.TOP_NAV_BAR, Theme.HEADER_TITLE);
					break;
				}
			}
        }

	}

/**** ************* FEED, CHAT, SEARCH-FILTER, TABS AND BOTTOM NAVIGATION ************************ */

	/* Attributes of an element, or of its sub-element when one is given */
	private static HashMap<String, Integer> _getAttrs(String elementName, String subElementName) {
		Theme theme = MhcUser.getInstance().theme;
		if (subElementName != null && !subElementName.isEmpty())
			return theme.getElement(elementName, subElementName);
		return theme.getElement(elementName);
	}

	/* 0 (missing) and the unset default of Theme colours (0x0106000d) mean "no colour" */
	private static boolean _isColorSet(Integer color) {
		return color != null && color != 0 && color != android.R.color.transparent;
	}

	/**
	 * A colour of the theme, or -1 (white) when the theme does not set it.
	 */
	public static int getColorForTheme(String elementName, String subElementName, String attribName) {
		int color = getElementAttribute(elementName, subElementName, attribName);
		return _isColorSet(color) ? color : -1;
	}

	/**
	 * attribName defaults to the background colour; an unset colour leaves the view as it is.
	 */
	public static void setBackgroundColor(View view, String elementName, String subElementName, String attribName) {
		// An element whose colour is 0 or missing leaves the current background, so a transparent
		// background cannot be set through this method.
		int color = getElementAttribute(elementName, subElementName, attribName == null ? Theme.BGCOLOR : attribName);
		if (view != null && _isColorSet(color))
			view.setBackgroundColor(color);
	}

	/**
	 * SRC_IN keeps the image's alpha shape and paints it in the themed colour, giving a flat tint;
	 * an unset colour leaves any existing filter.
	 */
	public static void setImageForegroundColor(ImageView imageView, String elementName, String subElementName, String attribName) {
		int color = getElementAttribute(elementName, subElementName, attribName);
		if (imageView != null && _isColorSet(color))
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public static void styleFont(TextView label, ArrayList<String> themePath) {
		// themePath names nested elements from the outermost down; the map the theme returns for
		// it goes through the usual font rules, which ignore a null map.
		_applyFontAttributes(label, MhcUser.getInstance().theme.getElement(themePath));
	}

	/* padding, margins and background colour of a block */
	private static void _styleBlock(View view, String elementName, String subElementName) {
		// Padding and margins need their complete key sets and the colour is applied only when
		// set, so a block can be styled partially.
		styleBlockWithPaddingAndMargin(view, elementName, subElementName);
		setBackgroundColor(view, elementName, subElementName, Theme.BGCOLOR);
	}

	public static void styleLayoutElementContainer(View view, String elementName) {
		// The container and search-view wrappers style a block from the element alone, with no
		// sub-element.
		_styleBlock(view, elementName, null);
	}

	public static void styleSearchViewContainer(View view, String elementName) {
		_styleBlock(view, elementName, null);
	}

	public static void applyMarginsToView(View view, String elementName) {
		// Margins only, and only when all four keys exist and the params support margins;
		// instanceof is false for missing params.
		HashMap<String,Integer> attribs = MhcUser.getInstance().theme.getElement(elementName);
		if (view == null || !hasMarginAttributes(attribs) || !(view.getLayoutParams() instanceof MarginLayoutParams))
			return;
		((MarginLayoutParams) view.getLayoutParams()).setMargins(attribs.get(Theme.LEFT_MARGIN), attribs.get(Theme.TOP_MARGIN),
				attribs.get(Theme.RIGHT_MARGIN), attribs.get(Theme.BOTTOM_MARGIN));
		view.requestLayout();
	}

	/**
	 * Colours and font of a span; the spannable is changed in place and returned.
	 */
	public static SpannableString styleSpannableString(Context context, SpannableString s, int start, int end, String elementName, String subElementName) {
		HashMap<String,Integer> attribs = _getAttrs(elementName, subElementName);
		if (attribs == null || attribs.isEmpty())
			return s;
		// EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the range out of the
		// styling.
		int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
		if (attribs.containsKey(Theme.FONT_COLOR))
			s.setSpan(new ForegroundColorSpan(attribs.get(Theme.FONT_COLOR)), start, end, flags);
		// AbsoluteSizeSpan with dip true treats FONT_SIZE as dp, matching the COMPLEX_UNIT_DIP
		// sizes used for views.
		if (attribs.containsKey(Theme.FONT_SIZE))
			s.setSpan(new AbsoluteSizeSpan(attribs.get(Theme.FONT_SIZE), true), start, end, flags);
		// Bold and italic are decided separately here, unlike _applyFontAttributes: weight
		// BOLD_VAL with a missing style still gives bold. Example on an older device: bold weight
		// and italic style give a BOLD_ITALIC StyleSpan.
		boolean isBold = attribs.containsKey(Theme.FONT_WEIGHT) && attribs.get(Theme.FONT_WEIGHT) == Theme.BOLD_VAL;
		boolean isItalic = attribs.containsKey(Theme.FONT_STYLE) && attribs.get(Theme.FONT_STYLE) == Theme.ITALIC_VAL;
		// a typeface span needs API 28; older devices get only the bold/italic style
		if (attribs.containsKey(Theme.FONT_FAMILY) && Build.VERSION.SDK_INT >= 28)
			s.setSpan(new TypefaceSpan(FontManager.getTypeface(context, attribs.get(Theme.FONT_FAMILY), isBold, isItalic)), start, end, flags);
		else if (isBold || isItalic)
			s.setSpan(new StyleSpan(isBold && isItalic ? Typeface.BOLD_ITALIC : (isBold ? Typeface.BOLD : Typeface.ITALIC)), start, end, flags);
		return s;
	}

	public static SpannableString styleSpannableString(Context context, SpannableString s, String elementName, String subElementName) {
		// Styles the whole string, from 0 to its length.
		return styleSpannableString(context, s, 0, s.length(), elementName, subElementName);
	}

	public static void styleBadge(BadgeDrawable badge, String elementName, String subElementName) {
		// Background and text colours are each applied only when set, so the badge keeps its
		// default for a colour the theme leaves out.
		int color = getElementAttribute(elementName, subElementName, Theme.BGCOLOR);
		if (_isColorSet(color))
			badge.setBackgroundColor(color);
		color = getElementAttribute(elementName, subElementName, Theme.FONT_COLOR);
		if (_isColorSet(color))
			badge.setBadgeTextColor(color);
	}

	public static void styleChatBubble(Context context, GradientDrawable bubble, String elementName, String subElementName) {
		HashMap<String,Integer> attribs = _getAttrs(elementName, subElementName);
		if (bubble == null || attribs == null || attribs.isEmpty())
			return;
		// The border is 1 dp converted to pixels; CORNER_RADIUS is read without a presence check
		// and used as pixels only when above 0.
		if (_isColorSet(attribs.get(Theme.BGCOLOR)))
			bubble.setColor(attribs.get(Theme.BGCOLOR));
		if (_isColorSet(attribs.get(Theme.BORDER_COLOR)))
			bubble.setStroke((int) UIHelper.convertDpToPixel(1, context), attribs.get(Theme.BORDER_COLOR));
		if (attribs.get(Theme.CORNER_RADIUS) > 0)
			bubble.setCornerRadius(attribs.get(Theme.CORNER_RADIUS));
	}

	/**
	 * The container gets the field's box (background, border), the input its font and hint colour.
	 */
	public static void styleInputFieldContainer(View container, EditText inputField, String blockCode, boolean hasAlert) {
		HashMap<String,Integer> blockAttr = MhcUser.getInstance().theme.getElement(blockCode);
		if (container == null || inputField == null || blockAttr == null)
			return;
		// hasAlert picks the alert border colour as in styleInputField; no padding is applied to
		// either view.
		_setViewBackground(container, blockAttr, hasAlert);
		_applyFontAttributes(inputField, blockAttr);
		if (blockAttr.containsKey(Theme.PLACEHOLDER_FONT_COLOR))
			inputField.setHintTextColor(blockAttr.get(Theme.PLACEHOLDER_FONT_COLOR));
	}

	public static void styleTextInputLayout(TextInputLayout layout, String elementName, String subElementName) {
		HashMap<String,Integer> attribs = _getAttrs(elementName, subElementName);
		if (layout == null || attribs == null || attribs.isEmpty())
			return;
		// Box background and stroke colours are set only when non-zero; the hint colour becomes a
		// single-colour ColorStateList for every state, and the font goes to the inner EditText,
		// which _applyFontAttributes skips when null.
		if (_isColorSet(attribs.get(Theme.BGCOLOR)))
			layout.setBoxBackgroundColor(attribs.get(Theme.BGCOLOR));
		if (_isColorSet(attribs.get(Theme.BORDER_COLOR)))
			layout.setBoxStrokeColor(attribs.get(Theme.BORDER_COLOR));
		if (attribs.containsKey(Theme.PLACEHOLDER_FONT_COLOR))
			layout.setDefaultHintTextColor(ColorStateList.valueOf(attribs.get(Theme.PLACEHOLDER_FONT_COLOR)));
		_applyFontAttributes(layout.getEditText(), attribs);
	}

	/* query text of a platform SearchView, from the search field theme */
	public static void styleSearchView(android.widget.SearchView searchView) {
		HashMap<String,Integer> attribs = MhcUser.getInstance().theme.getElement(Theme.SEARCH_FIELD);
		if (searchView == null || attribs == null)
			return;
		// The platform SearchView's query field has no public id, so it is looked up by the
		// resource name android:id/search_src_text at run time.
		TextView query = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
		_applyFontAttributes(query, attribs);
		if (query != null && attribs.containsKey(Theme.PLACEHOLDER_FONT_COLOR))
			query.setHintTextColor(attribs.get(Theme.PLACEHOLDER_FONT_COLOR));
	}

	/* top bar of a full screen dialog: background and title */
	public static void styleModalToolBar(View toolBar) {
		if (toolBar == null)
			return;
		// Background from the modal top nav bar element, and title font from its header title
		// sub-element on the child titleView.
		setBackgroundColor(toolBar, Theme.MODAL_TOP_NAV_BAR, null, Theme.BGCOLOR);
		styleFont((TextView) toolBar.findViewById(R.id.titleView), Theme.MODAL_TOP_NAV_BAR, Theme.HEADER_TITLE);
	}

	/* primary button colours */
	public static void styleFloatingActionButton(FloatingActionButton fab) {
		// Background tint and icon tint come from the primary button's background and font
		// colours, each applied only when set.
		int color = getElementAttribute(Theme.PRIMARY_BUTTON, null, Theme.BGCOLOR);
		if (fab != null && _isColorSet(color))
			fab.setBackgroundTintList(ColorStateList.valueOf(color));
		color = getElementAttribute(Theme.PRIMARY_BUTTON, null, Theme.FONT_COLOR);
		if (fab != null && _isColorSet(color))
			fab.setImageTintList(ColorStateList.valueOf(color));
	}

	/* theme element of a TabsLayoutElement tab style; unknown styles use the lines theme */
	private static String _getTabsThemeName(String tabStyle) {
		if (TabsLayoutElement.TAB_STYLE_SEGMENTS.equals(tabStyle))
			return Theme.SEG_TABS;
		return TabsLayoutElement.TAB_STYLE_BUTTONS.equals(tabStyle) ? Theme.BUTTON_TABS : Theme.LINE_TABS;
	}

	public static void styleTabControlGroupOuterContainer(View view, String tabStyle, Drawable backgroundImage) {
		if (view == null)
			return;
		// A non-null background image is set after the themed colour and replaces it; padding and
		// margins from _styleBlock remain.
		_styleBlock(view, _getTabsThemeName(tabStyle), Theme.TAB_CONTROL_GROUP_OUTER);
		if (backgroundImage != null)
			view.setBackground(backgroundImage);
	}

	public static void styleTabControlGroup(View view, String tabStyle) {
		// Inner group of tab controls, styled from the tab-control-group sub-element of the tab
		// style's element.
		_styleBlock(view, _getTabsThemeName(tabStyle), Theme.TAB_CONTROL_GROUP);
	}

	/* the panel showing the selected tab's page uses the tab style's own block */
	public static void styleTabPanel(View view, String tabStyle) {
		_styleBlock(view, _getTabsThemeName(tabStyle), null);
	}

}
