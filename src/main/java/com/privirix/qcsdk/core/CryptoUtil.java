/*
 * Static helpers for hashing, random strings and a matching pair of AES encrypt and decrypt calls.
 * md5Hex returns an uppercase hex digest or null on failure, and randomString maps secure random
 * bytes onto a caller-supplied alphabet. aesEncrypt and aesDecrypt both use the shared iv field
 * with CBC mode and Base64-wrapped ciphertext, so text encrypted by one is read back by the other
 * only with the same secret and the same iv.
 */
package com.privirix.qcsdk.core;

import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    public static SecureRandom secureRandom = new SecureRandom();
    public static Random random = new Random();

    /**
     * Both AES methods read this; it must stay 16 bytes, the AES block size, or cipher init
     * throws, and changing it stops earlier ciphertext from decrypting.
     */
    public static byte iv[] = {0x02, 0x01, 0x04, 0x03, 0x06, 0x05, 0x08, 0x07, 0x04, 0x03, 0x02, 0x01, 0x05, 0x06, 0x07, 0x08};

    public static String md5Hex(String src) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // StandardCharsets is used only from KITKAT on; older levels take the charset-name
            // overload, whose checked exception the catch below absorbs.
            byte[] hash = digest.digest(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? src.getBytes(StandardCharsets.UTF_8) : src.getBytes("UTF-8"));

            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder s = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking lifts signed bytes to 0..255 so the nibble lookups never index
                // negatively; byte -1 becomes 255 and appends "FF".
                int v = b & 0xFF;
                s.append(hexArray[v >> 4]);
                s.append(hexArray[v & 0x0F]);
            }
            return s.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String randomString(int len, String charSrc) {
        byte rand[] = new byte[len];
        secureRandom.nextBytes(rand);

        for (int i = 0; i < len; i++) {
            // Signed bytes give remainders in -(n-1)..(n-1), so negatives are flipped; byte -7
            // with a 5-char alphabet gives -2, then index 2. An empty charSrc throws
            // ArithmeticException when len > 0.
            int index = rand[i] % charSrc.length();
            if (index < 0) {
                index = -index;
            }
            // The char is narrowed to one byte, so the alphabet should hold single-byte
            // characters.
            rand[i] = (byte) charSrc.charAt(index);
        }

        return new String(rand);
    }

    public static String aesDecrypt(String text, String secret) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] val = Base64.decode(text, Base64.DEFAULT);
        // The secret's bytes are the raw key, so they must total 16, 24 or 32 or init throws
        // InvalidKeyException.
        SecretKeySpec skeySpec = new SecretKeySpec(secret.getBytes(), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        byte[] decrypted = cipher.doFinal(val);
        return new String(decrypted);
    }

    public static String aesEncrypt(String text, String secret) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(secret.getBytes(), "AES");
        IvParameterSpec ivParam = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParam);
        byte[] result = cipher.doFinal(text.getBytes());
        // DEFAULT flags add line breaks to long output; Base64.DEFAULT decoding in aesDecrypt
        // accepts them.
        return Base64.encodeToString(result, Base64.DEFAULT);
    }
}
