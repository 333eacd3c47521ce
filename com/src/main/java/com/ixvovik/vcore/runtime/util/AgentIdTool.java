/*
 * Derives an agent id from the host name, the MAC address of the interface that holds the local
 * host address, and the canonical path of the working directory. The three strings are
 * concatenated, MD5-digested and encoded with Base64Tool. Each helper logs a failure and returns
 * an empty string, so the id is still built from whichever parts succeed. If the digest or the
 * encoding fails, getAgentId returns an empty string instead.
 */
package com.ixvovik.vcore.runtime.util;

import com.ixvovik.vstore.runtime.util.DigesterUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.logging.Logger;

/**
 * 应用代理id获取工具类
 */
public class AgentIdTool {
	private static Logger logger = Logger.getLogger(AgentIdTool.class.getName());
	public static void main(String args[]) throws Exception{
        InetAddress addr = InetAddress.getLocalHost();  
        String ip=addr.getHostAddress(); //获取本机ip 
        String hostName=addr.getHostName(); //获取本机计算机名称  
        String networkMac = getNetworkMac();
        
        System.out.println(ip);
        System.out.println(hostName);
        System.out.println(networkMac);
        System.out.println(getAgentId());
	}
	
	public static String getAgentId(){
		String agentId = "";
		try {
			StringBuilder builder = new StringBuilder();
			builder.append(getHostName());
			builder.append(getNetworkMac());
			builder.append(getAppBaseLocation());
			
			agentId = Base64Tool.encode(DigesterUtils.getMd5DigestByte(builder.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("自动计算获取agentId失败");
		}
		return agentId;
	}
	private static String getHostName(){
		String hostName ="";
		try {
			InetAddress addr = InetAddress.getLocalHost();  
			hostName = addr.getHostName(); //获取本机计算机名称  
		} catch (Exception e) {
			logger.info("获取本机计算机名称出错");
		}
		return hostName;
	}
	
	private static String getAppBaseLocation(){
		String appBaseLocation = "";
        try {
			 // new File("") resolves against the process working directory, so the id changes when
			 // the application is started from another folder.
			 appBaseLocation = new  File("").getCanonicalPath();
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("获取应用根目录出错");
		}
        return appBaseLocation;
	}
	
	private static String getNetworkMac(){
		String networkMac = "";
		try {
			InetAddress ia = InetAddress.getLocalHost();
	        byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
	        // 下面代码是把mac地址拼装成String
	        StringBuffer sb = new StringBuffer("");   
	        for(int i = 0; i < mac.length; i++) {   
	            if(i != 0) {
	                sb.append("-");
	            }
	            // mac[i] & 0xFF 是为了把byte转化为正整数
	            String str = Integer.toHexString(mac[i] & 0xFF);
	            if(str.length() == 1) {   
	                sb.append("0" + str);   
	            }else {
	                sb.append(str);   
	            }   
	        }
	        networkMac = sb.toString().toUpperCase();
	        return networkMac;
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("获取本机计算机网卡mac机器地址出错");
		}
        return networkMac;
	}
	
	
}
