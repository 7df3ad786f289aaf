package com.milara.equator.core.devices;

/**
 * The StringMessageWithResponse class is an extension of {@link StringMessage}
 * which, also implements the MessageWithResponse interface.
 *
 */
public abstract class StringMessageWithResponse extends StringMessage
                                                implements MessageWithResponse {

    @Override
    public final boolean validateResponse(byte[] response) {
        // Decodes with the JVM default charset, the same one StringMessage.getData() encodes with.
        // Text round-trips only for characters that charset can represent.
        return validateResponse(new String(response));
    }

    /**
     * Does the response provided indicate a successful response to our message?
     *
     * @param response the message response
     * @return true, if the provided response to our message is a success
     */
    public abstract boolean validateResponse(String response);


    @Override
    public final Message processResponse(byte[] response) {
        // Same default-charset decoding as validateResponse(byte[]).
        return processResponse(new String(response));
    }

    /**
     * Process the message response.
     *
     * @param response the message response as a String
     * @return a Message.  Subclass can define the type as needed.
     */
    public abstract Message processResponse(String response);

}
