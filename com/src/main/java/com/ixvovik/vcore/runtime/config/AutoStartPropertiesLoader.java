/*
 * Builds the bundle auto-start settings for a Felix home by loading conf/vcore-runtime.properties
 * and merging in each conf/vcore-runtime-extra*.properties file, and computes a digest over that
 * same set of files. Both public methods get the extra files from listExtraFiles, so they see the
 * same files in the same name order. That order decides how merged values are concatenated and how
 * the digest input is built.
 */
package com.ixvovik.vcore.runtime.config;

import com.ixvovik.vstore.runtime.util.DigesterUtils;
import com.ixvovik.vcore.runtime.util.PropertiesUtils;
import com.ixvovik.vcore.runtime.FelixConfig;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.comparator.NameFileComparator;

public class AutoStartPropertiesLoader {
	private final static String RUNTIME_PROPERTIES_FILE = "vcore-runtime.properties";
	private final static String EXTRA_PROPERTIES_FILE_PREFIX = "vcore-runtime-extra";

	private final static Logger LOGGER = Logger.getLogger(AutoStartPropertiesLoader.class.getName());

	/**
	 * Returns the base map with each extra file merged into it in place. When the conf directory
	 * can't be listed, the base map comes back unchanged.
	 */
	public static Map<String, String> loadAutoStartProperties(File felixHome) {
		File conf = new File(felixHome, "conf");

		Map<String, String> runtimeProperties = PropertiesUtils.loadProperties(new File(conf, RUNTIME_PROPERTIES_FILE));

		File[] extraFiles = listExtraFiles(felixHome);
		if (extraFiles != null) {
			for (File extraPropertiesFile : extraFiles) {
				combineProperties(runtimeProperties, extraPropertiesFile);
			}
		} else {
			return runtimeProperties;
		}

		return runtimeProperties;
	}

	/**
	 * Only keys with the auto-deploy prefix are taken. An existing value gets the new one appended
	 * after two spaces, so a base value a.jar and an extra value b.jar give "a.jar  b.jar". Any
	 * other key is logged and dropped.
	 */
	private static void combineProperties(Map<String, String> runtimeProperties, File extraPropertiesFile) {
		Map<String, String> extraProperties = PropertiesUtils.loadProperties(extraPropertiesFile);
		for (String key : extraProperties.keySet()) {
			String value = extraProperties.get(key);
			if (key.startsWith(FelixConfig.KEY.AUTO_DEPLOY_PROPERTIES_PREFIX.key())) {
				if (runtimeProperties.containsKey(key)) {
					String oldValue = runtimeProperties.get(key);
					runtimeProperties.put(key, oldValue + "  " + value);
				} else {
					runtimeProperties.put(key, value);
				}
			} else {
				LOGGER.warning("忽略私库清单中无效的配置项，只允许felix.auto.start项，当前项：" + key);
			}
		}
	}

	/**
	 * With no extra files, the result is the base file's digest itself. Otherwise the per-file
	 * digests are joined in name order and digested once more, so adding, removing or editing an
	 * extra file changes the combined input.
	 */
	public static String calcAutoStartFilesMD5(File felixHome) {
		File conf = new File(felixHome, "conf");
		StringBuilder md5 = new StringBuilder();

		md5.append(DigesterUtils.getMd5Digest(new File(conf, RUNTIME_PROPERTIES_FILE)));

		File[] extraFiles = listExtraFiles(felixHome);
		if (extraFiles == null || extraFiles.length == 0) {
			return md5.toString();
		}

		for (File extraFile : extraFiles) {
			md5.append(DigesterUtils.getMd5Digest(extraFile));
		}

		return DigesterUtils.getMd5Digest(md5.toString());
	}

	/**
	 * Matches regular files by lowercased name, so the prefix and the .properties suffix match
	 * case-insensitively. Returns null if conf can't be listed; otherwise the files are sorted by
	 * name so merge and digest order stay stable.
	 */
	private static File[] listExtraFiles(File felixHome) {
		File conf = new File(felixHome, "conf");
		FileFilter filter = new FileFilter() {

			@Override
			public boolean accept(File file) {
				String name = file.getName().toLowerCase();

				if (file.isFile() && name.startsWith(EXTRA_PROPERTIES_FILE_PREFIX) && name.endsWith(".properties")) {
					return true;
				}

				return false;
			}
		};

		File[] extraFiles = conf.listFiles(filter);

		if (extraFiles != null) {
			Arrays.sort(extraFiles, new NameFileComparator());
		}

		return extraFiles;
	}
}
