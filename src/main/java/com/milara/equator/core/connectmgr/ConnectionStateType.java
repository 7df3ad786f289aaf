package com.milara.equator.core.connectmgr;

/**
 * The states of a controller's connection, as the ConnectionStateMachine tracks them.
 */
public enum ConnectionStateType {

	DISCONNECTED, CONNECTING, CONNECTED, COMM_FAIL
}
