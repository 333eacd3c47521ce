/*
 * Orders bundles for sorting, shared through a single stateless instance. Bundles with the same
 * symbolic name compare by parsed BundleVersion; all others compare by bundle id.
 */
package com.ixvovik.vcore.runtime.update;

import java.util.Comparator;

import org.osgi.framework.Bundle;

/**
 * 模块比较器
 */
public class BundleComparator implements Comparator<Bundle> {
    private static BundleComparator INSTANCE = new BundleComparator();

    public static BundleComparator getInstance() {
        return INSTANCE;
    }

    public int compare(Bundle o1, Bundle o2) {
        if (o1.getSymbolicName().equals(o2.getSymbolicName())) {
            final BundleVersion ver1 = new BundleVersion(o1.getVersion());
            final BundleVersion ver2 = new BundleVersion(o2.getVersion());
            return ver1.compareTo(ver2);
        }

        // Reduces the id difference to -1, 0 or 1; for example, ids 3 and 7 give -4, so the result
        // is -1.
        long diff = o1.getBundleId() - o2.getBundleId();
        if (diff == 0L) return 0;
        return diff > 0L ? 1: -1;
    }

}
