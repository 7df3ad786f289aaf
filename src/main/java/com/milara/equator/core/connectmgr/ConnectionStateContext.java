package com.milara.equator.core.connectmgr;

/**
 * What a ConnectionStateMachine drives: the controller that makes and breaks the connection
 * and that carries the comm-fail alarm.
 */
public interface ConnectionStateContext {

	/**
	 * Attempts to connect to the device.
	 * @return true if the connection is established.
	 */
	boolean connect();

	/**
	 * Breaks the connection to the device.
	 */
	void disconnect();

	/**
	 * Raises or clears the comm-fail alarm.
	 * @param isSet true to raise the alarm, false to clear it.
	 */
	void setCommFailAlarm(boolean isSet);
}
