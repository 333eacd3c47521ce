/*
 * Registers a synchronous bundle listener when this bundle starts, so that resources inside every
 * bundle installed or updated afterwards are copied to the local file system, and removes it again
 * on stop.
 */
package com.ixvovik.vcore.resources;

import com.ixvovik.vcore.resources.manager.ResourceCopyListener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;

/**
 * <b>资源复制器</b><p>
 *    启动资源监听器，监听bundle安装、更新事件，复制bundle中的资源文件到本地文件系统<p>
 * 
 *      1、bundle（模块）中的数据需要放在本地，共享给js等技术访问<p>
 *      2、监听到bundle安装/更新，复制该bundle资源
 * 
 */
public class Activator implements BundleActivator {
	private BundleListener resourceCopyListener;

	public void start(BundleContext context) throws Exception {
		//资源复制器
		resourceCopyListener = new ResourceCopyListener();
		//监听bundle安装/更新，复制bundle资源
		context.addBundleListener(resourceCopyListener);
	}

	/**
	 * The null check covers a start that threw while building the listener, for example when the
	 * install-directory property is absent, leaving nothing registered.
	 */
	public void stop(BundleContext context) throws Exception {
		//卸载bundle监听器
		if (resourceCopyListener != null) {
			context.removeBundleListener(resourceCopyListener);
		}
	}
}
