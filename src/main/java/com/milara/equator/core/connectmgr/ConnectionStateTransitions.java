package com.milara.equator.core.connectmgr;

/**
 * The transitions that watchers of a connection, such as the ScheduledPinger, may trigger.
 */
public interface ConnectionStateTransitions {

	/**
	 * Reports that the connected device has not been heard from in time.
	 */
	void inactivityTimeout();
}
