/*
 * Contract for an updater bound to one location. The setters configure it, parse reads the bundle
 * information found there, installBundle or updateBundle applies it, and close releases what it
 * holds.
 */
package com.ixvovik.vcore.runtime.update;

import com.ixvovik.vcore.runtime.FelixConfig;

import java.net.URL;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * 模块更新器：解析某一位置的模块信息，安装或更新模块
 */
public interface BundleUpdater {

    void setBundleContext(BundleContext context);

    void setUpdateLocation(URL location);

    void setConfig(FelixConfig config);

    void setUrls(URL[] urls);

    BundleInfo parse();

    void updateBundle(Bundle cachedBundle);

    Bundle installBundle(BundleContext context);

    Bundle installBundle(Felix felix, long bundleId);

    void close();
}
