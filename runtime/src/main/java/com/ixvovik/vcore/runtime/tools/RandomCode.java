/*
 * Random digit codes and tickets from SecureRandom, plus a digit shift: code adds 7 to each digit
 * modulo 10 and uncode adds 3, so uncode undoes code. Other characters pass through.
 */
package com.ixvovik.vcore.runtime.tools;

import java.security.SecureRandom;

/**
 * 随机验证码与票据；code/uncode为互逆的数字变换
 */
public class RandomCode {

	/**
	 * 62 characters, each equally likely at every position.
	 */
	private static final String TICKET_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/* 每位数字的偏移量 */
	private static final int SHIFT = 7;

	private final SecureRandom random = new SecureRandom();

	public String getRandomCode(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}

	public String getRandomTicket(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(TICKET_CHARS.charAt(random.nextInt(TICKET_CHARS.length())));
		}
		return sb.toString();
	}

	public String code(String text) {
		return shift(text, SHIFT);
	}

	public String uncode(String text) {
		return shift(text, 10 - SHIFT);
	}

	private static String shift(String text, int offset) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			// Digit 5 coded: (5 + 7) % 10 = 2; uncoded: (2 + 3) % 10 = 5.
			sb.append(c >= '0' && c <= '9' ? (char) ('0' + (c - '0' + offset) % 10) : c);
		}
		return sb.toString();
	}
}
