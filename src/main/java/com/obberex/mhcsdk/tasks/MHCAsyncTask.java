/*
 * Serves as the base for the SDK's background tasks: an AsyncTask with no parameters or progress
 * values that returns a Boolean and wraps its work in a progress dialog. onPreExecute shows either
 * a Lottie dialog fragment or a plain translucent dialog, chosen by MHCSDK.isLottieAnimation().
 * onPostExecute and onCancelled close the dialog through dismiss(). Subclasses supply
 * doInBackground and must call super.onPostExecute so the dialog gets closed. The inProgress flag
 * records that a dialog was opened and controls both opening another one and dismissing.
 */
package com.obberex.mhcsdk.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.LottieDialogFragment;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.R;

public abstract class MHCAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "MHCAsyncTask";
    protected final Context mContext;
    private Dialog mProgressDialog = null;
    private DialogFragment lottieDialog = null;
    /**
     * Read only when the plain dialog is built in onPreExecute, so it must be set before execute;
     * an empty value leaves the status text hidden.
     */
    protected String statusMessage = new String("");
    protected boolean showProgress = true;
    private boolean inProgress = false;

    public MHCAsyncTask(Context context) {
        this.mContext = context;
    }

    public MHCAsyncTask(Context context, boolean showProgress) {
        this(context);
        this.showProgress = showProgress;
    }

    public void setStatusMessage(String message) {
        this.statusMessage = message;
    }

    public void showProgress(boolean show) {
        this.showProgress = show;
    }

    @Override
    protected void onPreExecute() {
        // Checking the flag keeps a second dialog from opening while one is already tracked.
        if (!inProgress && showProgress)
            showProgressDialog();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (inProgress)
            dismiss();
    }

    /**
     * Public so callers can close the dialog early. The fields are cleared even if the dismiss
     * call throws, and later calls do nothing until a new dialog is shown.
     */
    public void dismiss() {
        if (inProgress) {
            try {
                if (lottieDialog != null) {
                    lottieDialog.dismiss();
                } else if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error while dismissing dialog... " + e.toString());
            }
            mProgressDialog = null;
            lottieDialog = null;
            inProgress = false;
        }
    }

    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the dialog has to
        // be closed here as well.
        dismiss();
    }

    private void showProgressDialog() {
        if (MHCSDK.isLottieAnimation()) {
            //show lottie dialog
            lottieDialog = new LottieDialogFragment().newInstance();
            // inProgress is set only when the fragment is shown from one of these activity types;
            // for any other context no dialog appears and dismiss() skips it.
            if (mContext instanceof FragmentActivity) {
                lottieDialog.show(((FragmentActivity) this.mContext).getSupportFragmentManager(), "");
                inProgress = true;
            } else if (mContext instanceof AppCompatActivity) {
                lottieDialog.show(((AppCompatActivity)this.mContext).getSupportFragmentManager(), "");
                inProgress = true;
            }

        } else {
            mProgressDialog = new Dialog(this.mContext, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mainView = inflater.inflate(R.layout.progress_dialog_layout, null);
            if (!statusMessage.isEmpty()) {
                TextView statusView = (TextView)mainView.findViewById(R.id.status_message);
                statusView.setText(statusMessage);
                statusView.setVisibility(View.VISIBLE);
            }

            mProgressDialog.setContentView(mainView);
            Window window = mProgressDialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // Cancelling by back press or an outside touch only closes the dialog; no listener
            // links it to the task, which keeps running.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(true);
            if (mContext != null) {
                if (!((Activity)mContext).isFinishing()) {
                    mProgressDialog.show();
                }
            }
            // This is set even when show() was skipped for a finishing activity, so dismiss()
            // still clears the dialog fields.
            inProgress = true;
        }
    }

}
