/*
 * Stand-in of the host platform's log factory: one SLF4J logger per class.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * 日志工厂替身
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }
}
