package zeph.logging;

/**
 * Small logger over the JDK's System.Logger. Trace and debug go to the JDK's
 * TRACE and DEBUG levels, which are off unless the logging configuration enables them.
 */
public class Logger {

    private final System.Logger logger;

    public Logger(Class<?> type) {
        this.logger = System.getLogger(type.getName());
    }

    public void trace(String message) {
        logger.log(System.Logger.Level.TRACE, message);
    }

    public void debug(String message) {
        logger.log(System.Logger.Level.DEBUG, message);
    }

    public void info(String message) {
        logger.log(System.Logger.Level.INFO, message);
    }

    public void warn(String message) {
        logger.log(System.Logger.Level.WARNING, message);
    }

    public void error(String message) {
        logger.log(System.Logger.Level.ERROR, message);
    }

    public void error(String message, Throwable error) {
        logger.log(System.Logger.Level.ERROR, message, error);
    }
}
