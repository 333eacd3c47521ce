/*
 * Looks up every version record of a program on a remote platform by running one fixed remote rule
 * set through ConnectionTool. It tries component types one after another until a query returns
 * rows. getBundleInfo builds each request map from the owner credentials, the tenant code and an
 * optional part library type, and falls back through a fixed chain of component types.
 * getBundleInfo2 instead makes a single call to a zip-oriented operation with guest credentials.
 * The returned rows are maps whose keys come from the remote side, and main prints each key and
 * value.
 */
package com.ixvovik.vstore.runtime.tools;

import com.ixvovik.vstore.runtime.util.DigesterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 方法说明：该类的方法用于获取服务器上程序的所有版本信息
 */
public class GetBundleInfo {
    /**
     * Code of the remote rule set that every query in getBundleInfo runs; only componentType and
     * the optional partLibType change between its calls.
     */
    private static final String ruleSetCodeGetVPlatformOwnerComponentVers = "a0000_GetVPlatformOwnerComponentVers";
    
    /**
     * Returns the rows of the first query that finds any. The order is the requested type
     * (RuntimeJava if type is null or empty), then RuntimeSchema only when no type was given, then
     * ExeComponentList, ExeProductList, DesignNet and DesignSchema. A non-empty type that finds
     * nothing still falls through to ExeComponentList. Example: type "" and nothing found anywhere
     * means six remote calls and an empty list.
     */
    public static List<Map<String, Object>> getBundleInfo(String powerPlatfromUrl, String mainCode, String partLibType, String type) throws Exception {
    	List<Map<String, Object>> allBundleInfo = new ArrayList<Map<String, Object>>();
    	
    	/************* 获取指定版本****************/
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("getFlag", "all");
		params.put("mainCode", mainCode);  // a0000 表示租户代码，获取程序的时候应该有相同的租户代码
		params.put("ownerId", "demo_owner");
		// The password is sent as its MD5 digest, computed once here and reused by every fallback
		// request below.
		String pwdMD5 = DigesterUtils.getMd5Digest("<OWNER_PASSWORD>");
		params.put("pwd", pwdMD5);
		if(type != null && !type.equals("")){
			// Matching ignores case but the value sent uses the canonical spelling, so
			// "runtimejava" goes out as "RuntimeJava"; any other non-empty type is passed on
			// unchanged.
			if(type.equalsIgnoreCase("RuntimeJava")){
				params.put("componentType", "RuntimeJava");
			} else if(type.equalsIgnoreCase("RuntimeSchema")){
				params.put("componentType", "RuntimeSchema");
			} else {
				/*其他类型直接按指定的类型获取*/
				params.put("componentType", type);
			}
		} else {
			/*没有指定获取类型的时候默认先获取RuntimeJava类型*/
			params.put("componentType", "RuntimeJava");
		}
		if(partLibType != null && !"".equals(partLibType)){
			params.put("partLibType", partLibType);  // 一次只传递一个类型的过去
		}
		allBundleInfo = ConnectionTool.executeRemoteRulesetGetComponents(powerPlatfromUrl, ruleSetCodeGetVPlatformOwnerComponentVers, params);
		// This second try happens only when no type was requested, and it reuses the same map with
		// componentType overwritten.
		if((type == null || type.equals("")) && allBundleInfo.size() == 0){
			params.put("componentType", "RuntimeSchema");
			allBundleInfo = ConnectionTool.executeRemoteRulesetGetComponents(powerPlatfromUrl, ruleSetCodeGetVPlatformOwnerComponentVers, params);
		}
		// Each later fallback builds a new map with the same credentials, tenant code and
		// partLibType, differing only in componentType. It runs only if every earlier query
		// returned no rows.
		if(allBundleInfo.size() == 0){
			/*没有找到的话，依次按其他组件类型再次查找*/
			Map<String, Object> params2 = new HashMap<String, Object>();
			params2.put("getFlag", "all");
			params2.put("mainCode", mainCode);  // a0000 表示租户代码，获取程序的时候应该有相同的租户代码
			params2.put("ownerId", "demo_owner");
			params2.put("pwd", pwdMD5);
			params2.put("componentType", "ExeComponentList");
			if(partLibType != null && !"".equals(partLibType)){
				params2.put("partLibType", partLibType);  // 一次只传递一个类型的过去
			}
			allBundleInfo = ConnectionTool.executeRemoteRulesetGetComponents(powerPlatfromUrl, ruleSetCodeGetVPlatformOwnerComponentVers, params2);
		}
		
		if(allBundleInfo.size() == 0){
			Map<String, Object> params2 = new HashMap<String, Object>();
			params2.put("getFlag", "all");
			params2.put("mainCode", mainCode);  // a0000 表示租户代码，获取程序的时候应该有相同的租户代码
			params2.put("ownerId", "demo_owner");
			params2.put("pwd", pwdMD5);
			params2.put("componentType", "ExeProductList");
			if(partLibType != null && !"".equals(partLibType)){
				params2.put("partLibType", partLibType);  // 一次只传递一个类型的过去
			}
			allBundleInfo = ConnectionTool.executeRemoteRulesetGetComponents(powerPlatfromUrl, ruleSetCodeGetVPlatformOwnerComponentVers, params2);
		}
		
		if(allBundleInfo.size() == 0){
			Map<String, Object> params2 = new HashMap<String, Object>();
			params2.put("getFlag", "all");
			params2.put("mainCode", mainCode);  // a0000 表示租户代码，获取程序的时候应该有相同的租户代码
			params2.put("ownerId", "demo_owner");
			params2.put("pwd", pwdMD5);
			params2.put("componentType", "DesignNet");
			if(partLibType != null && !"".equals(partLibType)){
				params2.put("partLibType", partLibType);  // 一次只传递一个类型的过去
			}
			allBundleInfo = ConnectionTool.executeRemoteRulesetGetComponents(powerPlatfromUrl, ruleSetCodeGetVPlatformOwnerComponentVers, params2);
		}
		
		if(allBundleInfo.size() == 0){
			Map<String, Object> params2 = new HashMap<String, Object>();
			params2.put("getFlag", "all");
			params2.put("mainCode", mainCode);  // a0000 表示租户代码，获取程序的时候应该有相同的租户代码
			params2.put("ownerId", "demo_owner");
			params2.put("pwd", pwdMD5);
			params2.put("componentType", "DesignSchema");
			if(partLibType != null && !"".equals(partLibType)){
				params2.put("partLibType", partLibType);  // 一次只传递一个类型的过去
			}
			allBundleInfo = ConnectionTool.executeRemoteRulesetGetComponents(powerPlatfromUrl, ruleSetCodeGetVPlatformOwnerComponentVers, params2);
		}
		
		System.out.println(allBundleInfo.size());	
		return allBundleInfo;
    }
    
    /**
     * Fetches RuntimeSchema versions through the GetProductComponentVerForZip operation with guest
     * credentials, sending partLibType under the key partLibCode. Unlike getBundleInfo, it makes
     * exactly one remote call and has no fallback chain.
     */
    public static List<Map<String, Object>> getBundleInfo2(String powerPlatfromUrl, String mainCode, String partLibType, String type) throws Exception {
    	
    	/************* 获取指定版本****************/
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("getFlag", "all");
		if(partLibType != null && !"".equals(partLibType)){
			params.put("partLibCode", "");
		}
		params.put("partLibCode", partLibType);  // 一次只传递一个类型的过去
		params.put("componentType", "RuntimeSchema");
		params.put("ownerId", "v3_guest");
		String pwdMD5 = DigesterUtils.getMd5Digest("v3_guest");
		params.put("pwd", pwdMD5);
		return ConnectionTool.executeRemoteOperationVerForZip(powerPlatfromUrl, "GetProductComponentVerForZip", params);
    }
    
    public static void main(String[] args) throws Exception {
    	String s = "http://203.0.113.10:8085";
    	String powerPlatfromUrl = "http://vstore.example:8808";
    	long start = System.currentTimeMillis();
    	// An empty type makes getBundleInfo try each component type in turn; every returned row is
    	// then printed as key=value lines.
    	List<Map<String, Object>> info = getBundleInfo(powerPlatfromUrl, "AbortRule", "MobileSkin", "");
    	System.out.println(info.size() + ",DEMO_OWNER");
    	for(Map<String, Object> map : info){
    		for(Map.Entry<String, Object> set : map.entrySet()){
    			System.out.println(set.getKey() + "=" + set.getValue());
    		}
    	}
    }
}
