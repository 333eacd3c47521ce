/*
 * Wraps an OSGi Version and parses text loosely. Up to three leading numeric parts, split on dots,
 * become major, minor and micro, and every later part is joined back with dots as the qualifier.
 * Order and text form are those of the wrapped Version.
 */
package com.ixvovik.vcore.runtime.update;

import org.osgi.framework.Version;

/**
 * 模块版本：可读取如 1.0.SNAPSHOT（即1.0.0.SNAPSHOT）的简写版本，null或空串为0.0.0，非版本字符串抛出异常
 */
public class BundleVersion implements Comparable<BundleVersion> {

    private final Version version;

    public BundleVersion(Version version) {
        this.version = version == null ? Version.emptyVersion : version;
    }

    public BundleVersion(String text) {
        this.version = parse(text);
    }

    private static Version parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return Version.emptyVersion;
        }
        String[] parts = text.trim().split("\\.", -1);
        int[] numbers = new int[3];
        int i = 0;
        while (i < parts.length && i < numbers.length && parts[i].matches("\\d+")) {
            numbers[i] = Integer.parseInt(parts[i]);
            i++;
        }
        // A first part that is not all digits, such as v1, is rejected.
        if (i == 0) {
            throw new IllegalArgumentException("无效的版本：" + text);
        }
        StringBuilder qualifier = new StringBuilder();
        for (int j = i; j < parts.length; j++) {
            if (qualifier.length() > 0) {
                qualifier.append('.');
            }
            qualifier.append(parts[j]);
        }
        // Parts that are never read stay 0. The OSGi constructor still rejects a qualifier
        // containing characters other than letters, digits, '-' and '_'.
        return new Version(numbers[0], numbers[1], numbers[2], qualifier.toString());
    }

    public Version getVersion() {
        return version;
    }

    public int compareTo(BundleVersion other) {
        return version.compareTo(other.version);
    }

    @Override
    public String toString() {
        return version.toString();
    }
}
