/*
 * Boots an OSGi framework inside a servlet container by passing the web app's WEB-INF path,
 * context path and optional admin credentials to Main.main, then stores the resulting framework's
 * BundleContext as a ServletContext attribute. The public start and stop wrap their private
 * counterparts and log any exception at INFO instead of passing it to the container. The Felix
 * instance read back after startup is kept so that stop can shut it down later.
 */
package org.apache.felix.http.samples.bridge;

import com.ixvovik.vcore.runtime.Main;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;

public final class FrameworkService
{
    private Logger jdkLog = Logger.getLogger(getClass().getName());
    private final ServletContext context;
    private Felix felix;

    public FrameworkService(final ServletContext context)
    {
        this.context = context;
    }

    public void start()
    {
        try
        {
            doStart();
        }
        catch (Exception e)
        {
            log("Failed to start framework", e);
        }
    }

    public void stop()
    {
        try
        {
            doStop();
        }
        catch (Exception e)
        {
            log("Error stopping framework", e);
        }
    }

    private void doStart() throws Exception
    {
        // getRealPath returns null when the container does not serve the web app from an unpacked
        // directory, so startup is aborted here and start logs the exception.
        String realPath = context.getRealPath("WEB-INF");
        if (realPath == null) {
        	String message = "无法获取WEB-INF的realPath，WAR必须unpack安装使用！ ";
        	jdkLog.log(Level.WARNING, message);
        	throw new RuntimeException(message);
        }
        String contextPath = context.getContextPath();
        final String FRAMEWORK_PROP_MANAGER_ROOT = "felix.webconsole.manager.root";//felix.webconsole.manager.root
        final String DEFAULT_MANAGER_ROOT = "/console";
        // These are JVM-wide system properties, so they apply to every web app running in the same
        // container.
        System.setProperty(FRAMEWORK_PROP_MANAGER_ROOT, DEFAULT_MANAGER_ROOT);
        final String JETTY_ENABLE = "org.apache.felix.http.jettyEnabled";
        System.setProperty(JETTY_ENABLE, "false");
        
        String account = context.getInitParameter("admin_account");
        String pwd = context.getInitParameter("admin_pwd");

		// An absent or empty init parameter becomes an empty-string argument rather than being
		// left out, so the array always has five entries; each value is joined directly to its
		// flag, e.g. admin_account "root" gives "-uroot".
		Main.main(new String[]{
				(account != null && ! "".equals(account) ? "-u" + account : ""),
				(pwd != null && ! "".equals(pwd) ? "-p" + pwd : ""),
				"-home" + realPath, "-modeRunInWebServer",
				"-context" + contextPath});
		// Main.felix is read only after Main.main has returned.
		felix = Main.felix;

		context.setAttribute(BundleContext.class.getName(), Main.felix.getBundleContext()); //设置根上下文
		log("OSGi framework started", null);
    }

    private void doStop() throws Exception
    {
        // felix is still null if doStart threw before assigning it, in which case this only logs
        // the message.
        if (felix != null)
        {
            felix.stop();
        }
        log("OSGi framework stopped", null);
    }

    private void log(final String message, final Throwable cause)
    {
        jdkLog.log(Level.INFO, message, cause);
    }
}
