/*
 * A TextView tab that switches between a selected look and a deselected look. Each look is a
 * background drawable plus a font map applied through MhcThemeManager. The attribute setters only
 * store values; init rebuilds both drawables and both font maps from the current fields and then
 * reapplies the current state, so init must run after attributes change. select only toggles the
 * state and reapplies the looks already built. setFirst and setLast call init themselves so the
 * rounded ends take effect at once.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhcsdk.utils.Theme;

import java.util.HashMap;

public class Tab extends TextView {
    int fontColor,selectedFontColor, fontStyle,fontWeight,fontFamily,fontSize,color,selectedColor,opacity,selectedOpacity;
    int selectedFontFamily, selectedFontStyle, selectedFontWeight, selectedFontSize;
    GradientDrawable selectedBg,unselectedBg;
    int radius = 0;
    boolean isFirst=false,isLast=false,isSelected=false;
    /**
     * Keyed by the Theme font keys; put replaces existing entries, so calling init again
     * overwrites the maps rather than growing them.
     */
    HashMap<String,Integer> deselectedFont = new HashMap<>();
    HashMap<String,Integer> selectedFont = new HashMap<>();

    public Tab(Context context) {
        super(context);

        init();

    }  public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }  public Tab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init(){
        // Rebuilt on each init so that changes to the radius, position flags, colours and
        // opacities take effect.
        selectedBg =getDrawable(true);
        unselectedBg =getDrawable(false);


        // The field values are copied in at this moment; setters called later change nothing on
        // screen until init runs again.
        selectedFont.put(Theme.FONT_COLOR,selectedFontColor);
        selectedFont.put(Theme.FONT_FAMILY,selectedFontFamily);
        selectedFont.put(Theme.FONT_SIZE,selectedFontSize);
        selectedFont.put(Theme.FONT_STYLE,selectedFontStyle);
        selectedFont.put(Theme.FONT_WEIGHT,selectedFontWeight);
        deselectedFont.put(Theme.FONT_COLOR,fontColor);
        deselectedFont.put(Theme.FONT_FAMILY,fontFamily);
        deselectedFont.put(Theme.FONT_SIZE,fontSize);
        deselectedFont.put(Theme.FONT_STYLE,fontStyle);
        deselectedFont.put(Theme.FONT_WEIGHT,fontWeight);

        _displayState();
    }
    private GradientDrawable getDrawable(boolean selected){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);

        // The radii go in pairs for top-left, top-right, bottom-right and bottom-left, so a first
        // tab rounds its left corners and a last tab its right corners. isFirst is checked first,
        // so a single tab that is both gets only left rounding.
        if(isFirst){
            drawable.setCornerRadii(new float[] { radius, radius, 0, 0, 0, 0, radius, radius });
        } else if(isLast){
            drawable.setCornerRadii(new float[] { 0, 0, radius, radius, radius, radius, 0, 0 });

        } else{
            drawable.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        }
        if (selected){
            drawable.setColor(selectedColor);
            // Maps opacity from percent (0–100) to alpha (0–255) with integer division; for
            // example, 50 gives 12750/100 = 127.
            drawable.setAlpha(selectedOpacity*255/100);
        } else{
            drawable.setColor(color);
            drawable.setAlpha(opacity*255/100);
        }
        // Both states get a 1px border in selectedColor, so tabs stay outlined when deselected.
        drawable.setStroke(1, selectedColor);
        return drawable;
    }
    /**
     * Uses the drawables and font maps from the last init, so attributes set since then don't
     * show.
     */
    public void select(boolean selected){
        this.isSelected = selected;
        _displayState();
    }

    private void _displayState(){
        if(isSelected){
            MhcThemeManager._applyFontAttributes(this,selectedFont);

            this.setBackgroundDrawable(selectedBg);

        } else{
            MhcThemeManager._applyFontAttributes(this,deselectedFont);

            this.setBackgroundDrawable(unselectedBg);
        }
    }

    /**
     * The parameters come in the order fontSize, fontWeight, fontStyle; call init afterwards to
     * apply them.
     */
    public void setDeselectedAttributes(int color, int opacity, int fontFamily, int fontColor, int fontSize,
                                        int fontWeight, int fontStyle){
        this.color =color;
        this.opacity = opacity;
        this.fontFamily = fontFamily;
        this.fontColor = fontColor;
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        this.fontWeight = fontWeight;

    }
    public void setSelectedAttributes(int color, int opacity, int fontFamily, int fontColor, int fontSize,
                                      int fontWeight, int fontStyle){
        this.selectedColor =color;
        this.selectedOpacity = opacity;
        this.selectedFontFamily = fontFamily;
        this.selectedFontColor = fontColor;
        this.selectedFontSize = fontSize;
        this.selectedFontStyle = fontStyle;
        this.selectedFontWeight = fontWeight;

    }
    public void setOpacity(int opacity){
        this.opacity = opacity;
    }

    public void setRadius(int radius){
        this.radius = radius;
    }
    public boolean isFirst() {
        return isFirst;
    }

    /**
     * init rebuilds the drawables with the new corner rounding and reapplies the current selection
     * look.
     */
    public void setFirst(boolean first) {
        isFirst = first;
        init();
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean last) {
        isLast = last;
        init();
    }

    public int getFontColor() {
        return fontColor;
    }

    /**
     * Like the other plain setters in this class, this only stores the value; init has to run to
     * rebuild the font maps and drawables.
     */
    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontFamily(){
        return this.fontFamily;
    }

    public void setFontFamily(int fontFamily){
        this.fontFamily = fontFamily;
    }

    public int getFontWeight(){
        return this.fontWeight;
    }

    public void setFontWeight(int fontWeight){
        this.fontWeight= fontWeight;
    }

    public int getFontStyle(){
        return this.fontStyle;
    }

    public void setFontStyle(int fontStyle){
        this.fontStyle= fontStyle;

    }
    public int getSelectedFontColor() {
        return selectedFontColor;
    }

    public void setSelectedFontColor(int selectedFontColor) {
        this.selectedFontColor = selectedFontColor;
    }

    public int getSelectedFontSize() {
        return selectedFontSize;
    }

    public void setSelectedFontSize(int selectedFontSize) {
        this.selectedFontSize = selectedFontSize;
    }

    public int getSelectedFontFamily() {
        return selectedFontFamily;
    }

    public void setSelectedFontFamily(int selectedFontFamily) {
        this.selectedFontFamily = selectedFontFamily;
    }

    public int getSelectedFontWeight() {
        return selectedFontWeight;
    }

    public void setSelectedFontWeight(int selectedFontWeight) {
        this.selectedFontWeight = selectedFontWeight;
    }

    public int getSelectedFontStyle() {
        return selectedFontStyle;
    }

    public void setSelectedFontStyle(int selectedFontStyle) {
        this.selectedFontStyle = selectedFontStyle;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public int getSelectedOpacity() {
        return selectedOpacity;
    }

    public void setSelectedOpacity(int selectedOpacity) {
        this.selectedOpacity = selectedOpacity;
    }

    public int getOpacity() {
        return opacity;
    }
}
