package com.ixvovik.vcore.runtime;

import java.io.File;
import java.util.Map;

public interface LoginManager {
	/**
	 * 首次登录
	 */

	boolean doLogin(File felixHome, Map<String, String> configs);
	
	/**
	 * 后台静默登录
	 * @param felixHome
	 * @param configs
	 * @param user 用户名
	 * @param pwd 用户密码
	 */
	boolean doSilenceLogin(File felixHome,
			Map<String, String> configs,String user,String pwd );
	
	/**
	 * 后台静默登录后验证用户是否正确
	 * @param user
	 */
	boolean checkLoginUser(String user, String password);

	/**
	 * 注销时出现异常 新开进程进行注销，如果注销失败 则提示
	 */
	void doExit();
	
	/**
	 * 后台静默注销
	 */
	void doSilenceExit();
	
}
