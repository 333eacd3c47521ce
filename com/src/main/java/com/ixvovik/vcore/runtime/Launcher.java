/*
 * Boots an embedded Apache Felix OSGi framework under a home directory and fills it with bundles,
 * then keeps the calling thread alive until the framework stops. The constructor merges the
 * caller's configs with system properties, and start() decides whether to rebuild the bundle
 * cache. On a rebuild, bundles are installed from fixed folders and from numbered config keys
 * through a BundleBootLoader. Otherwise only the cached bundles are brought to start level 1. In
 * both cases patches follow, then the configured beginning start level is applied. The framework
 * is held in a static field that the shutdown hook and getFramework() read.
 */
package com.ixvovik.vcore.runtime;

import com.ixvovik.vcore.runtime.FelixConfig.KEY;
import com.ixvovik.vcore.runtime.update.BundleBootLoader;
import com.ixvovik.vcore.runtime.update.impl.vstore.VstoreBundleUpdaterUtil;
import com.ixvovik.vcore.runtime.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.startlevel.FrameworkStartLevel;

public class Launcher {

    /**
     * Each folder is resolved against felixHome, and a missing folder is logged and skipped by
     * installAndStart.
     */
    private static final String SYSTEM_BUNDLE_DIR = "bundle/system";// 系统模块目录
    private static final String DRIVERS_BUNDLE_DIR = "bundle/drivers";// 驱动模块目录
    private static final String PATCH_BUNDLE_DIR = "bundle/patch";// 补丁包目录
    private static final String DROPINS_BUNDLE_DIR = "bundle/extensions/dropins";// 拓展包目录
    private static final String PUBLISH_BUNDLE_DIR = "bundle/extensions/publish";// 发布包模块

    private File felixHome;// 框架主目录

    private FelixConfig config;

    /**
     * Static and assigned in start(), so getFramework() returns null until start() has created the
     * framework.
     */
    private static Framework framework;

    private FrameworkStartRecorder recorder;

    protected Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * Replaced by a new instance in processSystemBundles after the first one has been awaited, so
     * later steps submit to the new loader.
     */
    private BundleBootLoader bootLoader;

    public Launcher(File felixHome, Map<String, String> configs) {
        // A null home becomes new File(""), which resolves to the working directory once made
        // canonical.
        this.felixHome = getCanonicalFile(felixHome == null ? new File("") : felixHome);
        this.config = new FelixConfig(prepareConfigs(configs));
    }

    public static Framework getFramework() {
        return framework;
    }

    /**
     * 准备配置项.
     */
    private Map<String, String> prepareConfigs(Map<String, String> configs) {
        // Works on a copy, so the caller's map is left unchanged while FELIX_HOME and CACHE_DIR
        // are always overwritten here.
        Map<String, String> result = new HashMap<String, String>();
        if (configs != null) {
            result.putAll(configs);
        }
        result.put(KEY.FELIX_HOME.key(), this.felixHome.getPath());

        // 修改系统缓存目录
        File cacheDir = getCanonicalFile(new File(this.felixHome, "cache"));
        result.put(KEY.CACHE_DIR.key(), cacheDir.getPath());

        // 判断system property 是否存在对应的配置项
        Properties properties = System.getProperties();
        // A system property wins over a config value, while a key with no system property is
        // published into the system properties. Both ways leave the two sources agreeing for every
        // key in the result.
        for (Entry<String, String> entry : result.entrySet()) {
            if (properties.containsKey(entry.getKey())) {
                entry.setValue(properties.getProperty(entry.getKey()));
            } else {
                properties.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    public void start() throws Exception {
        // Must run before newFramework, since it may write the cache-clean flag into the config
        // map that the framework is built from.
        boolean needRestoreFactorySettings = this.needRestoreFactorySettings();
        boolean needUpdateCache = this.needUpdateCache();
        this.log.log(Level.INFO, "felix home : " + felixHome);

        this.log.log(Level.INFO, "是否恢复原始配置：" + needRestoreFactorySettings);

        long currentTimeMillis = System.currentTimeMillis();
        this.log.log(Level.INFO, "启动时间 ：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(currentTimeMillis));

        // Exposes the start time and the restore decision as system properties for other code in
        // the same JVM.
        System.setProperty("server_is_starting", currentTimeMillis + "");
        System.setProperty("need_restore_factory_settings", needRestoreFactorySettings + "");

        this.installShutdownHook();

        try {
            FrameworkFactory factory = this.getFrameworkFactory();
            // Beginning at level 0 lets init() and start() run with no bundles active, and the
            // levels are then raised step by step below.
            this.config.getConfigs().put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL, "0");

            framework = factory.newFramework(config.getConfigs());
            framework.init();

            recorder = new FrameworkStartRecorder(config);
            recorder.start();

            // Runs between init() and start(), while the framework's bundles are installed but not
            // yet started.
            recorder.recordCachedBundles(framework.getBundleContext());

            framework.start();

            bootLoader = new BundleBootLoader(config, (Felix) framework, recorder, 2);
            // Either a cache rebuild or the auto-update flag forces a full install from the bundle
            // folders, in this order: system, drivers, numbered config keys, dropins, publish.
            if (needRestoreFactorySettings || needUpdateCache) {
                this.processSystemBundles();

                // 加载驱动模块
                this.processDriversBundles();

                // 配置模块加载顺序
                this.processAutoProperties();

                // 加载扩展模块
                this.processDropins();

                // 加载配置模块模块
                this.processPublish();
            } else {
                // setStartLevel returns at once and completes asynchronously, so the latch is
                // released by the STARTLEVEL_CHANGED event, and the loop logs a counter every
                // second until it arrives.
                final CountDownLatch latch = new CountDownLatch(1);
                FrameworkStartLevel startLevel = framework.adapt(FrameworkStartLevel.class);
                startLevel.setStartLevel(1, new FrameworkListener[] {new FrameworkListener() {

                    @Override
                    public void frameworkEvent(FrameworkEvent event) {
                        if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
                            latch.countDown();
                        }
                    }
                }});
                try {
                    int count = 0;
                    while (!latch.await(1, TimeUnit.SECONDS)) {
                        this.log.info("等待system启动完成..." + (count++));
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }

            // 加载补丁
            this.processBundlePatch();

            this.log.log(Level.INFO, "模块加载完成===========");
            // Blocks until every install started through the current boot loader has finished,
            // before the run is marked done.
            bootLoader.awaitTermination();

            recorder.done();

            System.setProperty("main_thread_end", System.currentTimeMillis() + "");
            // The beginning level from the config is applied only after all installs. With a value
            // of -1 or 0 the framework stays at the level reached above.
            int startlevel = this.config.getIntegerValue(KEY.FRAMEWORK_STARTLEVEL_BEGINNING, -1);
            // 设置启动level
            if (startlevel > 0) {
                FrameworkStartLevel startLevel = framework.adapt(FrameworkStartLevel.class);
                startLevel.setStartLevel(startlevel, new FrameworkListener[0]);
            }

            VstoreBundleUpdaterUtil.releaseResource();

            // 此处阻塞主线程...
            if (!CmdLineArgs.RUNMODE_RunInWebServer.equalsIgnoreCase(System.getProperty("v3_run_mode"))) {
                // 阻塞主线程，防止退出。
                framework.waitForStop(0);
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not create framework", ex);
            throw ex;
        }
    }

    /**
     * 安装关闭钩子.
     */
    private void installShutdownHook() {
        // The hook is only installed when SHUTDOWN_HOOK is true. It stops the framework and waits
        // without a timeout, logging rather than rethrowing any failure.
        if (this.config.getBooleanValue(KEY.SHUTDOWN_HOOK)) {
            Runtime.getRuntime().addShutdownHook(new Thread("VCore Platform Shutdown Hook") {

                @Override
                public void run() {
                    try {
                        if (framework != null) {
                            framework.stop();
                            framework.waitForStop(0);
                        }
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Error stopping framework", ex);
                    }
                }
            });
        }
    }

    private FrameworkFactory getFrameworkFactory() {
        return new org.apache.felix.framework.FrameworkFactory();
    }

    private void processSystemBundles() throws IOException {
        File bundleDir = new File(this.felixHome, SYSTEM_BUNDLE_DIR);
        int level = this.config.getIntegerValue(KEY.AUTO_DEPLOY_SYSTEM_LEVEL, -1);

        this.log.log(Level.INFO, "开始加载系统模块[StartLevel = " + level + "]===========");
        // Installs the system jars at the system level, then waits for the loader to finish before
        // the framework is moved to level 1.
        this.installAndStart(bundleDir, level);

        // 等待启动完成.
        this.bootLoader.awaitTermination();
        // The fresh loader uses the same arguments as the one created in start().
        this.bootLoader = new BundleBootLoader(config, (Felix) framework, recorder, 2);

        final CountDownLatch latch = new CountDownLatch(1);
        FrameworkStartLevel startLevel = framework.adapt(FrameworkStartLevel.class);
        startLevel.setStartLevel(1, new FrameworkListener[] {new FrameworkListener() {

            @Override
            public void frameworkEvent(FrameworkEvent event) {
                if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
                    latch.countDown();
                }
            }
        }});
        try {
            int count = 0;
            while (!latch.await(1, TimeUnit.SECONDS)) {
                this.log.info("等待system启动完成..." + (count++));
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void processDriversBundles() throws IOException {
        File bundleDir = new File(this.felixHome, DRIVERS_BUNDLE_DIR);
        // Drivers share the system start level key on purpose; there is no
        // separate drivers level.
        int level = this.config.getIntegerValue(KEY.AUTO_DEPLOY_SYSTEM_LEVEL, -1);

        this.log.log(Level.INFO, "开始加载驱动模块[StartLevel = " + level + "]===========");
        this.installAndStart(bundleDir, level);
    }

    /**
     * 按启动级别顺序加载模块.
     */
    private void processAutoProperties() throws MalformedURLException {
        // 从配置文件中读取
        Map<String, String> mapConfigs = this.config.getConfigs();

        // Structure = TreeMap<Integer, String>.
        // The map is keyed by start level.
        // The value is a space-delimited list of bundle URLs to install
        // into the framework at the specified start level.
        Map<Integer, String> autostarts = new TreeMap<Integer, String>();

        // Check if there is an auto property specifying bundles to install.
        for (String key : mapConfigs.keySet()) {
            // Keys are the prefix followed by a level number. For example, the prefix plus "3"
            // maps level 3 to its space-separated URL list. A suffix that does not parse as an int
            // aborts startup with the key in the message.
            if (key.startsWith(KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key())) {
                try {
                    int level = Integer.parseInt(key.substring(KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key().length()));
                    autostarts.put(level, mapConfigs.get(key));
                } catch (Exception e) {
                    throw new RuntimeException("无效的配置项：" + key);
                }
            }
        }
        // Install and start the specified bundles.
        // 延迟加载框架启动项
        int frameworkStartLevel = this.config.getIntegerValue(KEY.FRAMEWORK_STARTLEVEL_BEGINNING, -1);
        // The TreeMap gives ascending level order. With a beginning level of 5 and entries at
        // levels 3 and 8, level 3 is installed and level 8 is only logged. With the default of -1,
        // every level of 0 or more is skipped.
        for (Integer level : autostarts.keySet()) {
            // 框架超过此level,不加载
            if (level > frameworkStartLevel) {
                this.log.log(Level.INFO, "忽略加载延迟启动模块[StartLevel = " + level + "]===========");
                continue;
            }
            String line = autostarts.get(level);
            if (line != null) {
                // Runs of whitespace separate the URLs, and empty tokens are dropped. Each URL is
                // normalized against felixHome before all of them for that level go to the boot
                // loader in a single call.
                String[] locations = line.split("\\s+");
                List<URL> urls = new ArrayList<URL>(locations.length);

                try {
                    for (String location : locations) {
                        location = location.trim();
                        if (!location.isEmpty()) {
                            urls.add(FileUtils.normalizeFileUrl(felixHome, new URL(location)));
                        }
                    }
                } catch (MalformedURLException e) {
                    String msg = "加载配置模块失败！" + KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key() + level + "=" + line + "； 协议无效："
                            + e.getMessage();
                    throw new RuntimeException(msg, e);
                }
                this.log.log(Level.INFO, "开始加载配置模块[StartLevel = " + level + "]===========");
                this.bootLoader.installAndStart(urls.toArray(new URL[0]), level);
            }
        }
    }

    private void processBundlePatch() throws IOException {
        File bundleDir = new File(this.felixHome, PATCH_BUNDLE_DIR);
        int level = this.config.getIntegerValue(KEY.AUTO_DEPLOY_PATCH_LEVEL, -1);

        this.log.log(Level.INFO, "开始处理系统补丁[StartLevel = " + level + "]===========");
        this.installAndStart(bundleDir, level);
    }

    private void processDropins() throws IOException {
        File bundleDir = new File(this.felixHome, DROPINS_BUNDLE_DIR);
        int level = this.config.getIntegerValue(KEY.AUTO_DEPLOY_DROPINS_LEVEL, -1);

        this.log.log(Level.INFO, "开始加载扩展模块[StartLevel = " + level + "]===========");
        this.installAndStart(bundleDir, level);
    }

    private void processPublish() throws IOException {
        File bundleDir = new File(this.felixHome, PUBLISH_BUNDLE_DIR);
        int level = this.config.getIntegerValue(KEY.AUTO_DEPLOY_PUBLISH_LEVEL, -1);

        this.log.log(Level.INFO, "开始加载配置模块[StartLevel = " + level + "]===========");
        this.installAndStart(bundleDir, level);
    }

    private void installAndStart(File bundleDir, int level) throws IOException {
        if (!bundleDir.exists()) {
            this.log.log(Level.INFO, "bundle dir not found : " + getCanonicalFile(bundleDir));
            return;
        }

        // Every jar found is turned into a file: URL and handed to the boot loader in one batch at
        // the given level.
        List<File> files = FileUtils.listJars(bundleDir);
        final List<URL> urls = new ArrayList<URL>(files.size());
        for (File file : files) {
            urls.add(file.toURI().toURL());
        }

        this.bootLoader.installAndStart(urls.toArray(new URL[0]), level);
    }

    @SuppressWarnings("unused")
    private boolean isFragment(Bundle bundle) {
        return bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null;
    }

    private File getCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean needRestoreFactorySettings() {
        // Returns true when a clean was already requested, when the cache folder is missing or
        // empty, or when an unreadable folder gives a null list.
        if (Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT.equalsIgnoreCase(this.config.getStringValue(KEY.CLEAR_BUNDLE_CACHE))) {
            return true;
        }
        File cacheDir = new File(this.config.getStringValue(KEY.CACHE_DIR));
        if (!cacheDir.exists()) {
            return true;
        }
        String[] children = cacheDir.list();
        if (children == null || children.length == 0) {
            return true;
        }
        boolean needCleanCache = false;

        try {
            // State is read from the saved system info under FELIX_HOME. Any failure while loading
            // or reading it is treated as a reason to clean.
            SystemInfos systemInfos = SystemInfos.loadSystemInfos(this.config.getStringValue(KEY.FELIX_HOME));
            boolean lastState = "started".equalsIgnoreCase(systemInfos.getProperties().getProperty("system.state"));
            // Cleaning is needed if system.state was not "started", or if server.state is present
            // and is not "started". While neither applies, a missing stored productConfigFilesMd5
            // or one that differs from the current config value also forces a clean.
            needCleanCache = !lastState;
            String serverState = systemInfos.getProperties().getProperty("server.state");
            if (serverState != null && !"started".equalsIgnoreCase(serverState)) {
                needCleanCache = true;
            }

            if (!needCleanCache) {
                String productConfigFilesMd5 = systemInfos.getProperties().getProperty("productConfigFilesMd5");
                if (productConfigFilesMd5 == null) {
                    needCleanCache = true;
                } else {
                    String currentProductConfigFilesMd5 = this.config.getConfigs().get("productConfigFilesMd5");
                    if (!productConfigFilesMd5.equals(currentProductConfigFilesMd5)) {
                        needCleanCache = true;
                    }
                }
            }
        } catch (Exception e) {
            needCleanCache = true;
        }

        if (needCleanCache) {
            // Only this path writes the clean flag, so that the framework created later in start()
            // discards its storage on first init.
            this.config.getConfigs().put(KEY.CLEAR_BUNDLE_CACHE.key(), Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        }

        return needCleanCache;
    }

    private boolean needUpdateCache() {
        return this.config.getBooleanValue(KEY.VCORE_AUTO_UPDATE);
    }

    @SuppressWarnings("unused")
    private void clearSystemCacheData() {
        File cachedata = new File(felixHome, "work/cachedata");
        if (cachedata.exists()) {
            log.info("开始清除系统缓存数据work/cachedata..");

            List<File> canotBeDeleted = FileUtils.deleteFile(cachedata);
            if (canotBeDeleted != null) {
                for (File file : canotBeDeleted) {
                    log.warning("缓存文件删除失败：" + file);
                }
            }
            log.info("清除系统缓存数据work/cachedata完成..");
        }
        cachedata.mkdirs();
    }

    public FelixConfig getConfig() {
        return config;
    }

}
