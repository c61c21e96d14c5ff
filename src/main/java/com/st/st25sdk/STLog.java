/*
 * Sends messages to a single java.util.logging Logger named com.st.st25sdk at the INFO, WARNING or
 * SEVERE level. Which messages appear depends on that logger's level and handlers.
 */
package com.st.st25sdk;

import java.util.logging.Logger;

/**
 * Log of the library, through java.util.logging; it needs no configuration.
 */
public class STLog {

    private static final Logger mLogger = Logger.getLogger("com.st.st25sdk");

    public static void i(String msg) {
        mLogger.info(msg);
    }

    public static void w(String msg) {
        mLogger.warning(msg);
    }

    public static void e(String msg) {
        mLogger.severe(msg);
    }
}
