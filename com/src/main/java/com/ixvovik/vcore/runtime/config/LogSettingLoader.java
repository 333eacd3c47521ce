/*
 * Renders the logback configuration for the running Felix home from a FreeMarker template.
 * genLogBackCfg reads conf/setting/itop/log/logback.ftl, fills it with the model from getLogCfg,
 * writes conf/setting/itop/log/logbackTemp.xml and returns that file. getLogCfg merges the
 * required default LogSetting config.xml with the optional one under userdata, with user values
 * winning. It then turns the logleveldefault and logleveluser lists into rootPackage and
 * packageLevel entries for the template. All paths are built from the felix.home system property.
 */
package com.ixvovik.vcore.runtime.config;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.LoggerFactory;

public class LogSettingLoader {

	/**
	 * Shared FreeMarker configuration, created on the first render and reused by later calls.
	 */
	private static Configuration strcfg;

	/**
	 * A missing template throws, and any failure in reading, rendering or writing is logged and
	 * rethrown as RuntimeException. A returned file has therefore been written by this call.
	 */
	public static File genLogBackCfg() {
		Map<String, Object> logCfg = getLogCfg();
		//找到模板文件
		String home = System.getProperty("felix.home");
		File file = new File(home + "/conf/setting/itop/log/logback.ftl");
		//字节输入流
		InputStream in = null;
		ByteArrayOutputStream byteos = null;
		OutputStream out = null;
		//字符输出流
		Writer writer = null;
		//最终配置文件
		File logbackCfg = new File(home + "/conf/setting/itop/log/logbackTemp.xml");
		
		if (file.exists()) {
			//存在
			//生成配置文件
			try {
				//freemarker
				in = new FileInputStream(file);
				String inputStr = IOUtils.toString(in, "utf-8");
				String returnValue = "";
				if (inputStr != null) {
					// The classic-compatible mode set below makes null or missing template values
					// print as empty text instead of failing the render. Keys absent from both
					// config files therefore don't stop generation.
					if (strcfg == null) {
						//初始化
						Configuration cfg_new = new Configuration();
						// (允许freemarker使用DefaultObjectWrapper所做的简化)
				        cfg_new.setClassicCompatible(true);
				        //初始化一个字符串模板加载器
				        StringTemplateLoader stl = new StringTemplateLoader();
				        cfg_new.setTemplateLoader(stl);
				        //设置对象的包装器(当你的Java数据被Template访问时,采用的包装器)
				        cfg_new.setObjectWrapper(new DefaultObjectWrapper());
				        //设置默认的编码方式(用于从模板读字节,再转成字符时使用)
				        cfg_new.setDefaultEncoding("UTF-8");
				        //设置缓存的延迟时间(模板需要解析,必须缓存)
				        cfg_new.setTemplateUpdateDelay(0);
				        
				        strcfg = cfg_new;
					}
					
					//字符串模板
					Template temp = new Template("name", new StringReader(inputStr), strcfg);
					//字节数组输出流
					byteos = new ByteArrayOutputStream();
					//数据：logCfg,模板:temp,结果:byteos(字节数组输出流)
					writer = new OutputStreamWriter(new BufferedOutputStream(byteos), "UTF-8");
					temp.process(logCfg, writer);
					// Both the OutputStreamWriter and the BufferedOutputStream hold data in
					// buffers. Without this flush, toByteArray could miss the tail of the rendered
					// text.
					writer.flush();
					returnValue = new String(byteos.toByteArray(), "utf-8");
					
					//存到文件
					out = new FileOutputStream(logbackCfg);
					IOUtils.write(returnValue, out, "utf-8");
				} else {
					throw new RuntimeException("logback配置模板文件不正确, file=" + file);
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(LogSettingLoader.class).error("通过freemarker模板生成logback配置文件失败, msg=" + e.getMessage(), e);
				throw new RuntimeException("通过freemarker模板生成logback配置文件失败, msg=" + e.getMessage(), e);
			} finally {
				// Each stream is closed quietly, so a close failure can't replace the exception
				// being thrown; byteos holds only memory.
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(writer);
				IOUtils.closeQuietly(byteos);
				IOUtils.closeQuietly(out);
			}
		} else {
			//不存在
			throw new RuntimeException("logback配置模板文件不存在, file=" + file);
		}
		
		return logbackCfg;
	}

	/**
	 * Builds the template model: default values overlaid by user values, plus the parsed level
	 * pairs. Throws when the merged map has no logleveldefault.
	 */
	private static Map<String, Object> getLogCfg() {
		//默认配置,组成基础配置1
		Map<String, Object> defaultCfg = getDefaultLogCfg();
		//用户配置,覆盖默认配置后,组成基础配置2
		Map<String, Object> userCfg = getUserLogCfg();
		//合并
		for (Map.Entry<String, Object> entry : userCfg.entrySet()) {
			defaultCfg.put(entry.getKey(), entry.getValue());
		}
		//基础配置1+基础配置2=完整配置3,用完整配置3.
		
		//单独处理logleveldefault和logleveluser(组成键值对结构)
		List<Map<String, String>> list = new ArrayList<>();
		// Taken from the merged map, so a user file can replace the whole default list as well.
		String logleveldefault = (String)defaultCfg.get("logleveldefault");
		if (logleveldefault != null) {
			// Each comma-separated item must split on "=" into exactly two parts. "com.a=DEBUG" is
			// kept, while "com.a", "com.a=" and "a=b=c" are skipped.
			String[] packagesdefault = logleveldefault.split(",");
			Map<String, String> defaultMap = new HashMap<>();
			if (packagesdefault != null && packagesdefault.length > 0) {
				for (String pckg : packagesdefault) {
					String[] split = pckg.split("=");
					if (split != null && split.length == 2) {
						defaultMap.put(split[0], split[1]);
					}
				}
			}
			
			// Read from the user file only; its levels replace default levels for the same package
			// name.
			String logleveluser = (String)userCfg.get("logleveluser");
			Map<String, String> userMap = new HashMap<>();
			if (logleveluser != null) {
				String[] packagesuser = logleveluser.split(",");
				if (packagesuser != null && packagesuser.length > 0) {
					for (String pckg : packagesuser) {
						String[] split = pckg.split("=");
						if (split != null && split.length == 2) {
							userMap.put(split[0], split[1]);
						}
					}
				}
			}
			
			// For example, logleveldefault "ROOT=INFO,com.a=DEBUG" and logleveluser "com.a=WARN"
			// give rootPackage INFO and packageLevel [{name=com.a, level=WARN}].
			defaultMap.putAll(userMap);
			
			for (Map.Entry<String, String> entry : defaultMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// ROOT goes to its own rootPackage key instead of the list. If neither list names
				// ROOT, rootPackage keeps whatever the config files gave it, or stays absent.
				if ("ROOT".equals(key)) {
					defaultCfg.put("rootPackage", value);
				} else {
					Map<String, String> map = new HashMap<>();
					map.put("name", key);
					map.put("level", value);
					list.add(map);
				}
			}
			defaultCfg.put("packageLevel", list);
		} else {
			throw new RuntimeException("logback默认配置文件不正确!");
		}

		return defaultCfg;
	}

	/**
	 * Maps every direct child of the root element to its key attribute and trimmed text. A missing
	 * or unparsable file is logged and thrown, which aborts generation.
	 */
	private static Map<String, Object> getDefaultLogCfg() {
		Map<String, Object> map = new HashMap<>();
		String home = System.getProperty("felix.home");
		File file = new File(home + "/conf/preferences/com.ixvovik.v3.platform-00runtime/LogSetting/config.xml");
		if (file.exists()) {
			//file存在
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				byte[] bs= new byte[3];
				in.mark(3);
				// Reads up to three bytes to skip a leading UTF-8 byte order mark (EF BB BF). When
				// fewer than three bytes come back, or they are the mark, parsing starts after
				// them; otherwise reset rewinds to the start.
				int len = in.read(bs);
				if(len < 3 ||(bs[0] == -17 && bs[1] == -69 && bs[2] == -65)){
					// bom的存在
				} else {
					in.reset();
				}
				SAXReader reader = new SAXReader();
				// 不解析外部实体和外部DTD
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				reader.setEncoding("utf-8");
				Document doc = reader.read(in);
				Element root = doc.getRootElement();
				List<Element> elements = root.elements();
				for (Element el : elements) {
					String key = el.attributeValue("key");
					// A later element with the same key overwrites an earlier one, and an element
					// without a key attribute is stored under a null key.
					String value = el.getTextTrim();
					map.put(key, value);
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(LogSettingLoader.class).error("logback默认配置文件失败，file=" + file +", msg=" + e.getMessage(), e);
				throw new RuntimeException("logback默认配置文件失败，file=" + file +", msg=" + e.getMessage(), e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		} else {
			//file不存在
			LoggerFactory.getLogger(LogSettingLoader.class).error("logback默认配置文件不存在，file=" + file);
			throw new RuntimeException("logback默认配置文件不存在，file=" + file);
		}
		
		return map;
	}

	/**
	 * Parses the user file the same way as the default file, but the file is optional. A missing
	 * file gives an empty map, and a parse error is only logged, returning an empty or partial map
	 * so the defaults apply.
	 */
	private static Map<String, Object> getUserLogCfg() {
		Map<String, Object> map = new HashMap<>();
		String home = System.getProperty("felix.home");
		File file = new File(home + "/userdata/conf/preferences/com.ixvovik.v3.platform-00runtime/LogSetting/config.xml");
		if (file.exists()) {
			//存在
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				byte[] bs= new byte[3];
				in.mark(3);
				int len = in.read(bs);
				if(len < 3 ||(bs[0] == -17 && bs[1] == -69 && bs[2] == -65)){
					// bom的存在
				} else {
					in.reset();
				}
				SAXReader reader = new SAXReader();
				// 不解析外部实体和外部DTD
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				reader.setEncoding("utf-8");
				Document doc = reader.read(in);
				Element root = doc.getRootElement();
				List<Element> elements = root.elements();
				for (Element el : elements) {
					String key = el.attributeValue("key");
					String value = el.getTextTrim();
					map.put(key, value);
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(LogSettingLoader.class).error("logback用户配置文件失败，file=" + file +", msg=" + e.getMessage(), e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return map;
	}

}
