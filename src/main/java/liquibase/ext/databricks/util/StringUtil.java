package liquibase.ext.databricks.util;

import liquibase.Scope;

/**
 * The host's string helpers, plus the timing message the pool and the bulk generators log.
 */
public class StringUtil extends liquibase.util.StringUtil {

    /**
     * Logs the message with the time from start to end, through the caller's log. Callers pass
     * either System.nanoTime() or System.currentTimeMillis() values; only the latter lies within a
     * day of the current time in milliseconds.
     */
    public static void printTimingMessage(long start, long end, String message, Class<?> caller) {
        boolean inMillis = Math.abs(System.currentTimeMillis() - start) < 86_400_000L;
        long millis = inMillis ? end - start : (end - start) / 1_000_000L;
        Scope.getCurrentScope().getLog(caller).fine(String.format("%s (%d ms)", message, millis));
    }
}
