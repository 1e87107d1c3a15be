package com.obberex.mhc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.obberex.mhc.helpers.FingerprintHandler;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/*
  Fingerprint authentication through the FingerprintManager, used on devices from M (23) up to below P (28).
  On P and later the BiometricAuthentication is used instead.
 */

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthentication {

    private static final String TAG = "FingerprintAuthentication";
    private static final String KEY_NAME = "mhcFingerprintKey";
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;

    public FingerprintAuthentication(){}    // Empty constructor

    /**
     * Checks to see if the phone/tablet supports fingerprint authentication and if that is setup on the device
     * @param activity - used to reach the fingerprint service and check the permission
     * @return true if fingerprint authentication can be used
     */
    public boolean deviceSupportsFingerprintAuth(Activity activity) {
        // Returns true only when there is hardware, the permission is granted, a fingerprint is
        // enrolled, the key is generated and the cipher is initialized. As a side effect, a
        // successful call leaves cryptoObject ready for startAuth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

                // Check if finger reader hardware exists for the device
                if (!fingerprintManager.isHardwareDetected()) return false;

                // Check fingerprint permission has been granted
                if (activity.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
                    return false;

                // Check that atleast 1 finger has been registered by the user
                if (!fingerprintManager.hasEnrolledFingerprints()) return false;

                // Setup and init cipher
                try {
                    // Each call generates the key again under the same alias, which replaces the
                    // key stored under KEY_NAME.
                    generateKey();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                if (initCipher()) {
                    // Create the crypto object and pass it along to the Fingerprint Manager
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    return true;
                }

            } catch (Exception e) {
                // Any unexpected failure, such as a null FingerprintManager, counts as unsupported
                // rather than crashing.
                return false;
            }
        }
        return false;
    }

    /**
     * Starts the fingerprint authentication
     * @param activity - the fingerprint dialog starts up on top of the activity
     */
    public void authenticateUsingFingerprint(Activity activity, FingerprintHandler.AuthCallback callback) {
        // Every check runs again and the key is regenerated, so every prompt uses a fresh cipher
        // and CryptoObject.
        if (deviceSupportsFingerprintAuth(activity)) {
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintHandler helper = new FingerprintHandler(activity);
            helper.startAuth(fingerprintManager, cryptoObject, callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, NoSuchProviderException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        // The Android keystore must be loaded with a null parameter before use.
        keyStore.load(null);
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        keyGenerator.generateKey();
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            // The transformation must match the block mode and padding set in generateKey, or
            // cipher.init fails.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return false;
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // ENCRYPT_MODE is used so that no IV is needed. A key that was invalidated or is
            // missing makes this return false.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
