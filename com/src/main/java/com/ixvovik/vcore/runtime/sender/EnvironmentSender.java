/*
 * Decides whether to report environment information and, if it should, hands the work to a lazily
 * created single-thread executor, so the caller never waits on the network. A report is queued
 * only when the product config file exists under the install directory, the receiving URL is
 * non-empty, and the opt-in flag is not "false". Any error while deciding is swallowed.
 * shutdownExecutor clears the shared executor, so the next report builds a new one.
 */
package com.ixvovik.vcore.runtime.sender;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 环境信息发送工具类
 * 
 *
 */
public class EnvironmentSender {

    /**
     * Shared by getExecutorService and shutdownExecutor; null means it has not been created yet or
     * has been shut down.
     */
    private static ExecutorService executor = null;

    private static ThreadFactory threadFactory = new ThreadFactory() {

        public Thread newThread(Runnable r) {
            // Every thread created here gets the same fixed name, with no counter appended.
            return new Thread(r, "environmentSenderThread-");
        }
    };

    public static ExecutorService getExecutorService() {
        
        if (executor == null) {
            
            executor = Executors.newSingleThreadExecutor(threadFactory);
        }
        
        return executor;
    }
    
    public static void shutdownExecutor() {
        
        if (executor != null) {
            executor.shutdown();
            // Reset to null so a later getExecutorService call creates a fresh executor instead of
            // returning a shut-down one that rejects new tasks.
            executor = null;
        }
    }
    
    /**
     * 发送Vstore基本信息接口
     * @param baseDir     安装目录
     * @param receiveServerUrl   接收服务地址
     */
    public static void sendEnvironmentInfo(String baseDir, String receiveServerUrl, String isJoinUserExperience) {
        
        try {
            
            File productConfigFile = new File(baseDir, "/productconfig/productconfig.properties");
            
            // A missing product config or an empty URL ends the call quietly, without queuing
            // anything.
            if (!productConfigFile.exists() || receiveServerUrl == null || "".equals(receiveServerUrl)) {
                return;
            }
            
            // 判断是否参与用户体验，如果用户设置为不参与，则直接返回
            if (isJoinUserExperience != null && "false".equalsIgnoreCase(isJoinUserExperience)) {
                
                // Only a case-insensitive "false" opts out; a null or any other value lets the
                // report go ahead.
                return;
            }

            // 提交到单线程线程池中发送信息
            getExecutorService().submit(new EnvironmentSenderTask(baseDir, receiveServerUrl));
        } catch (Throwable e) {
        }
    }
}
