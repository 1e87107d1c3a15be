/*
 * Checkbox drawn as a themed icon that flips its own checked flag on each click and switches
 * between the checked and unchecked icons through setDisplayState. setChecked sets the flag and
 * the icon together.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;

public class CustomCheckBox extends Icon implements View.OnClickListener{
    private static final String TAG = "CustomCheckBox";

    boolean checked = false;

    public CustomCheckBox(Context context) {
        super(context);
        init();
    }

    public CustomCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isChecked() { return checked; }
    public void setChecked(boolean c) { checked = c;setDisplayState(); }


    /**
     * All three constructors register the view as its own click listener; a caller that sets
     * another listener replaces it, and clicks then no longer toggle.
     */
    private void init(){
        setOnClickListener(this);
    }

    public void setDisplayState() {
        if (checked)
            ThemeManager.setIcon(this, Theme.CHECKBOX_CHECKED);
        else
            ThemeManager.setIcon(this, Theme.CHECKBOX_UNCHECKED);
    }

    @Override
    public void onClick(View v) {
        checked = !checked;
        setDisplayState();
    }
}
