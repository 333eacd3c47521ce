/*
 * Stream helpers: copyStream copies in 8 KB chunks until the input ends and flushes. With close
 * set, it closes both streams through quietClose, which skips null and swallows close errors.
 */
package com.ixvovik.vcore.resources.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO工具类
 *
 */
public class IOUtils {

	/** 复制流；close为真时复制完成后关闭两个流 */
	public static void copyStream(InputStream in, OutputStream out, boolean close) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		} finally {
			// In finally, so both streams close even when the copy throws.
			if (close) {
				quietClose(in);
				quietClose(out);
			}
		}
	}

	/** 静默关闭 */
	public static void quietClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
