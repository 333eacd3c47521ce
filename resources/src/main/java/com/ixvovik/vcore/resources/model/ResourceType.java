/*
 * Describes the three resource kinds as fixed instances. Each instance pairs the jar prefix its
 * entries live under with a local path relative to the framework install directory. The local path
 * depends on whether the system property v3_run_mode equals RunInWebServer, ignoring case.
 */
package com.ixvovik.vcore.resources.model;

/**
 * <b> 资源视角 </b>
 *   包括：页面、配置设置、资源首选项自定义资源<p>
 *
 */
public class ResourceType {
	/** 资源可执行（页面资源） */
	public static final ResourceType PageResource = new ResourceType("../", "pages/", "resources/page/");

	/** 资源配置（设置项） */
	public static final ResourceType SettingResource = new ResourceType("conf/setting/", "conf/setting/",
			"resources/setting/");

	/** 资源自定义首选项 */
	public static final ResourceType PreferencesResource = new ResourceType("conf/preferences/", "conf/preferences/",
			"resources/preferences/");

	/**
	 * Read once when the class loads, so a later change of the property has no effect; an absent
	 * property selects standalone mode.
	 */
	private static boolean runInWebServer = "RunInWebServer".equalsIgnoreCase(System.getProperty("v3_run_mode"));

	private ResourceType(String nativeFilePathInWebServer,
						 String nativeFilePathStandalone, String bundlePath) {
		this.bundlePath = bundlePath;
		this.nativeFilePathInWebServer = nativeFilePathInWebServer;
		this.nativeFilePathStandalone = nativeFilePathStandalone;
	}

	/**
	 * 获取资源文件路径：
	 *  按运行模式（WebServer或独立运行）选择对应的相对路径
	 */
	public String getNativeFilePath() {
		return runInWebServer ? nativeFilePathInWebServer
				: nativeFilePathStandalone;
	}

	private String nativeFilePathInWebServer;
	private String nativeFilePathStandalone;
	private String bundlePath;

	public String getBundlePath() {
		return bundlePath;
	}
}
