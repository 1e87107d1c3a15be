/*
 * Runs independent device checks for signs of root access: build tags, installed packages,
 * binaries in common system folders, and two system properties. Hits are recorded as a
 * comma-separated error-code string. isRooted and isRootedWithoutBusyBoxCheck reset that string
 * and chain the checks with ||, so evaluation stops at the first hit and the string holds at most
 * one entry. A check called on its own appends its code to whatever earlier calls left, until
 * resetError clears it.
 */
package com.obberex.mhcsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class RootCheckUtil {
    private static final String TAG = "RootCheckUtil";
    /**
     * Used only for the PackageManager lookup.
     */
    Context ctx;
    public final static String BINARY_SU = "su";
    public final static String BINARY_MAGISK = "magisk";
    public final static String BINARY_BUSYBOX = "busybox";

    /**
     * Comma-separated codes of the checks that hit since the last reset, e.g. "300" or "100,600".
     */
    String errorCode = "";

    /**
     * Base code for each check; the package check extends its base with group and index suffixes.
     */
    public final static String EC_TESTKEYS_CHECK = "100";
    public final static String EC_PKG_CHECK = "200";
    public final static String EC_SU_BIN_CHECK = "300";
    public final static String EC_MG_BIN_CHECK = "400";
    public final static String EC_BB_BIN_CHECK = "500";
    public final static String EC_PROPS_CHECK = "600";
    public final static String EC_SU_EXISTS_CHECK = "700";


    public RootCheckUtil(Context ctx) {
        this.ctx = ctx;
    }
    public boolean isRooted() {
        resetError();
        return ( checkForTestKeys()
                || checkForRootPackages()
                || checkForSuBinary()
                || checkForMagiskBinary()
                || checkForBusyBoxBinary()
                || checkForDangerousProps() );
    }
    /**
     * Runs the same checks in the same order as isRooted, minus the BINARY_BUSYBOX check; neither
     * method calls checkSuExists.
     */
    public boolean isRootedWithoutBusyBoxCheck() {
        resetError();
        return ( checkForTestKeys()
                || checkForRootPackages()
                || checkForSuBinary()
                || checkForMagiskBinary()
                || checkForDangerousProps() );
    }

    public void resetError() {
        this.errorCode = "";
    }

    public String getErrorCode() {
        return errorCode;
    }

    // 200
    public boolean checkForRootPackages() {
        PackageManager pm = ctx.getPackageManager();

        String[] suPackages = { "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
                "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su", "com.topjohnwu.magisk" };

        String[] rommanager = { "com.koushikdutta.rommanager", "com.koushikdutta.rommanager.license",
                "com.ramdroid.appquarantine", "com.ramdroid.appquarantinepro" };

        String[] supermanager = { "Com.dimonvideo.luckypatcher", "Com.chelpus.lackypatch",
                "com.android.vending.billing.InAppBillingService.COIN", "com.chelpus.luckypatcher" };

        String[] hookmanager = { "com.devadvance.rootcloak", "com.devadvance.rootcloakplus", "de.robv.android.xposed.installer",
                "com.saurik.substrate", "com.zachspong.temprootremovejb", "com.amphoras.hidemyroot", "com.amphoras.hidemyrootadfree",
                "com.formyhm.hiderootPremium", "com.formyhm.hideroot" };

        // Each group that finds anything appends its group number and the index of every hit. For
        // example, a hit at index 0 of group 1 and hits at indexes 2 and 3 of group 4 give
        // "2001.04.2.3".
        String code = EC_PKG_CHECK;
        code += _checkForPackages(suPackages, pm,"1");
        code += _checkForPackages(rommanager, pm,"2");
        code += _checkForPackages(supermanager, pm,"3");
        code += _checkForPackages(hookmanager, pm,"4");

        // Any suffix at all means at least one package was found.
        if(!code.equals(EC_PKG_CHECK)) {
            _logErrorCode(code);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns "" when no package of the group is installed, so a group with no hits adds nothing.
     * Names not on the device throw NameNotFoundException and are skipped.
     */
    private String _checkForPackages(String[] packageNames, PackageManager pm, String code) {
        ArrayList<String> candidates = new ArrayList<String>(Arrays.asList(packageNames));

        boolean foundAny = false;
        int i = 0;
        for (String pkgName : candidates) {
            try {
                pm.getPackageInfo(pkgName, 0);
                code += "." + i;
                foundAny = true;
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
            // Advances for every name, hit or not, so the index matches the position in the array.
            i++;
        }

        if(foundAny) {
            return code;
        } else {
            return "";
        }
    };

    // 300, 400, 500
    public boolean checkForBinary(String filename, String checkCode) {
        // Every folder is tried even after a hit, so each copy found is logged, but the check code
        // is recorded only once.
        String[] pathsArray = {"/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/", "/system/xbin/", "/cache/", "/data/", "/dev/"};

        boolean result = false;

        String path = null;
        File f = null;
        for (String p : pathsArray) {
            path = p + filename;
            f = new File(p, filename);
            boolean fileExists = f.exists();
            if (fileExists) {
                Log.e(TAG, path + " binary detected!");
                result = true;
            }
        }

        if(result) {
            _logErrorCode(checkCode);
        }

        return result;
    }
    private void _logErrorCode(String checkCode) {
        // Adds a comma only between entries, never at the start.
        if(this.errorCode.length() > 0) {
            this.errorCode += ",";
        }

        this.errorCode += checkCode;
    }

    // 100
    public boolean checkForTestKeys() {
        // Build.TAGS containing "test-keys" marks a build signed with test keys.
        String buildTags = Build.TAGS;
        boolean ret = buildTags != null && buildTags.contains("test-keys");

        if(ret) {
            _logErrorCode(EC_TESTKEYS_CHECK);
        }

        return ret;
    }

    // 300
    public boolean checkForSuBinary() {
        return checkForBinary(BINARY_SU, EC_SU_BIN_CHECK);
    }

    // 400
    public boolean checkForMagiskBinary() {
        return checkForBinary(BINARY_MAGISK, EC_MG_BIN_CHECK);
    }

    // 500
    public boolean checkForBusyBoxBinary() {
        return checkForBinary(BINARY_BUSYBOX, EC_BB_BIN_CHECK);
    }

    /**
     * Runs getprop and reads its whole output as one token, since the "\\A" delimiter matches only
     * at the start of input, then splits it into lines. Returns null when the command cannot run
     * or prints nothing.
     */
    private String[] propsReader() {
        try {
            InputStream inputstream = Runtime.getRuntime().exec("getprop").getInputStream();
            if (inputstream == null) return null;
            String propval = new Scanner(inputstream).useDelimiter("\\A").next();
            return propval.split("\n");
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 600
    public boolean checkForDangerousProps() {

        // Each key is paired with the value that counts as a hit. getprop prints lines like
        // "[ro.secure]: [0]", so the value is searched for wrapped in brackets.
        final Map<String, String> dangerousProps = new HashMap<>();
        dangerousProps.put("ro.debuggable", "1");
        dangerousProps.put("ro.secure", "0");

        String[] lines = propsReader();

        // If the properties cannot be read, the check reports no hit rather than failing.
        if (lines == null)
            return false;

        boolean result = false;

        for (String line : lines) {
            for (String key : dangerousProps.keySet()) {
                if (line.contains(key)) {
                    String badValue = dangerousProps.get(key);
                    badValue = "[" + badValue + "]";
                    if (line.contains(badValue)) {
                        Log.e(TAG, "key = " + badValue + " detected!");
                        result = true;
                    }
                }
            }
        }

        if(result) {
            _logErrorCode(EC_PROPS_CHECK);
        }

        return result;
    }

    // 700
    public boolean checkSuExists() {
        // Asks which for BINARY_SU. Any output line counts as found, and any error, including a
        // missing which command, counts as not found. The process is destroyed on every path.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "which", BINARY_SU });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                _logErrorCode(EC_SU_EXISTS_CHECK);
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }

    }
}
