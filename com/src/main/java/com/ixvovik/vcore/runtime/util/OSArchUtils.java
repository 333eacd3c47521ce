/*
 * Tells whether the operating system, rather than the running JVM, is 64-bit, and supports only
 * Windows and Linux as read from the os.name property. A 64-bit JRE settles the answer at once.
 * With a 32-bit JRE the code asks the system: getconf on Linux, and IsWow64Process through JNA on
 * Windows, with the Program Files (x86) folder as the fallback test when that call fails.
 */
package com.ixvovik.vcore.runtime.util;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class OSArchUtils {
	
	private static Boolean IS_OS_64BIT;
	
	 public static enum OSType {
		 Windows,Linux,Unknown
	 }
	
	public static boolean isOS64bit(){
		// The result is cached in IS_OS_64BIT after the first lookup; an unknown OS leaves it
		// null, so every call throws again.
		if(IS_OS_64BIT==null){
			switch(getOSType()){
				case Windows:
					IS_OS_64BIT=isOS64bit_Windows();
					break;
				case Linux:
					IS_OS_64BIT=isOS64bit_Linux();
					break;
				default:
					throw new RuntimeException("只支持Windows/Linux！os.name="+System.getProperty("os.name"));
			}
		}
		return IS_OS_64BIT.booleanValue();
	}

	public static boolean isWindows(){
		String osname=System.getProperty("os.name").toLowerCase();
		if(osname.contains("windows")){
			return true;
		}
		return false;
	}
	
	public static OSType getOSType(){
		String osname=System.getProperty("os.name").toLowerCase();
		if(osname.contains("windows")){
			return OSType.Windows;
		}
		if(osname.contains("linux")){
			return OSType.Linux;
		}
		return OSType.Unknown;
	}
	
	private static boolean isOS64bit_Linux() {
		if(!isJRE32bit()){ //如果当前JRE为64位，则操作系统为64位
			return true;
		}
		BufferedReader reader = null;
		Process process = null;
        try {
        	process = Runtime.getRuntime().exec("getconf LONG_BIT");
        	reader= new BufferedReader(new InputStreamReader(process.getInputStream()));
        	 String text = reader.readLine();
        	 // getconf prints the word size, so a first line containing 64 means a 64-bit system;
        	 // a null line raises an exception that is wrapped below.
        	 return text.contains("64");
        } catch (Exception e) {
            throw new RuntimeException("获取Linux操作系统位数失败！msg="+e.getMessage(),e);
        }finally{
        	IOUtils.closeQuietly(reader);
        	if(process!=null){
        		process.destroy(); // 同时关闭子进程的输入、输出与错误流
        	}
        }
	}


	private static boolean isJRE32bit() {
		// Only an explicit 32 counts as 32-bit, so a missing property makes callers treat the JRE,
		// and therefore the OS, as 64-bit.
		return "32".equals( System.getProperty( "sun.arch.data.model" ) );
	}

	private static boolean isOS64bit_Windows() {
		if(!isJRE32bit()){ //如果当前JRE为64位，则操作系统为64位
			return true;
		}
		try{
			//32位进程运行在WOW64下，则操作系统为64位
			Kernel32 kernel32 = Kernel32.INSTANCE;
			IntByReference value = new IntByReference();
			boolean success=kernel32.IsWow64Process(kernel32.GetCurrentProcess(), value);
			if(!success){
				throw new RuntimeException("kernel32.IsWow64Process API调用失败！");
			}
			return value.getValue()!=0;
		}catch(Throwable e){
			Logger.getLogger(OSArchUtils.class.getName()).log(Level.FINE, "使用kernel32.IsWow64Process判断操作系统位数失败，取用文件目录判断。",e);
			//使用文件判断操作系统的规则：如果x86目录存在，则操作系统为64位。否则为32位
			File x86Path=new File("C:/Program Files (x86)");
			return x86Path.exists()&&x86Path.isDirectory();
		}
		
	}
	
}
