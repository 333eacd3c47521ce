/*
 * Copies resource entries from each newly installed or updated bundle's cached jar into the
 * framework install directory. bundleChanged reacts only to INSTALLED and UPDATED; onInstalled
 * opens the jar found by InstallFileFinder, getNativeFile maps each entry name to a local file,
 * and copyTo writes it unless the local copy already carries the entry's timestamp. Page and
 * setting entries from all bundles share one root each, while preference entries go under a folder
 * named after the bundle's symbolic name. As a synchronous listener it runs inside the framework's
 * event delivery, so the copy is done before that delivery goes on.
 */
package com.ixvovik.vcore.resources.manager;

import com.ixvovik.vcore.resources.model.ResourceType;
import com.ixvovik.vcore.resources.util.AssertUtils;
import com.ixvovik.vcore.resources.util.FileUtils;
import com.ixvovik.vcore.resources.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;

/***
 * <b>资源复制器</b><p>
 *  监听bundle安装、更新事件，复制bundle中的资源文件到本地文件系统<p>
 *
 *      1、bundle（模块）中的数据需要放在本地，共享给js等技术访问<p>
 *      2、监听到bundle安装/更新，复制该bundle资源<p>
 *
 */
public class ResourceCopyListener implements SynchronousBundleListener {
	/** 框架安装路径 */
	private static final String FRAMEWORK_INSTALL_DIR_PROPERTY = "VCore.framework.installDir";
	private static Logger logger = Logger.getLogger(ResourceCopyListener.class.getName());

	/**
	 * The three roots are fixed at construction from the run mode and install directory; they are
	 * not recomputed later.
	 */
	private File pageRoot;
	private File settingRoot;
	private File preferencesRoot;

	/**
	 * Throws if the install-directory property is missing, which makes the bundle's start fail.
	 */
	public ResourceCopyListener() {
		File frameworkInstallDir = getFrameworkInstallDir();
		pageRoot = new File(frameworkInstallDir, ResourceType.PageResource.getNativeFilePath());
		settingRoot = new File(frameworkInstallDir, ResourceType.SettingResource.getNativeFilePath());
		preferencesRoot = new File(frameworkInstallDir, ResourceType.PreferencesResource.getNativeFilePath());
	}

	/**
	 * All other event types, such as UNINSTALLED, are ignored, so files copied earlier stay on
	 * disk.
	 */
	public void bundleChanged(BundleEvent event) {
		switch (event.getType()) {
		case BundleEvent.INSTALLED :
		case BundleEvent.UPDATED :
			onInstalled(event.getBundle());
			break;
		default :
			break;
		}
	}

	/** 复制bundle资源到本地框架 */
	private void onInstalled(Bundle bundle) {
		// For symbolic name foo.ui this is <preferences root>/foo.ui.
		File bundlePrefRoot = new File(preferencesRoot, bundle.getSymbolicName());
		ZipFile zipFile = null;
		try {
			InstallFileFinder finder = new InstallFileFinder(bundle);
			// Entry names are decoded as GBK, so non-ASCII names stored in that encoding map to
			// the expected local paths.
			zipFile = new ZipFile(finder.getInstallFile(), "GBK");
			java.util.Enumeration<ZipEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				String name = entry.getName();

				// Null here means a directory entry, a name outside the three resource prefixes,
				// or a path that would leave its root.
				File nativeFile = getNativeFile(name, bundlePrefRoot);
				if (nativeFile != null) {
					copyTo(zipFile, entry, nativeFile);
				}
			}
		} catch (Throwable ex) {
			// Any failure, including a missing cached jar, is logged and swallowed so event
			// delivery continues; entries copied before the failure stay on disk.
			logger.log(Level.WARNING, new StringBuilder("资源复制失败！")
					.append(ex.getMessage()).append(", bundle=")
					.append(bundle).toString(), ex);
		} finally {
			IOUtils.quietClose(zipFile);
		}
	}

	/** bundle.jar的内部文件复制到框架，复制前先比较修改时间，一致则直接跳出不复制 */
	private void copyTo(ZipFile zipFile, ZipEntry entry, File destFile) {
		OutputStream out;
		InputStream in;
		boolean success = false;
		// getTime gives -1 when the entry carries no time, which skips both the equality check and
		// the final stamping, so such files are rewritten on every event.
		long lastModified = entry.getTime();
		if (destFile.exists()) {
			if (lastModified > 0L) {
				// Equal times mean an earlier event already copied this entry, so nothing is
				// written; any other time, older or newer, causes an overwrite.
				if (lastModified == destFile.lastModified()) {
					return;
				}
			}
		} else {
			File parent = destFile.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
		}

		in = null;
		out = null;
		try {
			in = zipFile.getInputStream(entry);
			in = new BufferedInputStream(in);
			out = new FileOutputStream(destFile);
			out = new BufferedOutputStream(out);
			// The false flag leaves closing to the finally block below.
			IOUtils.copyStream(in, out, false);
			success = true;
		} catch (Throwable e) {
			logger.log(
					Level.WARNING,
					new StringBuilder("资源复制失败！文件路径：").append(
							destFile.getAbsolutePath()).toString(), e);
		} finally {
			IOUtils.quietClose(in);
			IOUtils.quietClose(out);
		}
		// Stamping the entry's time lets the next install or update skip this file at the equality
		// check; a failed copy is left unstamped, so it is written again next time.
		if (success && lastModified > 0L) {
			destFile.setLastModified(lastModified);
		}
	}

	/** 获取文件安装后的目录 */
	private File getNativeFile(String entryName, File bundlePrefRoot) throws IOException {
		// Entries ending in a slash are directories; the folders they name are created by copyTo
		// when a file below them is written.
		if (entryName.endsWith("/")) {
			return null;
		}
		// Each entry matches at most one of the three prefixes; for example
		// resources/setting/a/b.xml becomes <setting root>/a/b.xml.
		if (entryName.startsWith(ResourceType.PageResource.getBundlePath())) {
			int prefixLen = ResourceType.PageResource.getBundlePath().length();
			return resolveInRoot(pageRoot, entryName.substring(prefixLen));
		}
		if (entryName.startsWith(ResourceType.SettingResource.getBundlePath())) {
			int prefixLen = ResourceType.SettingResource.getBundlePath().length();
			return resolveInRoot(settingRoot, entryName.substring(prefixLen));
		}
		if (entryName.startsWith(ResourceType.PreferencesResource.getBundlePath())) {
			int prefixLen = ResourceType.PreferencesResource.getBundlePath().length();
			return resolveInRoot(bundlePrefRoot, entryName.substring(prefixLen));
		}
		return null;
	}

	/** 解析根目录下的文件，超出根目录的路径返回null */
	private static File resolveInRoot(File root, String relativePath) throws IOException {
		// Both paths are canonicalised before the containment check, so a relative path such as
		// ../x resolves beside the root and is rejected, as is one that resolves to the root
		// itself.
		File base = root.getCanonicalFile();
		File target = new File(base, relativePath).getCanonicalFile();
		if (!FileUtils.isAncestor(base, target)) {
			logger.log(Level.WARNING, new StringBuilder("资源路径超出目标目录，已跳过：")
					.append(relativePath).toString());
			return null;
		}
		return target;
	}

	/** 获取framework安装目录 */
	private static File getFrameworkInstallDir() {
		BundleContext context = FrameworkUtil.getBundle(ResourceCopyListener.class).getBundleContext();
		String installDir = context.getProperty(FRAMEWORK_INSTALL_DIR_PROPERTY);
		// A missing property fails here, before any path is built.
		AssertUtils.notNull(installDir, "无法获取框架安装路径！请检查属性：VCore.framework.installDir");
		try {
			return new File(installDir).getCanonicalFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
