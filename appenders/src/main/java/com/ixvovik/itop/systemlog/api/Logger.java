/*
 * Wraps an slf4j logger and passes warn messages straight to it; only code in this package can
 * construct it.
 */
package com.ixvovik.itop.systemlog.api;

/**
 * 系统日志记录器，委托给slf4j
 */
public class Logger {

    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public void warn(String msg) {
        delegate.warn(msg);
    }
}
