package com.obberex.mhcsdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lightweight, optional image loader helper used by the SDK UI.
 * <p>
 * <b>Goal</b><br>
 * Display images without requiring a specific third-party image library.
 * </p>
 *
 * <p><b>Loading strategy</b></p>
 * <ul>
 *   <li><b>Data-URI images:</b> values like {@code data:image/png;base64,...} are always decoded
 *       to a {@link Bitmap} inline (no network call), caching the decoded bitmap.</li>
 *   <li><b>URL images:</b> loaded with <b>Picasso</b> when it is present on the consumer's classpath.
 *       If Picasso is not available or fails, bitmaps are downloaded on a background thread
 *       (legacy AsyncTask implementation) and cached with an in-memory {@link LruCache}.</li>
 * </ul>
 *
 * <p><b>Picasso detection</b><br>
 * Picasso is treated as an <i>optional dependency</i>. We detect it via reflection so the SDK can
 * build and run even if Picasso is not present.
 * </p>
 *
 * <p><b>Caching</b><br>
 * This class maintains a process-local in-memory bitmap cache keyed by the exact image string
 * (URL or data-URI). This cache is not persisted to disk.
 * </p>
 *
 * <p><b>Placeholders and errors</b><br>
 * If {@code placeholderResId} is non-zero, the view shows that resource before a load completes.
 * If {@code errorResId} is non-zero, it is shown when a URL load fails.
 * </p>
 *
 * <p><b>Resizing</b><br>
 * The {@code desiredWidth} parameter is a <b>pixel</b> width hint for URL images:
 * </p>
 * <ul>
 *   <li>Picasso path: uses {@code resize(desiredWidth, 0)}.</li>
 *   <li>Fallback path: scales bitmaps down (never up) to match {@code desiredWidth}.</li>
 * </ul>
 *
 * <p><b>Supported value formats</b></p>
 * <ul>
 *   <li>{@code http://...} or {@code https://...} URLs</li>
 *   <li>data-URI: {@code data:image/...;base64,...}</li>
 * </ul>
 *
 * <p><b>Threading</b><br>
 * All methods must be called on the UI thread.
 * </p>
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * Lazily created in initializeCache and shared by data-URI and URL loads, keyed by the full
     * source string.
     */
    private static LruCache<String, Bitmap> sCache;
    private static boolean sCacheInitialized;

    /** Latest source requested for each view; only touched on the UI thread. */
    private static final Map<ImageView, String> sRequests = new WeakHashMap<>();

    /**
     * Loads an image into the target {@link ImageView} using the best available strategy.
     * <p>
     * Data-URIs are decoded inline. URLs are loaded with Picasso (if present); otherwise this loader
     * falls back to a small in-memory cache plus {@link AsyncTask}-based loading.
     * </p>
     *
     * <p><b>Supported {@code source} formats</b></p>
     * <ul>
     *   <li>{@code http://...} or {@code https://...} URLs</li>
     *   <li>data-URI: {@code data:image/...;base64,...}</li>
     * </ul>
     *
     * <p><b>Placeholder and error resources</b></p>
     * <ul>
     *   <li>{@code placeholderResId} is applied immediately on request/enqueue, and for data-URIs
     *       that cannot be decoded.</li>
     *   <li>{@code errorResId} is applied only if a URL load fails.</li>
     * </ul>
     *
     * <p><b>Desired width</b><br>
     * The width hint is in <b>pixels</b>. In the fallback path, an image larger than the desired
     * width is downscaled to match and never upscaled.
     * </p>
     *
     * <p><b>Threading</b><br>
     * Must be called on the UI thread.
     * </p>
     *
     * @param source           image source, either an {@code http(s)} URL or a data-URI.
     * @param target           {@link ImageView} to render into.
     * @param desiredWidth     desired output width in pixels.
     * @param placeholderResId drawable resource id shown until load completes (0 for none).
     * @param errorResId       drawable resource id shown if load fails (0 for none).
     */
    public static <T extends ImageView> void load(String source, T target, int desiredWidth, int placeholderResId, int errorResId) {

        ImageLoader.loadInternal(source, target, desiredWidth, placeholderResId, errorResId);
    }

    private static void loadInternal(String source, ImageView target, int desiredWidth, int placeholderResId, int errorResId) {
        sRequests.put(target, source);
        if (source == null || source.isEmpty()) {
            return;
        }

        // ---- Inline data-URI ----
        if(source!=null && source.toLowerCase().startsWith("data:image")) {
            ImageLoader.initializeCache();
            Bitmap cached = sCache.get(source);
            if (cached == null) {
                // Takes the text after the first "base64,"; a data URI without that marker or with
                // invalid base64 text leaves the bitmap null.
                try {
                    byte[] bytes = Base64.decode(source.split("base64,")[1].getBytes(), Base64.DEFAULT);
                    cached = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                    cached = null;
                }
                if (cached != null) {
                    // Data URIs are cached under the whole string, so large inline images stay in
                    // memory as long keys.
                    sCache.put(source, cached);
                }
            }

            if (cached != null) {
                target.setImageBitmap(cached);
            } else if (placeholderResId != 0) {
                target.setImageResource(placeholderResId);
            }
            return;
        }

        // ---- Picasso path (preferred) ----
        if (ImageLoader.isPicassoAvailable()) {

            try {
                // Everything is done by reflection so the SDK compiles and runs without Picasso on
                // the classpath.
                Class<?> picassoClass = Class.forName("com.squareup.picasso.Picasso");
                Object picasso = picassoClass.getMethod("get").invoke(null);

                Object request = picassoClass.getMethod("load", String.class).invoke(picasso, source);
                Class<?> requestClass = request.getClass();

                if (placeholderResId != 0) {
                    requestClass.getMethod("placeholder", int.class).invoke(request, placeholderResId);
                }
                if (errorResId != 0) {
                    requestClass.getMethod("error", int.class).invoke(request, errorResId);
                }

                Object nextRequest = request;
                if (desiredWidth > 0) {
                    // resize(width, height) with 0 meaning preserve aspect ratio
                    nextRequest = requestClass.getMethod("resize", int.class, int.class)
                            .invoke(request, desiredWidth, 0);
                }

                // technically target could be extended from imageView.
                requestClass.getMethod("into", ImageView.class).invoke(nextRequest, target);
                return;
            } catch (Exception e) {
                // Any reflection or Picasso error falls through to the AsyncTask path below.
                Log.e("ImageLoader", "Picasso failed ... Falling back ....");
                // Fall through to fallback implementation
            }
        }
        ImageLoader.initializeCache();
        // The cache is checked only here on the fallback path; Picasso loads neither read nor fill
        // it.
        Bitmap cached = sCache.get(source);
        Log.e(TAG, "Cached >>> " + cached);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        if (placeholderResId != 0) {
            target.setImageResource(placeholderResId);
        }

        BasicImageFetchTask task = new BasicImageFetchTask(target, desiredWidth, placeholderResId, errorResId);
        // The task keeps a reference to the view and only applies its result if the view still
        // wants the same source when it finishes.
        task.execute(source);
    }

    private static boolean isPicassoAvailable() {
        try {
            Class.forName("com.squareup.picasso.Picasso");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void initializeCache() {
        if (sCacheInitialized) {
            return;
        }

        final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Caps the cache at one eighth of the heap; with 256 MB max it is 32768 KB. The size is
        // counted in kilobytes, as computed by sizeOf.
        final int cacheSizeKb = maxMemoryKb / 8;
        sCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };

        sCacheInitialized = true;
    }

    private static class BasicImageFetchTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView mTarget;

        private final int mPlaceholder;
        private final int mErrorRes;

        private String mUrl;

        int mDesiredWidth;

        BasicImageFetchTask(ImageView target, int desiredWidth, int placeholderResId, int errorResId) {
            this.mTarget = target;
            this.mPlaceholder = placeholderResId;
            this.mErrorRes = errorResId;
            this.mDesiredWidth = desiredWidth;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            mUrl = strings[0];

            try {
                Bitmap bitmap;

                URL url = new URL(mUrl);
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        return null;
                    }
                    if (mDesiredWidth > 0) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        if (w > mDesiredWidth) {
                            // Keeps the aspect ratio and only scales down; 2000x1000 with width
                            // 500 gives 500x250.
                            int targetH = (int) (h * ((float) mDesiredWidth / (float) w));
                            bitmap = Bitmap.createScaledBitmap(bitmap, mDesiredWidth, targetH, true);
                        }
                    }

                    // cache
                    if (bitmap != null) {
                        // Written from the background thread into the shared cache.
                        sCache.put(mUrl, bitmap);
                    }
                }

                return bitmap;
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mUrl == null || !mUrl.equals(sRequests.get(mTarget))) {
                return;
            }
            if (bitmap != null) {
                mTarget.setImageBitmap(bitmap);
            } else if (mErrorRes != 0) {
                mTarget.setImageResource(mErrorRes);
            }
        }
    }
}
