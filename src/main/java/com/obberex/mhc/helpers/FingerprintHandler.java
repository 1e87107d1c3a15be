/*
 * Shows a custom fingerprint prompt and runs FingerprintManager authentication, turning its
 * callbacks into dialog updates and a success report. startAuth must be called first: it stores
 * the callback, creates the cancellation signal, builds and shows the dialog, then starts
 * authentication with this object as the listener. showFingerprintDialog fills the view fields,
 * and the error and failure callbacks then write into them. The error callback, the Cancel button
 * and the dialog's cancel listener all share the signal; the first to run cancels it and nulls it,
 * so the null check stops any later path from cancelling it again. AuthCallback is only ever
 * called with true, on success.
 */
package com.obberex.mhc.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obberex.mhc.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private Context context;
    private AuthCallback authCallback;
    private CancellationSignal cancellationSignal;
    private static final String TAG = "FingerprintHandler";
    public interface AuthCallback {
        void processFinish(boolean success);
    }
    Dialog dialog;
    ImageView iconView;
    TextView instrView;
    TextView errorView;
    TextView titleView;
    TextView cancelView;
    View imgLayout;
    public FingerprintHandler(Context mContext) {context = mContext;}
    @TargetApi(Build.VERSION_CODES.M)
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject, AuthCallback authCallback) {
        this.authCallback = authCallback;
        cancellationSignal = new CancellationSignal();
        // Without the permission this returns before anything is shown, so no dialog appears and
        // the callback is never called; the signal created above goes unused.
        if (context.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        showFingerprintDialog(context);
        // Passing this makes the overrides below the listener for the whole attempt, and the
        // shared signal is what lets the dialog abort it.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // 5 "Fingerprint operation canceled."
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        // For the canceled code the prompt simply closes. Any other error keeps the dialog open,
        // hides the fingerprint image and relabels Cancel as done, so the user closes it with that
        // button.
        if (errMsgId == 5) {
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }
        titleView.setText(context.getResources().getString(R.string.fp_disabled));
        instrView.setText(context.getResources().getString(R.string.fp_disabled_error));
        imgLayout.setVisibility(View.GONE);
        cancelView.setText(context.getResources().getString(R.string.done_lbl));
    }
    @Override
    public void onAuthenticationHelp(int i, CharSequence charSequence) {}
    // onAuthenticationFailed() is called when the used has put a wrong finger on the sensor
    @Override
    public void onAuthenticationFailed() {
        // A wrong finger does not end the attempt. The two message lines are joined by a newline
        // and shown in red under an error icon while the sensor keeps listening.
        String error = context.getResources().getString(R.string.fp_error_line1) + "\n" + context.getResources().getString(R.string.fp_error_line2);
        showError(error);
    }
    // onAuthenticationSucceeded() is called upon the user has recognized the finger on the sensor
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The prompt closes before the caller is told of success.
        dialog.dismiss();
        authCallback.processFinish(true);
    }

    private void showError(String error) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        errorView.setText(error);
        errorView.setTextColor(errorView.getResources().getColor(R.color.red, null));
    }

    private void showFingerprintDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View fpView = inflater.inflate(R.layout.fingerprint, null);
        iconView = fpView.findViewById(R.id.fp_imageView);
        instrView = fpView.findViewById(R.id.fp_instr1);
        errorView = fpView.findViewById(R.id.fp_instr2);
        titleView = fpView.findViewById(R.id.fp_title);
        cancelView = fpView.findViewById(R.id.cancel_view);
        imgLayout = fpView.findViewById(R.id.img_layout);
        // This is the same view as cancelView. Its click cancels the signal itself, because
        // dismiss() does not fire the OnCancelListener registered below.
        TextView cancelButton = fpView.findViewById(R.id.cancel_view);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    cancellationSignal = null;
                }
                dialog.dismiss();
            }
        });
        Activity activity = (Activity)context;
        // Get the dimensions for the dialog
        int dialogWidth;
        int dialogHeight;
        // After the swap, h is the shorter side and w the longer, whatever the orientation. On a
        // 1080x1920 screen, w becomes 1920 and h becomes 1080.
        int w = MhcUIHelper.getDeviceWidth(activity);
        int h = MhcUIHelper.getDeviceHeight(activity);
        // Make sure w is wider than h
        if (w <= h) {
            int t = w;
            w = h;
            h = t;
        }
        // Width comes from the short side and height from the long side, so the dialog is sized as
        // for portrait. On a phone, 1080 and 1920 give a width of 864 and a height of 768. On a
        // tablet, 1600 and 2560 give 533 by 853.
        if (MhcUIHelper.isTablet(context)) {
            // 1/3rd of each screen dimension
            dialogWidth = h/3;
            dialogHeight = w/3;
        } else {
            // 80% width, 40% height
            dialogWidth = (int)(h*0.8);
            dialogHeight = (int)(w*0.4);
        }
        dialog.setContentView(fpView);
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        // The Cancel button or Back closes it, and either way the signal is cancelled along with it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    cancellationSignal = null;
                }
            }
        });
        dialog.show();
    }
}
