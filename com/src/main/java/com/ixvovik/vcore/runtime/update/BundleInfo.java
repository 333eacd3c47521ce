/*
 * Holds a bundle's location, symbolic name, parsed version, last-modified time and type, along
 * with the manifest header names those values come from; all fields are plain get/set properties.
 */
package com.ixvovik.vcore.runtime.update;

import java.net.URL;

/**
 * 此类用来封装模块位置,以及版本等简单信息
 */
public class BundleInfo {
    public static final String LAST_MODIFIED_HEADER ="Bnd-LastModified";
    public static final String BUNDLE_VERSION = "Bundle-Version";
    public static final String BUNDLE_SYMBOLICNAME = "Bundle-SymbolicName";

    private URL location;
    private String symbolicName;
    private BundleVersion version;
    /**
     * -1 means the time is unknown; the three-argument constructor passes -1.
     */
    private long lastModified=-1L;
    /**
     * Neither constructor sets this field, so it stays null until setBundleType is called.
     */
    private String bundleType;

    public BundleInfo(URL location,String symbolicName,String version){
        this(location,symbolicName,version,-1);
    }

    public BundleInfo(URL location,String symbolicName,String version, long lastModified){
        this.location = location;
        this.symbolicName = symbolicName;
        // The version string is parsed into a BundleVersion once, at construction; setVersion
        // takes an already parsed value instead.
        this.version = new BundleVersion(version);
        this.lastModified = lastModified;
    }

    public String getBundleType() {
        return bundleType;
    }

    public void setBundleType(String bundleType) {
        this.bundleType = bundleType;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public void setSymbolicName(String symbolicName) {
        this.symbolicName = symbolicName;
    }

    public BundleVersion getVersion() {
        return version;
    }

    public void setVersion(BundleVersion version) {
        this.version = version;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public URL getLocation() {
        return location;
    }

    public void setLocation(URL location) {
        this.location = location;
    }
}
