package com.ixvovik.itop.systemlog.appenders;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.ixvovik.itop.systemlog.VLoggingEvent;

import java.lang.reflect.Method;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class IPConverter extends ClassicConverter {

    private static Object sessionManager = null;

    @Override
    public String convert(ILoggingEvent event) {
        if(event instanceof VLoggingEvent){
           return  ((VLoggingEvent)event).getUserContext("ip").toString();
        }
        String ipAddr = "";
        if (sessionManager == null) {
            try {
                Bundle bundle = FrameworkUtil.getBundle(this.getClass());
                if (bundle == null) {
                    //非OSGI环境
                    Class launcherClass = Class.forName("com.ixvovik.vcore.runtime.Launcher");
                    Method getFrameworkMethod = launcherClass.getMethod("getFramework");
                    // Static method, so the target is null; its result must be a Bundle to reach a
                    // context.
                    bundle = (Bundle)getFrameworkMethod.invoke(null);
                }
                if (bundle != null) {
                    BundleContext context = bundle.getBundleContext();
                    ServiceReference ref = context.getServiceReference("com.ixvovik.itop.session.apiserver.SessionManager");
                    if (ref == null) {
                        return "0.0.0.0";
                    }
                    sessionManager = context.getService(ref);
                }
            } catch (Exception e) {
            }
        }
        if (sessionManager != null) {
            try {
                Method method = sessionManager.getClass().getMethod("getCurrentRequest");
                Object httpServletRequestObj = method.invoke(sessionManager);
                // No current request means no client address exists, so a placeholder is logged.
                if(httpServletRequestObj == null){
                    ipAddr = "0.0.0.0";
                }else {
                    Method getRealRemoteAddrMethod = sessionManager.getClass().getMethod("getRealRemoteAddr");
                    ipAddr = (String)getRealRemoteAddrMethod.invoke(sessionManager);
                }
            } catch (Exception e) {
            }
        }else{
            ipAddr = "0.0.0.0";
        }
        // An exception from lookup or reflection leaves ipAddr as the empty string.
        return ipAddr;
    }

}
