/*
 * Each test drives a ConnectionStateMachine against a fake context that records every call as text
 * in one queue, and the listener records each state name in the same queue, so context calls and
 * state changes can be checked in their exact order. The fake connect() waits on connectGate and
 * returns deviceAnswers, which lets a test choose whether an attempt succeeds and hold it while on
 * the timer thread. expect() then takes entries off the queue in order.
 */
package com.milara.equator.core.connectmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milara.equator.core.devices.ScheduledPinger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

/**
 * The state machine's rules, and the pinger and timeout handler that report inactivity to it.
 */
public class ConnectionStateMachineTest {

	private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	private volatile boolean deviceAnswers = true;
	/**
	 * A count of zero lets await() return at once; a test that sets a count of one holds the
	 * attempt inside connect() until it counts down.
	 */
	private volatile CountDownLatch connectGate = new CountDownLatch(0);
	private ConnectionStateMachine machine;

	@Before
	public void setUp() {
		machine = new ConnectionStateMachine(new ConnectionStateContext() {
			@Override
			public boolean connect() {
				calls.add("connect");
				try {
					connectGate.await();
				} catch (InterruptedException ie) {
					return false;
				}
				return deviceAnswers;
			}

			@Override
			public void disconnect() {
				calls.add("disconnect");
			}

			@Override
			public void setCommFailAlarm(boolean isSet) {
				calls.add("alarm " + isSet);
			}
		});
		// 50 ms instead of the 30 s default, so COMM_FAIL retries happen within the test's waits.
		machine.setConnectionRetryMillis(50);
		machine.addConnectionStateChangedListener(newState -> calls.add(newState.name()));
	}

	/**
	 * Each entry gets up to 5 s to arrive; a missing one polls as null and fails. Entries after
	 * the listed ones stay queued.
	 */
	private void expect(String... expected) throws InterruptedException {
		for (String call : expected) {
			assertEquals(call, calls.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void disconnectStopsRetriesAndInactivityOutsideConnectedChangesNothing() throws Exception {
		deviceAnswers = false;
		machine.connect();
		// The alarm comes before COMM_FAIL because changeState raises it before telling the
		// listeners; the second "connect" is the retry 50 ms later.
		expect("CONNECTING", "connect", "alarm true", "COMM_FAIL", "connect");
		// In COMM_FAIL this must do nothing, since inactivityTimeout only acts in CONNECTED.
		machine.inactivityTimeout();
		machine.disconnect();
		// Retries every 50 ms may add more "connect" entries before disconnect() takes the lock;
		// the state stays COMM_FAIL, so they add nothing else.
		while (!"disconnect".equals(calls.poll(5, TimeUnit.SECONDS))) {
			// drains the attempts made before disconnect()
		}
		expect("DISCONNECTED");
		machine.inactivityTimeout();
		// Nothing more arrives: disconnect() cancelled the scheduled retry.
		assertNull(calls.poll(200, TimeUnit.MILLISECONDS));
		assertEquals(ConnectionStateType.DISCONNECTED, machine.getCurrentState());
	}

	@Test
	public void disconnectDuringAnAttemptEndsDisconnected() throws Exception {
		connectGate = new CountDownLatch(1);
		machine.connect();
		expect("CONNECTING", "connect");
		machine.disconnect();
		// disconnect() breaks the context and ends DISCONNECTED while the attempt is still
		// blocked.
		expect("disconnect", "DISCONNECTED");
		connectGate.countDown();
		// The released attempt returns true but is no longer the current task, so it only
		// disconnects again and leaves the state alone.
		expect("disconnect");
		assertNull(calls.poll(200, TimeUnit.MILLISECONDS));
		assertEquals(ConnectionStateType.DISCONNECTED, machine.getCurrentState());
	}

	@Test
	public void failedScheduledPingReconnects() throws Exception {
		final AtomicInteger pings = new AtomicInteger();
		final AtomicBoolean pingAnswered = new AtomicBoolean(true);
		ScheduledPinger pinger = new ScheduledPinger(50, () -> {
			pings.incrementAndGet();
			return pingAnswered.get();
		}, machine);
		machine.connect();
		expect("CONNECTING", "connect", "CONNECTED");
		pinger.start();
		Thread.sleep(300);
		// At a 50 ms interval, 300 ms allows several pings; two is a margin for timer delay.
		assertTrue(pings.get() >= 2);
		// Answered pings record nothing.
		assertNull(calls.poll());

		pingAnswered.set(false);
		// The test expects a failed ping to produce the machine's inactivityTimeout sequence.
		expect("disconnect", "alarm true", "COMM_FAIL");
		// pingAnswered stays false, so the pinger is stopped before the retry connects.
		pinger.stop();
		// The alarm is cleared because the change goes from COMM_FAIL to CONNECTED.
		expect("connect", "alarm false", "CONNECTED");
		machine.disconnect();
	}

	@Test
	public void timeoutHandlerReportsInactivityOnceWhenNotPinged() throws Exception {
		ConnectionTimeoutHandler handler = new ConnectionTimeoutHandler(machine, 150);
		// Stopping a handler that never started has no effect.
		handler.stop();
		machine.connect();
		expect("CONNECTING", "connect", "CONNECTED");
		handler.start();
		// A ping every 50 ms restarts the 150 ms count each time, so no timeout occurs during the
		// loop.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			handler.ping();
		}
		assertNull(calls.poll());

		// About 150 ms after the last ping the timeout fires. A retry 50 ms later reconnects.
		expect("disconnect", "alarm true", "COMM_FAIL", "connect", "alarm false", "CONNECTED");
		// Reported once: the fired task cleared timeoutTask, so nothing counts again until
		// start().
		assertNull(calls.poll(300, TimeUnit.MILLISECONDS));

		// stop() cancels the first count and the second start() counts from zero, so exactly one
		// more report follows.
		handler.start();
		handler.stop();
		handler.start();
		expect("disconnect", "alarm true", "COMM_FAIL", "connect", "alarm false", "CONNECTED");
		machine.disconnect();
	}
}
