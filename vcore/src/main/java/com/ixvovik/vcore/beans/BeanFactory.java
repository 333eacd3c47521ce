/*
 * Looks up OSGi services through this class's bundle context, either by interface type or by the
 * instance.name service property. Both lookups take one matching reference and hand it to
 * getService, which turns an iPOJO service factory into a concrete object. getBean throws
 * ServiceNotFoundException when nothing usable comes back. containsBean answers the same question
 * without fetching the service. Names are escaped before going into the filter, so they match
 * literally.
 */
package com.ixvovik.vcore.beans;

import com.ixvovik.itop.core.sysexception.UnexpectedException;
import com.ixvovik.vcore.runtime.util.AssertUtils;
import com.ixvovik.vcore.util.BundleUtils;

import org.apache.felix.ipojo.IPOJOServiceFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * 按类型或实例名获取OSGi服务实例，用来解决同一个接口类的多个服务实例并存的问题。<br/>
 */
public class BeanFactory {

    /************************************************************************************************
     * 本组方法按照类型获取服务，如果该类型的服务实例有多个，则只能获取第一个。<br/>
     * 推荐：使用getBean(beanName)方法精确获取
     ***********************************************************************************************/


    /**
     * 根据类型，获取服务实例，如果该类型有多个实例，则获取第一个。<br/>
     * 如果服务实例有多例，则每次调用此方法将获取一个新的实例。
     * @param clazz 要获取服务的接口类型
     * @return 服务实例
     */
    public static <T> T getBean(Class<T> clazz) throws ServiceNotFoundException {
        AssertUtils.notNull(clazz, "要获取的目标服务class不能为空！");

        BundleContext bc = BundleUtils.getBundleContext(BeanFactory.class);
        T service = null;

        // When several services share the interface, the framework picks one reference, by highest
        // ranking and then lowest service id.
        ServiceReference<T> ref = bc.getServiceReference(clazz);
        if (ref != null) {
           service = getService(ref);
        }

        // Service is null either when no reference exists or when the framework returns null for
        // it, for example because it was unregistered after the lookup.
        if (service == null) {
            throw new ServiceNotFoundException("服务未安装、或未启动！请使用instances命令检查。service=" + clazz.getName());
        } else {
            return service;
        }
    }

    public static <T> T getBean(String beanName) throws ServiceNotFoundException {
        AssertUtils.notBlank(beanName, "要获取的目标服务beanName不能为空！");

        BundleContext bc = BundleUtils.getBundleContext(BeanFactory.class);
        T service= null;

        try {
            // A null class name matches services of every interface, so only the filter decides.
            // For example, beanName "a(b)" becomes the filter "(instance.name=a\(b\))".
            ServiceReference<T>[] refs = (ServiceReference<T>[]) bc.getServiceReferences((String)null, "(instance.name="+ escapeFilterValue(beanName) +")");
            if (refs != null && refs.length > 0) {
                // The order of the returned references is not specified, so with duplicate
                // instance names any one of them may be used.
                service = getService(refs[0]);
            }
        } catch (InvalidSyntaxException e) {
            // The checked filter exception is rethrown unchecked, carrying the name that produced
            // it.
            throw new UnexpectedException("无效的beaName！" + beanName);
        }

        if (service == null) {
            throw new ServiceNotFoundException("服务未安装、或未启动！请使用instances命令检查。service=" + beanName);
        } else {
            return service;
        }
    }

    public static boolean containsBean(Class clazz) {
        AssertUtils.notNull(clazz, "目标服务clazz不能为空！");

        BundleContext bc = BundleUtils.getBundleContext(BeanFactory.class);

        // Only checks that a service is registered; the service object itself is never requested.
        ServiceReference<?> ref = bc.getServiceReference(clazz);
        if (ref != null) {
            return true;
        }

        return false;
    }

    public static boolean containsBean(String beanName) {
        AssertUtils.notBlank(beanName, "目标服务beanName不能为空！");

        BundleContext bc = BundleUtils.getBundleContext(BeanFactory.class);

        try {
            ServiceReference<?>[] refs = bc.getServiceReferences((String)null, "(instance.name="+ escapeFilterValue(beanName) +")");
            if (refs != null && refs.length > 0) {
                return true;
            }
        } catch (InvalidSyntaxException e) {
            throw new UnexpectedException("无效的beaName！" + beanName);
        }

        return false;
    }

    private static <T> T getService(ServiceReference<T> ref) {
        BundleContext bc = BundleUtils.getBundleContext(BeanFactory.class);

        T obj = bc.getService(ref);

        //如果是prototype模式的服务组件，必须用特殊的方式方法
        if (obj instanceof IPOJOServiceFactory) {
            // For prototype components the registered object is a factory, and asking it with a
            // placeholder instance yields the real service object.
            IPOJOServiceFactory comsf = (IPOJOServiceFactory) obj;

            obj = (T) comsf.getService(new EmptyComponentInstance());
        }
        return obj;
    }

    //转义过滤器值中的特殊字符，使实例名只按字面匹配
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Backslash, asterisk and parentheses are special in filter syntax. For example, "a*b"
            // becomes "a\*b", which would otherwise act as a wildcard matching "ab" or "axxb".
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
