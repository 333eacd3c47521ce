/*
 * Checked exception for a failed connection to the authentication server, with a message and an
 * optional cause.
 */
package com.ixvovik.vcore.runtime.exception;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String msg) {
        super(msg);
    }

	public ConnectionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
