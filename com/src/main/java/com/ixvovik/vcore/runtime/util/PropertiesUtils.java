/*
 * Reads a properties resource into a plain string map and resolves placeholders in each value
 * against the other entries of the same file using Felix's Util.substVars. The File overload
 * converts the file to a URL and delegates. A null argument returns null, and any read or
 * substitution failure is rethrown as a RuntimeException that names the URL.
 */
package com.ixvovik.vcore.runtime.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.util.Util;

public class PropertiesUtils {
	
	public static Map<String,String> loadProperties(URL url){
		if(url==null){
			return null;
		}
		Properties props=new Properties();
		InputStream in=null;
		try {
			in=url.openStream();
			props.load(in);
			Map<String,String> map= new HashMap<>(props.size());
			for(String name:props.stringPropertyNames()){
				String value=props.getProperty(name);
				value=Util.substVars(value, name, null, props);
				map.put(name, value);
			}
			return map;
		} catch (Exception e) {
			throw new RuntimeException("读取或处理属性文件失败："+e.getMessage()+", url="+url, e);
		}
		finally{
			quietClose(in);
		}
	}
	
	public static Map<String,String> loadProperties(File file){
		if(file==null){
			return null;
		}
		return loadProperties(FileUtils.toURL(file));
	}

	private static void quietClose(InputStream in) {
		if(in!=null){
			try {
				in.close();
			} catch (Exception e) {
				//ignore;
			}
		}
		
	}

}
