/*
 * Tests a socket controller subclass against a loopback line server started inside the test.
 * startDevice serves one connection on a daemon thread and records every line it receives in
 * deviceLines, while LineController records its lifecycle callbacks and state changes in its own
 * events queue. Each test drives the controller through setOnline, connect and the send methods,
 * then checks both queues in order with expect. tearDown takes the controller offline before it
 * closes the server socket.
 */
package com.milara.equator.core.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

/**
 * A SocketNetworkController subclass against a line device on 127.0.0.1.
 */
public class SocketNetworkControllerTest {

	/**
	 * Answers each line with the line and " OK", but for QUIET; answers PUSH with an unsolicited EVENT.
	 */
	private final BlockingQueue<String> deviceLines = new LinkedBlockingQueue<String>();
	/**
	 * Listening socket of the current test's device; startDevice replaces it and tearDown closes
	 * it.
	 */
	private ServerSocket device;
	private LineController controller;

	/**
	 * A request whose response starts with its own text.
	 */
	static class Request extends StringMessageWithResponse {
		private String text;

		Request(String text) {
			this.text = text;
		}

		@Override
		public String getMessageString() {
			return text + "\n";
		}

		@Override
		public boolean validateResponse(String response) {
			// Needs the request text followed by a space, so "GET OK" matches a GET request while
			// the pushed "EVENT" line does not.
			return response.startsWith(text + " ");
		}

		@Override
		public Message processResponse(String response) {
			// Drops the echoed text and its space: for "GET OK", the length 3 plus 1 gives
			// substring(4), which is "OK", the value the first test asserts.
			return new SimpleMessage(response.substring(text.length() + 1).getBytes());
		}
	}

	static class LineController extends SocketNetworkController {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		LineController(int port) {
			super("line-1", "TCP/IP", "127.0.0.1", port);
			// Keeps the retry wait short so that reconnecting in the comm-fail test fits within
			// the five-second waits of expect.
			setConnectionRetryMillis(100);
		}

		@Override
		public boolean ping() {
			// Succeeds only if a "PING ..." reply arrives within 500 ms. The first test sees PING
			// as the device's first line, so connecting sends this ping.
			return null != sendPingMessage(new Request("PING"), 500);
		}

		@Override
		protected MessageParser createMessageParser() {
			// Newline framing matches the device's readLine and its "\n"-terminated replies.
			return new DelimitedMessageParser("\n");
		}

		@Override
		protected void handleIncomingAsynchronousMessage(Message message) {
			// The device answers PUSH with "EVENT", which matches no request, so it reaches this
			// method and is recorded as "async EVENT".
			events.add("async " + new String(message.getData()));
		}

		@Override
		protected void postConnectInit() {
			events.add("postConnectInit");
		}

		@Override
		protected void cleanupConnectInit() {
			events.add("cleanupConnectInit");
		}

		@Override
		public void connectionStateChanged(ConnectionStateValue newState) {
			events.add(newState.name());
		}
	}

	private void startDevice(int port) throws IOException {
		device = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			// Accepts exactly one connection, so a second connect by the controller only shows up
			// as this socket closing.
			try (Socket socket = device.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				OutputStream out = socket.getOutputStream();
				// readLine returns null when the controller closes its end. Both that path and the
				// IOException path record "closed", so the tests see the closure either way.
				for (String line = in.readLine(); null != line; line = in.readLine()) {
					deviceLines.add(line);
					if ("PUSH".equals(line)) {
						out.write("EVENT\n".getBytes());
					} else if (!"QUIET".equals(line)) {
						out.write((line + " OK\n").getBytes());
					}
				}
				deviceLines.add("closed");
			} catch (IOException ioe) {
				deviceLines.add("closed");
			}
		});
		// Daemon, so a thread still blocked in accept or readLine does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static void expect(BlockingQueue<String> queue, String... expected) throws InterruptedException {
		for (String line : expected) {
			// poll returns null after 5 seconds, so a missing entry fails the test as a mismatch
			// instead of hanging it.
			assertEquals(line, queue.poll(5, TimeUnit.SECONDS));
		}
	}

	@After
	public void tearDown() throws IOException {
		if (null != controller) {
			controller.setOnline(false);
		}
		if (null != device) {
			device.close();
		}
	}

	@Test
	public void connectsExchangesMessagesAndGoesOffline() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getLocalPort.
		startDevice(0);
		controller = new LineController(device.getLocalPort());
		controller.setOnline(true);
		expect(controller.events, "CONNECTING", "cleanupConnectInit", "postConnectInit", "CONNECTED");
		expect(deviceLines, "PING");
		assertEquals(ConnectionStateValue.CONNECTED, controller.getConnectionState());

		assertEquals("OK", new String(controller.sendSynchronousMessage(new Request("GET")).getData()));
		// The device stays silent on QUIET, so the 200 ms timeout gives null.
		assertNull(controller.sendSynchronousMessage(new Request("QUIET"), 200));
		assertTrue(controller.sendAsynchronousMessage(new Request("PUSH")));
		expect(deviceLines, "GET", "QUIET", "PUSH");
		expect(controller.events, "async EVENT");

		controller.setOnline(false);
		expect(controller.events, "cleanupConnectInit", "DISCONNECTED");
		expect(deviceLines, "closed");
		assertEquals(ConnectionStateValue.DISCONNECTED, controller.getConnectionState());
		// Once the controller is offline, an asynchronous send returns false and a synchronous
		// send returns null.
		assertFalse(controller.sendAsynchronousMessage(new Request("PUSH")));
		assertNull(controller.sendSynchronousMessage(new Request("GET"), 200));
	}

	@Test
	public void connectingAgainClosesTheOldSocket() throws Exception {
		startDevice(0);
		controller = new LineController(device.getLocalPort());
		controller.setOnline(true);
		expect(controller.events, "CONNECTING", "cleanupConnectInit", "postConnectInit", "CONNECTED");
		expect(deviceLines, "PING");
		// Connecting while already connected closes the earlier socket, which the device reports
		// as "closed".
		controller.connect();
		expect(deviceLines, "closed");
	}

	@Test
	public void retriesARefusedDeviceInCommFailUntilItAnswers() throws Exception {
		final BlockingQueue<String> warnings = new LinkedBlockingQueue<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Keeps only INFO and above, stored as the level name plus the message, to match
				// the expected strings.
				if (record.getLevel().intValue() >= Level.INFO.intValue()) {
					warnings.add(record.getLevel() + " " + record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(AbstractNetworkController.class.getName());
		logger.addHandler(handler);
		try {
			int port;
			// Binding port 0 and closing the socket at once yields a port with no listener, so the
			// first connect attempts fail.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			controller = new LineController(port);
			controller.setOnline(true);
			expect(controller.events, "CONNECTING", "cleanupConnectInit", "COMM_FAIL", "cleanupConnectInit");
			expect(warnings, "WARNING The TCP/IP Network Adapter with ID = line-1 is in comm failure.");

			// Drops the events from the failed attempts, so the checks below see only what happens
			// after the device starts.
			controller.events.clear();
			startDevice(port);
			expect(warnings, "INFO The TCP/IP Network Adapter with ID = line-1 is no longer in comm failure.");
			assertEquals(ConnectionStateValue.CONNECTED, controller.getConnectionState());
			assertTrue(controller.events.contains("postConnectInit"));
			assertFalse(controller.events.contains("COMM_FAIL"));
		} finally {
			logger.removeHandler(handler);
		}
	}
}
