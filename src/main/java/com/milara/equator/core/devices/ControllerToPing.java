package com.milara.equator.core.devices;

/**
 * Allows an underlying controller implementation to be instructed to ping the controller.
 * When the ping is successful, the comm activity listener should be notified that the 
 * driver is still online with the controller. When not successful, then an appropriate
 * disconnect event should be generated through the comm activity listener interface, 
 * or more simply the connect() or disconnect() should be called for the driver.
 *
 */
public interface ControllerToPing {
	
	/**
	 * Attempts to ping the controller. If the ping is successful, then
	 * the comm activity listener notification needs to occur somewhere in
	 * this method. If the ping was not successful, the disconnect() method
	 * should be called.
	 * @return True if the ping was successful, false otherwise. Note that
	 * this method may return before the actual ping command is acted upon and
	 * therefore, revisit the concept of listener notification here when there
	 * is a response.
	 */
	public boolean ping();
}
