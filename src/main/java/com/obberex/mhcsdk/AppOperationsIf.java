package com.obberex.mhcsdk;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * What the host app does after a login that the SDK finished.
 */
public interface AppOperationsIf {
    void showEULADialogAfterSSO(FragmentActivity activity, String appLink);

    void handleRootedDevice(Context context, String rootErrorCode);

    void startApp(FragmentActivity activity, String appLink);
}
