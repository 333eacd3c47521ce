/*
 * Resolves a bundle's metadata from a remote component store, keeps a local jar cache under the
 * framework home directory, and installs or updates OSGi bundles from that cache. parse() looks
 * the bundle up by repository lib and symbolic name and records its version, file id and expected
 * MD5. Each install or update method calls parse() first if bundleInfo is still null, builds the
 * cache path, then runs the cache check before handing the jar to the framework. fileId and
 * fileMD5 are set only by parse(), and the download and check steps read them, so parse() must
 * succeed before any download.
 */
package com.ixvovik.vcore.runtime.update.impl;

import com.ixvovik.vcore.runtime.FelixConfig;
import com.ixvovik.vcore.runtime.update.BundleInfo;
import com.ixvovik.vcore.runtime.update.BundleUpdater;
import com.ixvovik.vcore.runtime.update.impl.vstore.VstoreBundleUpdaterUtil;
import com.ixvovik.vcore.runtime.update.impl.vstore.VstoreURL;
import com.ixvovik.vstore.runtime.util.DigesterUtils;
import com.ixvovik.vstore.runtime.tools.ConnectionTool;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class VstoreBundleUpdater implements BundleUpdater {

	/**
	 * Update location; its string form is parsed into lib and symbolic name and is logged in every
	 * error message.
	 */
	private URL location;
	private BundleInfo bundleInfo;	
	/**
	 * File id and MD5 of the chosen runtime component, filled by parse() and used to fetch and
	 * verify the cached jar.
	 */
	private String fileId;
	private String fileMD5;
	private FelixConfig config;
	
	/**
	 * Cache root, relative to the framework home directory.
	 */
	private static String vstoreCachePath = "work/vstorecache";
	private static String sp = "/";
	
	public static final String Bundle_SymbolicName_Key = "Bundle-SymbolicName";
	public static final String Bundle_Version_Key = "Bundle-Version";
	public static final String Bundle_LastModified_Key = "Bnd-LastModified";

	protected static Logger log = Logger.getLogger(VstoreBundleUpdater.class.getName());

	public void setBundleContext(BundleContext context) {
	}

	public void setUpdateLocation(URL location) {
		this.location = location;
	}
	
	public void setConfig(FelixConfig config) {
		this.config = config;
	}

	public void setUrls(URL[] urls) {
	}

	/**
	 * Queries the store, keeps the file id and MD5 at the index of the first RuntimeJava or
	 * RuntimeSchema component type, and stores and returns the resulting BundleInfo; lookup
	 * failures and missing entries are logged and rethrown as RuntimeException.
	 */
	public BundleInfo parse() {
		Map<String, String> configs = config.getConfigs();
		String vstoreUrl = configs.get("powerPlatformRepository");
		
		final VstoreURL url = new VstoreURL(location.toString());
		// With no lib in the location the "release" repository is used.
		String lib = url.getLib() == null ? "release" : url.getLib();
		String symbolicName = url.getSymbolicName();
		
		Map<String, Object> info = null;
		
		try {
			info = VstoreBundleUpdaterUtil.getBundleInfo(vstoreUrl, lib, symbolicName);
		} catch (Exception e) {
			log.log(Level.SEVERE, "查询vstore构件信息有异常,lib=" + lib + ",location=" + location + ",msg=" + e.getMessage(), e);
			throw new RuntimeException("查询vstore构件信息有异常,lib=" + lib + ",location=" + location + ",msg=" + e.getMessage(), e);
		}
		
		if(info == null) {
			// A separate message is used when the lookup fell back to the default repository.
			if(url.getLib() == null) {
				log.log(Level.SEVERE, "vstore中不存在构件信息。未指定vstore仓库，默认使用release库，location=" + location);
				throw new RuntimeException("vstore中不存在构件信息。未指定vstore仓库，默认使用release库，location=" + location);
			}
			
			log.log(Level.SEVERE, "vstore中不存在构件信息,lib=" + lib + ",location=" + location);
			throw new RuntimeException("vstore中不存在构件信息,lib=" + lib + ",location=" + location);
		}

		String ids = (String) info.get("fileId");
		String md5s = (String) info.get("fileMD5");
		String types = (String) info.get("componentType");
		
		// componentType, fileId and fileMD5 are parallel comma lists, e.g. types "Doc,RuntimeJava"
		// with ids "a,b" gives i = 1 and fileId "b".
		String[] split = types.split(",");
		int i = 0;
		for (i = 0; i < split.length; i++) {
			if("RuntimeJava".equals(split[i]) || "RuntimeSchema".equals(split[i])) {
				break;
			}
		}
		
		// The loop ran to the end, so no runtime type was listed.
		if(i == split.length) {
			throw new RuntimeException("构件类型不符合规范，types=" + types);
		}

		fileId = ids.split(",")[i];
		fileMD5 = md5s.split(",")[i];
		
		String version = (String) info.get("bundleVersion");

		// lastModified arrives as a string; a non-numeric value makes Long.parseLong throw.
		Object tempLM = info.get("lastModified");
		if(tempLM != null) {
			long lastModified = Long.parseLong((String) tempLM);
			bundleInfo = new BundleInfo(this.location, symbolicName, version, lastModified);
		} else {
			bundleInfo = new BundleInfo(this.location, symbolicName, version);
		}
		
		return bundleInfo;
	}

	/**
	 * Any failure here is logged as a warning and swallowed, leaving the bundle as it was.
	 */
	public void updateBundle(Bundle cachedBundle) {
		try {
			String frameworkInstallDir = config.getStringValue(FelixConfig.KEY.FELIX_HOME);

			if (bundleInfo == null) {
				parse();
			}
			String symbolicName = bundleInfo.getSymbolicName();

			String version = bundleInfo.getVersion().getVersion().toString();

			String groupId = "";

			String artifactId = "";

			String bundleJarFullName = "";
			
			// Only the first hyphen splits: "com.foo-bar" at version 1.0.0 gives
			// <home>/work/vstorecache/com/foo/bar/1.0.0/bar-1.0.0.jar, while a name without a
			// hyphen keeps its dots in one directory name.
			int index = symbolicName.indexOf("-");

			if (index != -1) {
				groupId = symbolicName.substring(0, index);
				artifactId = symbolicName.substring(index + 1);
				bundleJarFullName = frameworkInstallDir + sp + vstoreCachePath
						+ sp + groupId.replaceAll("\\.", "/") + sp + artifactId
						+ sp + version + sp + artifactId + "-" + version
						+ ".jar";
			} else {
				bundleJarFullName = frameworkInstallDir + sp + vstoreCachePath
						+ sp + symbolicName + sp + version + sp + symbolicName
						+ "-" + version + ".jar";
			}

			checkBundleJarAndDownloadTheNewJar(this.location.toString(), bundleJarFullName, bundleInfo);

			File bundleJarFile = new File(bundleJarFullName);

			// The bundle is updated from a stream over the verified cached file.
			cachedBundle.update(bundleJarFile.toURI().toURL()
					.openStream());
		} catch (Exception e1) {
			log.log(Level.WARNING, "[更新缓存模块]失败！"
					+ this.location, e1);
		}
	}

	/**
	 * Same cache path and check as updateBundle, but failures are rethrown so the caller learns
	 * the install failed.
	 */
	public Bundle installBundle(BundleContext context) {
		try {
			String frameworkInstallDir = config.getStringValue(FelixConfig.KEY.FELIX_HOME);
			
			if (bundleInfo == null) {
				parse();
			}
			String symbolicName = bundleInfo.getSymbolicName();

			String version = bundleInfo.getVersion().getVersion().toString();

			String groupId = "";

			String artifactId = "";

			String bundleJarFullName = "";

			int index = symbolicName.indexOf("-");

			if (index != -1) {
				groupId = symbolicName.substring(0, index);
				artifactId = symbolicName.substring(index + 1);
				bundleJarFullName = frameworkInstallDir + sp + vstoreCachePath
						+ sp + groupId.replaceAll("\\.", "/") + sp + artifactId
						+ sp + version + sp + artifactId + "-" + version
						+ ".jar";
			} else {
				bundleJarFullName = frameworkInstallDir + sp + vstoreCachePath
						+ sp + symbolicName + sp + version + sp + symbolicName
						+ "-" + version + ".jar";
			}
			checkBundleJarAndDownloadTheNewJar(this.location.toString(),
					bundleJarFullName, bundleInfo);

			File bundleJarFile = new File(bundleJarFullName);

			// The bundle location becomes the cached file's URI, unlike the Felix overload, which
			// keeps the update location.
			return context.installBundle(bundleJarFile.toURI()
					.toString());
		} catch (Exception e1) {
			log.log(Level.WARNING, "[更新缓存模块]构件安装失败！"
					+ this.location, e1);
			throw new RuntimeException("构件安装失败！location=" + this.location + e1.getMessage());
		}
	
	}

	/**
	 * Ensures the cached jar exists and matches the store, downloading when the file is missing,
	 * its MD5 differs or the remote lastModified is later. Any error is retried once, and the
	 * final MD5 check runs on every path, including a jar kept as it was.
	 */
	private void checkBundleJarAndDownloadTheNewJar(String urlStr,
			String bundleJarFullName, BundleInfo bi) throws Exception {

		File bundleJarFile = new File(bundleJarFullName);

		String symbolicName = bi.getSymbolicName();
		long lastModified = bi.getLastModified();

		boolean hasError = false;		

		// A failed first download only sets hasError so the retry below can run.
		if (!bundleJarFile.exists()) {
			try {
				downLoadVstoreFile(bundleJarFullName);
			} catch (Exception e) {
				hasError = true;
			}
		}else{
			JarFile jarFile = null;
			try {				
				// An unreadable or corrupt jar throws here and is treated as a download error.
				jarFile = new JarFile(bundleJarFile);
				Manifest manifest = jarFile.getManifest();
				Attributes attrs = manifest.getMainAttributes();

				// A jar without a Bnd-LastModified header counts as "-1".
				String bndLastModified = attrs
						.getValue(Bundle_LastModified_Key) == null ? "-1" : attrs
						.getValue(Bundle_LastModified_Key);

				String vstoreBundleLastModified = String
						.valueOf(lastModified);

				// 比较md5,如果不一样,就从新下载构件
				String jarFileMD5 = DigesterUtils
						.getMd5Digest(new File(
								bundleJarFullName));
				if (!this.fileMD5
						.equalsIgnoreCase(jarFileMD5)) {
					downLoadVstoreFile(bundleJarFullName);
				}

				// 比较lastModified,如果远程比本地晚,就从新下载构件
				if (vstoreBundleLastModified
						.compareTo(bndLastModified) > 0) {
					// Both values are compared as strings, not numbers; since '-' sorts before
					// digits, a remote value starting with a digit is always later than "-1".
					// After an MD5 mismatch this can download a second time.
					downLoadVstoreFile(bundleJarFullName);
				}

			} catch (Exception e) {
				hasError = true;
			} finally {
				// 关闭jar文件
				if (jarFile != null) {
					jarFile.close();
				}
			}
		}
		
		// The retry only confirms that the file exists; its content is judged by the MD5 check
		// that follows.
		if (hasError) {
			try {
				log.log(Level.WARNING, "在vstore中下载构件失败，symbolicName=" + symbolicName + ", 重试一次。");
				downLoadVstoreFile(bundleJarFullName);
				File downloadFile = new File(bundleJarFullName);
				if (!downloadFile.exists()) {
					log.log(Level.WARNING, "从vstore下载构件失败！文件不存在，"
							+ "location=" + urlStr);
					throw new RuntimeException("从vstore下载构件失败！文件不存在，location=" + urlStr);
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "从vstore下载的构件错误！" + "location="
						+ urlStr + e.getMessage(), e);
				throw new RuntimeException("从vstore下载的构件错误！location=" + urlStr + e.getMessage(), e);
			}
		}
		
		// fileMD5 is compared without regard to case, so upper- or lower-case hex digests both
		// match.
		String jarFileMD5 = DigesterUtils.getMd5Digest(new File(bundleJarFullName));
		if (!this.fileMD5.equalsIgnoreCase(jarFileMD5)) {
			log.log(Level.SEVERE, "从vstore下载构件出错，symbolicName=" + symbolicName + ", 原因：md5不匹配。");
			throw new RuntimeException("从vstore下载构件出错，symbolicName=" + symbolicName + ", 原因：md5不匹配。");
		}
	}
	
	/**
	 * Builds the file URL from the vstoreFileServer setting, fileId and a fixed guest account with
	 * that account name's MD5, then copies the stream over the target file. Commons IO creates
	 * missing parent directories.
	 */
	public void downLoadVstoreFile(String downLoadFullName) {
		InputStream in = null;
		try {
			Map<String, String> configs = config.getConfigs();
			String baseUrl = configs.get("vstoreFileServer");
			
			String url = ConnectionTool.getRemoteComponentFileUrl(baseUrl, fileId, "v3_guest", DigesterUtils.getMd5Digest("v3_guest"));
			in = ConnectionTool.openInputStream(url);
			FileUtils.copyInputStreamToFile(in, new File(downLoadFullName));
		} catch (Exception e) {
			log.log(Level.WARNING, "从vstore下载的构件错误！file=" + downLoadFullName + e.getMessage(), e);
			throw new RuntimeException("从vstore下载的构件错误！file=" + downLoadFullName + e.getMessage(), e);
		} finally {
			// The stream is closed whether or not the copy succeeded.
			close(in);
		}
	}
	
	/**
	 * Closes quietly: an IOException is logged and not thrown.
	 */
	public void close(Closeable close) {
		if (close != null) {
			try {
				close.close();
				close = null;
			} catch (IOException e) {
				log.log(Level.WARNING, "close方法出错！", e);
			}
		}
	}

	@Override
	public void close() {
	}

	/**
	 * Installs from an open stream of the cached jar, using the update location as the bundle
	 * location.
	 */
	public Bundle installBundle(Felix felix, long bundleId) {
		InputStream in = null;
		try {
			String frameworkInstallDir = config.getStringValue(FelixConfig.KEY.FELIX_HOME);
			
			if (bundleInfo == null) {
				parse();
			}
			String symbolicName = bundleInfo.getSymbolicName();

			String version = bundleInfo.getVersion().getVersion().toString();

			String groupId = "";
			String artifactId = "";
			String bundleJarFullName = "";

			int index = symbolicName.indexOf("-");

			if (index != -1) {
				groupId = symbolicName.substring(0, index);
				artifactId = symbolicName.substring(index + 1);
				bundleJarFullName = frameworkInstallDir + sp + vstoreCachePath
						+ sp + groupId.replaceAll("\\.", "/") + sp + artifactId
						+ sp + version + sp + artifactId + "-" + version
						+ ".jar";
			} else {
				bundleJarFullName = frameworkInstallDir + sp + vstoreCachePath
						+ sp + symbolicName + sp + version + sp + symbolicName
						+ "-" + version + ".jar";
			}

			checkBundleJarAndDownloadTheNewJar(this.location.toString(), bundleJarFullName, bundleInfo);

			File bundleJarFile = new File(bundleJarFullName);

			in = new FileInputStream(bundleJarFile);
			// Felix reads the bundle from the stream during installBundle, and the finally block
			// then closes it.
			return felix.getBundleContext().installBundle(this.location.toString(), in);
		} catch (Exception e) {
			log.log(Level.WARNING, "[更新缓存模块]构件安装失败！"
					+ this.location, e);
			throw new RuntimeException("构件安装失败！location=" + this.location + e.getMessage());
		} finally {
			close(in);
		}
	}
	
}
