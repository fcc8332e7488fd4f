/*
 * Hashes text with MD5 or SHA-1 through MessageDigest. Both public methods share digest, which
 * writes each byte as two hex digits, so MD5 yields 32 characters and SHA-1 yields 40.
 */
package com.calvano.lib.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the UTF-8 bytes of a text, as lower-case hex.
 */
public class EncryptUtil {

    public static String md5Encrypt(String text) {
        return digest(text, "MD5");
    }

    public static String shaEncrypt(String text) {
        return digest(text, "SHA-1");
    }

    private static String digest(String text, String algorithm) {
        try {
            // text must not be null.
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The mask gives 0 to 255 as an int; without it -1 would print as ffffffff.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5 and SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
