/*
 * Updater for a location that holds a bundle jar. parse opens the location as a jar stream and
 * reads the symbolic name, version and last-modified value from the main manifest attributes.
 * Install passes the location string to the framework, and update streams the jar into the
 * existing bundle. Only the location is kept; the context, config and urls setters and close do
 * nothing, and the bundle id passed to installBundle is not used.
 */
package com.ixvovik.vcore.runtime.update.impl;

import com.ixvovik.vcore.runtime.FelixConfig;
import com.ixvovik.vcore.runtime.update.BundleInfo;
import com.ixvovik.vcore.runtime.update.BundleUpdater;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * jar文件位置的模块更新器：从清单读取模块信息，从该位置安装或更新模块
 */
public class JarBundleUpdater implements BundleUpdater {

    private URL location;

    public void setBundleContext(BundleContext context) {
    }

    public void setUpdateLocation(URL location) {
        this.location = location;
    }

    public void setConfig(FelixConfig config) {
    }

    public void setUrls(URL[] urls) {
    }

    /**
     * Returns null when the jar has no manifest or no symbolic name, and the manager then installs
     * the location as a new bundle.
     */
    public BundleInfo parse() {
        try {
            JarInputStream jar = new JarInputStream(location.openStream());
            try {
                Manifest manifest = jar.getManifest();
                if (manifest == null) {
                    return null;
                }
                Attributes attrs = manifest.getMainAttributes();
                String symbolicName = attrs.getValue(BundleInfo.BUNDLE_SYMBOLICNAME);
                if (symbolicName == null) {
                    return null;
                }
                // 去掉如 ;singleton:=true 的指令
                symbolicName = symbolicName.split(";")[0].trim();
                String lastModified = attrs.getValue(BundleInfo.LAST_MODIFIED_HEADER);
                return new BundleInfo(location, symbolicName, attrs.getValue(BundleInfo.BUNDLE_VERSION),
                        lastModified == null ? -1L : Long.parseLong(lastModified.trim()));
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("读取模块清单失败！location=" + location, e);
        }
    }

    public void updateBundle(Bundle cachedBundle) {
        try {
            InputStream in = location.openStream();
            try {
                // The framework reads the new content from this stream, which is closed afterwards
                // whether or not the update succeeds.
                cachedBundle.update(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("更新模块失败！location=" + location, e);
        }
    }

    public Bundle installBundle(BundleContext context) {
        try {
            // The URL's string form becomes the bundle location; under OSGi rules, installing an
            // already-installed location returns the existing bundle.
            return context.installBundle(location.toString());
        } catch (BundleException e) {
            throw new RuntimeException("安装模块失败！location=" + location, e);
        }
    }

    public Bundle installBundle(Felix felix, long bundleId) {
        return installBundle(felix.getBundleContext());
    }

    public void close() {
    }
}
