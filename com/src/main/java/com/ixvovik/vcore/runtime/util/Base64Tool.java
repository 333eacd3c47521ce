/*
 * Encodes bytes as standard Base64 text with padding.
 */
package com.ixvovik.vcore.runtime.util;

import java.util.Base64;

/**
 * Base64编码工具
 */
public class Base64Tool {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
