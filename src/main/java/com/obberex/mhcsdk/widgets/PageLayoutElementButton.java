/*
 * Text view styled as a button with three looks, normal, touched and disabled, each made of a
 * rounded-rectangle background and a font attribute map. init builds the three drawables and maps
 * from the current field values, then installs a touch listener that switches to TOUCHED on press
 * and back to NORMAL on release or cancel. disable and enable switch between DISABLED and NORMAL.
 * Every state change ends in _displayState, which applies the map and background of the current
 * state. The set...Attributes methods and setRadius only store fields, so their values reach the
 * screen only when init runs again after them.
 */
package com.obberex.mhcsdk.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;

import java.util.HashMap;

@SuppressLint("AppCompatCustomView")
public class PageLayoutElementButton extends TextView {

    private static final String TAG = "PageLayoutElementButton";

    /**
     * The current look; touch, disable and enable change it, and _displayState reads it.
     */
    public enum ButtonState {
        NORMAL,
        TOUCHED,
        DISABLED
    }

    int bgColor;
    int borderColor;
    /**
     * getDrawable reads this as a percentage (0-100); at its default of 0 the normal background is
     * fully transparent.
     */
    int opacity;

    int touchedBgColor;
    int touchedBorderColor;
    int touchedOpacity;

    /**
     * Passed to GradientDrawable.setCornerRadius; 0 gives square corners.
     */
    int radius;

    int disabledBgColor;
    int disabledBorderColor;
    int disabledOpacity;

    int fontFamily;
    int fontColor;
    int fontSize;
    int fontWeight;
    int fontStyle;

    int touchedFontFamily;
    int touchedFontColor;
    int touchedFontSize;
    int touchedFontWeight;
    int touchedFontStyle;

    int disabledFontFamily;
    int disabledFontColor;
    int disabledFontSize;
    int disabledFontWeight;
    int disabledFontStyle;

    boolean isSelected = false;

    /**
     * Built on each init call; later changes to the color fields do not alter these objects.
     */
    GradientDrawable normalBg;
    GradientDrawable touchedBg;
    GradientDrawable disabledBg;

    ButtonState state = ButtonState.NORMAL;

    /**
     * Keyed by the Theme font constants and handed to ThemeManager._applyFontAttributes by
     * _displayState.
     */
    HashMap<String,Integer> disabledFont = new HashMap<>();
    HashMap<String,Integer> normalFont = new HashMap<>();
    HashMap<String,Integer> touchedFont = new HashMap<>();

    /**
     * Every constructor runs init while all style fields are still 0, so the first drawables and
     * fonts are built from zero colors, sizes and opacity.
     */
    public PageLayoutElementButton(Context context) {
        super(context);
        radius = 0;
        this.bgColor = 0;
        this.init();
    }

    public PageLayoutElementButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 0;
        this.bgColor = 0;
        this.init();
    }

    public PageLayoutElementButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        radius = 0;
        this.bgColor = 0;
        this.init();
    }


    /**
     * Public, so it can run again after the setters. Each call rebuilds the drawables, overwrites
     * the map entries and installs a new touch listener in place of the old one.
     */
    public void init() {

        this.normalBg = this.getDrawable(ButtonState.NORMAL);
        this.disabledBg = this.getDrawable(ButtonState.DISABLED);
        this.touchedBg = this.getDrawable(ButtonState.TOUCHED);

        // The maps hold copies of the int values, so later setter calls leave them unchanged until
        // init runs again.
        this.touchedFont.put(Theme.FONT_COLOR,this.touchedFontColor);
        this.touchedFont.put(Theme.FONT_FAMILY,this.touchedFontFamily);
        this.touchedFont.put(Theme.FONT_SIZE,this.touchedFontSize);
        this.touchedFont.put(Theme.FONT_STYLE,this.touchedFontStyle);
        this.touchedFont.put(Theme.FONT_WEIGHT,this.touchedFontWeight);

        this.disabledFont.put(Theme.FONT_COLOR,this.disabledFontColor);
        this.disabledFont.put(Theme.FONT_FAMILY,this.disabledFontFamily);
        this.disabledFont.put(Theme.FONT_SIZE,this.disabledFontSize);
        this.disabledFont.put(Theme.FONT_STYLE,this.disabledFontStyle);
        this.disabledFont.put(Theme.FONT_WEIGHT,this.disabledFontWeight);

        this.normalFont.put(Theme.FONT_COLOR,this.fontColor);
        this.normalFont.put(Theme.FONT_FAMILY,this.fontFamily);
        this.normalFont.put(Theme.FONT_SIZE,this.fontSize);
        this.normalFont.put(Theme.FONT_STYLE,this.fontStyle);
        this.normalFont.put(Theme.FONT_WEIGHT,this.fontWeight);

        setFocusable(true);
        this.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener is set on this button, so v is this button; the cast lets the
                // anonymous class call touch.
                PageLayoutElementButton _that = (PageLayoutElementButton)v;
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        _that.touch(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        _that.touch(false);
                        break;
                    }

                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so click handling on the view still
                // works. ACTION_CANCEL is handled like ACTION_UP, so an intercepted touch returns
                // to the NORMAL look.
                return false;
            }
        });

        // Applies the look of the current state at once: NORMAL after construction, or whatever
        // state was set before a repeated init.
        _displayState();
        // A button built with only a context starts with empty text, so the description is set
        // only when text came from XML attributes or init runs again after setText; for example,
        // "Save" gives "Save Button".
        if (!this.getText().toString().isEmpty()) {
            this.setContentDescription(this.getText() + " Button");
        }
    }

    private GradientDrawable getDrawable(ButtonState aState) {

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Uses radius as it is at this moment, so setRadius must come before init to change the
        // corners.
        gradientDrawable.setCornerRadius(radius);

        if (aState.equals(ButtonState.NORMAL)) {
            gradientDrawable.setColor(bgColor);
            // The border is one pixel wide in every state.
            gradientDrawable.setStroke(1, borderColor);
            // Converts a whole-number percent to alpha with integer division: 50 gives 50*255/100
            // = 127 with the fraction dropped, 100 gives 255, and 0 gives full transparency.
            gradientDrawable.setAlpha(((opacity * 255)/100));
        } else if (aState.equals(ButtonState.DISABLED)) {
            gradientDrawable.setColor(disabledBgColor);
            gradientDrawable.setStroke(1, disabledBorderColor);
            gradientDrawable.setAlpha(((disabledOpacity * 255)/100));
        } else if (aState.equals(ButtonState.TOUCHED)) {
            gradientDrawable.setColor(touchedBgColor);
            gradientDrawable.setStroke(1, touchedBorderColor);
            gradientDrawable.setAlpha(((touchedOpacity * 255)/100));
        }

        return gradientDrawable;
    }

    public void disable() {
        this.state = ButtonState.DISABLED;
        // Android does not call the touch listener of a disabled view, so touches cannot replace
        // the DISABLED look until enable runs.
        this.setEnabled(false);
        this._displayState();
    }

    public void enable() {
        this.state = ButtonState.NORMAL;
        this.setEnabled(true);
        this._displayState();
    }

    /**
     * true gives TOUCHED and false gives NORMAL, whatever the previous state was.
     */
    public void touch(boolean down) {
        if(down) {
            this.state = ButtonState.TOUCHED;
        } else {
            this.state = ButtonState.NORMAL;
        }

        this._displayState();
    }

    /**
     * The three branches cover every ButtonState, so each call sets both a font and a background.
     */
    private void _displayState() {
        if (this.state.equals(ButtonState.NORMAL)) {
            ThemeManager._applyFontAttributes(this,this.normalFont);
            this.setBackgroundDrawable(this.normalBg);
        } else if (this.state.equals(ButtonState.DISABLED)) {
            ThemeManager._applyFontAttributes(this,this.disabledFont);
            this.setBackgroundDrawable(this.disabledBg);
        } else if (this.state.equals(ButtonState.TOUCHED)) {
            ThemeManager._applyFontAttributes(this,this.touchedFont);
            this.setBackgroundDrawable(this.touchedBg);
        }
    }

    /**
     * Only stores values; call init afterwards to rebuild the drawables and font maps. The
     * argument order puts fontWeight before fontStyle.
     */
    public void setNormalAttributes(int bgColor, int borderColor, int opacity, int fontFamily, int fontColor, int fontSize, int fontWeight, int fontStyle) {
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.opacity = opacity;
        this.fontFamily = fontFamily;
        this.fontColor = fontColor;
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        this.fontWeight = fontWeight;
    }

    /**
     * Same argument order as setNormalAttributes, for the DISABLED look, and likewise only stored.
     */
    public void setDisabledAttributes(int disabledBgColor, int disabledBorderColor, int disabledOpacity, int disabledFontFamily, int disabledFontColor, int disabledFontSize,int disabledFontWeight, int disabledFontStyle) {
        this.disabledBgColor = disabledBgColor;
        this.disabledBorderColor = disabledBorderColor;
        this.disabledOpacity = disabledOpacity;
        this.disabledFontFamily = disabledFontFamily;
        this.disabledFontColor = disabledFontColor;
        this.disabledFontSize = disabledFontSize;
        this.disabledFontStyle = disabledFontStyle;
        this.disabledFontWeight = disabledFontWeight;
    }

    /**
     * Same argument order again, for the TOUCHED look; only stored until init runs.
     */
    public void setTouchedAttributes(int touchedBgColor, int touchedBorderColor, int touchedOpacity, int touchedFontFamily, int touchedFontColor, int touchedFontSize,int touchedFontWeight, int touchedFontStyle) {
        this.touchedBgColor = touchedBgColor;
        this.touchedBorderColor = touchedBorderColor;
        this.touchedOpacity = touchedOpacity;
        this.touchedFontFamily = touchedFontFamily;
        this.touchedFontColor = touchedFontColor;
        this.touchedFontSize = touchedFontSize;
        this.touchedFontStyle = touchedFontStyle;
        this.touchedFontWeight = touchedFontWeight;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Takes effect only when init next builds the drawables.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }


}
