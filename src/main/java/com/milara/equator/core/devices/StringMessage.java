package com.milara.equator.core.devices;

/**
 * The StringMessage class represents a Message that contains text based
 * message content.
 *
 */
public abstract class StringMessage implements Message {

    /**
     * Gets the message string.
     *
     * @return the message string
     */
    public abstract String getMessageString();


    @Override
    public final byte[] getData() {
        // getBytes() with no argument encodes with the JVM's default charset, so the bytes sent
        // depend on that setting.
        return getMessageString().getBytes();
    }


    @Override
    public String toString() {
        return getMessageString();
    }

}
