/*
 * Records one framework start in work/system.info under the Felix home and in system properties.
 * start() marks the file as "starting" and not cleanly stopped. Callers then record the bundle ids
 * already cached and the ids updated during startup, which isCached and isUpdate answer from.
 * done() publishes both id sets as comma-separated system properties and stores the current
 * product config checksum when it changed. Every read and write handles the whole file as UTF-8
 * properties.
 */
package com.ixvovik.vcore.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * 框架启动记录器
 */
public class FrameworkStartRecorder {

    private static final String system_state_key = "system.state";

    //平台START/STOP标识信息存放文件路径
    private static final String systemInfoPath = "/work/system.info";

    /**
     * 上次正常退出标识
     */
    private static final String system_stop_key = "system.stop";

    private static final String server_state_key = "server.state";

    //自动部署已安装的构件保存key
    private static final String CACHE_BUNDLE_KEY = "vcore.cachedBundles";

    //自动部署已更新的构件包保存key
    private static final String UPDATE_BUNDLE_KEY = "vcore.updateBundles";

    //自动部署已安装的构件
    private Set<Long> cachedBundles = new TreeSet<Long>();

    //自动部署中已更新的构件包
    private Set<Long> updateBundles = new ConcurrentSkipListSet<Long>();
    private FelixConfig config;
    protected Logger log = Logger.getLogger(this.getClass().getName());


    public FrameworkStartRecorder(FelixConfig config) {
        this.config = config;
    }

    /**
     * Adds the ids of every bundle present at call time; a second call only adds ids and never
     * removes any.
     */
    public void recordCachedBundles(BundleContext context) {
        // 记录已经缓存的构件列表
        Bundle[] bundles = context.getBundles();
        for (Bundle bundle : bundles) {
            cachedBundles.add(bundle.getBundleId());
        }
    }

    public void recordUpdatedBundle(long bundleId) {
        updateBundles.add(bundleId);
    }

    public void start() {
        // 写入启动阶段标识
        Properties systemInfos = loadSystemInfos();
        systemInfos.setProperty(system_state_key, "starting");

        // Clears the previous run's server state so it is not read as belonging to this start.
        if (systemInfos.containsKey(server_state_key)) {
            systemInfos.remove(server_state_key);
        }

        // 重置正常关机标识为否
        systemInfos.setProperty(system_stop_key, "false");

        // Rewrites the whole file with the loaded entries plus the changes above.
        writeSystemInfos(systemInfos);
    }

    public void done() {
        // For example, the ids {7, 0, 3} become "0,3,7", and an empty set becomes "".
        System.setProperty(CACHE_BUNDLE_KEY, join(cachedBundles, ","));

        Set<Long> updateBundlesTreeSet = new TreeSet<Long>();
        // Copies into a TreeSet to get an ascending snapshot of the concurrent set.
        updateBundlesTreeSet.addAll(updateBundles);
        System.setProperty(UPDATE_BUNDLE_KEY, join(updateBundlesTreeSet, ","));

        boolean needReWrite = false;

        String currentProductConfigFilesMd5 = this.config.getConfigs().get("productConfigFilesMd5");

        Properties systemInfos = loadSystemInfos();
        String productConfigFilesMd5 = systemInfos.getProperty("productConfigFilesMd5");
        // productConfigFilesMd5不存在或和配置中的值不一致时重置
        if (productConfigFilesMd5 != null) {
            if (!productConfigFilesMd5.equals(currentProductConfigFilesMd5)) {
                needReWrite = true;
                systemInfos.setProperty("productConfigFilesMd5", currentProductConfigFilesMd5);
            }
        } else {
            needReWrite = true;
            systemInfos.setProperty("productConfigFilesMd5", currentProductConfigFilesMd5);
        }

        if (needReWrite) {
            writeSystemInfos(systemInfos);
        }
    }

    public boolean isCached(long bundleId) {
        return cachedBundles.contains(bundleId);
    }

    public boolean isUpdate(long bundleId) {
        return updateBundles.contains(bundleId);
    }

    /**
     * Puts the separator only between elements, never before the first one.
     */
    private String join(Collection<?> objs, String split) {
        StringBuilder buf = new StringBuilder();
        for (Object obj : objs) {
            if (buf.length() > 0) buf.append(split);
            buf.append(obj);
        }
        return buf.toString();
    }

    /**
     * 加载开关机信息
     */
    private Properties loadSystemInfos() {
        Properties systemInfos = new Properties();

        String frameworkInstallDir = this.config.getStringValue(FelixConfig.KEY.FELIX_HOME);
        String systemInfoFilePath = frameworkInstallDir + systemInfoPath;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        try {
            File systemInfoFile = new File(systemInfoFilePath);
            // Creating the directory and an empty file means a first run loads an empty Properties
            // object instead of failing.
            if (!systemInfoFile.getParentFile().exists()) {
                systemInfoFile.getParentFile().mkdirs();
            }

            // 文件不存在的时候直接进行创建。
            if (!systemInfoFile.exists()) {
                systemInfoFile.createNewFile();
            }

            fis = new FileInputStream(systemInfoFile);
            isr = new InputStreamReader(fis, "UTF-8");
            systemInfos.load(isr);

        } catch (IOException e) {
            // An I/O error is only logged, so callers continue with whatever was loaded, possibly
            // nothing.
            log.log(Level.WARNING, "loadSystemInfos error", e);
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e2) { /* do nothing */ }

            try {
                if (isr != null) isr.close();
            } catch (Exception e2) { /* do nothing */ }
        }

        return systemInfos;
    }

    /**
     * 写入开关机信息
     */
    private void writeSystemInfos(Properties systemInfos) {
        String frameworkInstallDir = this.config.getStringValue(FelixConfig.KEY.FELIX_HOME);
        String systemInfoFilePath = frameworkInstallDir + systemInfoPath;

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
            // FileOutputStream truncates the existing file before the properties are stored.
            fos = new FileOutputStream(systemInfoFilePath);
            osw = new OutputStreamWriter(fos, "UTF-8");
            systemInfos.store(osw, null);
        } catch (IOException e) {
            log.log(Level.WARNING, "updating value error", e);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e2) { /* do nothing */ }

            try {
                if (osw != null) {
                    osw.flush();
                    osw.close();
                }
            } catch (Exception e2) { /* do nothing */ }
        }
    }
}
