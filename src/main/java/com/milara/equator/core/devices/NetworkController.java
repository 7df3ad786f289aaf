package com.milara.equator.core.devices;

/**
 * Defines expectations for network enabled controllers.
 */
public interface NetworkController {

	/**
	 * Sets the online status of the controller. Depending on the implementation type,
	 * setting this to true may cause a connection to the designated host to occur, automatically,
	 * or setting it to false may cause the server socket to disconnect.  
	 * @param newOnline true to bring the controller device online.
	 */
	void setOnline(boolean newOnline);
	
	/**
	 * @return true if the network controller interface is online, false otherwise.
	 */
	boolean isOnline();
	
	/**
	 * @return A class representing the connection state.
	 */
	ConnectionStateValue getConnectionState();
    
	/**
	 * Returns this controller's unique id.
	 * @return Returns this controller's unique id.
	 */
	String getId();
}
