package com.ixvovik.itop.systemlog.appenders;

import static org.junit.Assert.assertEquals;

import com.ixvovik.itop.systemlog.VLoggingEvent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A VLoggingEvent prints the address and thread id it carries, not the logging thread's or the
 * session service's (those are tested through the launcher in LoggingTest).
 */
public class ConvertersTest {

    @Test
    public void aVLoggingEventPrintsItsOwnAddressAndThreadId() {
        Map<String, Object> userContext = new HashMap<String, Object>();
        userContext.put("ip", "192.168.0.7");
        userContext.put("threadId", 4242L);
        // A fresh LoggerContext keeps this event independent of whatever logback context is
        // configured.
        VLoggingEvent event = new VLoggingEvent(getClass().getName(), new LoggerContext().getLogger("com.acme"),
                Level.INFO, "hello", null, null, userContext);

        assertEquals("192.168.0.7", new IPConverter().convert(event));
        // The Long thread id is expected back as its decimal string.
        assertEquals("4242", new ThreadIdConverter().convert(event));
    }
}
