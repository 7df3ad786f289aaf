package com.milara.equator.core.connectmgr;

/**
 * Hears every change of a ConnectionStateMachine's state.
 */
public interface ConnectionStateChangedListener {

	/**
	 * Called once for each change of state.
	 * @param newState the state just entered.
	 */
	void connectionStateChanged(ConnectionStateType newState);
}
