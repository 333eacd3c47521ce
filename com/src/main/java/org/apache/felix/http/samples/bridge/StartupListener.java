/*
 * Ties the framework's lifecycle to the web app's: context initialization creates and starts a
 * FrameworkService, and context destruction logs a warning and stops it.
 */
package org.apache.felix.http.samples.bridge;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public final class StartupListener implements ServletContextListener
{
    private FrameworkService service;
    private Logger jdkLog = Logger.getLogger(getClass().getName());
    
    public void contextInitialized(ServletContextEvent event)
    {
        service = new FrameworkService(event.getServletContext());
        service.start();
    }

    public void contextDestroyed(ServletContextEvent event)
    {
    	// The new Exception signals no failure; it only records the call stack that led to the
    	// shutdown.
    	jdkLog.log(Level.WARNING, 
    			"框架停止运行！原因：Web容器ContextDestroyed时触发FrameworkService的Stop方法。", 
    			new Exception());
        service.stop();
    }

}
