package com.ixvovik.vcore.runtime;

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

/**
 * 系统启动类
 */
public class Launcher {
    private static final String SYSTEM_BUNDLE_DIR = "bundle/system";
    private static final String DRIVERS_BUNDLE_DIR = "bundle/drivers";
    private static final String PATCH_BUNDLE_DIR = "bundle/patch";
    private static final String DROPINS_BUNDLE_DIR = "bundle/extensions/dropins";
    private static final String PUBLISH_BUNDLE_DIR = "bundle/extensions/publish";
    protected Logger log = Logger.getLogger(getClass().getName());
    private File felixHome;
    private FelixConfig config;
    private static Framework framework;
    private FrameworkStartRecorder recorder;
    private BundleBootLoader bootLoader;

    public Launcher(File felixHome, Map<String, String> configs) {
        this.felixHome = getCanonicalFile(felixHome == null ? new File("") : felixHome);
        configs = prepareConfigs(configs);
        config = new FelixConfig(configs);
    }

    public static Framework getFramework() {
        return framework;
    }

    private Map<String, String> prepareConfigs(Map<String, String> configs) {
        Map<String, String> result = new HashMap<String, String>();

        if (configs != null) {
            result.putAll(configs);
        }

        // Home and cache paths are always derived from felixHome, replacing any caller value
        // unless a system property of the same key overrides it below.
        result.put(FelixConfig.KEY.FELIX_HOME.key(), felixHome.getPath());

        File cacheDir = getCanonicalFile(new File(felixHome, "cache"));
        result.put(FelixConfig.KEY.CACHE_DIR.key(), cacheDir.getPath());

        // 将配置项设置到系统属性
        Properties properties = System.getProperties();
        for (Map.Entry<String, String> entry : result.entrySet()) {
            // System properties override the passed configs and the computed felix home and cache
            // paths; values absent from the system properties are copied into them, so the two
            // stay in step from here on.
            if (properties.containsKey(entry.getKey())) {
                // 属性优先级大于配置
                entry.setValue(properties.getProperty(entry.getKey()));
            } else {
                // 同步配置到属性
                properties.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    public void start() throws Exception {
        // Must run before any other startup step: when a reset is needed it writes the onFirstInit
        // flag into the config map, which the framework and later bundles read.
        boolean needRestoreFactorySettings = needRestoreFactorySettings();
        boolean needUpdateCache = needUpdateCache();

        log.log(Level.INFO, "felix home : " + felixHome);
        log.log(Level.INFO, "是否恢复原始配置：" + needRestoreFactorySettings);
        long currentTimeMillis = System.currentTimeMillis();
        log.log(Level.INFO, "启动时间 ：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(currentTimeMillis));
        System.setProperty("server_is_starting", currentTimeMillis + "");
        System.setProperty("need_restore_factory_settings", needRestoreFactorySettings + "");
        installShutdownHook();
        try {
            FrameworkFactory factory = getFrameworkFactory();

            // Forces the framework to come up at start level 0 so no installed bundle starts
            // during init; the real beginning level is read back from config later and applied
            // only after every bundle is installed.
            config.getConfigs().put("org.osgi.framework.startlevel.beginning", "0");

            framework = factory.newFramework(config.getConfigs());
            framework.init();
            recorder = new FrameworkStartRecorder(config);
            recorder.start();
            // Bundles already in the cache are recorded after init but before start, while they
            // are still stopped at start level 0.
            recorder.recordCachedBundles(framework.getBundleContext());
            framework.start();

            // A fresh loader is built after the framework has started; the trailing 2 is passed
            // through unchanged.
            bootLoader = new BundleBootLoader(config, (Felix) framework, recorder, 2);

            // Either a reset or an auto-update reinstalls everything from the bundle directories;
            // otherwise the cached bundles are brought up by raising the start level.
            if (needRestoreFactorySettings || needUpdateCache) {
                processSystemBundles();
                processDriversBundles();
                processAutoProperties();
                processDropins();
                processPublish();
            } else {
                // 使用缓存启动：切换到启动等级1并等待其完成
                CountDownLatch latch = new CountDownLatch(1);
                ((FrameworkStartLevel) framework.adapt(FrameworkStartLevel.class)).setStartLevel(1, new FrameworkListener[]{
                    new FrameworkListener() {
                        @Override
                        public void frameworkEvent(FrameworkEvent event) {
                            if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
                                latch.countDown();
                            }
                        }
                    }
                });
                try {
                    int count = 0;
                    // Waits without a time limit, logging once a second, until the framework
                    // reports the start level change; an interrupt is rethrown unchecked and ends
                    // startup through the outer catch.
                    while (!latch.await(1, TimeUnit.SECONDS)) {
                        log.info("等待system启动完成..." + (count++));
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }
            // Patches are installed on both paths, after the regular bundles, so they are applied
            // even when starting from cache.
            processBundlePatch();
            log.log(Level.INFO, "模块加载完成===========");

            // 等待所有模块安装启动完成
            bootLoader.awaitTermination();

            // Marks startup done only after every queued install and start has finished.
            recorder.done();

            System.setProperty("main_thread_end", System.currentTimeMillis() + "");
            // 恢复系统启动等级，延迟启动的模块将在此时启动
            int frameworkStartlevel = config.getIntegerValue(FelixConfig.KEY.FRAMEWORK_STARTLEVEL_BEGINNING, -1);
            // With no configured beginning level the -1 default skips this, leaving the framework
            // at start level 1, so bundles assigned a higher level stay stopped.
            if (frameworkStartlevel > 0) {
                ((FrameworkStartLevel) framework.adapt(FrameworkStartLevel.class)).setStartLevel(frameworkStartlevel, new FrameworkListener[]{});
            }
            VstoreBundleUpdaterUtil.releaseResource();

            // In the web-server run mode this returns at once and leaves the framework running;
            // otherwise the calling thread blocks until the framework stops.
            if (!"RunInWebServer".equalsIgnoreCase(System.getProperty("v3_run_mode"))) {
                framework.waitForStop(0);

            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not create framework", ex);
        }
    }

    private void installShutdownHook() {
        if (config.getBooleanValue(FelixConfig.KEY.SHUTDOWN_HOOK)) {
            // The hook reads the static field when it runs, so it stops whichever framework was
            // started last; it is registered before the framework exists and does nothing if none
            // was created.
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
        FrameworkFactory factory = new org.apache.felix.framework.FrameworkFactory();

        return factory;
    }

    private void processSystemBundles() throws IOException {
        File bundleDir = new File(felixHome, SYSTEM_BUNDLE_DIR);
        int level = config.getIntegerValue(FelixConfig.KEY.AUTO_DEPLOY_SYSTEM_LEVEL, -1);
        log.log(Level.INFO, "开始加载系统模块[StartLevel = " + level + "]===========");
        installAndStart(bundleDir, level);

        // All system bundles must finish before level 1 is entered; the finished loader is
        // replaced because later phases queue on a new one.
        bootLoader.awaitTermination();
        bootLoader = new BundleBootLoader(config, (Felix) framework, recorder, 2);

        // 切换到启动等级1并等待其完成
        CountDownLatch latch = new CountDownLatch(1);
        ((FrameworkStartLevel) framework.adapt(FrameworkStartLevel.class)).setStartLevel(1, new FrameworkListener[]{
            new FrameworkListener() {
                @Override
                public void frameworkEvent(FrameworkEvent event) {
                    if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
                        latch.countDown();
                    }
                }
            }
        });
        try {
            int count = 0;
            while (!latch.await(1, TimeUnit.SECONDS)) {
                log.info("等待system启动完成..." + (count++));
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    /*
     * 加载驱动模块
     */
    private void processDriversBundles() throws IOException {
        File bundleDir = new File(felixHome, DRIVERS_BUNDLE_DIR);
        // Driver bundles deliberately reuse the system level key.
        int level = config.getIntegerValue(FelixConfig.KEY.AUTO_DEPLOY_SYSTEM_LEVEL, -1);
        log.log(Level.INFO, "开始加载驱动模块[StartLevel = " + level + "]===========");
        installAndStart(bundleDir, level);
    }

    private void processAutoProperties() throws MalformedURLException {
        Map<String, String> configs = config.getConfigs();
        Map<Integer, String> autostarts = new TreeMap<Integer, String>();
        for (String key : configs.keySet()) {
            if (key.startsWith(FelixConfig.KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key())) {
                try {
                    // The key suffix after the prefix must be an integer level, e.g. prefix plus
                    // "3" gives level 3; anything else aborts startup.
                    int level = Integer.parseInt(key.substring(FelixConfig.KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key().length()));
                    autostarts.put(level, configs.get(key));
                } catch (Exception e) {
                    throw new RuntimeException("无效的配置项：" + key);
                }
            }
        }
        // With no configured beginning level the -1 default skips every property level as delayed.
        int frameworkStartLevel = config.getIntegerValue(FelixConfig.KEY.FRAMEWORK_STARTLEVEL_BEGINNING, -1);
        // TreeMap iteration queues levels in ascending order.
        for (Integer level : autostarts.keySet()) {
            // 忽略加载延迟启动模块
            if (level > frameworkStartLevel) {
                log.log(Level.INFO, "忽略加载延迟启动模块[StartLevel = " + level + "]===========");
                continue;
            }
            String line = autostarts.get(level);
            if (line != null) {
                // Locations are whitespace-separated URLs; relative file URLs are resolved against
                // felixHome.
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
                    String msg = "加载配置模块失败！" + FelixConfig.KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key() + level + "=" + line + "； 协议无效：" + e.getMessage();
                    throw new RuntimeException(msg, e);
                }
                log.log(Level.INFO, "开始加载配置模块[StartLevel = " + level + "]===========");
                bootLoader.installAndStart(urls.toArray(new URL[0]), level);
            }
        }


    }

    /*
     * 平台补丁
     */
    private void processBundlePatch() throws IOException {
        File bundleDir = new File(felixHome, PATCH_BUNDLE_DIR);
        int level = config.getIntegerValue(FelixConfig.KEY.AUTO_DEPLOY_PATCH_LEVEL, -1);
        log.log(Level.INFO, "开始处理系统补丁[StartLevel = " + level + "]===========");
        installAndStart(bundleDir, level);
    }

    /*
     * 扩展模块
     */
    private void processDropins() throws IOException {
        File bundleDir = new File(felixHome, DROPINS_BUNDLE_DIR);
        int level = config.getIntegerValue(FelixConfig.KEY.AUTO_DEPLOY_DROPINS_LEVEL, -1);
        log.log(Level.INFO, "开始加载扩展模块[StartLevel = " + level + "]===========");
        installAndStart(bundleDir, level);
    }

    private void processPublish() throws IOException {
        File bundleDir = new File(felixHome, PUBLISH_BUNDLE_DIR);
        int level = config.getIntegerValue(FelixConfig.KEY.AUTO_DEPLOY_PUBLISH_LEVEL, -1);
        log.log(Level.INFO, "开始加载配置模块[StartLevel = " + level + "]===========");
        installAndStart(bundleDir, level);
    }

    private void installAndStart(File bundleDir, int level) throws IOException {
        // A missing directory is not an error; that phase is skipped.
        if (!bundleDir.exists()) {
            log.log(Level.INFO, "bundle dir not found : " + getCanonicalFile(bundleDir));
            return;
        }
        List<File> files = FileUtils.listJars(bundleDir);
        List<URL> urls = new ArrayList<URL>(files.size());
        for (File file : files) {
            urls.add(file.toURI().toURL());
        }

        bootLoader.installAndStart(urls.toArray(new URL[0]), level);
    }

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
        if ("onFirstInit".equalsIgnoreCase(config.getStringValue(FelixConfig.KEY.CLEAR_BUNDLE_CACHE))) {
            return true;
        }
        File cacheDir = new File(config.getStringValue(FelixConfig.KEY.CACHE_DIR));
        // A missing or empty cache directory means a first start, so the factory setup runs.
        if (!cacheDir.exists()) {
            return true;
        }
        String[] children = cacheDir.list();
        if (children == null || children.length == 0) {
            return true;
        }
        // 上次关闭时，系统状态不是运行，则清除所有缓存，让系统重新初始化
        boolean needCleanCache = false;
        try {
            SystemInfos systemInfos = SystemInfos.loadSystemInfos(config.getStringValue(FelixConfig.KEY.FELIX_HOME));
            boolean lastState = "started".equalsIgnoreCase(systemInfos.getProperties().getProperty("system.state"));
            needCleanCache = !lastState;
            // 如果server.state存在，也需要判断是否需要重置缓存
            String serverState = systemInfos.getProperties().getProperty("server.state");
            if (serverState != null && !"started".equalsIgnoreCase(serverState)) {
                needCleanCache = true;
            }
            // 判断上次加载的配置文件是否与本次存在差异，存在差异即产品配置有修改，则需要重新进行初始化
            if (!needCleanCache) {
                // 上次停止时记录的配置文件MD5值
                String productConfigFilesMd5 = systemInfos.getProperties().getProperty("productConfigFilesMd5");
                // A missing recorded hash also counts as changed, so a cache left without one
                // always triggers a rebuild.
                if (null != productConfigFilesMd5) {
                    // 本次启动时的配置文件MD5值
                    String currentProductConfigFilesMd5 = (String) config.getConfigs().get("productConfigFilesMd5");
                    // 比较上次停止时的MD5值与本次启动的MD5值是否相同，不相同即需要重新初始化
                    if (!productConfigFilesMd5.equals(currentProductConfigFilesMd5)) {
                        needCleanCache = true;
                    }
                } else {
                    needCleanCache = true;
                }
            }

        } catch (Exception e) {
            needCleanCache = true;
        }

        // 放个标记，告诉后续启动过程需要重新初始化平台，不能直接读取缓存数据
        if (needCleanCache) {
            config.getConfigs().put(FelixConfig.KEY.CLEAR_BUNDLE_CACHE.key(), "onFirstInit");
        }

        return needCleanCache;
    }

    private boolean needUpdateCache() {
        return config.getBooleanValue(FelixConfig.KEY.VCORE_AUTO_UPDATE);
    }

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
