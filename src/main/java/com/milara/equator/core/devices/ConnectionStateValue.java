package com.milara.equator.core.devices;

import com.milara.equator.core.connectmgr.ConnectionStateType;

/**
 * Strongly typed Connection State Value.
 */
public enum ConnectionStateValue {

	DISCONNECTED, CONNECTING, CONNECTED, COMM_FAIL;
	
	/**
	 * Converts a value in ConnectionStateType to a value in ConnectionStateValue
	 * to avoid leaking interdependencies between the ConnectionManager
	 * and communication components.
	 * @param commMgrConnectionStateValue - the connection manager enum value for connection state
	 * @return the corresponding ConnectionStateValue value for the same connection state.
	 */
	static final ConnectionStateValue getDriverConnectionStateValue(ConnectionStateType commMgrConnectionStateValue) {
		ConnectionStateValue result;
		switch (commMgrConnectionStateValue) {
		case CONNECTED:
			result = ConnectionStateValue.CONNECTED;
			break;
		case CONNECTING:
			result = ConnectionStateValue.CONNECTING;
			break;
		case DISCONNECTED:
			result = ConnectionStateValue.DISCONNECTED;
			break;
		case COMM_FAIL:
			result = ConnectionStateValue.COMM_FAIL;
			break;
		default:
			throw new IllegalArgumentException("Error converting the driver connection state value to the connection manager connection state value. This is bad (should never happen).");
		}
		return result;
	}
}
