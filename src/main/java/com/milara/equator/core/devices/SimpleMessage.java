package com.milara.equator.core.devices;

/**
 * Basic implementation of Message.
 */
public class SimpleMessage implements Message {

	private byte [] data;
	
	/**
	 * Constructor.
	 * @param data - the byte data represented by the message.
	 */
	public SimpleMessage(byte [] data) {
		// Stores the caller's array without copying, so changes through either reference are
		// visible to the other.
		this.data = data;
	}

	@Override
	public byte[] getData() {
		return this.data;
	}
}
