/*
 * Holds the outcome of a login panel: user name and password strings, the auto-login setting as
 * text, and login and logout success flags. doLogin reads only isLoginSucess from it.
 */
package com.ixvovik.vcore.runtime.login;

public class LoginUserInfo {

	private String userNameAES;
	
	private String userPasswordAES;
	
	/**
	 * Kept as text, unlike the two boolean flags below.
	 */
	private String isAutoLogin;
	
	private boolean loginSucess;
	
	private boolean logoutSucess; 

	public String getUserNameAES() {
		return userNameAES;
	}

	public void setUserNameAES(String userNameAES) {
		this.userNameAES = userNameAES;
	}

	public String getUserPasswordAES() {
		return userPasswordAES;
	}

	public void setUserPasswordAES(String userPasswordAES) {
		this.userPasswordAES = userPasswordAES;
	}

	public String getIsAutoLogin() {
		return isAutoLogin;
	}

	public void setIsAutoLogin(String isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}

	public boolean isLoginSucess() {
		return loginSucess;
	}

	public void setLoginSucess(boolean loginSucess) {
		this.loginSucess = loginSucess;
	}

	public boolean isLogoutSucess() {
		return logoutSucess;
	}

	public void setLogoutSucess(boolean logoutSucess) {
		this.logoutSucess = logoutSucess;
	}
	
}
