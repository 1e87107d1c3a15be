/*
 * Downloads an image at full size from a URL in the background, with no bounds pass or
 * subsampling. The bitmap is stored in internal storage or in the user's server-side image map,
 * depending on the SDK setting. The first two constructors bind a view, which is given the bitmap
 * at 64x64 pixels on success. The third binds a caller tag and a delegate instead. The delegate is
 * called on both success and failure, and the tag is handed back unchanged.
 */
package com.obberex.mhcsdk.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.Utils;

import java.net.URL;

public class FetchServerSidePlainImage extends MHCAsyncTask {

    private static final String TAG = "FetchServerSidePlainImg";
    String imageURL;
    ImageView imgView;

    public FetchServerSidePlainImage(Context context, String imageURL, ImageView imgView) {
        super(context);
        this.imageURL = imageURL;
        this.imgView = imgView;
    }

    /**
     * Passing showProgress false keeps the base class from opening its progress dialog.
     */
    public FetchServerSidePlainImage(Context context, String imageURL, ImageView imgView, boolean showProgress) {
        super(context, showProgress);
        this.imageURL = imageURL;
        this.imgView = imgView;
    }

    /**
     * The delegate gets the result with the caller's tag (e.g. a MenuItem) and the URL.
     */
    public FetchServerSidePlainImage(Context context, String imageURL, Object tag, AsyncResponse delegate) {
        super(context);
        this.imageURL = imageURL;
        this.tag = tag;
        this.delegate = delegate;
    }

    Object tag;
    AsyncResponse delegate;

    public interface AsyncResponse {
        void processFinish(boolean success, Object tag, String imageURL, Bitmap bm);
    }

    Bitmap bm;
    protected Boolean doInBackground(Void... params) {
        try {
            URL url = new URL(imageURL);
            // decodeStream returns null for data it cannot decode, and that case still ends in
            // true.
            bm = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            if (bm != null) {
                if (MHCSDK.getInstance().isUseLocalStorage())
                    Utils.saveToInternalStorage(this.mContext, this.imageURL, bm);
                else
                    MhcUser.getInstance().getServerSideImages().put(imageURL, bm);
            }

        } catch (Exception e) {
            android.util.Log.e(TAG, "Exception", e);
            return false;
        }

        return true;
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The delegate runs before the view is updated and on every outcome, so it must handle a
        // false result.
        if (delegate != null)
            delegate.processFinish(result, tag, imageURL, bm);
        if (result == true) {
            if (this.imgView != null) {
                this.imgView.setImageBitmap(bm);
                // Layout params are in pixels, so the view is fixed at 64 by 64 pixels whatever
                // the screen density.
                this.imgView.getLayoutParams().width = 64;
                this.imgView.getLayoutParams().height = 64;
                this.imgView.requestLayout();
            }
        }
    }


}
