package com.milara.equator.core.devices;

/**
 * Simply a serialized message suitable for sending out, or simply
 * a byte blob from a stream with no acknowledgement type built in.
 *
 */
public interface Message {
	/**
	 * The data to be sent
	 * @return the byte data serialized and ready for transmission.
	 */
	public byte[] getData();
}
