/*
 * Supplies a thread factory that names threads prefix-1, prefix-2 and so on.
 */
package com.ixvovik.vcore.runtime.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工具类
 */
public class ThreadUtils {

    /**
     * 以前缀加序号命名线程的线程工厂
     */
    public static class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        /**
         * Shared by every call, so the first thread is numbered 1 and numbers are never reused.
         */
        private final AtomicInteger count = new AtomicInteger();

        public NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        public Thread newThread(Runnable r) {
            // incrementAndGet keeps numbers unique when threads are created at the same time; each
            // new thread takes its daemon status and priority from the thread that creates it.
            return new Thread(r, prefix + "-" + count.incrementAndGet());
        }
    }
}
