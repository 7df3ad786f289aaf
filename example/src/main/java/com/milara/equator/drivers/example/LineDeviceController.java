package com.milara.equator.drivers.example;

import com.milara.equator.core.devices.ConnectionStateValue;
import com.milara.equator.core.devices.DelimitedMessageParser;
import com.milara.equator.core.devices.Message;
import com.milara.equator.core.devices.MessageParser;
import com.milara.equator.core.devices.SimpleMessage;
import com.milara.equator.core.devices.SocketNetworkController;

/**
 * A controller of a device that speaks a line protocol over TCP.
 */
public class LineDeviceController extends SocketNetworkController {

	/**
	 * Milliseconds between connection attempts while the device cannot be reached.
	 */
	private static final long CONNECTION_RETRY_MILLIS = 5000;

	/**
	 * Constructor.
	 * @param controllerId the controller's unique id.
	 * @param host the device's host.
	 * @param port the device's port.
	 */
	public LineDeviceController(String controllerId, String host, int port) {
		super(controllerId, "TCP/IP", host, port);
		setConnectionRetryMillis(CONNECTION_RETRY_MILLIS);
	}

	@Override
	public boolean ping() {
		return null != sendPingMessage(new LineRequest("PING"));
	}

	@Override
	protected MessageParser createMessageParser() {
		return new DelimitedMessageParser("\n");
	}

	@Override
	protected void postConnectInit() {
		Message status = sendSynchronousMessage(new LineRequest("STATUS"));
		System.out.println("STATUS reply: " + (null == status ? "none" : new String(status.getData())));
		sendAsynchronousMessage(new SimpleMessage("NOTE driver ready\n".getBytes()));
	}

	@Override
	protected void cleanupConnectInit() {
		// Nothing is kept between connections.
	}

	@Override
	protected void handleIncomingAsynchronousMessage(Message message) {
		System.out.println("Unsolicited line from the device: " + new String(message.getData()));
	}

	@Override
	public void connectionStateChanged(ConnectionStateValue newState) {
		System.out.println("Controller " + getId() + " is now " + newState);
	}
}
