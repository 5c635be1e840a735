package com.vmware.horizon.internal;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers used by the security helpers.
 */
public final class LoggerHelper {

    private LoggerHelper() {}

    /**
     * Returns the logger named after the given class.
     *
     * @param clazz the class that logs
     * @return the logger
     */
    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName());
    }
}
