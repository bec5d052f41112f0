/*
 * Encrypts a string's UTF-8 bytes with AES/ECB/PKCS5Padding and returns the result as Base64 on
 * one line.
 */
package cn.norrovia.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the rank writes: AES with the 16-byte key of the config's s_sdk_rank_cipher_key,
 * then Base64.
 */
public class ULCipherUtil {

    public static String encrypt(String text) {
        try {
            // The key is read from config on every call; if its UTF-8 length is not a valid AES
            // key size, init throws.
            byte[] key = ULTool.getConfigString("s_sdk_rank_cipher_key", "").getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure comes out as an unchecked IllegalStateException, so callers need no
            // catch.
            throw new IllegalStateException("encrypt", e);
        }
    }
}
