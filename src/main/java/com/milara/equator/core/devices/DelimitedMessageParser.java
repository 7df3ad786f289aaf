package com.milara.equator.core.devices;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Can be configured with a delimiter that string data must be split on
 * to target commands on either side of the delimiter. Assumes non-binary data.
 *
 */
public class DelimitedMessageParser implements MessageParser {

	private static final Log LOG = LogFactory.getLog(DelimitedMessageParser.class); 
	
	private String delimiter;
	private String partialCommand;
	
	/**
	 * Constructor.
	 * @param delimiter the delimiter. The regex pattern should be used.
	 */
	public DelimitedMessageParser(String delimiter) {
		// partialCommand holds the text after the last delimiter until more data arrives. It
		// starts empty so the first append adds nothing.
		this.partialCommand = "";
		this.delimiter = delimiter;
	}
	
	@Override
	public Message[] processData(byte[] data) {
		
		/*
		 * Non ASCII data is not expected to be needed in this parser implementation for a general NetworkController.
		 * If we need to include these chars, the parsing could be changed. Certainly, one option would be to chain this
		 * parser with an additional preceding parser that splits the bytes on the non ASCII char and then referencing this
		 * instance with the ASCII bytes/String.
		 */
		String incomingData = new String(data);

		// Adds in any leftovers and wipes them from the 'queue.'
		StringBuffer buff = new StringBuffer();
		buff.append(partialCommand);
		buff.append(incomingData);
		incomingData = buff.toString();
		partialCommand = "";
		
		return processData(incomingData);
	}

	private Message[] processData(String incomingData) {
		
		// Splits on the defined pattern.
		String[] delimitedStrings = incomingData.split(delimiter);		

		int numMessages = delimitedStrings.length;
		
		if(!Pattern.compile("(?:" + delimiter + ")\\z").matcher(incomingData).find()){
			// We did not receive a complete message, so the last one will need to be
			// re-processed with the next chunk in.
			--numMessages;
			// Also runs when no delimiter was found, so the whole input is kept and zero messages
			// are returned.
			partialCommand = delimitedStrings[delimitedStrings.length - 1];
			LOG.debug("Partial Message received: " + partialCommand);
		}
		
		Message[] messages = new Message[numMessages];
		
		for(int i=0; i<numMessages; i++) {
			messages[i] = new MessageImpl(delimitedStrings[i]);
		}
		
		return messages;
	}
	
	private static class MessageImpl extends StringMessage {

		private String message;
		
		public MessageImpl(String message) {
			this.message = message;
		}
		
		@Override
		public String getMessageString() {
			return this.message;
		}
	}

}
