package com.ixvovik.itop.session.apiserver;

/**
 * Test stand-in for the session service that IPConverter looks up by this class name and calls by
 * reflection.
 */
public class SessionManager {

    /**
     * volatile so values set by a test are seen by the thread that reads them.
     */
    public volatile Object request;
    public volatile String address;

    public Object getCurrentRequest() {
        return request;
    }

    public String getRealRemoteAddr() {
        return address;
    }
}
