/*
 * Compresses text to a string: the UTF-8 bytes are gzipped in memory and returned as standard
 * Base64.
 */
package com.ixvovik.vcore.runtime.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串压缩：gzip后Base64编码
 */
public class ZipStrUtil {

	public static String compress(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(text.getBytes("UTF-8"));
		// Closing writes the gzip trailer, so it must come before the bytes are taken.
		gzip.close();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
