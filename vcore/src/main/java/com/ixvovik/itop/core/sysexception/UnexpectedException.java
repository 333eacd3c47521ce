/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.ixvovik.itop.core.sysexception;

/**
 * 意外的系统异常
 */
public class UnexpectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnexpectedException(String message) {
        super(message);
    }
}
