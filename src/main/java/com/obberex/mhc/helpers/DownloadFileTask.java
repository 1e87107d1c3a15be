package com.obberex.mhc.helpers;

import android.content.Context;
import android.util.Log;

import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.io.File;

/**
 * Downloads a file into the app's files directory and passes the source URL and the absolute
 * local path to the delegate.
 */
public class DownloadFileTask extends MHCAsyncTask {
    private static final String TAG = "DownloadFileTask";
    private final String sourceURL;
    private final File destFile;
    private final Type type;
    private final AsyncResponse delegate;

    /**
     * This picks the MIME type sent with the download.
     */
    public enum Type { PNG, PDF }

    public interface AsyncResponse {
        void processFinish(boolean status, String sourceURL, String destPath);
    }

    /**
     * requestCode and extra are accepted as the callers pass them; neither is used here.
     */
    public DownloadFileTask(Context context, String sourceURL, String destFileName, int requestCode,
                            Type type, AsyncResponse delegate, Object extra) {
        super(context);
        this.sourceURL = sourceURL;
        // The name is resolved under the app's private files directory, so no storage permission
        // is needed.
        this.destFile = new File(context.getFilesDir(), destFileName);
        this.type = type;
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Any type other than PDF is requested as "image/png".
            return MhcUtils.downloadFile(sourceURL, destFile, type == Type.PDF ? "application/pdf" : "image/png");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Exceptions become a false status rather than reaching the delegate.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // The path is passed whether or not the download succeeded, so the delegate must check the
        // status before reading the file.
        delegate.processFinish(success, sourceURL, destFile.getAbsolutePath());
    }
}
