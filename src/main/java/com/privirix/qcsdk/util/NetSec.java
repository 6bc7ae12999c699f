package com.privirix.qcsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wire encoding of every SDK request and reply: AES-256-CBC, then Base64 on one line, so an
 * encoded text's length is always a multiple of 4.
 */
public final class NetSec {
    // 32 bytes for AES-256, and the 16-byte IV
    public static final String key = "NETSEC_KEY_PLACEHOLDER_32_BYTES!";
    public static final String iv = "NETSEC_IV_16BYTE";

    /**
     * Key and IV are the UTF-8 bytes of the strings: the key must be 16, 24 or 32 bytes and the IV
     * 16, or init throws.
     */
    public static String encryptNetAES256CBC(String text, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // Padding fills whole 16-byte blocks. For example, a 5-byte text becomes 16 bytes, or 24
        // Base64 characters; a 16-byte text becomes 32 bytes, or 44 characters.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decryptNetAES256CBC(String text, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // A bad Base64 text throws IllegalArgumentException; a wrong key or IV, or an altered
        // text, usually throws BadPaddingException.
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
