/*
 * Builds this package's Logger around the slf4j logger for the given class.
 */
package com.ixvovik.itop.systemlog.api;

/**
 * 系统日志记录器工厂
 */
public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
