package com.sysabex.sdk.model;

/**
 * Level of a log line; its name ends the line sent to the companion app.
 */
public enum LogLevel {
    /**
     * The constant names are the sent text, so renaming one changes the output.
     */
    INFO, WARN, ERROR
}
