/*
 * File helpers for bundle folders: listing jars, turning files into URLs, resolving relative file:
 * URLs against a home folder, and deleting trees while collecting what could not be removed.
 */
package com.ixvovik.vcore.runtime.util;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 目录下（不含子目录）的jar文件，按文件名排序；目录不存在时返回空列表
     */
    public static List<File> listJars(File dir) {
        File[] jars = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                // The extension check ignores case, so A.JAR is listed; folders whose names end in
                // .jar are skipped.
                return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
            }
        });
        List<File> result = new ArrayList<File>();
        // listFiles returns null when dir is missing or is not a folder, which gives an empty
        // list.
        if (jars != null) {
            result.addAll(Arrays.asList(jars));
            // File's natural order compares path names, so a.jar comes before b.jar.
            Collections.sort(result);
        }
        return result;
    }

    public static URL toURL(File file) {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 相对路径的file:地址按框架主目录解析，其他地址原样返回
     */
    public static URL normalizeFileUrl(File home, URL url) {
        if (!"file".equalsIgnoreCase(url.getProtocol())) {
            return url;
        }
        String path = url.getPath();
        // For example, file:bundle/a.jar has the relative path bundle/a.jar and resolves to
        // HOME/bundle/a.jar, while file:/opt/a.jar is returned as is.
        if (path == null || path.startsWith("/") || new File(path).isAbsolute()) {
            return url;
        }
        return toURL(new File(home, path));
    }

    /**
     * 删除文件或目录树，返回无法删除的文件；全部删除时返回null
     */
    public static List<File> deleteFile(File file) {
        List<File> failed = new ArrayList<File>();
        delete(file, failed);
        return failed.isEmpty() ? null : failed;
    }

    private static void delete(File file, List<File> failed) {
        // Children are removed first because a folder that still has entries cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, failed);
            }
        }
        // A file that is already gone counts as deleted. A child that cannot be deleted also
        // leaves its parent undeletable, so both end up in the list.
        if (file.exists() && !file.delete()) {
            failed.add(file);
        }
    }
}
