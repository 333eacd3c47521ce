/*
 * Wraps the felix.properties map and provides typed lookups by KEY. It also derives two facts from
 * the "felix.auto.start.<level>" entries by comparing each level with the framework's beginning
 * start level: whether any entry lies above that level (lazy bundles), and which bundle symbolic
 * names must start at once. The immediate set combines the jars in bundle/system and
 * bundle/extensions/dropins under the Felix home with the URLs listed for levels at or below the
 * beginning level, and parses each one through a BundleUpdater. Both results are computed on the
 * first call and cached in fields, so later changes to the map are not seen.
 */
package com.ixvovik.vcore.runtime;

import com.ixvovik.vcore.runtime.update.BundleInfo;
import com.ixvovik.vcore.runtime.update.BundleUpdateManager;
import com.ixvovik.vcore.runtime.update.BundleUpdater;
import com.ixvovik.vcore.runtime.util.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Felix的配置选项
 */
public class FelixConfig {

    /**
     * Felix配置项KEY
     */
    public enum KEY {
        SHUTDOWN_HOOK("felix.shutdown.hook"),
        //felix主目录
        FELIX_HOME("VCore.framework.installDir"),
        CACHE_DIR("org.osgi.framework.storage"),
        //系统级自动部署文件夹层级
        AUTO_DEPLOY_SYSTEM_LEVEL("vcore.auto.deploy.system.level"),
        //补丁文件效验自动部署文件夹层级
        AUTO_DEPLOY_PATCH_LEVEL("vcore.auto.deploy.patch.level"),
        //systemProperties和xxxxbundle文件自动部署文件夹层级
        AUTO_DEPLOY_DROPINS_LEVEL("vcore.auto.deploy.dropins.level"),
        //发布系统级自动部署文件夹层级
        AUTO_DEPLOY_PUBLISH_LEVEL("vcore.auto.deploy.publish.level"),
        //框架初始化时的beginningStartLevel
        FRAMEWORK_STARTLEVEL_BEGINNING("vcore.framework.startlevel.beginning"),

        /**
         * The rest of such a key must be an integer level, as in "felix.auto.start.3"; any other
         * suffix makes hasLazyBundles and getImmediateBundles throw a RuntimeException.
         */
        AUTO_DEPLOY_PROPERTIES_PREFIX("felix.auto.start."),
        CLEAR_BUNDLE_CACHE("org.osgi.framework.storage.clean"),
        /**
         * 在启动过程中是否自动更新系统文件夹下的构件
         */
        VCORE_AUTO_UPDATE("vcore.auto.update");
        private String key;

        KEY(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /**
     * felix.properties中的配置项
     */
    private Map<String, String> configs = Collections.emptyMap();

    /**
     * 立即启动的构件列表
     */
    private Set<String> immediateBundles;

    /**
     * A Boolean rather than a boolean, so that null can mean "not yet computed".
     */
    private Boolean hasLazyBundles;

    protected Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * A null map keeps the empty default, so lookups return null instead of throwing.
     */
    public FelixConfig(Map<String, String> configs) {
        if (configs != null) {
            this.configs = configs;
        }
    }

    /**
     * 是否有延迟启动的构件
     */
    public boolean hasLazyBundles() {
        if (hasLazyBundles == null) {
            // If the beginning level is missing or not numeric, -1 is used and a warning is
            // logged, so every level of 0 or above counts as lazy.
            final int frameworkLevel = getIntegerValue(KEY.FRAMEWORK_STARTLEVEL_BEGINNING, -1);
            for (String key : getConfigs().keySet()) {
                if (key.startsWith(KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key())) {
                    try {
                        int level = Integer.parseInt(key.substring(KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key().length()));
                        // For example, with a beginning level of 3, "felix.auto.start.2" is
                        // skipped and "felix.auto.start.5" makes the result true.
                        if (level <= frameworkLevel) {
                            continue;
                        }
                        // Scanning stops at the first lazy entry, and true is cached.
                        hasLazyBundles = true;
                        return true;
                    } catch (Exception e) {
                        throw new RuntimeException("无效的配置项：" + key);
                    }
                }
            }
            hasLazyBundles = false;
        }

        return hasLazyBundles;
    }

    /**
     * 返回立即启动的构件列表
     */
    public Set<String> getImmediateBundles(BundleContext bundleContext) {
        if (immediateBundles == null) {
            // 加载强制立即启动的构件列表
            File felixHome = new File(getStringValue(KEY.FELIX_HOME));

            List<File> jars = FileUtils.listJars(new File(felixHome, "bundle/system"));

            jars.addAll(FileUtils.listJars(new File(felixHome, "bundle/extensions/dropins")));

            List<URL> urls = new ArrayList<URL>();
            for (File jar : jars) {
                urls.add(FileUtils.toURL(jar));
            }

            // 加载强制启动的构件,考虑到存在使用同一层级的情况，所以采用map<level,支持多个配置项>方式
            Map<Integer, String> autostarts = new TreeMap<Integer, String>();
            for (String key : getConfigs().keySet()) {
                if (key.startsWith(KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key())) {
                    try {
                        int level = Integer.parseInt(key.substring(KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key().length()));
                        autostarts.put(level, configs.get(key));
                    } catch (Exception e) {
                        throw new RuntimeException("无效的配置项：" + key);
                    }
                }
            }

            final int frameworkLevel = getIntegerValue(KEY.FRAMEWORK_STARTLEVEL_BEGINNING, -1);

            for (Integer level : autostarts.keySet()) {
                // Only levels at or below the beginning level are started at once; for a beginning
                // level of 3, levels 1 and 3 are used and 5 is left for hasLazyBundles.
                if (level > frameworkLevel) {
                    continue;
                }

                String line = autostarts.get(level);
                if (line != null) {
                    // One value may list several URLs separated by whitespace; empty tokens, such
                    // as one produced by leading spaces, are skipped below.
                    String[] locations = line.split("\\s+");
                    try {
                        for (String location : locations) {
                            location = location.trim();
                            if (!location.isEmpty()) {
                                urls.add(FileUtils.normalizeFileUrl(felixHome, new URL(location)));
                            }
                        }
                    } catch (MalformedURLException e) {
                        String msg = "解析配置清单失败！" + KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key() + level + "=" + line + "； 协议无效：" + e.getMessage();
                        // A token that is not a valid URL, such as a bare file path, aborts the
                        // whole computation with the level and line in the message.
                        throw new RuntimeException(msg, e);
                    }
                }
            }

            Set<String> imm = new HashSet<String>();

            // Every updater receives the full URL array along with the single location it parses.
            final URL[] urlArray = urls.toArray(new URL[0]);

            for (URL location : urlArray) {
                try {
                    // A failure on one bundle is logged and skipped, so a single bad jar does not
                    // stop the rest.
                    BundleUpdater updater = BundleUpdateManager.buildBundleUpdater(bundleContext, this, urlArray, location);

                    BundleInfo bundleInfo = updater.parse();

                    if (bundleInfo == null) {
                        log.log(Level.WARNING, "构件解析失败，将忽略立即启动项。location=" + location);
                        continue;
                    }

                    // Only symbolic names are kept, so two locations for the same bundle give one
                    // entry.
                    imm.add(bundleInfo.getSymbolicName());
                } catch (Exception e) {
                    log.log(Level.WARNING, "构件解析失败，将忽略立即启动项。location=" + location, e);
                }
            }

            // Cached even when empty; bundleContext is only used on this first call.
            immediateBundles = imm;
        }

        return immediateBundles;

    }

    public Map<String, String> getConfigs() {
        return this.configs;
    }

    /**
     * 获取配置-String值
     */
    public String getStringValue(KEY key) {
        // Returns null when the key is absent.
        return configs.get(key.key());
    }

    /**
     * 获取配置-Boolean值
     */
    public boolean getBooleanValue(KEY key) {
        String value = configs.get(key.key());
        // Only "true", in any case, gives true; null or any other text gives false.
        return "true".equalsIgnoreCase(value);
    }

    /**
     * 获取配置-Integer
     */
    public int getIntegerValue(KEY key, int defaultValue) {
        String value = configs.get(key.key());
        try {
            // A missing key passes null, which throws NumberFormatException; it is caught, a
            // warning is logged on every call, and the default is returned.
            return Integer.parseInt(value);
        } catch (Exception e) {
            log.log(Level.WARNING, "取值失败" + key.key() + "=" + value + " ,使用默认值:" + defaultValue, e);
            return defaultValue;
        }
    }
}
