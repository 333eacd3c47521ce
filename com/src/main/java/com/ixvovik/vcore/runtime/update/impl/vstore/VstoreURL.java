/*
 * Parses and validates a vstore location string into protocol, symbolic name, optional version and
 * query parameters. Any invalid part raises a RuntimeException that carries the whole URL. Parsing
 * runs once, in the constructor, so a built object always has the protocol vstore (in any letter
 * case) and a non-blank symbolic name. Query keys are lowercased, so getLib finds LIB= as well as
 * lib=, and it returns null when there is no such parameter.
 */
package com.ixvovik.vcore.runtime.update.impl.vstore;

import com.ixvovik.vcore.runtime.update.BundleVersion;
import com.ixvovik.vcore.runtime.util.AssertUtils;

import java.util.HashMap;
import java.util.Map;

public class VstoreURL {
	private String plainURL;
	private String protocol;
	private String symbolicName;
	private String version;
	
	private Map<String,String> query=new HashMap<String,String>();
	public VstoreURL(String plainURL) {
		AssertUtils.notBlank(plainURL, "VSTORE URL 不能为空！");
		this.plainURL=plainURL;
		parse();
	}
	
	private void parseQuery(String queryString) {
		String [] pairs=queryString.split("&");
		for(String pair:pairs){
			int index=pair.indexOf('=');
			if(index!=-1){
				String key=pair.substring(0,index);
				String value=pair.substring(index+1);
				query.put(key.trim().toLowerCase(), value.trim());
			}
		}
	}
	
	/**
	 * Pieces are cut from the right in order: the query after the first '?', the version after the
	 * first '/', then protocol and name split at the first ':'. For
	 * vstore:com.x.core/1.2-SNAPSHOT?lib=ext this gives lib ext, version 1.2.SNAPSHOT and name
	 * com.x.core.
	 */
	private void parse() {
		try {
			String rest=plainURL;
			
			int index=rest.indexOf('?');
			if(index!=-1){
				parseQuery(rest.substring(index+1));
				rest=rest.substring(0,index);
			}
			
			index=rest.indexOf('/');
			if(index!=-1){
				version=fixMavenVersion(rest.substring(index+1).trim());
				rest=rest.substring(0, index);
			}
			
			index=rest.indexOf(':');
			if(index!=-1){
				symbolicName=rest.substring(index+1).trim();
				protocol=rest.substring(0,index).trim();
			}
			
			AssertUtils.isTrue("vstore".equalsIgnoreCase(protocol), "协议不正确！需求vstore，实际："+protocol);
			AssertUtils.notBlank(symbolicName, "构件标识不能为空！");
			
			checkVersion(); //校验版本是否有效，无效则抛出运行时异常
		} catch (Exception e) {
			throw new RuntimeException("VSTORE URL语法错误！url="+plainURL,e);
		}
	}
	
	private String fixMavenVersion(String version) {
		if(version!=null){
			if(version.toUpperCase().endsWith("-SNAPSHOT")){
				return version.substring(0, version.length()-"-SNAPSHOT".length()).concat(".SNAPSHOT");
			}
		}
		return version;
	}
	
	private void checkVersion() {
		try {
			if(version!=null&&!version.isEmpty()){
				new BundleVersion(version);
			}
		} catch (Exception e) {
			throw new RuntimeException("无效的版本！version="+version,e);
		}
	}


	public String getLib(){
		return query.get("lib");
	}


	public String getSymbolicName() {
		return symbolicName;
	}


	public String getVersion() {
		return version;
	}
	
	
	
}
