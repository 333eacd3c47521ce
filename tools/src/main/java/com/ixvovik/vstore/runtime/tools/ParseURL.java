/*
 * Splits a request URL into a symbolic name, a version and the raw query string, and turns a query
 * string into a key-value map. parse must run before the getters, which return null until a
 * successful parse fills them. parseQuery is static and does not use the state set by parse.
 */
package com.ixvovik.vstore.runtime.tools;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 方法说明：该类用于针对请求URL进行解析
 */
public class ParseURL {
    private String symbolicName; // i_ep
    private String version; // 3.0.0
    private String query; // viewId=xxx&__changetype=__eventRequestMethod&__eventhandlerid=updateSelectedModule&__eventhandlerparametervalue={'moduleId':'a0001'}
    
    /**
     * The path is split on "/" and its first two elements become symbolicName and version. A path
     * without a slash becomes symbolicName alone, with version reset to null. When the split
     * yields a single element, version keeps its previous value.
     */
    public void parse(URL url){
    	String path = url.getPath();
    	if(null != path && (!path.replace("/", "").trim().equals(""))){
    		if(path.contains("/")){
	    		String [] pathtemp = path.split("/");
	    		symbolicName = pathtemp[0];
	    		if(pathtemp.length > 1){
	    			version = pathtemp[1];
	    		}
    		} else {
    			symbolicName = path;
    			version = null;
    		}
			query = url.getQuery();
    	} else {
    		// A null, blank or slash-only path is rejected, so the getters are only filled in after
    		// a successful parse.
    		throw new RuntimeException("请求的URL格式有误！" + url);
    	}
    }
    
    public String getSymbolicName() {
		return symbolicName;
	}

	public String getVersion() {
		return version;
	}

	public String getQuery() {
		return query;
	}
	
	/**
	 * 方法说明：根据请求中的参数解析成Map对象
	 * @param query
	 * @return
	 */
	public static Map<String, String> parseQuery(String query){
		// Only pieces that split on "=" into exactly two parts are kept, so "a=1&b&c=2=3" yields
		// just {a=1}, and "a=" is dropped. Values are not URL-decoded, a repeated key keeps its
		// last value, and a null query throws NullPointerException.
		Map<String, String> queryMap = new HashMap<String, String>();
		if(query.contains("&")){
			String [] queryParams = query.split("&");
			for(String param : queryParams){
				if(param.contains("=")){
					String [] queryParamsValues = param.split("=");
					if(queryParamsValues.length == 2){
						queryMap.put(queryParamsValues[0], queryParamsValues[1]);
					}
				}	
			}
		} else if(query.contains("=")) {
			String [] queryParamsValues = query.split("=");
			if(queryParamsValues.length == 2){
				queryMap.put(queryParamsValues[0], queryParamsValues[1]);
			}
		}
		return queryMap;
	}
	
    public static void main(String[] args) {
    }

}
