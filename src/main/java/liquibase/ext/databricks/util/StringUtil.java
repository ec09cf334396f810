package liquibase.ext.databricks.util;

import liquibase.Scope;

/**
 * The host's string helpers, plus the timing message the pool and the bulk generators log.
 */
public class StringUtil extends liquibase.util.StringUtil {

    /**
     * Logs the message with the time from start to end, through the caller's log. Callers pass
     * either System.nanoTime() or System.currentTimeMillis() values; a difference above a day in
     * milliseconds can only be nanoseconds.
     */
    public static void printTimingMessage(long start, long end, String message, Class<?> caller) {
        long elapsed = end - start;
        long millis = elapsed > 86_400_000L ? elapsed / 1_000_000L : elapsed;
        Scope.getCurrentScope().getLog(caller).fine(String.format("%s (%d ms)", message, millis));
    }
}
