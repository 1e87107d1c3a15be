/*
 * Declares how SDK screens ask their host to navigate: by in-app link, optionally with the calling
 * WebView and a dismiss listener, or by showing a given fragment directly.
 */
package com.obberex.mhcsdk;

import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public interface NavigationInterface {
    void navigateInAppLink(String inAppLink);
    void navigateInAppLink(String inAppLink, WebView webView);
    void navigateInAppLink(String inAppLink, WebView webView, DialogInterface.OnDismissListener dismissListener);
    void loadFragmentDirectly(Fragment fragment);
}
