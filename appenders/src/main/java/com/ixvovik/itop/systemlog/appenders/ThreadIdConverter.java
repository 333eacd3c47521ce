/*
 * Gives a thread ID for a Logback pattern, preferring the "threadId" stored in a VLoggingEvent's
 * user context.
 */
package com.ixvovik.itop.systemlog.appenders;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.ixvovik.itop.systemlog.VLoggingEvent;

public class ThreadIdConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        if(event instanceof VLoggingEvent){
            return  ((VLoggingEvent)event).getUserContext("threadId").toString();
        }
        // Otherwise uses the ID of the thread running this conversion, as decimal text.
        return Thread.currentThread().getId()+"";
    }
}
