/*
 * These tests feed the message parsers data split across chunks, as a socket may deliver it, and
 * check which whole messages come out of each call. They cover three parsers: one message per
 * chunk, delimiter splitting with a regular expression, and length-prefixed framing with partial
 * headers and bodies. The last test checks that a StringMessageWithResponse's byte methods work
 * through its string methods.
 */
package com.milara.equator.core.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The parsers on data split across chunks, and the text messages.
 */
public class MessagesTest {

	/**
	 * Decodes each message with the platform's default charset.
	 */
	private static String[] texts(Message[] messages) {
		String[] result = new String[messages.length];
		for (int i = 0; i < messages.length; i++) {
			result[i] = new String(messages[i].getData());
		}
		return result;
	}

	@Test
	public void simpleParserMakesOneMessageOfEachChunk() {
		byte[] chunk = {1, 2, 3};
		Message[] messages = new SimpleMessageParser().processData(chunk);
		assertEquals(1, messages.length);
		assertArrayEquals(chunk, messages[0].getData());
	}

	@Test
	public void delimitedParserKeepsTheTextAfterTheLastDelimiter() {
		DelimitedMessageParser parser = new DelimitedMessageParser("\n");
		// "one\ntw" gives "one" and keeps "tw". "o" completes no line. "\nthree\n" then ends
		// "two", and "three" follows with nothing left over.
		assertArrayEquals(new String[] {"one"}, texts(parser.processData("one\ntw".getBytes())));
		assertArrayEquals(new String[0], texts(parser.processData("o".getBytes())));
		assertArrayEquals(new String[] {"two", "three"}, texts(parser.processData("\nthree\n".getBytes())));

		// The delimiter is a regular expression, so "\r?\n" splits lines ending in either CRLF or
		// LF.
		DelimitedMessageParser regexParser = new DelimitedMessageParser("\\r?\\n");
		assertArrayEquals(new String[] {"A", "B"}, texts(regexParser.processData("A\r\nB\n".getBytes())));
		assertArrayEquals(new String[] {"C"}, texts(regexParser.processData("C\r\n".getBytes())));
	}

	@Test
	public void prependedLengthParserWaitsForPartialHeaderAndBody() {
		PrependedLengthMessageParser parser = new PrependedLengthMessageParser();
		// The data shows a four-byte length, least significant byte first. {5,0} and the next
		// {0,0} make 5, then "he" and "llo" make "hello". The trailing 1 begins the next header.
		assertArrayEquals(new String[0], texts(parser.processData(new byte[] {5, 0})));
		assertArrayEquals(new String[0], texts(parser.processData(new byte[] {0, 0, 'h', 'e'})));
		assertArrayEquals(new String[] {"hello", "ok"},
				texts(parser.processData(new byte[] {'l', 'l', 'o', 2, 0, 0, 0, 'o', 'k', 1})));
		assertArrayEquals(new String[] {"!"}, texts(parser.processData(new byte[] {0, 0, 0, '!'})));
		// A zero length yields an empty message, and parsing then goes on to "hi".
		assertArrayEquals(new String[] {"", "hi"}, texts(parser.processData(new byte[] {0, 0, 0, 0, 2, 0, 0, 0, 'h', 'i'})));
	}

	@Test
	public void prependedLengthParserReadsBigEndianUnsignedLengths() {
		byte[] data = new byte[2 + 200];
		// A two-byte big-endian header {0, 200}. The byte 200 is -56 as a signed byte, so a length
		// of 200 shows it is read unsigned.
		data[1] = (byte) 200;
		java.util.Arrays.fill(data, 2, data.length, (byte) 'x');
		Message[] messages = new PrependedLengthMessageParser(2, true).processData(data);
		assertEquals(1, messages.length);
		assertEquals(200, messages[0].getData().length);
	}

	@Test
	public void stringMessagesSendAndCheckTheirText() {
		StringMessageWithResponse request = new StringMessageWithResponse() {
			@Override
			public String getMessageString() {
				return "GET\n";
			}

			@Override
			public boolean validateResponse(String response) {
				return response.startsWith("GET ");
			}

			@Override
			public Message processResponse(String response) {
				return new SimpleMessage(response.substring(4).getBytes());
			}
		};
		// getData() must give the bytes of getMessageString().
		assertArrayEquals("GET\n".getBytes(), request.getData());
		// The byte overloads are expected to pass the text to the string validateResponse and
		// processResponse.
		assertTrue(request.validateResponse("GET 42".getBytes()));
		assertFalse(request.validateResponse("PUT 42".getBytes()));
		assertEquals("42", new String(request.processResponse("GET 42".getBytes()).getData()));
	}
}
