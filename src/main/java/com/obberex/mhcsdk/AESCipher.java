package com.obberex.mhcsdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key that the app and its servers share. One instance keeps one
 * IV, so several values encrypted by it go out with a single "shio" (the IV, Base64).
 */
public class AESCipher {
    private static final byte[] KEY = "mhc-shared-aes-key-ou-op-shio-01".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Sixteen bytes, the AES block size; CBC rejects an IV of any other length.
     */
    private final byte[] iv = new byte[16];

    public AESCipher() {
        // Drawn once per instance, so every encrypt call on it reuses this IV and all its values
        // share one shio.
        new SecureRandom().nextBytes(iv);
    }

    /** Returns the ciphertext and the IV, both Base64. */
    public String[] encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        // A null plain throws here; an empty one still yields one 16-byte padding block, 24 Base64
        // characters.
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return new String[]{Base64.encodeToString(encrypted, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP)};
    }

    /**
     * A wrong shio garbles only the first 16 plaintext bytes and need not throw.
     */
    public static String decrypt(String cipherText, String shio) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new IvParameterSpec(Base64.decode(shio, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
