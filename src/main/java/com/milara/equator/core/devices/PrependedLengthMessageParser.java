package com.milara.equator.core.devices;

import com.milara.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses a stream of incoming data into 0 or more messages, each preceded by
 * a length header telling how much of the incoming array represents the message.
 */
public class PrependedLengthMessageParser implements MessageParser {
	
	private static final Log LOG = LogFactory.getLog(PrependedLengthMessageParser.class);

	/**
	 * Defaults to a 4-byte length header read as little-endian.
	 */
	private static final int DEFAULT_NUM_LENGTH_BYTES = 4;
	/**
	 * Exceeding this only logs a warning. The leftover data is kept regardless of its size.
	 */
	private static final int MAX_MESSAGE_SIZE = 20000;

	/**
	 * Default: endianness is "false" = little Endian.
	 */
	private static final boolean DEFAULT_ENDIAN = false;

	/**
	 * Number of bytes that the prepended length occupies.
	 */
	private int numLengthBytes;

	/**
	 * Endianness of the length bytes. false = little Endian, true = big Endian
	 */
	private boolean endianness;

	/**
	 * If a received stream ends up not breaking on a deterministic message boundary,
	 * there may be extra data that was only partial and that will be added to the next transmission
	 * received in order to be processed.
	 */
	private byte [] leftoverData = new byte [0];

	/**
	 * A zero-length array used only as a lock guarding leftoverData, which is replaced on each call.
	 */
	private final byte[] semaphore = new byte[0];

	/**
	 * Constructor using defaults.
	 */
	public PrependedLengthMessageParser() {
		this(DEFAULT_NUM_LENGTH_BYTES, DEFAULT_ENDIAN);
	}

	/**
	 * Constructor.
	 * @param numBytes - the number of bytes used by this device for the prepended message length
	 * @param isBigEndian - true if the length bytes are big Endian
	 */
	public PrependedLengthMessageParser(int numBytes, boolean isBigEndian) {
		numLengthBytes = numBytes;
		this.endianness = isBigEndian;
	}

	@Override
	public Message[] processData(byte[] data) {
		LOG.debug("processMessage()");
		Message[] messages = null;
		synchronized (semaphore){
			messages = getMessages(data);			
			LOG.debug("total_messages in message buffer = " + messages.length);
		}
		return messages;
	}

	/**
	 * Prepends any leftover data to the new data and parses the messages out of the result.
	 */
	private Message[] getMessages(byte[] data){
		byte[] inputData;

		// Example with the default header: leftover 05 00 00 00 'h' 'e' plus new data 'l' 'l' 'o'
		// makes 9 bytes, which yield the single message "hello".
		if(leftoverData.length > 0){
			inputData = StringUtil.addTwoByteArrays(leftoverData, data);

			if (LOG.isDebugEnabled()){
				// This can maybe log some potentially binary data. We don't always know this, so we're going to log it the best we can.
				LOG.debug(" Partial data situation. Incoming data is appended to existing data. " +
						"New Data: " + new String(data) +
						", appended data: " + new String(leftoverData) +
						", total data: " + new String(inputData));
			}
		} else {
			inputData = data.clone(); 
		}
		
		return getMessagesBasedOnLength(inputData);
	}

	private Message[] getMessagesBasedOnLength(byte[] inputData){

		int numBytesProcessed = 0;
		int totalNumByteProcessed = 0;
		List<Message> messageList = new ArrayList<Message>();
		// process from the beginning of data
		while (numBytesProcessed >= 0){
			numBytesProcessed = processNextMessage(messageList, inputData, totalNumByteProcessed);
			if (numBytesProcessed >= 0){
				totalNumByteProcessed +=numBytesProcessed;
			}
		}

		// Any unparsed tail, including an incomplete header, is saved and put in front of the next
		// call's data.
		if (totalNumByteProcessed < inputData.length){
			leftoverData = new byte [inputData.length - totalNumByteProcessed];
			System.arraycopy(inputData, totalNumByteProcessed, this.leftoverData, 0, leftoverData.length);		
			LOG.debug("Leftover msg not processed, added to inputData for next processing. " + new String(leftoverData));

			if (leftoverData.length > MAX_MESSAGE_SIZE){
				LOG.warn(" Input buffer muxh much greater then we would expect. Size = " + leftoverData.length);
			}

		} else {
			leftoverData = new byte[0];
		}

		Message[] messages = new Message[messageList.size()];
		messageList.toArray(messages);
		return messages;
	}

	/**
	 * return total number of bytes processed or -1
	 */
	private int processNextMessage(List<Message> messageList, byte[] data, int offset){

		// means failure
		int numProcessedBytes = -1;

		int currentOffset = offset;
		// check if data has more than that (size + offset)
		if (data.length >= numLengthBytes + currentOffset){
			int messageLength = StringUtil.bytes2Int(data, currentOffset, numLengthBytes, endianness);
			currentOffset+=numLengthBytes;
			LOG.debug("processNextMessage() - Message length = " + messageLength);
			// data is long enough for the message
			if (data.length >= messageLength + currentOffset && messageLength >= 0){
				// The body is decoded with the default charset and getData() re-encodes it, so
				// non-text bytes may not round-trip exactly.
				String message = new String(data, currentOffset, messageLength);
				LOG.debug("processNextMessage() - Message = " + message);
				messageList.add(new FullIncomingMessage(message));
				// Example: a 4-byte header with length 5 returns 9 bytes consumed.
				numProcessedBytes = numLengthBytes + messageLength;
			} else {
				LOG.debug("processNextMessage() - Not enough data left for processing the message. Message length = "+messageLength+", data length = "+(data.length - numLengthBytes));
			}
		} 

		return numProcessedBytes;
	}

	/**
	 * Convenience class
	 *
	 */
	private static class FullIncomingMessage implements Message {

		private String message;

		public FullIncomingMessage(String message) {
			this.message = message;
		}

		@Override
		public byte[] getData() {
			return this.message.getBytes();
		}

	}
}
