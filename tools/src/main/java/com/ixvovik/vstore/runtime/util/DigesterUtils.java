/*
 * Computes MD5 digests of strings, byte arrays and files and renders them as lowercase hex. Each
 * call gets its own MessageDigest from newMd5, so no digest state is shared; strings are encoded
 * as UTF-8 and files are read in 8192-byte chunks.
 */
package com.ixvovik.vstore.runtime.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要工具，结果为小写十六进制字符串
 */
public class DigesterUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String getMd5Digest(String text) {
        return toHex(getMd5DigestByte(text));
    }

    public static String getMd5Digest(byte[] data) {
        return toHex(newMd5().digest(data));
    }

    public static String getMd5Digest(File file) {
        MessageDigest md = newMd5();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
        } catch (IOException e) {
            // Read failures, including a missing file, surface as an unchecked exception naming
            // the file.
            throw new RuntimeException("计算文件MD5失败！file=" + file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return toHex(md.digest());
    }

    public static byte[] getMd5DigestByte(String text) {
        // Returns the raw 16 bytes that getMd5Digest(String) hex-encodes.
        return newMd5().digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static MessageDigest newMd5() {
        try {
            // Every Java platform must support MD5, so this wrap is not expected to fire.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        // Two characters per byte, so a 16-byte MD5 becomes 32 characters.
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first; the mask undoes sign extension, e.g. byte 0xAF (-81) >> 4 is -6,
            // & 0x0f gives 10, 'a', then the low nibble gives 'f', so "af".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
