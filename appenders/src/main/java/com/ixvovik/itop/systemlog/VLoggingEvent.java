/*
 * Logback logging event that also carries a map of user context values, such as an address or
 * thread id. The map is copied into the event's own HashMap when the event is built, so later
 * changes to the caller's map do not reach the event.
 */
package com.ixvovik.itop.systemlog;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 携带用户上下文（如ip、threadId）的日志事件
 */
public class VLoggingEvent extends LoggingEvent {

    private final Map<String, Object> userContext = new HashMap<String, Object>();

    public VLoggingEvent(String fqcn, Logger logger, Level level, String message, Throwable throwable,
            Object[] argArray, Map<String, Object> userContext) {
        super(fqcn, logger, level, message, throwable, argArray);
        // A null map leaves the context empty, and getUserContext then returns null for every key.
        if (userContext != null) {
            this.userContext.putAll(userContext);
        }
    }

    public Object getUserContext(String key) {
        return userContext.get(key);
    }
}
