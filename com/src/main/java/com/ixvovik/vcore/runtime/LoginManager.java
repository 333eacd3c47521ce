/*
 * Declares user checks and shutdown for the runtime: an interactive or silent login at start-up, a
 * credential check without any user interface, and two exit forms.
 */
package com.ixvovik.vcore.runtime;

import java.io.File;
import java.util.Map;

public interface LoginManager {


	/**
	 * 校验用户（启动时）
	 */
	public boolean doLogin(File felixHome, Map<String, String> configs);
	
	/**
	 * 静默校验用户
	 */
	public boolean doSilenceLogin(File felixHome, Map<String, String> configs, String user, String pwd);
	
	/**
	 * 校验用户-无界面
	 */
	public boolean checkLoginUser(String usercode, String password);
	
	/**
	 * 关闭框架
	 */
	public void doExit();
	
	/**
	 * 静默关闭框架
	 */
	public void doSilenceExit();
	
}
