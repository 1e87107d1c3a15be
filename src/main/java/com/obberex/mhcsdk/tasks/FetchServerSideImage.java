/*
 * Downloads an image from a URL in the background and decodes it at a reduced size that keeps its
 * aspect ratio. It then shows the image in an optional view and reports to an optional delegate.
 * doInBackground reads the stream twice, first for the image bounds only and then for the
 * subsampled pixels, because the first pass consumes the stream. The decoded bitmap goes either to
 * internal storage or to the user's server-side image map, depending on the SDK's local-storage
 * setting. The bitmap and the derived width reach onPostExecute through the bm and reqWidthPx
 * fields.
 */
package com.obberex.mhcsdk.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.MhcWebService;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;
import com.obberex.mhcsdk.widgets.AspectRatioImageView;

import java.io.InputStream;

public class FetchServerSideImage extends MHCAsyncTask {

    private static final String TAG = "FetchServerSideImage";
    String imageURL;
    AspectRatioImageView imgView;
    /**
     * A value of 0 means that side is free; doInBackground replaces both fields with the size it
     * derives from the image.
     */
    int reqWidthPx = 0;
    int reqHeightPx = 0;



    public FetchServerSideImage(Context context, String imageURL, AspectRatioImageView imgView, int reqWidthPx, int reqHeightPx, AsyncResponse delegate) {
        super(context);
        this.imageURL = imageURL;
        this.imgView = imgView;
        this.reqWidthPx = reqWidthPx;
        this.reqHeightPx = reqHeightPx;
        this.delegate = delegate;
    }

    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    Bitmap bm;
    protected Boolean doInBackground(Void... params) {
        try {
            InputStream inputStream = MhcWebService.openInputStreamForImageDownload(imageURL);
            if (inputStream == null)
                return false;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
            // outWidth and outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int originalHeight = options.outHeight;
            int originalWidth = options.outWidth;
            // A given width takes priority over a given height. For a 1200x800 image, reqWidthPx
            // 300 gives ratio 4.0 and reqHeightPx 200; with only reqHeightPx 400, ratio 2.0 gives
            // reqWidthPx 600; with neither set, the original size is used.
            if (reqWidthPx > 0) {
                float ratio = (float)originalWidth / reqWidthPx;
                reqHeightPx = (int)(originalHeight / ratio);
            } else if (reqHeightPx > 0) {
                float ratio = (float)originalHeight / reqHeightPx;
                reqWidthPx = (int)(originalWidth / ratio);
            } else {
                reqWidthPx = originalWidth;
                reqHeightPx = originalHeight;
            }

            // The returned factor becomes the decoder's subsampling step and is computed against
            // the derived size.
            options.inSampleSize = UIHelper.calculateInSampleSize(options, reqWidthPx, reqHeightPx);
            options.inJustDecodeBounds = false;

            //reopen the stream
            inputStream = MhcWebService.openInputStreamForImageDownload(imageURL);
            if (inputStream == null)
                return false;

            bm = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Only a non-null bitmap is stored, and it is keyed by its URL in either store.
            if (bm != null) {
                if (MHCSDK.getInstance().isUseLocalStorage())
                    Utils.saveToInternalStorage(this.mContext, this.imageURL, bm);
                else
                    MhcUser.getInstance().getServerSideImages().put(imageURL, bm);
            }
        } catch (Exception e) {
            // Any exception during download, decode or storing makes the task report false.
            android.util.Log.e(TAG, "Exception", e);
            return false;
        }

        return true;
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result == true) {
            if (this.imgView != null) {
                this.imgView.setImageBitmap(bm);
                // reqWidthPx now holds the derived width in pixels, which is what the layout
                // expects.
                this.imgView.getLayoutParams().width = reqWidthPx;
                this.imgView.requestLayout();
            }
            // The delegate is called after the view has been updated; on failure it receives a
            // null bitmap.
            if (this.delegate != null) {
                this.delegate.processFinish(true, imageURL, bm);
            }
        } else {
            if (this.delegate != null) {
                this.delegate.processFinish(false, imageURL, null);
            }
        }
    }

    /**
     * Only the constructor sets this; null means no callback is made.
     */
    AsyncResponse delegate = null;

    public interface AsyncResponse {
        void processFinish(boolean imageFetched, String imageURL, Bitmap bm);
    }
}
