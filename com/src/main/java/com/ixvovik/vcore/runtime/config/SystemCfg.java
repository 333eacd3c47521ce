/*
 * Loads system settings for a Felix home as a map from key to text. loadSystemCfg reads the
 * default and user SystemCfg config.xml files through loadXml. When the defaults are empty it
 * falls back to conf/setting/itop/systemCfg.xml, read from var elements. User values then replace
 * default values that share a key.
 */
package com.ixvovik.vcore.runtime.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SystemCfg {

	public static Map<String, String> loadSystemCfg(File felixHome) throws IOException {
		Map<String, String> defaultCfg = loadXml(new File(felixHome, "conf/preferences/com.ixvovik.v3.platform-01core/SystemCfg/config.xml"), "property");
		
		Map<String, String> userCfg = loadXml(new File(felixHome, "userdata/conf/preferences/com.ixvovik.v3.platform-01core/SystemCfg/config.xml"), "property");
		
		//判断是否初始化环境
		if (defaultCfg == null || defaultCfg.isEmpty()) {
			File sysCfg = new File(felixHome, "conf/setting/itop/systemCfg.xml");
			if (sysCfg.exists()) {
				defaultCfg = loadXml(new File(felixHome, "conf/setting/itop/systemCfg.xml"), "var");
			}
		}
		
		// When the user file is absent or empty, the defaults are returned as they stand.
		if (userCfg == null || userCfg.isEmpty()) {
			return defaultCfg;
		}
		
		// Only keys already in the defaults are updated; a key found only in the user file is not
		// added. For defaults {a=1,b=2} and user {b=3,c=4}, the result is {a=1,b=3}.
		for (Map.Entry<String,String> defaultEntry : defaultCfg.entrySet()) {
			String defaultKey = defaultEntry.getKey();
			for (Map.Entry<String,String> userEntry : userCfg.entrySet()) {
				if (defaultKey.equals(userEntry.getKey())) {
					defaultEntry.setValue(userEntry.getValue());
				}
			}
		}
		
		return defaultCfg;
	}
	
	/**
	 * Collects the root's direct children with the given element name, skipping blank keys and
	 * trimming values. A file that can't be opened gives an empty map, and a parse failure becomes
	 * RuntimeException.
	 */
	public static Map<String, String> loadXml(File file, String type) throws IOException {
		URL url = file.toURI().toURL();

		if (url == null) {
			return null;
		}

		InputStream in = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			in = openStream(url);
			if (in == null) {
				Logger.getLogger(SystemCfg.class.getName()).info("资源无法访问 : " + url + "， 已忽略");
			} else {
				SAXReader reader = new SAXReader();
				// 不解析外部实体和外部DTD
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = reader.read(in);
				List<Element> elements = doc.getRootElement().elements(type);

				for (Element element : elements) {
					String key = element.attributeValue("key");

					if (key == null || key.trim().isEmpty()) {
						continue;
					}

					String value = element.getText();

					if (value != null) {
						map.put(key, value.trim());
					}
				}
			}

			return map;
		} catch (Exception e) {
			throw new RuntimeException("加载配置文件失败！" + url, e);
		} finally {
			quietClose(in);
		}
	}

	private static void quietClose(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Any failure to open, such as a missing file, becomes null, which loadXml logs and treats as
	 * an empty file.
	 */
	private static InputStream openStream(URL url) {
		try {
			return url.openStream();
		} catch (Exception e) {
			return null;
		}
	}
}
