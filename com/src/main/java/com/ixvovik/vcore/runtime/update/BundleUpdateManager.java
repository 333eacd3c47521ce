/*
 * Chooses an updater from the location's protocol, then decides for a single location whether to
 * install it as a new bundle or to update the newest installed bundle with the same symbolic name.
 * The decision parses the location, finds installed bundles by symbolic name, and compares the
 * version and then the last-modified header. The id of each updated bundle is reported to the
 * start recorder, and the updater is closed in every case.
 */
package com.ixvovik.vcore.runtime.update;

import com.ixvovik.vcore.runtime.FelixConfig;
import com.ixvovik.vcore.runtime.FrameworkStartRecorder;
import com.ixvovik.vcore.runtime.update.impl.JarBundleUpdater;
import com.ixvovik.vcore.runtime.update.impl.VstoreBundleUpdater;

import java.net.URL;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * 模块更新管理：按位置选择更新器，决定安装新模块还是更新已有模块
 */
public class BundleUpdateManager {

    private static Logger log = Logger.getLogger(BundleUpdateManager.class.getName());

    public static BundleUpdater buildBundleUpdater(BundleContext context, FelixConfig config, URL[] urls, URL location) {
        // The protocol check ignores case, so VSTORE: also gets the vstore updater; every other
        // protocol, file included, gets the jar updater.
        BundleUpdater updater = "vstore".equalsIgnoreCase(location.getProtocol()) ? new VstoreBundleUpdater()
                : new JarBundleUpdater();
        updater.setBundleContext(context);
        updater.setConfig(config);
        updater.setUrls(urls);
        updater.setUpdateLocation(location);
        return updater;
    }

    /**
     * 框架中已有同名模块时，仅当该位置的模块更新（版本更高，或版本相同而修改时间更晚）才更新它；否则安装
     */
    public static Bundle installOrUpdateBundleWithBundleId(Felix felix, FelixConfig config, URL location,
            long bundleId, FrameworkStartRecorder recorder) {
        BundleUpdater updater = buildBundleUpdater(felix.getBundleContext(), config, new URL[] {location}, location);
        try {
            BundleInfo info = updater.parse();
            // If parse yields no info, or no installed bundle has that name, the location is
            // installed as a new bundle.
            Bundle cached = info == null ? null : findNewest(felix.getBundleContext(), info.getSymbolicName());
            if (cached == null) {
                return updater.installBundle(felix, bundleId);
            }
            // When the location is not newer, the installed bundle is returned unchanged and
            // nothing is recorded.
            if (isNewer(info, cached)) {
                log.info("更新模块：" + info.getSymbolicName() + " " + cached.getVersion() + " -> " + info.getVersion()
                        + ", location=" + location);
                updater.updateBundle(cached);
                // An OSGi update keeps the bundle id, so the recorded id is the existing bundle's.
                recorder.recordUpdatedBundle(cached.getBundleId());
            }
            return cached;
        } finally {
            updater.close();
        }
    }

    private static Bundle findNewest(BundleContext context, String symbolicName) {
        Bundle newest = null;
        for (Bundle bundle : context.getBundles()) {
            // Among bundles with the same name, the one ranking highest under BundleComparator
            // wins; on a tie, the first one found stays.
            if (symbolicName.equals(bundle.getSymbolicName())
                    && (newest == null || BundleComparator.getInstance().compare(newest, bundle) < 0)) {
                newest = bundle;
            }
        }
        return newest;
    }

    private static boolean isNewer(BundleInfo info, Bundle cached) {
        // Versions decide first: 1.0.1 beats 1.0.0 whatever the timestamps. Only equal versions
        // fall through to the last-modified check.
        int diff = info.getVersion().compareTo(new BundleVersion(cached.getVersion()));
        if (diff != 0) {
            return diff > 0;
        }
        String cachedLastModified = cached.getHeaders().get(BundleInfo.LAST_MODIFIED_HEADER);
        // A missing header counts as -1, so any location timestamp of 0 or more is newer. Parsed
        // info also uses -1 for a missing header, so two missing headers compare equal and no
        // update happens.
        long cachedTime = cachedLastModified == null ? -1L : Long.parseLong(cachedLastModified.trim());
        return info.getLastModified() > cachedTime;
    }
}
