/*
 * Wraps each incoming chunk, unsplit and unbuffered, as one SimpleMessage holding that same array.
 */
package com.milara.equator.core.devices;

/**
 * Simple implementation of MessageParser.
 */
public class SimpleMessageParser implements MessageParser {

	@Override
	public Message[] processData(byte[] data) {
		return new Message[]{new SimpleMessage(data)};
	}

}
