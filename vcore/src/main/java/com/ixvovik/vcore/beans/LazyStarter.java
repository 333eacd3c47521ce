package com.ixvovik.vcore.beans;

/**
 * 延迟启动能力的标记接口。<br/>
 * <p>
 * 实现此接口的服务，通过level服务属性标记自己的启动级别。
 * </p>
 */
public interface LazyStarter {
}
