/*
 * Implements iPOJO's ComponentInstance with no behaviour: lifecycle, reconfigure and listener
 * methods do nothing, and the name, factory, context and description getters return null. Callers
 * must not rely on any of those values.
 */
package com.ixvovik.vcore.beans;

import java.util.Dictionary;

import org.apache.felix.ipojo.ComponentFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceStateListener;
import org.apache.felix.ipojo.architecture.InstanceDescription;
import org.osgi.framework.BundleContext;

/**
 * 空的组件实例，仅用于向IPOJOServiceFactory请求服务对象
 */
public class EmptyComponentInstance implements ComponentInstance {

    public void start() {
    }

    public void stop() {
    }

    public void dispose() {
    }

    public int getState() {
        // Reports VALID, and isStarted reports true, so state checks treat this instance as
        // running.
        return VALID;
    }

    public InstanceDescription getInstanceDescription() {
        return null;
    }

    public ComponentFactory getFactory() {
        return null;
    }

    public BundleContext getContext() {
        return null;
    }

    public String getInstanceName() {
        return null;
    }

    public boolean isStarted() {
        return true;
    }

    public void reconfigure(Dictionary configuration) {
    }

    public void addInstanceStateListener(InstanceStateListener listener) {
    }

    public void removeInstanceStateListener(InstanceStateListener listener) {
    }
}
