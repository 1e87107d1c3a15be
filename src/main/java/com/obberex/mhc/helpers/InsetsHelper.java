package com.obberex.mhc.helpers;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Helper class to manage window insets for edge-to-edge display.
 * Handles status bar, navigation bar, and keyboard (IME) insets.
 */
public class InsetsHelper {

    private static final String TAG = "InsetsHelper";

    /**
     * Apply window insets to a scrollable view to avoid overlap with:
     * - Status bar (top)
     * - Navigation bar (bottom)
     * - Keyboard/IME (bottom when visible)
     * 
     * @param scrollView The ScrollView, RecyclerView, or other scrollable View to apply insets to
     * @param activity The Activity hosting the view
     */
    public static void applyScrollableInsets(View scrollView, Activity activity) {
        if (scrollView == null) {
            return;
        }

        // Top padding is set from the status bar and bottom padding from the navigation bar or
        // keyboard; existing left and right padding is kept.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, windowInsets) -> {
            // Get status bar insets (top)
            Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            // The status bar insets can report 0, for example when the bar is hidden, so the
            // system dimension is used as a fallback.
            int topInset = systemBarInsets.top;

            // If top is 0, fall back to the status bar height resource
            if (topInset == 0) {
                int statusBarHeightId = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
                // getIdentifier returns 0 when the resource is missing; in that case the top
                // padding stays 0.
                if (statusBarHeightId > 0) {
                    topInset = view.getResources().getDimensionPixelSize(statusBarHeightId);
                }
            }

            // Get navigation bar and keyboard (IME) insets
            Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // The larger of the two is used rather than their sum, because the keyboard inset
            // already covers the navigation bar area; with a 48px bar and an 800px keyboard, the
            // bottom padding is 800px.
            int bottomInset = navigationBarInsets.bottom;
            
            // Check for keyboard insets
            Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            
            // Use the larger of navigation bar or IME (keyboard) insets for bottom padding
            bottomInset = Math.max(bottomInset, imeInsets.bottom);

            // Pad the view so content stays clear of the status bar and navigation/keyboard
            view.setPadding(
                    view.getPaddingLeft(),
                    topInset,
                    view.getPaddingRight(),
                    bottomInset
            );

            // Return CONSUMED to prevent child views from re-processing insets
            return WindowInsetsCompat.CONSUMED;
        });

        // Request insets to be applied
        ViewCompat.requestApplyInsets(scrollView);
    }

    /**
     * Apply window insets to a DrawerLayout to handle edge-to-edge display.
     * 
     * @param drawerLayout The DrawerLayout to apply insets to
     * @param activity The Activity hosting the drawer layout
     */
    public static void applyDrawerLayoutInsets(DrawerLayout drawerLayout, Activity activity) {
        // Let the children handle the insets instead of the DrawerLayout
        drawerLayout.setFitsSystemWindows(false);
        
        // Apply insets to each child view
        for (int i = 0; i < drawerLayout.getChildCount(); i++) {
            // Each direct child gets its own listener and top padding; the DrawerLayout itself no
            // longer fits system windows.
            View child = drawerLayout.getChildAt(i);
            applyScrollableInsets(child, activity);
        }

        // Hand the same insets to every child so that one child consuming them does not keep
        // them from its siblings on older platform versions
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, (view, windowInsets) -> {
            for (int i = 0; i < drawerLayout.getChildCount(); i++) {
                ViewCompat.dispatchApplyWindowInsets(drawerLayout.getChildAt(i), windowInsets);
            }
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
