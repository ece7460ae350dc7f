/*
 * Logging API with five levels from trace to error, each taking a message with an optional
 * throwable; error alone also accepts a throwable without a message.
 */
package com.melsalio.logger;

/**
 * A named logger.
 */
public interface Logger {
    void trace(String message);

    void trace(String message, Throwable throwable);

    void debug(String message);

    void debug(String message, Throwable throwable);

    void info(String message);

    void info(String message, Throwable throwable);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(Throwable throwable);
}
