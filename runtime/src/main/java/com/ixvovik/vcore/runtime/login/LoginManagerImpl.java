/*
 * Runs the desktop login and logout flow against a remote authorization server whose base URL is
 * the authorizationServerURL config entry. doLogin fills static LoginPanel state from the login
 * file read through IOUtils, runs a LoginPanel and reads its outcome as a LoginUserInfo.
 * checkLoginUser is the remote credential check. Most state is static: configs, verify code,
 * ticket, logged-in account and logout error flag. doLogin or doSilenceLogin must therefore set
 * configs before anything calls getBaseUrl. doExit and doSilenceExit send an encrypted logout
 * check, and doExit falls back to launching a separate JVM when the check itself failed.
 */
package com.ixvovik.vcore.runtime.login;

import com.google.zxing.MultiFormatWriter;
import com.ixvovik.vcore.runtime.LoginManager;
import com.ixvovik.vcore.runtime.Utils.CryptoUtils;
import com.ixvovik.vcore.runtime.Utils.IOUtils;
import com.ixvovik.vstore.runtime.util.JsonUtils;
import com.ixvovik.vcore.runtime.Utils.ZipStrUtil;
import com.ixvovik.vcore.runtime.exception.ConnectionException;
import com.ixvovik.vcore.runtime.exception.ServerTimeoutException;
import com.ixvovik.vcore.runtime.tools.ConnectionTool;
import com.ixvovik.vcore.runtime.tools.RandomCode;
import com.ixvovik.vcore.runtime.tools.ZxingEncode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.map.ObjectMapper;

public class LoginManagerImpl implements LoginManager {

	private static final String CACHE_DIR = "org.osgi.framework.storage";
	/* 用户认证规则集编码 */
	private static String ruleSetCode = "a0000_AuthenticateClient";
	/* 用户注销规则集编码 */
	private static String ruleSetCodeLogout = "a0000_ValidateUserLogoutOnline";
	/* 二维码的URL */
	private static final String qrCodeUrl = "module-operation!executeOperation?operation=Form&componentCode=vstore_login&windowCode=ValidateLoginOffLine";

	private static final String logOutQrCodeUrl = "module-operation!executeOperation?moduleId=320a3252b726489089eec3fd120eee36";

	/**
	 * login is the first panel. autoLoginErr and autoLoginCancle are new panels run with
	 * auto-login turned off after the first panel reports an error or a stop.
	 */
	private static LoginPanel login;

	private static LoginPanel autoLoginErr;

	private static LoginPanel autoLoginCancle;

	private static LoginUserInfo logUserInfo;

	private static IOUtils iOUtils = new IOUtils();

	private static Map<String, String> configs;

	/**
	 * Generated once when the class loads. The same verify code and ticket go to the panel and
	 * into every logout check, so a login and its later logout share them.
	 */
	private static String verifyCode = new RandomCode().getRandomCode(4);

	private static String ticket = new RandomCode().getRandomTicket(36);

	private static String loginAccount = null;

	/**
	 * Server message from the last logout check. It is an instance field, unlike the static
	 * account, so only the instance that ran the check sees it.
	 */
	private String logOutMsg = null;

	private static boolean logoutErr = false;

	private static String logoutUrl = null;

	/**
	 * Set only by doSilenceLogin.
	 */
	private File felixHome = null;

	private ZxingEncode zxingEncode = new ZxingEncode();
	
	/**
	 * Set by doSilenceLogin; doSilenceExit does nothing while it is null.
	 */
	private String user = null;

	private String getBaseUrl() {
		// Returns null if the key is missing, and throws NullPointerException if no configs have
		// been set yet.
		return getConfigs().get("authorizationServerURL");
	}

	@Override
	public boolean doLogin(File felixHome, Map<String, String> configs) {
		IOUtils.setFelixHome(felixHome);
		// Configs must be in place before getBaseUrl runs on the next line.
		setConfigs(configs);
		setLogoutUrl(getBaseUrl());

		LoginPanel.setVerifyCode(verifyCode);
		LoginPanel.setTicket(ticket);

		login = new LoginPanel();

		// 获取保存的登录信息
		String[] loginUser = iOUtils.getLoginMessage(felixHome);

		// A saved message is either null or five entries long with entries 0 to 3 non-null, so
		// this effectively only checks for null.
		if (loginUser != null && loginUser.length > 0) {
			LoginPanel.setAutoLoginusername(loginUser[0]);
			LoginPanel.setAutoLoginpassword(loginUser[1]);
			// Boolean.valueOf yields true only for "true" ignoring case; any other saved text
			// turns the flag off.
			LoginPanel.setSaved(Boolean.valueOf(loginUser[2]));
			LoginPanel.setAutoLogin(Boolean.valueOf(loginUser[3]));
			if (loginUser[4] != null) {
				LoginPanel.setCancel(Boolean.valueOf(loginUser[4]));
			}
			// This comparison is case-sensitive, unlike Boolean.valueOf above: "TRUE" sets the
			// auto-login flag but still takes the normal init path below.
			if (loginUser[3].equals("true")) {
				try {
					login.initAutoLogin(true);
					logUserInfo = login.getLogUserInfo();

					// A stop request is checked before an error. Either case runs a new panel with
					// auto-login forced off and returns that panel's result.
					if (login.isStopAuto()) {
						autoLoginCancle = new LoginPanel();
						LoginPanel.setAutoLogin(false);
						autoLoginCancle.init(true);
						logUserInfo = autoLoginCancle.getLogUserInfo();
						return logUserInfo.isLoginSucess();
					}

					if (login.isAutoLoginErr()) {
						LoginPanel.setErr(false);
						autoLoginErr = new LoginPanel();
						LoginPanel.setAutoLogin(false);
						autoLoginErr.init(true);
						logUserInfo = autoLoginErr.getLogUserInfo();
						return logUserInfo.isLoginSucess();
					}
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING,
							e.getMessage(), e);
					// Any exception during auto-login returns false without running a fallback
					// panel.
					return false;
				}
			} else {
				login.init(true);
				logUserInfo = login.getLogUserInfo();
				return logUserInfo.isLoginSucess();
			}
		} else {
			login.init(true);
			logUserInfo = login.getLogUserInfo();
			return logUserInfo.isLoginSucess();
		}
		// Reached only when auto-login neither stopped nor failed, so the first panel's result is
		// returned.
		return logUserInfo.isLoginSucess();
	}

	/**
	 * 校验用户账号和密码
	 */
	@Override
	public boolean checkLoginUser(String account, String pwd) {
		// Expects the server result to hold a Boolean success and a msg. On success the account is
		// stored statically for later logout checks; on rejection the server text becomes the
		// panel message.
		try {
			String baseUrl = getBaseUrl();
			Map<String, Object> resultsMap = ConnectionTool.VLogin(baseUrl,
					account, pwd);
			// If success is missing or not a Boolean, this throws into the generic catch, which
			// sets the error flag but leaves the message unchanged.
			boolean success = (Boolean) resultsMap.get("success");
			String msg = (String) resultsMap.get("msg");
			if (success) {
				setLoginAccount(account);
			} else {
				LoginPanel.setMsg(String.valueOf(msg));
			}
			return success;
		} catch (ConnectionException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					e.getMessage(), e);
			// Connection failures and timeouts are handled the same way: the panel is flagged as
			// errored and shows the exception message.
			LoginPanel.setErr(true);
			LoginPanel.setMsg(e.getMessage());
			return false;
		} catch (ServerTimeoutException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					e.getMessage(), e);
			LoginPanel.setErr(true);
			LoginPanel.setMsg(e.getMessage());
			return false;
		} catch (Exception e) {
			LoginPanel.setErr(true);
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 校验当前登录账号是否注销成功
	 * @return
	 */
	public boolean checkLogout() {
		// Sends the account (empty if nobody logged in), verify code, ticket and platform as JSON
		// through CryptoUtils.encryptAES in a qrcode parameter to the logout ruleset. The reply is
		// read from the JSON string nested at result.result.
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("account", getLoginAccount() == null ? "" : getLoginAccount());
			params.put("key", verifyCode);
			params.put("ticket", ticket);
			params.put("platform", "performance");
			String jsonStr = JsonUtils.toJson(params);
			String crypStr = CryptoUtils.encryptAES(jsonStr, "AES_KEY_HERE_16B");
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("qrcode", crypStr);
			boolean isPass = false;
			Map<String, Object> resultMaps = ConnectionTool
					.executeRemoteRuleset(getBaseUrl(), ruleSetCodeLogout,
							paramsMap);
			Map<String, Object> resultMap = (Map<String, Object>) resultMaps
					.get("result");
			Map<String, Object> result = JsonUtils.fromJson(String
					.valueOf(resultMap.get("result")));
			// A missing verify_ok counts as not passed. msg is stored only when present, so an
			// earlier message can remain.
			if (result.get("verify_ok") != null) {
				isPass = (Boolean) result.get("verify_ok");
			}
			if (result.get("msg") != null) {
				setLogOutMsg(String.valueOf(result.get("msg")));
			}
			return isPass;
		} catch (Exception e) {
			// This flag makes doExit try the separate-process logout instead of only printing a
			// failure.
			setLogoutErr(true);
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 校验指定用户是否注销成功
	 * @param user
	 * @return
	 */
	public boolean checkSingleLogout(String user) {
		// Same request as checkLogout but for the given account. Only the remote call and the
		// response parsing set the error flag; a failure while building the request just returns
		// false.
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("account", user);
			params.put("key", verifyCode);
			params.put("ticket", ticket);
			params.put("platform", "performance");
			String jsonStr = JsonUtils.toJson(params);
			String crypStr = CryptoUtils.encryptAES(jsonStr, "AES_KEY_HERE_16B");
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("qrcode", crypStr);
			boolean isPass = false;
			Map<String, Object> resultMaps;
			try {
				resultMaps = ConnectionTool
						.executeRemoteRuleset(getBaseUrl(), ruleSetCodeLogout,
								paramsMap);
				Map<String, Object> resultMap = (Map<String, Object>) resultMaps
						.get("result");
				Map<String, Object> result = JsonUtils.fromJson(String
						.valueOf(resultMap.get("result")));
				if (result.get("verify_ok") != null) {
					isPass = (Boolean) result.get("verify_ok");
				}
				if (result.get("msg") != null) {
					setLogOutMsg(String.valueOf(result.get("msg")));
				}
			} catch (Exception e) {
				setLogoutErr(true);
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						e.getMessage(), e);
			}
			// Also reached after an inner failure, with isPass still false.
			return isPass;
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					e.getMessage(), e);
			return false;
		}
	}

	public static Map<String, String> getConfigs() {
		return configs;
	}

	public static void setConfigs(Map<String, String> configs) {
		LoginManagerImpl.configs = configs;
	}

	public BufferedImage createQRCode(String account, String pwd) {
		// getQRCodeURL returns null on its own failures, and that null is handed to the encoder;
		// other failures here return null.
		try {
			String baseUrl = getBaseUrl();
			String url = getQRCodeURL(baseUrl, account, pwd);
			return zxingEncode.encode(url);
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Unlike checkLogout, this uses the key and ticket passed in and sends no platform field; the
	 * encrypted JSON goes into a qrcode parameter of a URL built by ConnectionTool.
	 */
	public BufferedImage createLogoutQRCode(String baseUrl,
			String username, String key, String ticket) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("account", username);
			params.put("key", key);
			params.put("ticket", ticket);
			String jsonStr = JsonUtils.toJson(params);
			String crypStr = CryptoUtils.encryptAES(jsonStr, "AES_KEY_HERE_16B");
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("qrcode", crypStr);
			String url = ConnectionTool.getQRCodeURL(baseUrl, logOutQrCodeUrl,
					paramsMap);
			return zxingEncode.encode(url);
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Passes the password through CryptoUtils.hexMD5 and derives a key from a new random code. The
	 * JSON then goes through ZipStrUtil.compress and CryptoUtils.encryptAES and is appended as the
	 * qrcode query parameter. Returns null if any step throws.
	 */
	private String getQRCodeURL(String baseUrl, String account, String pwd) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			String password = CryptoUtils.hexMD5(pwd);
			RandomCode randomCode = new RandomCode();
			String num = randomCode.getRandomCode(4);
			String key = randomCode.code(num);
			params.put("account", account);
			params.put("pwd", password);
			params.put("key", key);
			params.put("ticket", ticket);
			params.put("installedBundles", null);
			params.put("platform", "performance");
			// 设置本地验证码
			LoginPanel.setVerifyCode(key);
			String jsonStr = JsonUtils.toJson(params);
			String zipStr = ZipStrUtil.compress(jsonStr);
			String crypStr = CryptoUtils.encryptAES(zipStr, "AES_KEY_HERE_16B");
			return baseUrl + "/" + qrCodeUrl + "&qrcode=" + crypStr;
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void doExit() {
		// There are three outcomes. A passed check prints success. A failed check with the error
		// flag set launches a separate JVM to retry. A plain rejection prints failure. In both
		// printed cases the server message replaces the default text when present.
		boolean logout = this.checkLogout();
		if (logout) {
			System.err.println(getLogOutMsg() == null ? "用户"
					+ getLoginAccount() + "注销成功！" : getLogOutMsg());
		} else {
			if (isLogoutErr()) {
				try {
					// The child uses bin/java.exe under the running JRE and a classpath built from
					// the code sources of this class, ObjectMapper and MultiFormatWriter.
					String javaHome = System.getProperty("java.home");
					File javaexe = new File(javaHome, "bin/java.exe");
					URL url = LoginManagerImpl.class.getProtectionDomain()
							.getCodeSource().getLocation();
					URL jsonUrl = ObjectMapper.class
							.getProtectionDomain().getCodeSource()
							.getLocation();
					URL qrcodeUrl = MultiFormatWriter.class
							.getProtectionDomain().getCodeSource()
							.getLocation();
					boolean protocal = url.getProtocol().equalsIgnoreCase("jar")
							&& jsonUrl.getProtocol().equalsIgnoreCase("jar")
							&& qrcodeUrl.getProtocol().equalsIgnoreCase("jar");

					boolean filetype = url.getPath().endsWith("jar")
							&& jsonUrl.getPath().endsWith("jar")
							&& qrcodeUrl.getPath().endsWith("jar");
					// Launches when all three sources use the jar protocol or all three paths end
					// in "jar"; otherwise nothing is started.
					if (protocal || filetype) {
						// Classpath entries are joined with ';' after the current directory. A
						// null URL, account or code is passed as the text "null", so the argument
						// positions stay fixed.
						String[] cmd = {
								javaexe.getCanonicalPath(),
								"-cp",
								"\".;" + new File(url.toURI()).getPath() + ";" + new File(jsonUrl.toURI()).getPath()
										+ ";" + new File(qrcodeUrl.toURI()).getPath() + "\"",
								"com.ixvovik.vcore.runtime.login.LogoutBean",
								getLogoutUrl() == null ? "null" : getLogoutUrl(),
								getLoginAccount() == null ? "null"
										: getLoginAccount(),
								verifyCode == null ? "null" : verifyCode,
								ticket };
						// The process is started and not waited for, and its output is not read.
						Runtime.getRuntime().exec(cmd);
					}
				} catch (IOException | URISyntaxException e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING,
							e.getMessage(), e);
				}
			} else {
				System.err.println(getLogOutMsg() == null ? "用户"
						+ getLoginAccount() + "注销失败!" : getLogOutMsg());
			}
		}
	}

	public static String getLoginAccount() {
		return loginAccount;
	}

	public static void setLoginAccount(String loginAccount) {
		LoginManagerImpl.loginAccount = loginAccount;
	}

	public String getLogOutMsg() {
		return logOutMsg;
	}

	public void setLogOutMsg(String logOutMsg) {
		this.logOutMsg = logOutMsg;
	}

	public static boolean isLogoutErr() {
		return logoutErr;
	}

	public static void setLogoutErr(boolean logoutErr) {
		LoginManagerImpl.logoutErr = logoutErr;
	}

	public static String getLogoutUrl() {
		return logoutUrl;
	}

	public static void setLogoutUrl(String logoutUrl) {
		LoginManagerImpl.logoutUrl = logoutUrl;
	}

	public File getFelixHome() {
		return felixHome;
	}

	public void setFelixHome(File felixHome) {
		this.felixHome = felixHome;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public boolean doSilenceLogin(File felixHome, Map<String, String> configs,
			String user, String pwd) {
		
		
		// Sets both the static IOUtils home and this instance's home, then checks credentials
		// directly without a panel.
		IOUtils.setFelixHome(felixHome);
		this.setFelixHome(felixHome);
		this.setConfigs(configs);
		this.setUser(user);
		// On success, the user and password are passed through CryptoUtils.encryptAES and saved
		// with saved and auto-login both "false". A save failure is only logged, and the login
		// result is still returned.
		boolean silenceLogin = checkLoginUser(user, pwd);
		if (silenceLogin == true) {
			String userEncode;
			String pwdEncode;
			try {
				userEncode = CryptoUtils.encryptAES(user, "REPLACE_ME_KEY16");
				pwdEncode = CryptoUtils.encryptAES(pwd, "REPLACE_ME_KEY16");
				// Four entries only, because saveLoginMessage writes the cancel key itself.
				String[] logMsg = new String[] { userEncode, pwdEncode, "false",
						"false" };
				iOUtils.saveLoginMessage(logMsg);
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						e.getMessage(), e);
			}
		}
		return silenceLogin;
	}

	@Override
	public void doSilenceExit() {
		// Only a user logged in through doSilenceLogin on this same instance is logged out;
		// otherwise nothing is printed.
		String user = this.getUser();
		if(user!=null){
			boolean singleLogout = this.checkSingleLogout(user);
			if(singleLogout){
				System.err.println("静默登出成功！");
			}else{
				System.err.println("静默登出异常！");
			}
			
		}
		
	}
}
