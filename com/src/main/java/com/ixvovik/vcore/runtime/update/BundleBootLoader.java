/*
 * Installs and starts bundles from a list of URLs on a fixed-size pool, so several bundles load in
 * parallel. installAndStart queues one task per URL. Each task installs or updates its bundle
 * through BundleUpdateManager, sets the start level only when the recorder reports the bundle as
 * neither updated nor cached, and starts it unless it is a fragment. awaitTermination shuts the
 * pool down and blocks until every queued task has finished. It must therefore come after the last
 * installAndStart, since tasks submitted after shutdown are rejected.
 */
package com.ixvovik.vcore.runtime.update;

import com.ixvovik.vcore.runtime.FelixConfig;
import com.ixvovik.vcore.runtime.FrameworkStartRecorder;
import com.ixvovik.vcore.runtime.util.ThreadUtils;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * 负责模块自动启动的代码
 */
public class BundleBootLoader {
    private static Logger log= Logger.getLogger(BundleBootLoader.class.getName());
    private FelixConfig config;
    private Felix felix;
    private FrameworkStartRecorder recorder;
    private ExecutorService bootExecutor;

    public BundleBootLoader(FelixConfig config,Felix felix, FrameworkStartRecorder recorder, int threadCount) {
        this.config = config;
        this.felix = felix;
        this.recorder = recorder;

        // threadCount must be positive; Executors.newFixedThreadPool throws
        // IllegalArgumentException otherwise.
        this.bootExecutor = Executors.newFixedThreadPool(threadCount,
            new ThreadUtils.NamedThreadFactory("bundle-boot-loader"));
    }

    /**
     * 等待所有BUNDLE加载,安装，启动完成
     */
    public void awaitTermination(){
        if(!bootExecutor.isShutdown()){
            bootExecutor.shutdown();
        }
        try {
            int i=0;
            // Polls in one-second steps and logs a rising counter each time, so a slow startup
            // shows in the log. An interruption is rethrown as an unchecked exception.
            while(!bootExecutor.isTerminated()){
                bootExecutor.awaitTermination(1,TimeUnit.SECONDS);
                log.info("等待启动完成..."+(i++));
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 安装并启动模块
     * @param urls
     * @param level
     */
    public void installAndStart(URL[] urls,int level){
        for(URL url:urls){
            // The framework assigns the bundle id itself when the bundle is installed.
            installAndStartAsync(url, level, -1L);
        }
    }

    /**
     * 异步安装模块,非fragment模块安装完成后启动
     * @param url       模块地址
     * @param level     模块的启动级别
     * @param bundleId  模块的bundleId
     */
    private void installAndStartAsync(final URL url, final int level, final long bundleId){
        bootExecutor.submit(new Callable(){
            public Object call() throws Exception {
                try {
                    // A null result means there is nothing to start, so the task ends quietly.
                    final Bundle bundle = BundleUpdateManager.installOrUpdateBundleWithBundleId(felix,config,url,bundleId,recorder);
                    if (bundle != null && !isFragment(bundle)){
                        // A level of zero or less, or a bundle the recorder marks as updated or
                        // cached, keeps the start level it already has.
                        if(level > 0 && !recorder.isUpdate(bundle.getBundleId())
                            && !recorder.isCached(bundle.getBundleId()))
                            bundle.adapt(BundleStartLevel.class).setStartLevel(level);
                        bundle.start();
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "bundle install error",e);
                    // Rethrown so the task's Future records the failure; the Future is discarded
                    // here, so the warning log is the visible trace.
                    throw e;
                }
                return null;
            }
            private boolean isFragment(final Bundle bundle) {
                // A bundle is treated as a fragment when it carries a Fragment-Host header;
                // fragments are installed but never started.
                return null != bundle.getHeaders().get(Constants.FRAGMENT_HOST);
            }
        });
    }

}
