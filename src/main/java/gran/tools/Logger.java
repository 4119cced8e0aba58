package gran.tools;

import java.util.logging.Level;

/**
 * Thin logger of the application over java.util.logging. debug goes to FINE, call (method entry)
 * to FINER, info to INFO, failed assertions to WARNING and errors to SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger log;

    /**
     * @param name name of the logger, usually the full class name
     */
    public Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    /**
     * @param c class whose name names the logger
     */
    public Logger(Class c) {
        this(c.getName());
    }

    public void debug(Object msg) {
        log.log(Level.FINE, String.valueOf(msg));
    }

    public void info(Object msg) {
        log.log(Level.INFO, String.valueOf(msg));
    }

    public void error(Object msg) {
        log.log(Level.SEVERE, String.valueOf(msg));
    }

    public void error(Object msg, Throwable t) {
        log.log(Level.SEVERE, String.valueOf(msg), t);
    }

    /**
     * Traces the entry into a method.
     * @param method name of the method
     */
    public void call(String method) {
        log.log(Level.FINER, "call " + method);
    }

    /**
     * Logs msg as a warning when cond is false. It never throws: callers go on after it.
     */
    public void assertVal(boolean cond, String msg) {
        if (!cond)
            log.log(Level.WARNING, "Assertion failed: " + msg);
    }
}
