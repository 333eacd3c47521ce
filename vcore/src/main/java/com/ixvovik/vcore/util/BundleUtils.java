/*
 * Looks up the BundleContext of the bundle that loaded a class.
 */
package com.ixvovik.vcore.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Bundle工具类
 */
public class BundleUtils {

    /**
     * 获取类所在bundle的上下文
     */
    public static BundleContext getBundleContext(Class<?> clazz) {
        // getBundle returns null for a class outside any bundle, which makes this throw
        // NullPointerException.
        return FrameworkUtil.getBundle(clazz).getBundleContext();
    }
}
