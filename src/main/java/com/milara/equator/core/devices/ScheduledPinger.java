package com.milara.equator.core.devices;

import com.milara.equator.core.connectmgr.ConnectionStateTransitions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a ping command to a controller on a regular schedule. When a ping fails, the
 * connection state machine is notified of an inactivity timeout.
 */
public class ScheduledPinger {

	/**
	 * A zero-length array used only as a lock guarding pingTimerTask.
	 */
	private final byte[] semaphore = new byte[0];
	
	private ControllerToPing controllerToPing;
	private Timer timer;
	private TimerTask pingTimerTask;
	private long pingIntervalMillis;
	private ConnectionStateTransitions connectionStateMachine;
	
	/**
	 * Constructor, sets required params.
	 * @param pingIntervalMillis The interval between pings.
	 * @param controllerToPing The controller to ping.
	 * @param connectionStateMachine - These are to be notified of failed message-pings.
	 */
	public ScheduledPinger(long pingIntervalMillis, ControllerToPing controllerToPing, ConnectionStateTransitions connectionStateMachine) {
		this.pingIntervalMillis = pingIntervalMillis;
		this.controllerToPing = controllerToPing;
		this.connectionStateMachine = connectionStateMachine;
		// One Timer thread per pinger, created once and reused across start/stop cycles. It is a
		// daemon, so it does not keep the JVM running.
		this.timer = new Timer("ScheduledPinger", true);
	}
	
	/**
	 * Starts pinging with a schedule.
	 */
	public void start() {
		synchronized (semaphore) {
			// start() twice without stop() between them throws. stop() clears the task so a later
			// start() is allowed.
			if(pingTimerTask != null) {
				throw new IllegalStateException("Cannot start an already started ScheduledPinger.");
			}
			
			pingTimerTask = new PingTimerTask();
			// Uses Timer fixed-delay scheduling. The first ping comes one full interval after
			// start, for example 15,000 ms, and each later one follows 15,000 ms after the
			// previous run ends.
			timer.schedule(pingTimerTask, pingIntervalMillis, pingIntervalMillis);
		}
	}

	/**
	 * Stops pinging.
	 */
	public void stop() {
		synchronized (semaphore) {
			if(null != pingTimerTask) {
				// cancel() prevents future runs, but a ping already in progress still finishes and
				// may report inactivity.
				pingTimerTask.cancel();
				pingTimerTask = null;
			}
		}
	}

	/*
	 * Run by the timer at the configured interval.
	 */
	private class PingTimerTask extends TimerTask {

		@Override
		public void run() {
			// Gets the comm adapter to ping the device.
			boolean result = controllerToPing.ping();
			
			if(!result){
				// Only a false result is reported. A successful ping does nothing here.
				connectionStateMachine.inactivityTimeout();
			}
		}
	}
}
