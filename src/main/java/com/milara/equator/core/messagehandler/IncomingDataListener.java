package com.milara.equator.core.messagehandler;

import com.milara.equator.core.devices.Message;
import com.milara.equator.core.devices.MessageWithResponse;

/**
 * Takes the data that an IncomingDataHandler reads, and sends messages to the device.
 */
public interface IncomingDataListener {

	/**
	 * Called with each chunk of data read.
	 * @param data exactly the bytes read.
	 */
	void processData(byte[] data);

	/**
	 * Sends a message that expects no response.
	 * @param message the message to send.
	 * @return true if the message was written, false otherwise.
	 */
	boolean sendAsynchronousMessage(Message message);

	/**
	 * Sends a message and waits for its response for the default timeout.
	 * @param command the message to send.
	 * @return the processed response, or null if none came.
	 */
	Message sendSynchronousMessage(MessageWithResponse command);

	/**
	 * Sends a message and waits for its response.
	 * @param command the message to send.
	 * @param timeoutMillis the milliseconds to wait for the response.
	 * @return the processed response, or null if none came.
	 */
	Message sendSynchronousMessage(MessageWithResponse command, long timeoutMillis);

	/**
	 * Sends a ping message and waits for its response for the default timeout.
	 * @param command the ping message to send.
	 * @return the processed response, or null if none came.
	 */
	Message sendPingMessage(MessageWithResponse command);

	/**
	 * Sends a ping message and waits for its response.
	 * @param command the ping message to send.
	 * @param timeoutMillis the milliseconds to wait for the response.
	 * @return the processed response, or null if none came.
	 */
	Message sendPingMessage(MessageWithResponse command, long timeoutMillis);
}
