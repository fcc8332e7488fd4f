/*
 * Encrypts and decrypts strings with AES under Constant.ENCRYPT_KEY and carries cipher text as
 * lowercase hex. It also offers URL-encoding variants and an MD5 pass-through, and encryption or
 * decryption failures come back as null instead of an exception.
 */
package com.priritra.hongchang.util;

import com.calvano.lib.util.EncryptUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口加密：AES加密，输出十六进制
 */
public class HCEncryptUtil {

    public static String encrypt(String text) {
        if (text == null) return null;
        try {
            // PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte text gives 16 bytes and
            // 32 hex characters.
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff", so
            // each byte becomes exactly two digits.
            for (byte b : bytes) builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String hex) {
        if (hex == null) return null;
        try {
            // Integer division drops a trailing odd character, and non-hex text or bad padding
            // throws and ends as null.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5Encrypt(String text) {
        return EncryptUtil.md5Encrypt(text);
    }

    public static String urlEncodeEncrypt(String text) {
        String encrypt = encrypt(text);
        try {
            return encrypt == null ? null : URLEncoder.encode(encrypt, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String urlDecodeDecrypt(String text) {
        try {
            return text == null ? null : decrypt(URLDecoder.decode(text, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher is built for each call because Cipher objects hold state and are not
        // thread-safe.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Constant.ENCRYPT_KEY.getBytes("UTF-8"), "AES"));
        return cipher;
    }
}
