/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. The UTF-8 bytes of the
 * key string are the raw key, and ciphertext travels as lowercase hex. An MD5 hex digest is taken
 * from DigesterUtils. Any failure is rethrown as a RuntimeException that keeps the cause.
 */
package com.ixvovik.vcore.runtime.Utils;

import com.ixvovik.vstore.runtime.util.DigesterUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密工具：AES/ECB/PKCS5Padding，16位密钥，密文为十六进制字符串
 */
public class CryptoUtils {

    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encryptAES(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // The key's byte length must be a valid AES size, for example 16 for a 16-character
            // ASCII key; any other length makes init throw, and the catch below wraps it.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(encrypted.length * 2);
            for (byte b : encrypted) {
                // Masking to 0..255 keeps negative bytes as two hex digits; byte -1 becomes ff,
                // and byte 10 becomes 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException("AES加密失败！" + e.getMessage(), e);
        }
    }

    public static String decryptAES(String hex, String key) {
        try {
            // Each output byte takes two hex characters, so a 32-character string gives 16 bytes;
            // an odd last character is dropped by the integer division.
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("AES解密失败！" + e.getMessage(), e);
        }
    }

    public static String hexMD5(String text) {
        return DigesterUtils.getMd5Digest(text);
    }
}
