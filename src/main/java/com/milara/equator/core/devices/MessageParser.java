package com.milara.equator.core.devices;

/**
 * Defines the interface for classes that know how to take incoming network data and convert it
 * into Message instances that the transceiver can process/deliver to the client.
 */
public interface MessageParser {

	/**
	 * Converts incoming data into one or more messages.
	 * @param data The data to process.
	 * @return An array of messages.
	 */
	Message[] processData(byte[] data);
}
