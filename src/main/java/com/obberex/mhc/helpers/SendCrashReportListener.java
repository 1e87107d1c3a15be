/*
 * Click handler that closes the dialog and opens an email chooser with the collected log text as
 * the body and a fixed recipient and subject, then runs logcat -c to clear the device log. Errors
 * starting that process are logged, not thrown.
 */
package com.obberex.mhc.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.obberex.mhcsdk.MHCDialog;

import java.io.IOException;

final class SendCrashReportListener implements View.OnClickListener {
        final MHCDialog dialog;
        final StringBuilder log;
        final Activity activity;

        SendCrashReportListener(MHCDialog dialog, StringBuilder log, Activity activity) {
            this.dialog = dialog;
            this.log = log;
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            String to="reports@vendor.example";
            String subject="MHCandroid Crash Report";
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",to, null));
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, log.toString());
            activity.startActivity(Intent.createChooser(email, "Send email..."));
            // The body text was copied into the intent above, so clearing the device log
            // afterwards does not change what is sent.
            try {
                // Clear the log
                Runtime.getRuntime().exec("logcat -c");
            } catch (IOException e) {
                Log.e("MhcUIHelper", "Could not clear logCat", e);
            }
        }
}
