package com.milara.equator.core.connectmgr;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports an inactivity timeout when ping() has not been called for the timeout after start().
 */
public class ConnectionTimeoutHandler {

	/**
	 * A zero-length array used only as a lock guarding timeoutTask.
	 */
	private final byte[] semaphore = new byte[0];

	private ConnectionStateTransitions connectionStateMachine;
	private long timeoutMillis;
	private Timer timer = new Timer("ConnectionTimeoutHandler", true);

	/**
	 * The count under way; null when not running.
	 */
	private TimerTask timeoutTask;

	/**
	 * Constructor.
	 * @param connectionStateMachine is told of the inactivity timeout.
	 * @param timeoutMillis the milliseconds without a ping after which the timeout is reported.
	 */
	public ConnectionTimeoutHandler(ConnectionStateTransitions connectionStateMachine, long timeoutMillis) {
		this.connectionStateMachine = connectionStateMachine;
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Starts counting.
	 */
	public void start() {
		synchronized (semaphore) {
			stop();
			timeoutTask = new TimeoutTask();
			timer.schedule(timeoutTask, timeoutMillis);
		}
	}

	/**
	 * Stops counting; harmless when not running.
	 */
	public void stop() {
		synchronized (semaphore) {
			if (null != timeoutTask) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
		}
	}

	/**
	 * Notes activity: the count starts again, when running.
	 */
	public void ping() {
		synchronized (semaphore) {
			if (null != timeoutTask) {
				start();
			}
		}
	}

	/**
	 * Reports the timeout once, unless the count was started again or stopped meanwhile.
	 */
	private class TimeoutTask extends TimerTask {

		@Override
		public void run() {
			synchronized (semaphore) {
				if (this != timeoutTask) {
					return;
				}
				timeoutTask = null;
			}
			// Reported outside the lock, since the state machine's listeners call stop().
			connectionStateMachine.inactivityTimeout();
		}
	}
}
