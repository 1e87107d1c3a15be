package com.obberex.mhcsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-local store of localized strings used by the mobile SDK UI.
 *
 * <h3>Behavior</h3>
 * Localized strings are organized by IETF BCP47 language tag (for example: {@code en-US},
 * {@code fr-FR}). The store holds the most recently installed string map together with its locale
 * tag. UI components call {@link #get(android.content.Context, java.lang.String)} to retrieve a
 * localized string by key.
 *
 * <h3>Lifetime and scope</h3>
 * The store is static and is not persisted to disk. If the process is restarted, strings must be
 * reloaded.
 *
 * <h3>Fallback strategy</h3>
 * If a localized string is not present in the loaded string map, {@code #get(...)} falls back to an
 * Android string resource lookup using the provided key. If that lookup fails, the key itself is
 * returned. This ensures the UI always renders <b>something</b> rather than crashing due to missing
 * keys.
 *
 * <h3>Locale handling</h3>
 * {@link #getLocale()} resolves the current locale using {@link java.util.Locale#forLanguageTag(String)}
 * when a locale tag is present. If the locale tag is missing, {@code Locale.US} is used
 * as a deterministic fallback.
 *
 * <h3>Thread-safety</h3>
 * This class is not thread-safe. Callers are expected to load and set strings from the UI thread
 * before UI components first render, or to guard access externally if strings are loaded
 * asynchronously.
 *
 * @see com.obberex.mhcsdk.MHCSDK
 * @see com.obberex.mhcsdk.utils.DateUtils
 */
public class LocalizedStrings {
    private static final String TAG="LocalizedStrings";

    private static Map<String, String> strings = new HashMap<>();
    private static String currentLocaleCode=null;
    private static String lastRequestedLocaleCode=null;

    /**
     * Replaces the current in-memory string map and records the provided locale tag.
     *
     * <p>The provided locale tag is normalized by replacing underscores with hyphens so that common
     * Android-style locale identifiers are converted to BCP47-style tags (for example {@code en_US}
     * becomes {@code en-US}).
     *
     * @param localeCode Locale tag for the provided string set (expected BCP47, e.g. {@code en-US}).
     * @param strings    String map keyed by resource key.
     */
    public static void setStrings(String localeCode, Map<String,String> strings) {
        // Throws NullPointerException when localeCode is null.
        currentLocaleCode = localeCode.replace('_', '-');
        // The caller's map is stored as given, so later changes to it show through get.
        LocalizedStrings.strings =strings;
    }

    /**
     * Returns the localized string for the given key.
     *
     * <p>If the string is missing from the loaded map, this method falls back to an Android resource
     * lookup using a resource identifier equal to {@code key}. If no resource is found, {@code key}
     * is returned.
     *
     * @param context Android context used for resource fallback. May be null.
     * @param key     Resource key to localize and retrieve.
     * @return The resolved string, or {@code key} if no localized value is available.
     */
    public static String get(Context context, String key) {
        // Strings from the map take priority over Android resources.
        String result=strings!=null? strings.get(key):null;
        if (result != null) return result;
        if (context == null) return key;

        // Resource lookup by name; a key that is not a valid resource name returns 0 and the key
        // itself is used.
        int resId = context.getResources().getIdentifier(key, "string",
                context.getPackageName());

        return resId != 0 ? context.getString(resId) : key;
    }


    /**
     * Indicates whether localized strings are currently available for the active locale.
     *
     * <p>This method returns true only when a non-empty string map is loaded AND the loaded strings
     * were requested for the currently configured {@code MHCSDK.getCurrentLocale()} value. This prevents
     * using strings from a previous locale after a locale switch.
     *
     * @return True if {@link #strings} is non-empty and matches the current active locale; otherwise false.
     */
    public static boolean hasLocalizedStrings(){
        // Compares lastRequestedLocaleCode, which loadStrings sets, and the locale that was
        // actually installed.
        return LocalizedStrings.strings!=null && !LocalizedStrings.strings.isEmpty()
                && LocalizedStrings.lastRequestedLocaleCode!=null
                && LocalizedStrings.lastRequestedLocaleCode.equals(MHCSDK.getCurrentLocale())
                && LocalizedStrings.currentLocaleCode!=null
                && LocalizedStrings.currentLocaleCode.equals(LocalizedStrings.lastRequestedLocaleCode.replace('_', '-'));
    }

    /**
     * Returns the current locale resolved from {@link #currentLocaleCode}.
     *
     * <p>If the locale tag is missing, empty or the text {@code "null"}, {@code Locale.US} is returned.
     *
     * @return A {@link java.util.Locale} suitable for formatting and resource selection.
     */
    public static Locale getLocale() {
        // The text "null" is treated as missing as well, alongside null and empty.
        if(currentLocaleCode==null || currentLocaleCode.isEmpty() || currentLocaleCode.equals("null"))
            return Locale.US;
        else {
            Locale currentLocale = Locale.forLanguageTag(currentLocaleCode);
            return currentLocale;
        }
    }

    /**
     * Loads and installs localized strings from a root JSON object.
     *
     * <p>Expected JSON format:
     * <pre>{@code
     * {
     *   "en-US": { "fieldLabel": "Field Label", ... },
     *   "fr-FR": { "fieldLabel": "Libellé de champ", ... }
     * }
     * }</pre>
     *
     * <p>Each top-level key is treated as a locale tag (BCP47). Its value must be a JSON object mapping
     * resource keys to localized string values. Each entry is installed in turn, so the last valid
     * entry stays active. An entry whose value is not a JSON object is logged and skipped.
     *
     * @param stringsByLocale JSON representation of the provided strings keyed by locale tag.
     */
    public static void loadStrings(JSONObject stringsByLocale){

        // Recorded before parsing, so it is set even when no entry installs.
        LocalizedStrings.lastRequestedLocaleCode=MHCSDK.getCurrentLocale();
        Iterator<String> localeTagList=stringsByLocale.keys();

        while (localeTagList.hasNext()) {
            String localeTag = localeTagList.next();
            try{
                JSONObject mapObject=stringsByLocale.getJSONObject(localeTag);
                Iterator<String> dataKeys = mapObject.keys();
                Map<String, String> dataMap = new HashMap<>();

                while (dataKeys.hasNext()) {
                    String key=dataKeys.next();
                    try {
                        dataMap.put(key, mapObject.getString(key));
                    } catch (JSONException e) {
                        // A non-string value makes the whole load throw instead of being skipped
                        // like an invalid locale entry.
                        throw new RuntimeException(e);
                    }
                }

                // Each valid entry replaces the previous one, so with several locales only the
                // last in iteration order remains.
                LocalizedStrings.setStrings(localeTag, dataMap);
            }catch(JSONException e){
                // The format has one %s, so only the tag is logged and the exception is dropped.
                Log.e(TAG, String.format("%s", localeTag, e));
            }
        }
    }

    /**
     * Creates a {@link android.view.ContextThemeWrapper} configured for the current locale.
     *
     * <p>This helper is intended for cases where a dialog or UI surface must render using the SDK's
     * current locale instead of the Android device's default locale. The returned wrapper:
     * <ul>
     *   <li>Uses {@link com.obberex.mhcsdk.R.style#AppTheme} as the base theme.</li>
     *   <li>Overrides the resource configuration locale with {@link #getLocale()}.</li>
     * </ul>
     *
     * <p>Implementation notes:
     * <ul>
     *   <li>On API 24+ the configuration locales list is replaced using {@code setLocales(...)}.</li>
     *   <li>On earlier API levels, a configuration locale is applied via {@code setLocale(...)}.</li>
     * </ul>
     *
     * @param activity Android activity used as the base context wrapper.
     * @return A theme wrapper whose resources reflect the current locale.
     */
    @SuppressWarnings("deprecation")
    public static ContextThemeWrapper localizedContextThemeWrapper(Activity activity){
        // -- Dialog local
        ContextThemeWrapper dialogContext=new ContextThemeWrapper(activity, R.style.AppTheme); //NOTE: Create Context for Theme
        Locale currentLocale=LocalizedStrings.getLocale(); //NOTE: Requires API 21
        // Read the base configuration from the activity so the wrapper's resources are not created yet.
        Configuration dialogContextConfiguration = new Configuration(activity.getResources().getConfiguration());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            dialogContextConfiguration.setLocales(new LocaleList(currentLocale)); //NOTE: Requires API 24
        } else {
            dialogContextConfiguration.setLocale(currentLocale);
        }
        // Must be called before the wrapper's resources are first read, otherwise it throws
        // IllegalStateException.
        dialogContext.applyOverrideConfiguration(dialogContextConfiguration);

        return dialogContext;
    }
}
