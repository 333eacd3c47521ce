package com.ixvovik.vcore.runtime.login;

/**
 * 离线注销：显示注销二维码对话框<br>
 * 参数：认证服务地址 账号 验证码 票据
 */
public class LogoutBean {

	/**
	 * Expects four arguments in this order; fewer throws ArrayIndexOutOfBoundsException before any
	 * dialog opens.
	 */
	public static void main(String[] args) {
		new LoginPanel().initLogout(args[0], args[1], args[2], args[3], true);
	}
}
