/*
 * Static helpers with no instance state, used across the SDK for JSON field reads, dates, API URLs
 * and requests, server error text, and bitmaps. The JSON readers return a default supplied by the
 * caller whenever a field is missing, JSON null or of the wrong type. URLs are built from the
 * Config server addresses plus "/api/v3/", and requests go through MhcWebService, whose response
 * text must parse as a JSON object. Bitmaps are stored as PNG under "mhc-downloads" in the app
 * files directory, named by the last segment of their URL. loadImageFromStorage reads them back
 * from there or from the bitmap maps held by the MhcUser singleton.
 */
package com.obberex.mhcsdk.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.obberex.mhcsdk.Config;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";

    // JSON SECTION >>>
    public static String parseJSON(JSONObject json, String fld, String value) {
        try {
            if (json.has(fld)) {
                if (!json.isNull(fld)) {
                    value = json.getString(fld);
                }
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Same fallback rule; getInt also accepts numeric text and truncates fractions, so "7" and 7.9
     * both give 7, while "abc" keeps the default.
     */
    public static int parseJSONGetInt(JSONObject json, String fld, int value) {
        try {
            if (json.has(fld)) {
                if(!json.isNull(fld)) {
                    value = json.getInt(fld);
                }
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * getBoolean accepts true/false or the strings "true"/"false" in any case; any other value
     * keeps the default.
     */
    public static boolean parseJSONBoolean(JSONObject json, String fld, boolean value) {
        try {
            if (json.has(fld)) {
                if(!json.isNull(fld)) {
                    value = json.getBoolean(fld);
                }
            }

        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Same rule as parseJSON, for numbers such as timestamps.
     */
    public static double parseJSONGetDouble(JSONObject json, String fld, double value) {
        try {
            if (json.has(fld)) {
                if(!json.isNull(fld)) {
                    value = json.getDouble(fld);
                }
            }
        } catch (Exception ignored) {
        }
        return value;
    }
    // <<< JSON SECTION

    // DATE FORMATTERS SECTION >>>
    public static String formatDateString(String inputString){
        String result = inputString;
        if (inputString != null) {
            if (!inputString.isEmpty() && !inputString.equals("None")) {
                inputString = inputString.split(" ")[0];
                SimpleDateFormat inSDF = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    result = inSDF.format(inSDF.parse(inputString));
                } catch (ParseException e) {
                    e.printStackTrace();
                    result = "";
                }
            }

        }
        return result;
    }

    public static String formatDateString(String inputString, String inputFormat, String resultFormat){
        String result = inputString;
        // Null, empty or "None" input comes back unchanged, while a parse failure gives "", so
        // callers can tell missing input from bad input.
        if (inputString != null && !inputString.isEmpty() && !inputString.equals("None")) {
            SimpleDateFormat inSDF = new SimpleDateFormat(inputFormat);
            try {
                Date d = inSDF.parse(inputString);
                // One formatter is reused: it parses with the input pattern, then is switched to
                // the output pattern before formatting.
                inSDF.applyPattern(resultFormat);
                result = inSDF.format(d);
            } catch (ParseException e) {
                Log.e(TAG, "Exception", e);
                result = "";
            }

        }
        return result;
    }

    public static Calendar formatStringToDate(String inputString){
        // Starts at the current time, so a parse failure is logged and returns "now" rather than
        // null; callers cannot tell a failure from a real current timestamp.
        Calendar result = Calendar.getInstance();
        SimpleDateFormat inSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date d = inSDF.parse(inputString);
            result.setTime(d);

        } catch (ParseException e) {
            Log.e(TAG, "Exception", e);
        }
        return result;
    }

    public static boolean isDate1BeforeDate2(String date1, String date2, String dateFormat){
        // Only a strictly earlier first date gives true; equal dates, missing or "None" values and
        // parse failures all give false.
        if (date1 != null && !date1.isEmpty() && !date1.equals("None") &&
            date2 != null && !date2.isEmpty() && !date2.equals("None")){
            SimpleDateFormat inSDF = new SimpleDateFormat(dateFormat);
            try {
                Date d1 = inSDF.parse(date1);
                Date d2 = inSDF.parse(date2);
                if (d1.before(d2)){
                    return true;
                }

            } catch (ParseException e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return false;
    }

    public static String getTodayDate(String resultFormat){
        Calendar cal = Calendar.getInstance();
        // Uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(resultFormat);
        return sdf.format(cal.getTime());
    }
    // <<< DATE FORMATTERS SECTION

    // API CALLS SECTION >>>
    public static JSONObject getAPIResult(String urlToRead, List<NameValuePair> postParams)
            throws JSONException, IOException,MHCException
    {
        // Builds a form-encoded body: each name and value is UTF-8 URL-encoded, joined by "=", and
        // pairs are joined by "&", so pairs (a,"1") and (b,"x y") give "a=1&b=x+y". A null list
        // sends an empty body, and a response that is not a JSON object raises JSONException.
        String result = "";

        JSONObject obj = null;
        StringBuilder data = new StringBuilder();
        if (postParams != null) {
            boolean first = true;
            for (NameValuePair nvp : postParams) {
                // The flag keeps a leading "&" off the first pair.
                if (first) {
                    first = false;
                } else {
                    data.append("&");
                }
                data.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append("=").append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
            }
        }
        result = MhcWebService.sendPost(urlToRead, data.toString());
        obj = new JSONObject(result);
        return obj;
    }

    /**
     * Multipart upload; each map key is the form field name of its file.
     */
    public static JSONObject uploadFilesToServer(String url, List<NameValuePair> postData, HashMap<String, File> fileList) throws IOException, JSONException {
        return new JSONObject(MhcWebService.uploadMultipartData(url, postData, fileList, "file"));
    }

    /**
     * True when both in-app links lead to the same page once sanitized; false if either is null.
     */
    public static boolean compareLinks(String link1, String link2) {
        if (link1 == null || link2 == null)
            return false;
        return UIHelper.sanitizeInAppLink(link1).equals(UIHelper.sanitizeInAppLink(link2));
    }

    public static String getAPIResultString(String urlToRead, String postString)
            throws JSONException, IOException
    {
        String responseString = "";
        // Issues a GET to the URL; any failure is printed and the method returns "", so callers
        // see an empty string instead of an exception.
        try {
            responseString = MhcWebService.sendGet(urlToRead);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String getUrlForAltLoginServerApi(String url, String alternativeLoginServer) {
        String urlForApi = "";

        // A non-empty alternative base replaces the Config login server; either way "/api/v3/"
        // goes between base and path, so base B with "users" gives "B/api/v3/users".
        if (alternativeLoginServer != null && !alternativeLoginServer.isEmpty()) {
            urlForApi = alternativeLoginServer + "/api/v3/" + url;
        } else {
            urlForApi = Config.getLoginServer() + "/api/v3/" + url;
        }

        return urlForApi;
    }

    public static String getUrlForApi(String url, String facilityId, String locationID, boolean isLoginServer) {
        String urlString;

        String server = Config.getServer();

        // Login-server requests use Config.getLoginServer in place of the default server.
        if (isLoginServer){
            server = Config.getLoginServer();
        }
        urlString = server + "/api/v3/" + url;

        // The IDs are appended only when both are non-empty, and straight after the path with a
        // trailing slash, so "orders/" with F and L gives server + "/api/v3/orders/F/L/"; the path
        // must end in "/" for this to form separate segments.
        if (facilityId != null && !facilityId.isEmpty() &&
            locationID != null && !locationID.isEmpty())
        {
            urlString += facilityId + "/" + locationID + "/";
        }

        return urlString;
    }

    public static String getUrlForApi(String url){
        return getUrlForApi(url, null, null, false);
    }

    public static String getUrlForLoginServerApi(String url){
        return getUrlForApi(url, null, null, true);
    }

    public static String getErrorMessage(JSONObject obj, String defaultMessage){
        String message = "";
        // A null or empty default is replaced with a generic retry message.
        if (defaultMessage == null || defaultMessage.isEmpty()){
            defaultMessage = "Unable to perform operation. Please try again later.";
        }
        try {
            // A missing errorCode throws JSONException into the empty catch, so the default is
            // returned even when errorMessage is present; "orderFailed" without an errorMessage
            // ends the same way.
            String errorCode = obj.getString("errorCode");
            if (errorCode.equals("invalidCredential") || errorCode.equals("invalidToken")){
                message = "Please verify your username and password and try again.";
            } else if (errorCode.equals("serverError")) {
                // server errors fall back to the default message
            } else if (errorCode.equals("upgradeRequired")){
                message = "New Version Required.\nTo perform this action, please download a new version of the app.";
            } else if (errorCode.equals("inactive")){
                message = "Account is inactive.";
            } else if (errorCode.equals("orderFailed")){
                message = obj.getString("errorMessage");
            } else if (obj.has("errorMessage") && !obj.getString("errorMessage").isEmpty()){
                message = obj.getString("errorMessage");

            } else if (obj.has("debugMessage")){
                String debugMessage = obj.getString("debugMessage");
                // debugMessage is shown only for this exact text; any other debug text falls
                // through to the default.
                if (debugMessage != null && debugMessage.equals("Can not find prices for given area")){
                    message = debugMessage;
                }
            }
        } catch (JSONException ignored) {
        }
        if (message.isEmpty()){
            message = defaultMessage;
        }
        return message;
    }
    // <<< API CALLS SECTION


    // IMAGES SECTION >>>
    public static void saveToInternalStorage(Context context, String fileURL, Bitmap bitmapImage){
        // The file is named by the last URL segment only, so two URLs that end in the same name
        // overwrite one another.
        String[] splitArray = fileURL.split("/");
        String fileName = splitArray[splitArray.length-1];
        ContextWrapper cw = new ContextWrapper(context);
        // mkdir creates just this one folder, which is enough because getFilesDir already exists.
        File directory = new File(cw.getFilesDir(), "mhc-downloads");
        if (!directory.exists()){
            directory.mkdir();
        }
        File mypath = new File(directory,fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality value 100 is ignored by compress.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // fos is still null when FileOutputStream failed to open, so close is skipped
                // then.
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap loadImageFromStorage(Context context, String fileURL){
        Bitmap b = null;
        MHCSDK.getInstance();
        // With local storage on, the file is read from disk without the in-memory cache; otherwise
        // the bitmap comes from the user's server-side map, or null when the URL is not a key
        // there.
        if (MHCSDK.isUseLocalStorage()){
            b = loadImageFromStorage(context, fileURL, false);
        } else {
            MhcUser user = MhcUser.getInstance();
            b = user.getServerSideImages().get(fileURL);
        }
        return  b;
    }

    public static Bitmap loadImageFromStorage(Context context, String fileURL, boolean appUse){
        Bitmap b = null;
        String[] splitArray = fileURL.split("/");
        String fileName = splitArray[splitArray.length-1];
        try {
            MhcUser mhcUser = MhcUser.getInstance();
            // With appUse, a non-null cached bitmap is returned at once; a cached null falls
            // through to a fresh disk read.
            if (appUse && mhcUser.appImages.containsKey(fileURL)) {
                Bitmap savedBitmap = mhcUser.appImages.get(fileURL);
                if (savedBitmap != null)
                    return savedBitmap;
            }
            ContextWrapper cw = new ContextWrapper(context);
            File directory = new File(cw.getFilesDir(), "mhc-downloads");
            if (!directory.exists()){
                directory.mkdir();
            }
            File f = new File(directory, fileName);
            // A missing file raises FileNotFoundException, caught below, so null is returned and
            // nothing is cached.
            try (FileInputStream fis = new FileInputStream(f)) {
                b = BitmapFactory.decodeStream(fis);
            }
            if (appUse) {
                // The decode result is cached even when BitmapFactory returned null for an
                // undecodable file, so each later call reads the disk again.
                mhcUser.appImages.put(fileURL, b);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Reads an image cached by FetchServerSidePlainImage, or null if it is not there.
     */
    public static Bitmap getServerSideImage(String url) {
        return url == null ? null : loadImageFromStorage(MhcUser.getInstance().getContext(), url);
    }

    /**
     * One dp in pixels, at least 1.
     */
    public static int getOneDp(Context context) {
        // Density is rounded to whole pixels, so 2.625 gives 3, and 0.75 rounds to 1; max keeps
        // densities below 0.5 from giving 0.
        return Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    public static Bitmap getImageFromDataURI(String uri) {
        Bitmap bitmap = null;
        // Expects "data:<type>;base64,<payload>"; text without ";" gives null.
        if (!uri.contains(";")) {
            return bitmap;
        }
        // The payload is everything after the first comma; with no comma, indexOf gives -1 and the
        // whole string is decoded.
        String base64Image = uri.substring(uri.indexOf(",") + 1);
        byte[] imageBytes;
        try {
            imageBytes = Base64.decode(base64Image.getBytes(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Invalid base64 text, as the ImageLoader treats it: no image.
            return bitmap;
        }
        // The type is the text before the first ";", lowercased. Only types containing "png" or
        // "svg" produce a bitmap; others such as jpeg return null.
        String type = uri.split(";")[0].toLowerCase();
        if (type.contains("png")) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } else if (type.contains("svg")) {
            String svgString = new String(imageBytes, StandardCharsets.UTF_8);
            SVG svg;
            try {
                svg = SVG.getFromString(svgString);
            } catch (Exception e) {
                Log.e(TAG,e.toString());
                return null;
            }
            if (svg == null) {
                return null;
            }
            float width;
            // getDocumentWidth and getDocumentHeight give -1 when the SVG sets no size, so 500 is
            // used; fractional sizes round up, so 24.5 becomes 25 pixels.
            if (svg.getDocumentWidth() != -1) {
                width = svg.getDocumentWidth();
            } else {
                width = 500;
            }
            float height;
            if (svg.getDocumentHeight() != -1) {
                height = svg.getDocumentHeight();
            } else {
                height = 500;
            }
            bitmap = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
            Canvas bmcanvas = new Canvas(bitmap);
            svg.renderToCanvas(bmcanvas);
        }
        return bitmap;
    }

    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir can return null when external storage is unavailable; createTempFile
        // then falls back to the default temp directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }
    // <<< IMAGES SECTION

    public static String getPathFromUri(Context context, Uri fileUri) {
        if (fileUri == null) {
            return null;
        }
        String filePath = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // Get the cursor
        Cursor cursor = context.getContentResolver().query(fileUri,
                filePathColumn, null, null, null);
        // A null cursor, for example from a plain file URI, falls back to the URI path. An empty
        // cursor makes moveToFirst false, and null is returned.
        if (cursor != null) {
            // Throws IllegalArgumentException when the provider returns no MediaStore DATA column.
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            // Move to first row
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
        } else {

            filePath = fileUri.getPath();
        }

        return filePath;
    }

    public static void showToast(Context context, String msg){
        // The message is logged at error level before display; Toast.makeText needs a thread with
        // a Looper, normally the main thread.
        Log.e(TAG, "Toast called >>> "+ msg);
        Toast t = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        t.show();
    }
}
