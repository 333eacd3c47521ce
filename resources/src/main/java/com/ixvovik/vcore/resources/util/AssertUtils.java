/*
 * Guard helpers that throw an unchecked RuntimeException with the given message when a value is
 * null, when a string is blank after trimming, or when a condition is false.
 */
package com.ixvovik.vcore.resources.util;

/**
 * 断言工具
 *
 */
public class AssertUtils {
	/** 非空 */
	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new RuntimeException(message);
		}
	}

	/** 非空白字符串 */
	public static void notBlank(String s, String msg) {
		if (s == null || s.trim().isEmpty()) {
			throw new RuntimeException(msg);
		}
	}

	/** 真 */
	public static void isTrue(boolean expression, String msg) {
		if (!expression) {
			throw new RuntimeException(msg);
		}
	}
}
