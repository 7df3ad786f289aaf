package com.milara.equator.core.devices;

/**
 * Some controllers will return data that is simply
 * a confirmation that the panel received our message and understood it. As a
 * result, the general Message interface supports classes that represent
 * serialized data that has no external response type data. This child interface
 * allows searching for responses to messages and validation of those responses.
 *
 */
public interface MessageWithResponse extends Message {

	/**
	 * Determines the message-specific criteria used which the given response
	 * data can be identified to make sure it is a response for this message
	 * and processed accordingly.
	 * @param data - the next chunk of data to be processed against this message.
	 * @return true if the data is likely a response to this message instance.
	 */
	public boolean validateResponse(byte[] data);
	
	/**
	 * Called when the data in validateResponse meets the message's probable criteria.
	 * The data in the response is deserialized into the appropriate subclass of Message for
	 * further processing.
	 * @param data - the chunk of data to accept as the response to this message instance.
	 * @return A Message implementation that can be further processed depending on the 
	 * type of data it contains (for example, a driver-specific status message data object).
	 */
	public Message processResponse(byte[] data);
	
}
