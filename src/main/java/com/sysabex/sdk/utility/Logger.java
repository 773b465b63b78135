/*
 * Formats log messages into timestamped trace lines and pushes each line to every registered
 * OnLogUpdated listener; nothing is kept or printed here. info, warn and error all go through log,
 * which holds the instance lock while it builds the line and calls the listeners, so lines reach
 * listeners one at a time in call order. No lines are produced while Sysabex.isIgnored() is true.
 */
package com.sysabex.sdk.utility;

import com.sysabex.common.Device;
import com.sysabex.common.utils.FileUtility;
import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.model.LogLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

	/**
	 * Created when the class loads, so getInstance returns this object.
	 */
	private static volatile Logger sLogger = new Logger();
	
	public interface OnLogUpdated {
		void onNewLogsGot(String newLog);
	}
	
	/**
	 * The list is never emptied; log() iterates a snapshot, so a listener may be added meanwhile.
	 */
	private static List<OnLogUpdated> sListeners = new CopyOnWriteArrayList<OnLogUpdated>();
	
	/**
	 * There is no removal, and adding the same listener twice makes it receive every line twice.
	 */
	public static void setOnLogUpdatedListener(OnLogUpdated listener) {
		if(sListeners == null) {
			sListeners = new CopyOnWriteArrayList<OnLogUpdated>();
		}
		sListeners.add(listener);
	}
	
	private Logger() {
		
	}

	public static Logger getInstance() {
		if (sLogger == null) {
			synchronized (Logger.class) {
				if(sLogger == null){
					sLogger = new Logger();
				}
			}
		}
		return sLogger;
	}

	public void info(String msg) {
		log(LogLevel.INFO, msg);
	}

	public void warn(String msg) {
		log(LogLevel.WARN, msg);
	}

	public void error(String msg) {
		log(LogLevel.ERROR, msg);
	}

	/**
	 * Listeners run on the logging thread while this lock is held, so a slow listener delays every
	 * other logging thread.
	 */
	private void log(LogLevel level, String msg) {
		synchronized (this) {
			if(!Sysabex.isIgnored() && sListeners != null) {
				long serverTimeEstimate = Device.currentGMTTime() + Sysabex.getTimeOffset();
				
				final String trace = buildTrace(serverTimeEstimate, msg, level);
				
				for(OnLogUpdated listener: sListeners) {
					listener.onNewLogsGot(trace);
				}				
			}
		}
	}
	
	/**
	 * Builds time, message and level separated by FileUtility.SEPARATOR and ends with
	 * FileUtility.SEPARATOR_NEW_LINE, so one call yields exactly one line.
	 */
	private String buildTrace(long time, String msg, LogLevel logLevel) {
		return new StringBuilder()
				.append(time)
				.append(FileUtility.SEPARATOR)
				.append(msg)
				.append(FileUtility.SEPARATOR)
				.append(logLevel.toString())
				.append(FileUtility.SEPARATOR_NEW_LINE).toString();
	}
}
