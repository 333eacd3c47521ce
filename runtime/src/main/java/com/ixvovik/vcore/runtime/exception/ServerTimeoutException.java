/*
 * Checked exception that checkLoginUser catches separately to show the timeout message on the
 * login panel.
 */
package com.ixvovik.vcore.runtime.exception;

public class ServerTimeoutException extends Exception {

	private static final long serialVersionUID = 2319785414653118907L;

	public ServerTimeoutException() {
        super();
    }
   
	public ServerTimeoutException(String msg) {
        super(msg);
    }
   
	public ServerTimeoutException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
