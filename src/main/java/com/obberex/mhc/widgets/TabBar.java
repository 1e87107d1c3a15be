/*
 * A horizontal LinearLayout that builds Tab children by name, hands each one the bar's shared
 * selected and deselected attributes, padding and radius, and tracks which tab is selected.
 * Attributes set on the bar reach the tabs only when addTab creates them or when reInit pushes
 * them again. Tapping a tab recovers its name from the view tag and goes through setSelectedTab.
 * That method deselects the previous tab, selects the new one and asks the delegate to load its
 * content, so setDelegate must be called before any selection.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.obberex.mhc.helpers.MhcUIHelper;

import java.util.HashMap;

public class TabBar extends LinearLayout{

    int fontColor,selectedFontColor, fontStyle,fontWeight,fontFamily,fontSize,color,selectedColor,opacity,selectedOpacity;
    int selectedFontFamily, selectedFontStyle, selectedFontWeight, selectedFontSize;
    /**
     * Keyed by tab name; adding a name twice replaces the map entry while the earlier view stays
     * in the layout.
     */
    HashMap<String, Tab> tabs = new HashMap<>();
    Tab selectedTab;

    TabBar.TabSelected delegate = null;
    int bottomTabPadding = 20,topTabPadding = 20,radius = 0;

    public TabBar(Context context) {
        super(context);

    }  public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Needs at least one child, and every child it touches must be a Tab; with a single child,
     * that tab is marked both first and last. Each setter call runs the tab's own init.
     */
    public void init(){
        int len = this.getChildCount();

        Tab first = (Tab)this.getChildAt(0);
        first.setFirst(true);
        Tab last = (Tab)this.getChildAt(len-1);
        last.setLast(true);

    }
    /**
     * Pushes the bar's current attributes to every tab and rebuilds each tab's look. The tabs'
     * first and last flags stay as they were.
     */
    public void reInit(){
        Tab tab;
        for (String name:tabs.keySet()) {
            tab = tabs.get(name);
            tab.setSelectedAttributes(selectedColor, selectedOpacity, selectedFontFamily, selectedFontColor, selectedFontSize, selectedFontWeight, selectedFontStyle);
            tab.setDeselectedAttributes(color,opacity,fontFamily,fontColor,fontSize,fontWeight,fontStyle);
            tab.setRadius(radius);
            tab.setPadding(0,topTabPadding, 0, bottomTabPadding);
            tab.init();
        }
    }
    public void addTab(String name){
        // Equal weights in the horizontal layout make all tabs share the bar's width evenly.
        LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1);
        Tab tab = new Tab(getContext());

        tab.setText(name);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0,topTabPadding, 0, bottomTabPadding);
        tab.setSelectedAttributes(selectedColor, selectedOpacity, selectedFontFamily, selectedFontColor, selectedFontSize, selectedFontWeight, selectedFontStyle);
        tab.setDeselectedAttributes(color,opacity,fontFamily,fontColor,fontSize,fontWeight,fontStyle);
        tab.setRadius(radius);
        tab.init();

        this.addView(tab,buttonLP);
        // The tag carries the name, so the single click handler can recover it by removing the
        // prefix.
        tab.setTag("_tab_"+name);

        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = view.getTag().toString().replace("_tab_","");
                setSelectedTab(name);
            }
        });
        MhcUIHelper.addTouchFeedback(tab);
        tabs.put(name,tab);
    }
    public void setDelegate(TabBar.TabSelected delegate){
        this.delegate = delegate;
    }

    /**
     * name must have been added, and a delegate must be set, or this throws. Selecting the current
     * tab again deselects and reselects it, and reloads its content.
     */
    public void setSelectedTab(String name){

        if(selectedTab!=null){
            selectedTab.select(false);
        }

        selectedTab = tabs.get(name);
        selectedTab.select(true);

        delegate.loadTabContent(name);

    }
    public void setTabPadding(int topTabPadding, int bottomTabPadding){
        this.topTabPadding = topTabPadding;
        this.bottomTabPadding = bottomTabPadding;
    }
    public void setRadius(int radius){
        this.radius = radius;
    }
    public Tab getSelectedTab(){
        return selectedTab;
    }

    public void setDeselectedTabAttributes(int color, int opacity, int fontFamily, int fontColor, int fontSize, int fontWeight, int fontStyle){
        this.color = color;
        this.opacity = opacity;
        this.fontFamily = fontFamily;
        this.fontColor = fontColor;
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        this.fontWeight = fontWeight;
    }
    public void setSelectedTabAttributes(int color, int opacity, int fontFamily, int fontColor, int fontSize, int fontWeight, int fontStyle){

        this.selectedColor = color;
        this.selectedOpacity = opacity;
        this.selectedFontFamily = fontFamily;
        this.selectedFontColor = fontColor;
        this.selectedFontSize = fontSize;
        this.selectedFontStyle = fontStyle;
        this.selectedFontWeight = fontWeight;
    }
    /**
     * name must match a tab added with addTab.
     */
    public void enableTab(String name,boolean enable){
        Tab tab = tabs.get(name);
        tab.setEnabled(enable);
    }
    /**
     * Callback told the name of each tab as it becomes selected.
     */
    public interface TabSelected {
        void loadTabContent(String tabName);
    }
}
