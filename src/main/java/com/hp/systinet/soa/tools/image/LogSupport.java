/*
 * Static helpers that pass L10n or String messages, optionally with a throwable, straight to a
 * commons-logging Log. The debug variants check isDebugEnabled first, so the call is skipped when
 * debug output is off.
 */
package com.hp.systinet.soa.tools.image;

import org.apache.commons.logging.Log;
import org.hp.systinet.localization.L10n;

/**
 * Simple dynamic logging support class. Makes logging using {@link L10n} easily
 * doable even when using library that have no such support.
 */
public class LogSupport {

    public static void error(Log log, L10n message, Throwable t) {
        log.error(message, t);
    }

    public static void error(Log log, Throwable t) {
        // The throwable's own message text is logged, along with the throwable itself.
        log.error(t.getMessage(), t);
    }

    public static void error(Log log, L10n message) {
        log.error(message);
    }

    public static void error(Log log, String message) {
        log.error(message);
    }

    public static void warn(Log log, L10n message, Throwable t) {
        log.warn(message, t);
    }

    public static void warn(Log log, L10n message) {
        log.warn(message);
    }

    public static void info(Log log, L10n message) {
        log.info(message);
    }

    public static void debug(Log log, L10n message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

    public static void debug(Log log, String message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

}
