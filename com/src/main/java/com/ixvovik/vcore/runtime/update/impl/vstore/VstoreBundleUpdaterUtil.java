package com.ixvovik.vcore.runtime.update.impl.vstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class VstoreBundleUpdaterUtil {
	private static Logger log=Logger.getLogger(VstoreBundleUpdaterUtil.class.getName());
	
	private static String[] libs=null;	
	private static ExecutorService executor=null;
	/**
	 * Keyed by library type; at most one fetch task per library is kept, and a task stays here
	 * after it completes successfully.
	 */
	private static Map<String,Future<List<Map<String,Object>>>> futures=new ConcurrentHashMap<String,Future<List<Map<String,Object>>>>();
	/**
	 * Results already read from their futures, so later calls skip Future.get.
	 */
	private static Map<String,List<Map<String,Object>>> bundleInfos=new ConcurrentHashMap<String,List<Map<String,Object>>>();
	
	private static int threadCount=5; // 线程池，用5个线程来预取构件信息
	private static ThreadFactory threadFactory = new ThreadFactory(){ //线程池工厂

		public Thread newThread(Runnable r) {
			// Every pool thread gets this same name, with no numeric suffix.
			return new Thread(r,"vstore-bundle-preload-");
		}};
	/**
	 * Synchronized so that two callers cannot both create the pool or both submit a task for the
	 * same library.
	 */
	public static synchronized void preloadBundleInfoPool(String powerPlatformUrl,String [] libs) {
		if(executor==null) {
			executor=Executors.newFixedThreadPool(threadCount,threadFactory);
		}
		for(String lib:libs) {
			// A library that already has a task is skipped, so repeated preload calls never fetch
			// it twice.
			if(futures.get(lib)==null){
				futures.put(lib, executor.submit(new BundleInfoPreloader(powerPlatformUrl,lib)));
			}
		}
	}
	
	/**
	 * shutdown lets tasks already submitted finish but accepts no new ones; the caches are
	 * cleared, so the next call fetches again.
	 */
	public static synchronized void releaseResource() {
		if(executor!=null) {
			executor.shutdown();
			executor=null;			
		}
		futures.clear();
		bundleInfos.clear();
	}
	
	/**
	 * 取得指定 lib 的构件对象集合
	 * @param powerPlatformUrl
	 * @param lib 构件库类型，如公版（release）
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String,Object>> getBundleInfos(String powerPlatformUrl,String lib) throws Exception {
		List<Map<String,Object>> bundleInfo=bundleInfos.get(lib);
		if(bundleInfo==null) {
			Future<List<Map<String,Object>>> future=futures.get(lib);
			// The lookup is repeated after the preload because preloadBundleInfoPool may have
			// stored a task submitted by another thread; both run under the lock of releaseResource.
			synchronized (VstoreBundleUpdaterUtil.class) {
				if(future==null){ //如果未提交预取任务，则先提交，再等待其结果
					String [] libs={lib};
					preloadBundleInfoPool(powerPlatformUrl, libs);
				}
				future=futures.get(lib);
			}
			// Blocks until the fetch ends; if the fetch failed, its exception comes out of
			// Future.get wrapped in ExecutionException, nothing is cached and the failed task is
			// dropped, so the next call fetches again.
			List<Map<String,Object>> info;
			try {
				info = future.get();
			} catch (ExecutionException e) {
				futures.remove(lib, future);
				throw e;
			}
			bundleInfos.put(lib, info);
			return info;
		}else{
			return bundleInfo;
		}
	}
	
	/**
	 * 根据构件标识查询信息，若查询不到返回null
	 * @param powerPlatformUrl
	 * @param lib
	 * @param symbolicName
	 * @return
	 * @throws Exception
	 */
	public static Map<String,Object> getBundleInfo(String powerPlatformUrl,String lib,String symbolicName) throws Exception {
		List<Map<String,Object>> infos = getBundleInfos(powerPlatformUrl,lib);
		for(Map<String,Object> info:infos){
			String name = (String)info.get("symbolicName");
			// Every entry must carry a symbolicName, otherwise this throws a NullPointerException.
			if(name.equals(symbolicName)){
				return info;
			}
		}
		return null;
	}

	/**
	 * Computed once and then reused; the properties files are not read again until the JVM
	 * restarts.
	 */
	public static String[] getAllLibs() {
		if(libs==null) {
			String frameworkInstallDir = System.getProperty("felix.home");
			File vcoreRuntimeFile= new File(frameworkInstallDir+"/conf/vcore-runtime.properties");
			File vcoreRuntimeExtraFile=new File(frameworkInstallDir+"/conf/vcore-runtime-extra.properties");
			// The TreeSet removes duplicates across both files and keeps the library names sorted.
			Set<String> set=new TreeSet<String>();
			if(vcoreRuntimeFile.exists()){
				set.addAll(getLibs(vcoreRuntimeFile));
			}
			if(vcoreRuntimeExtraFile.exists()){
				set.addAll(getLibs(vcoreRuntimeExtraFile));
			}
			libs=set.toArray(new String[]{});
		}
		return libs;
	}
	
	private static Set<String> getLibs(File file) {
		Set<String> set=new TreeSet<String>();
		InputStream in=null;
		InputStreamReader is=null;
		Properties props=new Properties();
		try {
			in=new FileInputStream(file);
			is=new InputStreamReader(in,"UTF-8");
			props.load(is);
			for(Map.Entry<Object, Object> entry:props.entrySet()){
				String value=(String)entry.getValue();
				// A property value may hold several locations separated by whitespace; only
				// locations starting with vstore are considered.
				String[] locations = value.split("\\s+");
				for(String location:locations){
					if(location.startsWith("vstore")){
						VstoreURL url=new VstoreURL(location);
						String lib=url.getLib();
						if(lib==null||lib.equals("")){
							// A vstore location without a lib query parameter counts as the
							// release library.
							set.add("release");
						}else{
							set.add(lib);
						}
					}
				}
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "加载清单出错，msg="+e.getMessage(), e);
			throw new RuntimeException("加载清单出错，msg="+e.getMessage(), e);
		}finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(in);
		}
		return set;
	}
}
