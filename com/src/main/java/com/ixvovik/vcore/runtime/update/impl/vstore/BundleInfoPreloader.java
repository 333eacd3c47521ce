/*
 * Fetches the component list of one library from the remote platform, as a Callable that can run
 * on an executor. call only delegates to the static getBundleInfos, which sends the library code,
 * a fixed guest account and the MD5 digest of its password to the GetProductComponentVerForZip
 * remote operation.
 */
package com.ixvovik.vcore.runtime.update.impl.vstore;

import com.ixvovik.vstore.runtime.util.DigesterUtils;
import com.ixvovik.vstore.runtime.tools.ConnectionTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BundleInfoPreloader implements Callable<List<Map<String,Object>>>{
	private String powerPlatformUrl;
	private String partLibType;
	public BundleInfoPreloader(String powerPlatformUrl,String partLibType) {
		this.powerPlatformUrl=powerPlatformUrl;
		this.partLibType=partLibType;
	}

	public List<Map<String,Object>> call() throws Exception {
		return getBundleInfos(powerPlatformUrl,partLibType);
	}

	public static List<Map<String,Object>> getBundleInfos(String powerPlatformUrl,String partLibType) throws Exception{
		//从服务端获取构件信息
		Map<String,Object> params=new HashMap();
		// getFlag is sent with a null value, which HashMap accepts as a normal entry.
		params.put("getFlag",null);
		params.put("partLibCode", partLibType); // 构件库类型
		params.put("ownerId", "v3_guest"); //固定的访客账号
		params.put("pwd",DigesterUtils.getMd5Digest("v3_guest"));
		return ConnectionTool.executeRemoteOperationVerForZip(powerPlatformUrl, "GetProductComponentVerForZip", params);
	}

}
