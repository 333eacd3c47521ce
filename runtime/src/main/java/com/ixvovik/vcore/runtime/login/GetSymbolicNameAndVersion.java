/*
 * Finds every file named bundle.jar under a path and reads the Bundle-SymbolicName and
 * Bundle-Version main attributes from each jar's manifest. getList chains the two steps. A
 * recursive walk first returns the matching files. A loop then opens each jar and adds one map per
 * jar that parses. Jars that fail to open or parse are reported on standard output and left out of
 * the list.
 */
package com.ixvovik.vcore.runtime.login;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

public class GetSymbolicNameAndVersion {
	private String bundleName = "bundle.jar";

	/**
	 * getBundle 递归获取bundle.jar文件
	 * @param path
	 * @return
	 */
	public List<File> getBundleJars(String path) {
		// A path that is not a directory, including one that does not exist, is treated as a
		// single candidate and kept only if its name matches.
		File root = new File(path);
		List<File> files = new ArrayList<File>();
		List<File> bundlejars = new ArrayList<File>();
		if (!root.isDirectory()) {
			files.add(root);
		} else {
			File[] subFiles = root.listFiles();
			for (File f : subFiles) {
				files.addAll(getBundleJars(f.getAbsolutePath()));
			}
		}
		for (File file : files) {
			// The name is trimmed and then compared exactly, so "Bundle.jar" does not match.
			if (file.getName().trim().equals(bundleName)) {
				bundlejars.add(file);
			}
		}
		return bundlejars;
	}

	/**
	 * 获取 Bundle-Version 和 Bundle-SymbolicName
	 * @param files
	 * @return
	 * @throws IOException
	 */
	public List<Map<String, String>> getSymbolicNameAndVersion(List<File> files)
			throws IOException {

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// A fresh map is created after each successful add, so every list entry is a separate map.
		Map<String, String> map = new HashMap<String, String>();
		JarFile jarFile = null;
		for (File file : files) {
			try {
				jarFile = new JarFile(file);
				// An attribute missing from the manifest comes back null, and the entry is still
				// added with that null value.
				String version = jarFile.getManifest().getMainAttributes()
						.getValue("Bundle-Version");
				String symbolicName = jarFile.getManifest().getMainAttributes()
						.getValue("Bundle-SymbolicName");
				map.put("Bundle-Version", version);
				map.put("Bundle-SymbolicName", symbolicName);
				list.add(map);
				map = new HashMap<String, String>();
			} catch (Exception e) {
				// Failure of one jar does not stop the loop; the method itself throws only from
				// outside this try.
				System.out.println(file + "解析出错:" + e.getMessage());
			} finally {
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (Exception e) {
						System.out.println(file + "关闭出错:" + e.getMessage());
					}
				}
			}
		}
		return list;
	}

	/**
	 * 获取目录下各bundle.jar的 Bundle-Version 和 Bundle-SymbolicName
	 * @param dir
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, String>> getList(String dir) throws Exception {
		List<File> files = getBundleJars(dir);
		return getSymbolicNameAndVersion(files);
	}
}
