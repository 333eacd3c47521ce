/*
 * Talks to the authentication server through the vstore ConnectionTool. VLogin runs the client
 * authentication rule set with the account and password digest and reduces the answer to success
 * and msg. getQRCodeURL builds a URL with encoded query parameters.
 */
package com.ixvovik.vcore.runtime.tools;

import com.ixvovik.vcore.runtime.Utils.CryptoUtils;
import com.ixvovik.vcore.runtime.exception.ConnectionException;
import com.ixvovik.vcore.runtime.exception.ServerTimeoutException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 认证服务器访问工具，经vstore的ConnectionTool执行远程活动集
 */
public class ConnectionTool {

	/* 用户认证规则集编码 */
	private static final String ruleSetCode = "a0000_AuthenticateClient";

	/**
	 * 登录校验，返回success（Boolean）与msg
	 */
	public static Map<String, Object> VLogin(String baseUrl, String account, String pwd)
			throws ConnectionException, ServerTimeoutException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		// Only the hex MD5 digest of the password is sent.
		params.put("pwd", CryptoUtils.hexMD5(pwd));
		Map<String, Object> results;
		try {
			results = executeRemoteRuleset(baseUrl, ruleSetCode, params);
		} catch (Exception e) {
			// Walks the cause chain. At each cause the timeout test runs first, since
			// SocketTimeoutException is itself an IOException. Any other failure becomes a failed
			// result carrying the exception's message.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof SocketTimeoutException) {
					throw new ServerTimeoutException("连接认证服务器超时！", e);
				}
				if (t instanceof IOException) {
					throw new ConnectionException("无法连接认证服务器！", e);
				}
			}
			results = new HashMap<String, Object>();
			results.put("msg", e.getMessage());
		}
		Map<String, Object> loginResult = new HashMap<String, Object>();
		// Only a Boolean TRUE counts as success; a missing value or the string true gives false.
		loginResult.put("success", Boolean.TRUE.equals(results.get("success")));
		loginResult.put("msg", results.get("msg"));
		return loginResult;
	}

	public static Map<String, Object> executeRemoteRuleset(String baseUrl, String ruleSetCode,
			Map<String, String> params) throws Exception {
		return com.ixvovik.vstore.runtime.tools.ConnectionTool.executeRemoteRuleset(baseUrl, ruleSetCode,
				new HashMap<String, Object>(params));
	}

	/**
	 * 二维码地址：基础地址/路径，附加经URL编码的参数
	 */
	public static String getQRCodeURL(String baseUrl, String path, Map<String, String> params)
			throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder(baseUrl).append('/').append(path);
		// Path logout?a=1 with b=x y gives base/logout?a=1&b=x+y; keys are not encoded.
		char joinChar = path.indexOf('?') == -1 ? '?' : '&';
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.append(joinChar).append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			joinChar = '&';
		}
		return url.toString();
	}
}
