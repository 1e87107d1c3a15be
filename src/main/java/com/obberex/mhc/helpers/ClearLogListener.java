/*
 * Click handler that closes the given dialog and then runs logcat -c to clear the device log; if
 * the process cannot start, the error is logged rather than thrown.
 */
package com.obberex.mhc.helpers;

import android.util.Log;
import android.view.View;

import com.obberex.mhcsdk.MHCDialog;

import java.io.IOException;

final class ClearLogListener implements View.OnClickListener {
    final MHCDialog dialog;

    ClearLogListener(MHCDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
        try {
            // Clear the log
            Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            Log.e("MhcUIHelper", "Could not clear logCat", e);
        }
    }
}
