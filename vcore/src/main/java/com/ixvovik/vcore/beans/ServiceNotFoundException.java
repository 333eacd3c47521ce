/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package com.ixvovik.vcore.beans;

/**
 * 服务未找到
 */
public class ServiceNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
