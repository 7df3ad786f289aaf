package com.milara.equator.core.devices;

import com.milara.equator.core.connectmgr.ConnectionStateChangedListener;
import com.milara.equator.core.connectmgr.ConnectionStateContext;
import com.milara.equator.core.connectmgr.ConnectionStateMachine;
import com.milara.equator.core.connectmgr.ConnectionStateType;
import com.milara.equator.core.connectmgr.ConnectionTimeoutHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for network-based controller implementations.
 */
public abstract class AbstractNetworkController implements NetworkController, ConnectionStateContext, ConnectionStateChangedListener, ControllerToPing {

	/**
	 * Logging for this class.
	 */
	private static final Log LOG = LogFactory.getLog(AbstractNetworkController.class);
	
	/**
	 * Milliseconds of inactivity after which a connected controller should timeout and try to reconnect.
	 */
	private static final long CONNECT_INACTIVITY_TIMEOUT = 1000 * 60;

	/**
	 * This is how often we must ping the controller to ensure it is still online.
	 */
	private static final long PING_INTERVAL = 1000 * 15;
		
	/**
	 * The controller's online status. This is the desired, requested status. Setting to true 
	 * lets the state machine know it should be trying to connect or to maintain the connection. 
	 * Setting it to false instructs the state machine to disconnect.
	 */
	private boolean online;
	
	/**
	 * Manages the connection state.
	 */
	private ConnectionStateMachine connectionStateMachine = new ConnectionStateMachine(this);
	
	/**
	 * Indicates when we have not received any messages from a connected device inside of the timeout value. 
	 * This will trigger a disconnect() attempt.
	 */
	private ConnectionTimeoutHandler connectionTimeoutHandler;
	
	/**
	 * Fires a Timertask at a fixed interval to ping any controller, to ensure it is still online.
	 */
	private ScheduledPinger scheduledPinger;
	
	/**
	 * Makes sure the warning associated with an invalid connection activity call is only logged once per run of an adapter.
	 */
	private boolean invalidConnActivityMessageLogged;
	
	/**
	 * A user-friendly name of the network controller interface. This should give a hint as to what communication protocol or 
	 * hardware is being used for connection.
	 */
	private String controllerInterfaceName;
	
	/**
	 * The controller name and is unique, at least to all controllers of this type. A type cast or call to toString should yield some human-readable descriptor.
	 */
	private String controllerId;
	
	/**
	 * Creates an instance. Note that the enforceConnectionTimeout will be false when calling this constructor.
	 * @param controllerId The unique identifier of this controller.
	 * @param controllerInterfaceName The name of the interface to this network controller.
	 */
	public AbstractNetworkController(String controllerId, String controllerInterfaceName) {
		// Passing false means the ScheduledPinger path is used, so the subclass's ping() gets
		// called every 15 seconds while connected.
		this(controllerId, controllerInterfaceName, false);
	}
	
	/**
	 * Creates an instance of the AbstractNetworkController.
	 * 
	 * @param controllerId The unique identifier of this controller; the driver id would be a good choice.
	 * @param controllerInterfaceName The user-friendly name of the controller/interface type, e.g. TCP/IP or RS232 or something like that..
	 * @param enforceConnectionTimeout If set to true, the driver will enforce a connection timeout, meaning if it hasn't received a message from
	 * the controller in a given number of seconds, it will automatically disconnect/reconnect to the controller.
	 */
	public AbstractNetworkController(String controllerId, String controllerInterfaceName, boolean enforceConnectionTimeout) {

		this.controllerId = controllerId;
		this.controllerInterfaceName = controllerInterfaceName;
		
		// Registers the event publisher, the inactivity/ping starter and this instance. Subclasses
		// see changes only through the connectionStateChanged(ConnectionStateValue) overload.
		this.connectionStateMachine.addConnectionStateChangedListener(new ConnectionStateEventHelper(controllerId, getClass().getName()));
		this.connectionStateMachine.addConnectionStateChangedListener(new InactivityTimeoutConnectionStateChangedListener());
		this.connectionStateMachine.addConnectionStateChangedListener(this);
		
		// Initializes a connection timeout handler if it is configured to be enforced. Otherwise it uses the scheduled pinger mechanism.
		// If using the scheduled pinger then the 'inactive timeout' mechanism does not run, instead we are going to try to send a ping
		// to the controller on a timed interval to ensure the controller is still online.
		initConnectionTimeoutHandler(enforceConnectionTimeout);
	}

	/**
	 * Exactly one of connectionTimeoutHandler and scheduledPinger is set here, and the other stays
	 * null. The null checks in the state listener and in communicationActivityOccurred rely on
	 * this.
	 */
	private void initConnectionTimeoutHandler(boolean enforceConnectionTimeout) {
		if(enforceConnectionTimeout) {
			// CONNECT_INACTIVITY_TIMEOUT is 1000 * 60 = 60,000 ms of silence before the handler
			// acts.
			this.connectionTimeoutHandler = new ConnectionTimeoutHandler(connectionStateMachine, CONNECT_INACTIVITY_TIMEOUT);
		} else {
			// PING_INTERVAL is 1000 * 15 = 15,000 ms. This instance is passed as the
			// ControllerToPing, so the subclass's ping() is what runs.
			scheduledPinger = new ScheduledPinger(PING_INTERVAL, this, connectionStateMachine);			
		}
	}
	
	@Override
	public final void setOnline(boolean newOnline) {
		// Only a change between false and true drives the state machine. Calling setOnline(true)
		// while already online does not call connect() again.
		boolean wasOnline = this.online;
		
		// The flag is updated before connect() or disconnect() is called, so isOnline() already
		// reports the requested value during those calls.
		this.online = newOnline;

		if(!wasOnline && newOnline) {
			this.connectionStateMachine.connect();
		} else if(wasOnline && !newOnline) {
			this.connectionStateMachine.disconnect();			
		}
	}

	@Override
	public boolean isOnline() {
		return online;
	}
	
	@Override
	public ConnectionStateValue getConnectionState() {
		// Throws IllegalArgumentException if the state machine reports a state with no
		// ConnectionStateValue mapping.
		return ConnectionStateValue.getDriverConnectionStateValue(this.connectionStateMachine.getCurrentState());
	}

	/**
	 * Sets the comm failure alarm. For example, this method is accessed
	 * when someone presses disarm and the comm fail alarms are being cleared.
	 * @param isSet - if true set the comm fail alarm, if false, clear it.
	 */
	public void setCommFailAlarm(boolean isSet) {
		if (isSet){
			LOG.warn("The " + controllerInterfaceName + " Network Adapter with ID = " + controllerId +  " is in comm failure.");
		} else {
			LOG.info("The " + controllerInterfaceName + " Network Adapter with ID = " + controllerId +  " is no longer in comm failure.");
		}
	}

	public final String getId(){
		return this.controllerId;
	}
	
	/**
	 * @return The interface name. E.g. Ethernet
	 */
	public final String getInterfaceName() {
		return controllerInterfaceName;
	}
	
	/**
	 * Only has an effect when the timeout is enforced. Otherwise the warning is logged once per
	 * instance and later calls do nothing.
	 */
	public void communicationActivityOccurred() {
		if(null != connectionTimeoutHandler) {
			connectionTimeoutHandler.ping();
		} else {
			if(!invalidConnActivityMessageLogged) {
				invalidConnActivityMessageLogged = true;	// keeps the following message from printing on every call.
				LOG.warn("Attempting give notification that the connection is still established, but enforce connection timeout was not configured for this Network Controller.");
			}
		}
	}

	/**
	 * Implementation that handles the transitional states that a ConnectionStateChangedListener implementation has to deal with.
	 *
	 */
	private class InactivityTimeoutConnectionStateChangedListener implements ConnectionStateChangedListener {
		@Override
		public final void connectionStateChanged(ConnectionStateType newState) {
			LOG.debug("Received " + newState + " state in InactivityTimeoutConnectionStateChangedListener.");
			
			// CONNECTED starts whichever mechanism was configured, DISCONNECTED and COMM_FAIL stop
			// it, and CONNECTING leaves it as it is.
			switch(newState){
			
			case CONNECTED:

				if (null != connectionTimeoutHandler) {
					connectionTimeoutHandler.start();
					connectionTimeoutHandler.ping();	// The first one is free!
				}

				// The ping will be redirected to this instance's ping(), which will
				// be delegated to whoever implements that method.
				if (null != scheduledPinger) {
					// ScheduledPinger.start() throws IllegalStateException if it is already
					// running. Two CONNECTED notifications therefore need a DISCONNECTED or
					// COMM_FAIL between them.
					scheduledPinger.start();
				}
				
				break;
				
			case DISCONNECTED:
			case COMM_FAIL:

				if (null != connectionTimeoutHandler) {
					// Both stop paths are reached from either state, so stopping must be harmless
					// when nothing is running.
					connectionTimeoutHandler.stop();
				}

				if (null != scheduledPinger) {
					scheduledPinger.stop();
				}
			
				break;
			case CONNECTING:
				break;
			default:
				LOG.warn("Unexpected ConnectionStateType received in InactivityTimeoutConnectionStateChangedListener. This should never happen.");
			}
		}
	}
	
	/**
	 * Provided so derived classes can be notified of connection state changes without implementing the ConnectionStateChangedListener themselves.
	 * @param newState The new state.
	 */
	public void connectionStateChanged(ConnectionStateValue newState) {
		
	}
	
	@Override
	public final void connectionStateChanged(ConnectionStateType newState) {
		// Final, so subclasses override the ConnectionStateValue overload instead. That keeps
		// ConnectionStateType out of their signatures.
		connectionStateChanged(ConnectionStateValue.getDriverConnectionStateValue(newState));
	}
	
	/**
	 * Sets the value that the Connection Manager uses between disconnect and connecting, implementers should call
	 * as part of their constructor. 
	 * @param connectionRetryMillis The time in milliseconds to wait between connection attempts.
	 */
	public final void setConnectionRetryMillis(long connectionRetryMillis) {
		// Passed straight to the state machine. It should be set before the first setOnline(true).
		this.connectionStateMachine.setConnectionRetryMillis(connectionRetryMillis);
	}
}
