package com.melsalio.host.util;

import android.content.Context;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, PKCS#5 padding, no IV) keyed from the app's signing certificate: the key is the
 * first 16 bytes of the SHA-256 digest of the certificate's chars. Set up once at start by
 * HostApplication; encrypt and decrypt return an empty array on any failure, including a call
 * before initAlgorithm.
 */
public class AESUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger("AESUtils");
    private static final byte[] EMPTY = new byte[0];
    private static volatile SecretKeySpec key;

    public static void initAlgorithm(Context context, String signatureChars) {
        try {
            // The fixed charset keeps the key independent of the platform's default encoding.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatureChars.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes; the first 16 make a 128-bit key.
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            // The key stays as it was (null on a first call), so crypt keeps returning empty
            // arrays.
            LOGGER.error("No key", e);
        }
    }

    public static byte[] encrypt(byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decrypt(byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] crypt(int mode, byte[] data) {
        // Read the volatile once, so the null check and init use the same key.
        SecretKeySpec k = key;
        if (k == null || data == null) {
            return EMPTY;
        }
        try {
            // A new Cipher per call, since Cipher instances are not thread-safe and callers may be
            // on any thread.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, k);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or a damaged ciphertext: the callers fall back on their defaults.
            return EMPTY;
        }
    }
}
