/*
 * Sends periodic tick() calls to registered listeners from a java.util.Timer thread, as one shared
 * instance. startTimer cancels any running timer and schedules a new fixed-delay task; stop
 * cancels it. The listener list is copy-on-write, so listeners can be added or removed while ticks
 * run.
 */
package com.sysabex.sdk.utility;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class UberTimer {

	private static UberTimer _instance = new UberTimer();

	private Timer _timer = null;
	private List<IListener> _listeners = new CopyOnWriteArrayList<IListener>();

	private UberTimer() {
	}

	public static UberTimer instance() {
		return _instance;
	}

	public void registerListener(IListener listener) {
		_listeners.add(listener);
	}
	
	public void unRegisterListener(IListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * A cancelled Timer can't be rescheduled, so the field is cleared and startTimer always makes
	 * a new one; calling stop with nothing running does nothing.
	 */
	public void stop() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	/**
	 * Fixed-delay scheduling: with delay 0 and interval 1000, the first tick runs at once and each
	 * later one about 1000 ms after the previous run. A negative delay or an interval of zero or
	 * less throws.
	 */
	public synchronized void startTimer(long delay, long interval) {
		
		this.stop();

		_timer = new Timer();
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Ticks run on the Timer thread over a snapshot of the listeners, so the list may
				// change meanwhile.
				if (_listeners == null) {
					return;
				}
				for (IListener listener : _listeners) {
					// An exception from a listener ends the Timer thread, and no further ticks run
					// until startTimer is called again.
					listener.tick();
				}
			}
		}, delay, interval);
	}

	public static interface IListener {
		void tick();
	}
}
