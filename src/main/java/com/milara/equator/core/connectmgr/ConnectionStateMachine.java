package com.milara.equator.core.connectmgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps a controller's connection state. Connection attempts run on this machine's own Timer
 * thread, so connect() returns at once. A failed attempt, or an inactivity timeout while
 * connected, leads to COMM_FAIL and a new attempt every connectionRetryMillis until one
 * succeeds or disconnect() is called.
 */
public class ConnectionStateMachine implements ConnectionStateTransitions {

	private static final Log LOG = LogFactory.getLog(ConnectionStateMachine.class);

	/**
	 * Milliseconds between connection attempts until setConnectionRetryMillis is called.
	 */
	private static final long DEFAULT_CONNECTION_RETRY_MILLIS = 1000 * 30;

	/**
	 * A zero-length array used only as a lock guarding the state, the listeners and the attempts.
	 */
	private final byte[] semaphore = new byte[0];

	private final List<ConnectionStateChangedListener> listeners = new ArrayList<ConnectionStateChangedListener>();
	private final Timer timer = new Timer("ConnectionStateMachine", true);
	private ConnectionStateContext context;
	private volatile ConnectionStateType currentState = ConnectionStateType.DISCONNECTED;
	private volatile long connectionRetryMillis = DEFAULT_CONNECTION_RETRY_MILLIS;

	/**
	 * The attempt scheduled or under way; null when no attempt is to be made.
	 */
	private ConnectAttemptTask connectAttemptTask;

	/**
	 * Constructor.
	 * @param context the controller whose connection this machine drives.
	 */
	public ConnectionStateMachine(ConnectionStateContext context) {
		this.context = context;
	}

	/**
	 * Adds a listener; listeners hear each change in the order they were added.
	 * @param listener the listener to add.
	 */
	public void addConnectionStateChangedListener(ConnectionStateChangedListener listener) {
		synchronized (semaphore) {
			listeners.add(listener);
		}
	}

	/**
	 * Starts connecting when disconnected: CONNECTING, then an attempt on the timer thread.
	 */
	public void connect() {
		synchronized (semaphore) {
			if (ConnectionStateType.DISCONNECTED == currentState) {
				changeState(ConnectionStateType.CONNECTING);
				scheduleConnectAttempt(0);
			}
		}
	}

	/**
	 * Stops further attempts, disconnects the context and ends DISCONNECTED.
	 */
	public void disconnect() {
		synchronized (semaphore) {
			if (null != connectAttemptTask) {
				connectAttemptTask.cancel();
				connectAttemptTask = null;
			}
			context.disconnect();
			changeState(ConnectionStateType.DISCONNECTED);
		}
	}

	@Override
	public void inactivityTimeout() {
		synchronized (semaphore) {
			if (ConnectionStateType.CONNECTED == currentState) {
				LOG.debug("Inactivity timeout, so the connection is broken and attempted again.");
				context.disconnect();
				changeState(ConnectionStateType.COMM_FAIL);
				scheduleConnectAttempt(connectionRetryMillis);
			}
		}
	}

	/**
	 * @return the current connection state.
	 */
	public ConnectionStateType getCurrentState() {
		return currentState;
	}

	/**
	 * @param connectionRetryMillis the time in milliseconds to wait between connection attempts.
	 */
	public void setConnectionRetryMillis(long connectionRetryMillis) {
		this.connectionRetryMillis = connectionRetryMillis;
	}

	private void scheduleConnectAttempt(long delayMillis) {
		connectAttemptTask = new ConnectAttemptTask();
		timer.schedule(connectAttemptTask, delayMillis);
	}

	/**
	 * Enters the new state, if it differs from the current one, and tells the listeners.
	 */
	private void changeState(ConnectionStateType newState) {
		ConnectionStateType oldState = currentState;
		if (oldState != newState) {
			currentState = newState;
			if (ConnectionStateType.COMM_FAIL == newState) {
				context.setCommFailAlarm(true);
			} else if (ConnectionStateType.COMM_FAIL == oldState && ConnectionStateType.CONNECTED == newState) {
				context.setCommFailAlarm(false);
			}
			for (ConnectionStateChangedListener listener : listeners) {
				listener.connectionStateChanged(newState);
			}
		}
	}

	/**
	 * One connection attempt, run on the timer thread.
	 */
	private class ConnectAttemptTask extends TimerTask {

		@Override
		public void run() {
			// The attempt may block for long, so it runs outside the lock and disconnect() can come meanwhile.
			boolean connected = false;
			try {
				connected = context.connect();
			} catch (RuntimeException re) {
				LOG.error("Error while connecting. " + re, re);
			}

			synchronized (semaphore) {
				if (this != connectAttemptTask) {
					// disconnect() came while this attempt was under way.
					if (connected) {
						context.disconnect();
					}
				} else if (connected) {
					connectAttemptTask = null;
					changeState(ConnectionStateType.CONNECTED);
				} else {
					changeState(ConnectionStateType.COMM_FAIL);
					scheduleConnectAttempt(connectionRetryMillis);
				}
			}
		}
	}
}
