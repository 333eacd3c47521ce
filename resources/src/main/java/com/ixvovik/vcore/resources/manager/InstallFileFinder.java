/*
 * Locates the bundle.jar that the OSGi framework keeps in its storage area for one bundle. The
 * storage root comes from the org.osgi.framework.storage property, the bundle's folder is "bundle"
 * plus its id, and inside it the version folder with the highest revision wins. The root is
 * resolved once and shared statically by all instances, while each instance caches its own result
 * after the first successful getInstallFile call.
 */
package com.ixvovik.vcore.resources.manager;

import com.ixvovik.vcore.resources.util.AssertUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * <b>bundle安装文件查找器</b><p>
 *   获取bundle缓存中版本号最高的bundle.jar安装文件
 *
 */
public class InstallFileFinder {
	private Bundle bundle;
	/**
	 * Set only after a lookup succeeds, so a lookup that threw is attempted again on the next
	 * call.
	 */
	private boolean init = false;
	private File file;
	
	/**
	 * bundle的版本号比较器，按版本号升序排列
	 */
	private static Comparator<File> revisionComparator = new RevisionComparator();
	private static File bundleCacheRoot;

	public InstallFileFinder(Bundle bundle) {
		AssertUtils.notNull(bundle, "模块不能为null！");
		this.bundle = bundle;
	}

	InstallFileFinder() {}

	/**
	 * 获取bundle.jar安装文件，结果在首次调用后缓存
	 */
	public File getInstallFile() {
		if (!init) {
			//Bundle缓存目录
			File cacheRoot = getBundleCacheRoot();
			// For bundle id 7 this gives <storage root>/bundle7.
			File bundleCache = new File(cacheRoot, "bundle" + bundle.getBundleId());
			//取安装缓存中的文件
			file = getCacheInstallFile(bundleCache);
			init = true;
		}
		return file;
	}

	/**
	 * 获取缓存目录下的安装文件
	 */
	private File getCacheInstallFile(File bundleCache) {
		/** 版本目录过滤器 */
		FileFilter versionDirFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory()
						&& file.getName().toLowerCase().startsWith("version");
			}
		};
		File bundleJar;
		File[] files = bundleCache.listFiles(versionDirFilter);
		if (files != null && files.length > 0) {
			if (files.length > 1) {
				// Ascending order puts the newest folder last: version0.0, version1.0 and
				// version1.2 leave version1.2 at the end.
				Arrays.sort(files, revisionComparator);
			}
			bundleJar = new File(files[files.length - 1], "bundle.jar");
			if (bundleJar.exists()) {
				return bundleJar;
			}
		}
		// Reached when the bundle folder is missing, holds no version folders, or its newest
		// version folder has no bundle.jar; older version folders are not tried.
		throw new RuntimeException("cache中找不到bundleJar文件？！" + bundleCache);
	}

	/**
	 * 获取<b>Bundle缓存目录<b><p>
	 * 取自框架属性org.osgi.framework.storage
	 */
	private static File getBundleCacheRoot() {
		if (bundleCacheRoot == null) {
			BundleContext context = FrameworkUtil.getBundle(InstallFileFinder.class).getBundleContext();
			String cacheRoot = context.getProperty("org.osgi.framework.storage");
			if (cacheRoot == null) {
				throw new RuntimeException("获取CacheRoot失败：org.osgi.framework.storage is null.");
			}
			try {
				// The canonical form resolves relative segments so that every bundle folder is
				// built from one fixed absolute root.
				bundleCacheRoot = new File(cacheRoot).getCanonicalFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return bundleCacheRoot;
	}
}
