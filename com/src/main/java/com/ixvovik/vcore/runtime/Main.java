/*
 * Boots a Felix-based platform from the command line: it resolves the home directory, merges
 * configuration files, regenerates the logback file and re-initialises SLF4J, then (outside
 * web-server mode) checks that the HTTP port is free. It then sets the HTTP context path, builds
 * the Launcher, records the PID, preloads bundle info, logs in through a reflectively created
 * LoginManager and starts the launcher. The static log field stays null until logging is
 * re-initialised, so earlier helpers fall back to java.util.logging. Outside web-server mode the
 * finally block ends the JVM with errorCode, so the felix field is assigned only in web-server
 * mode.
 */
package com.ixvovik.vcore.runtime;

import com.ixvovik.vcore.runtime.Utils.CryptoUtils;
import com.ixvovik.vcore.runtime.config.AutoStartPropertiesLoader;
import com.ixvovik.vcore.runtime.config.LogSettingLoader;
import com.ixvovik.vcore.runtime.config.SystemCfg;
import com.ixvovik.vcore.runtime.sender.EnvironmentSender;
import com.ixvovik.vcore.runtime.update.impl.vstore.VstoreBundleUpdaterUtil;
import com.ixvovik.vcore.runtime.util.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.slf4j.impl.StaticLoggerBinder;

public class Main {
	private static final String CONFIG_PROPERTIES_FILE = "conf/vcore-config.properties";
	private static final String AUTOSTART_BUNDLE_PROPERTIES = "vcore.runtime.config";
	private static final String FELIX_HTTP_CONTEXT_PATH = "org.apache.felix.http.context_path";
	private static final String LOGBACK_CONFIGFILE_KEY = "logback.configurationFile";
	
	public static Felix felix;
	protected static Logger log = null;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.net.preferIPv4Stack", "true");

		CmdLineArgs cmdLineArgs = CmdLineArgs.parse(args);

		File felixHome = cmdLineArgs.getFelixHome();
		if (felixHome == null) {
			felixHome = new File("");
		}
		// With no home argument, new File("") resolves here to the current working directory, and
		// its canonical path is published as felix.home.
		felixHome = felixHome.getCanonicalFile();
		System.setProperty("felix.home", felixHome.getCanonicalPath());

		// 配置运行模式
		System.setProperty("v3_run_mode", cmdLineArgs.getRunMode() == null ? "" : cmdLineArgs.getRunMode());

		Map<String, String> configs = loadFrameworkConfigs(felixHome);

		// 生成logback.xml
		File logbackFile = LogSettingLoader.genLogBackCfg();
		// The property must be set before the binder reset below, because that reset reads it to
		// locate the generated logback file.
		System.setProperty(LOGBACK_CONFIGFILE_KEY, "file:" + logbackFile.getPath());

		// 使slf4j配置生效
		Class<?> clazz = Class.forName(StaticLoggerBinder.class.getName());
		// reset is invoked reflectively with setAccessible so the already-bound logger is rebuilt
		// against the new configuration; log is only usable after this.
		Method method = clazz.getDeclaredMethod("reset");
		method.setAccessible(true);
		method.invoke(null);
		log = LoggerFactory.getLogger(Main.class.getName());
		log.warn("生成logback配置文件成功, file="+logbackFile);
		log.info("slf4j init successful.");
		
		// 安装jul-to-slf4j桥
		installJulToSlf4jBridge();
		
		// 检测端口是否占用
		if (!CmdLineArgs.RUNMODE_RunInWebServer.equals(cmdLineArgs.getRunMode())) {
			String port = configs.get("org.osgi.service.http.port");
			int portInt = 8080;
			try {
				// A missing key gives parseInt(null), which throws and falls back to 8080; e.g.
				// "9090" with no --port yields 9090.
				portInt = Integer.parseInt(port);
			} catch (Exception e) {
				log.info("配置org.osgi.service.http.port的值为不符合整型数，端口被设置为默认的8080");
			}
			
			Integer paramPort = cmdLineArgs.getPort();
			// A positive command-line port overrides the config value; e.g. 7000 beats 9090, while
			// 0 or null leaves it.
			if (paramPort != null && paramPort > 0) {
				portInt = paramPort;
			}
			
			ServerSocket serverSocket = null;
			try {
				// Binding and releasing a socket is only a probe: failure aborts startup, but the
				// port is free again immediately afterwards.
				serverSocket = new ServerSocket(portInt);
				serverSocket.close();
			} catch (Exception e) {
				log.info(portInt + "端口已经被占用了.");
				throw new RuntimeException(portInt + "端口已经被占用了.");
			} finally {
				if (serverSocket != null) {
					serverSocket.close();
				}
			}
		}

		// 配置http服务context值
		String contextPath = CmdLineArgs.RUNMODE_RunInWebServer.equals(cmdLineArgs.getRunMode()) ? cmdLineArgs.getContextPath()
				: configs.get("webContext");
		// Null or empty leaves the property unset; "app" becomes "/app", while "/app" is kept as
		// is.
		if (!(contextPath == null || "".equals(contextPath))) {
			if (!contextPath.startsWith("/")) {
				contextPath = "/" + contextPath;
			}
			System.setProperty(FELIX_HTTP_CONTEXT_PATH, contextPath);
		}
		
		// 创建felix框架启动器
		Launcher launcher = new Launcher(felixHome, configs);

		// 记录当前进程PID
		recordSystemInfo(felixHome);

		// 向URL增加自定义协议处理器
		String pkgs = System.getProperty("java.protocol.handler.pkgs");
		// Handler packages are joined with "|", so any packages already configured stay in effect.
		pkgs = pkgs == null ? "com.ixvovik.vstore.runtime.url.connection.protocol"
				: pkgs + "|com.ixvovik.vstore.runtime.url.connection.protocol";
		System.setProperty("java.protocol.handler.pkgs", pkgs);

		int errorCode = 0;
		
		try {
			String powerPlatformUrl = configs.get("powerPlatformRepository");
			// 获取所有lib下的jar信息，用于预加载
			String[] libs = VstoreBundleUpdaterUtil.getAllLibs();
			if (libs != null && libs.length > 0) {
				// 预加载bundle信息
				VstoreBundleUpdaterUtil.preloadBundleInfoPool(powerPlatformUrl, libs);
			}

			// 加载认证相关类
			Map<String, String> cloneConfigs = new HashMap<String, String>(launcher.getConfig().getConfigs());
			final LoginManager loginManager = findLoginManager(cloneConfigs);
			
			// 登录认证
			boolean loginSuccess = false;
			// Silent login needs both user and password to be non-empty; otherwise the interactive
			// doLogin path runs.
			final boolean silence = !(isEmpty(cmdLineArgs.getUser()) || isEmpty(cmdLineArgs.getPwd()));
			if (silence) {
				if (!(isEmpty(cmdLineArgs.getDesKey()) || isEmpty(cmdLineArgs.getDesStr()))) {
					recordUserAccountAndPwdToSystemInfo(felixHome, cmdLineArgs.getUser(), cmdLineArgs.getPwd());
					loginSuccess = loginManager.doSilenceLogin(felixHome, cloneConfigs, cmdLineArgs.getUser(),
							cmdLineArgs.getPwd());
				} else {
					loginSuccess = loginManager.doSilenceLogin(felixHome, cloneConfigs, cmdLineArgs.getUser(),
							cmdLineArgs.getPwd());
				}
			} else {
				loginSuccess = loginManager.doLogin(felixHome, cloneConfigs);
			}

			if (!loginSuccess) {
				log.info("登录失败！");
				throw new RuntimeException("登录失败！");
			}
			log.info("登录成功！");

			String receiveServerUrl = configs.get("receiveServerUrl");
			String isJoinUserExperience = configs.get("isJoinUserExperience");
			// 环境信息收集
			EnvironmentSender.sendEnvironmentInfo(felixHome.getCanonicalPath(), receiveServerUrl, isJoinUserExperience);
			
			// 容器停止时注销登录
			Runtime.getRuntime().addShutdownHook(new Thread("VCore Platform Shutdown Hook-0") {
				@Override
				public void run() {
					// The captured silence flag makes logout mirror the login style chosen at
					// startup.
					if (silence) {
						loginManager.doSilenceExit();
					} else {
						loginManager.doExit();
					}
				}
			});

			// 启动平台
			launcher.start();
		} catch (Throwable e) {
			// Any throwable, including a failed login, turns into exit code -1 after being logged.
			errorCode = -1;
			log.error("启动失败！", e);
		} finally {
			if (!CmdLineArgs.RUNMODE_RunInWebServer.equals(cmdLineArgs.getRunMode())) {
				System.exit(errorCode);
			}
		}
		
		felix = (Felix)Launcher.getFramework();
	}
	
	/**
	 * 构造登录管理器
	 * 使用本系统默认的登录管理器实现类
	 * @param configs 配置
	 * @return 登录管理器
	 */
	private static LoginManager findLoginManager(Map<String, String> configs) throws Exception {
		String authorizationManagerClassName = "com.ixvovik.vcore.runtime.login.LoginManagerImpl";
		Class<?> authorizationManagerClazz = Class.forName(authorizationManagerClassName);
		// Requires the named class to have an accessible no-argument constructor; a missing class
		// throws, and main reports it as a startup failure.
		return (LoginManager) authorizationManagerClazz.newInstance();
	}

	/**
	 * 加载OSGI框架配置参数
	 * 
	 * @param felixHome felix框架根目录
	 * @throws IOException 文件访问异常
	 */
	private static Map<String, String> loadFrameworkConfigs(File felixHome) throws IOException {
		// Each later putAll overwrites earlier keys, so system.cfg wins over autostart settings,
		// which win over the properties file.
		Map<String, String> configs = new HashMap<String, String>();
		// 第一步：加载系统配置
		configs.putAll(PropertiesUtils.loadProperties(new File(felixHome, CONFIG_PROPERTIES_FILE).toURI().toURL()));
		// 第二步：加载自启动配置
		configs.putAll(AutoStartPropertiesLoader.loadAutoStartProperties(felixHome));
		// 记录自启动配置文件的md5信息
		configs.put("productConfigFilesMd5", AutoStartPropertiesLoader.calcAutoStartFilesMD5(felixHome));
		// 第三步：加载system.cfg配置
		configs.putAll(SystemCfg.loadSystemCfg(felixHome));

		// 第四步： 设置默认值
		if (configs.get("authorizationServerURL") == null || configs.get("authorizationServerURL").trim().isEmpty()) {
			// Defaults apply when a key is absent or only whitespace, e.g. "  " is replaced.
			configs.put("authorizationServerURL", "http://repo.vendor.example");
		}

		if (configs.get("powerPlatformRepository") == null || configs.get("powerPlatformRepository").trim().isEmpty()) {
			configs.put("powerPlatformRepository", "http://repo.vendor.example");
		}

		if (configs.get("vstoreFileServer") == null || configs.get("vstoreFileServer").trim().isEmpty()) {
			configs.put("vstoreFileServer", "http://repo.vendor.example:8089");
		}

		if (configs.get("receiveServerUrl") == null || configs.get("receiveServerUrl").trim().isEmpty()) {
			configs.put("receiveServerUrl",
					"http://stats.vendor.example:7827/webapi/componentstatistics/API_ExecSystemEnvironmentInfo");
		}

		return configs;
	}

	private static boolean isEmpty(final String text) {
		// Whitespace-only text counts as non-empty here.
		return text == null || text.isEmpty();
	}

	/**
	 * 记录当前进程PID
	 * 
	 * @param felixHome felix框架根目录
	 */
	private static void recordSystemInfo(final File felixHome) {
		try {
			String pname = ManagementFactory.getRuntimeMXBean().getName();
			// The runtime name usually takes the form pid@host, e.g. "1234@host" gives PID "1234";
			// without '@' the error is thrown and then swallowed below.
			int index = pname.indexOf('@');
			if (index == -1) {
				throw new RuntimeException("获取自身进程PID失败！进程名称为：" + pname);
			}
			String pid = pname.substring(0, index);
			SystemInfos systemInfos = SystemInfos.loadSystemInfos(felixHome.getCanonicalPath());
			systemInfos.setProperty("pid", pid);
			systemInfos.store();
		} catch (Exception e) {
			// This can run before logging is initialised, hence the java.util.logging fallback;
			// errors never stop startup.
			if (log != null) {
				log.info("recordSystemInfo出错！");
			} else {
				java.util.logging.Logger.getLogger(Main.class.getName()).info("recordSystemInfo出错！");
			}
		}
	}

	/**
	 * 记录用户名与密码到system.info文件中
	 * 
	 * @param felixHome felix框架根目录
	 * @param userName  用户名
	 * @param password  密码
	 */
	private static void recordUserAccountAndPwdToSystemInfo(final File felixHome, final String userName,
			final String password) {
		try {
			SystemInfos systemInfos = SystemInfos.loadSystemInfos(felixHome.getCanonicalPath());
			// Both values are encrypted with the same fixed key through CryptoUtils before being
			// stored under userAccount and userPwd.
			String userEncode = CryptoUtils.encryptAES(userName, "REPLACE_ME_KEY16");
			String pwdEncode = CryptoUtils.encryptAES(password, "REPLACE_ME_KEY16");
			systemInfos.setProperty("userAccount", userEncode);
			systemInfos.setProperty("userPwd", pwdEncode);
			systemInfos.store();
		} catch (Exception e) {
			// Failures are only logged, so a write error never blocks the silent login that
			// follows.
			if (log != null) {
				log.info("记录用户名密码到system.info文件中出错！");
			} else {
				java.util.logging.Logger.getLogger(Main.class.getName()).info("记录用户名密码到system.info文件中出错！");
			}
		}
	}

	/**
	 * 安装jul-to-slf4j桥，失败时忽略
	 */
	private static void installJulToSlf4jBridge() {
        try {
            // Existing root handlers are removed first so java.util.logging records are not
            // printed twice once routed to SLF4J.
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();
        } catch (Throwable e) {
            log.warn("安装jul-to-slf4j失败！已忽略。msg="+e.getMessage());
        }
	}

}
