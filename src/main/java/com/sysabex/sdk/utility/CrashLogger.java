/*
 * Installs itself as the default uncaught exception handler and keeps the handler that was
 * installed before it. A crash whose stack trace, or whose direct cause's stack trace, mentions
 * the SDK package goes straight to that earlier handler. Any other crash goes to the listener,
 * which receives the earlier handler so it can pass the crash on; with no listener, the earlier
 * handler gets it.
 */
package com.sysabex.sdk.utility;

import com.sysabex.sdk.tools.Log;

public class CrashLogger  implements java.lang.Thread.UncaughtExceptionHandler {
    /**
     * Calling this again replaces the instance, and the new one keeps whatever handler is the
     * default at that moment, possibly the earlier instance.
     */
    public static void enableCrashLogging(IListener listener, boolean clearLogs) {
        _instance = new CrashLogger(listener, clearLogs);
        Thread.setDefaultUncaughtExceptionHandler(_instance);
    }

    /**
     * Only the listener is cleared; the handler stays installed and forwards every crash to the
     * earlier handler.
     */
    public static void disableCrashLogging() {
        _instance._listener = null;
    }

    public interface IListener {
        void onCrash(java.lang.Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable ex, String log);
    }

    private Thread.UncaughtExceptionHandler _defaultHandler;
    private IListener _listener;
    private static CrashLogger _instance;

    private CrashLogger() {
        //do nothing;
    }

    /**
     * Null until enableCrashLogging has run.
     */
    public static CrashLogger getInstance() {
        return _instance;
    }

    private CrashLogger(IListener listener, boolean clearLogs) {
        _listener = listener;

        _defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.i("CrashLogger", "crash!!!!!!!!!");

        if(e != null) {
            boolean isSysabexError = false;

            StackTraceElement[] trace = e.getStackTrace();

            // Only the exception and its immediate cause are inspected, not deeper causes.
            if (trace != null && isSysabexError(e)) {
                isSysabexError = true;
            }

            if (isSysabexError == false && e.getCause() != null) {
                Throwable cause = e.getCause();

                if (isSysabexError(cause)) {
                    isSysabexError = true;
                }
            }

            // Crashes raised inside the SDK itself are not reported to the listener
            if (isSysabexError == true) {
                if (t != null) {
                    // A null thread, as from Sysabex.sendCrash, skips the previous handler.
                    setUncaughtException(t, e);
                }

                return;
            }
        }

        // A null exception skips the SDK check and comes straight here.
        if(_listener == null) {
            if(t != null) {
                setUncaughtException(t, e);
            }

            return;
        }

        // This method always passes null as the log.
        _listener.onCrash(_defaultHandler, t, e, null);
    }

    private boolean isSysabexError(Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();

        if(trace == null) {
            return false;
        }

        for (StackTraceElement stackTraceElement : trace) {
            String traceElement = stackTraceElement.toString();

            // Substring match on each frame's text, such as
            // "com.sysabex.sdk.Foo.run(Foo.java:12)".
            if (traceElement.contains("com.sysabex")) {
                return true;
            }
        }

        return false;
    }

    private void setUncaughtException(Thread thread, Throwable ex) {
        // If no handler was installed before, nothing further happens with the crash.
        if(_defaultHandler != null) {
            _defaultHandler.uncaughtException(thread, ex);
        }
    }
}
