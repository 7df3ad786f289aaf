/*
 * Receives each connection state change as a listener and republishes it as an OSGi event, posted
 * asynchronously through the EventAdmin that EventAdminAccessor supplies, with properties giving
 * the state name, the converted ConnectionStateValue, the controller id and the class name. When
 * no EventAdmin is available, the change is dropped and a warning is logged only once per helper.
 */
package com.milara.equator.core.devices;

import com.milara.equator.core.connectmgr.ConnectionStateChangedListener;
import com.milara.equator.core.connectmgr.ConnectionStateType;
import com.milara.equator.drivers.common.component.EventAdminAccessor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public final class ConnectionStateEventHelper implements ConnectionStateChangedListener {

	private static final Log LOG = LogFactory.getLog(ConnectionStateEventHelper.class);

	private String controllerId;
	private String networkControllerClassName;
	/**
	 * Set after the first missing-EventAdmin warning and never reset, so later misses stay silent.
	 */
	private boolean loggedWarning;
	
	/**
	 * Constructor.
	 * @param controllerId the controller's id.
	 * @param networkControllerClassName the controller class name.
	 */
	public ConnectionStateEventHelper(String controllerId, String networkControllerClassName) {
		this.controllerId = controllerId;
		this.networkControllerClassName = networkControllerClassName;
	}
	/**
	 * Sends out the connection status event.
	 * @param connectionStateType the state object associated with the new state.
	 */
	public void notifyConnectionStateChanged(ConnectionStateType connectionStateType) {
		// Looked up on every call, so an EventAdmin that appears later is used without recreating
		// this helper.
		EventAdmin eventAdmin = EventAdminAccessor.getInstance().getEventAdmin();

		if(null != eventAdmin) {
			LOG.debug("Notifying the EventAdmin of a connection state change for a Network controller. Controller class = " + networkControllerClassName + ", ID = " + controllerId + ", state = " + connectionStateType);

			Map<String, Object> eventProperties = new HashMap<String, Object>();

			eventProperties.put("connectionState", connectionStateType.name());
			// The conversion throws IllegalArgumentException for any state other than the four
			// known values, and then no event is posted.
			eventProperties.put("connectionStateObject", ConnectionStateValue.getDriverConnectionStateValue(connectionStateType));
			eventProperties.put("controllerId", this.controllerId);
			eventProperties.put("controllerClassName", this.networkControllerClassName);
			
			// Subscribers must use this exact topic to receive these events.
			Event connectionStateEvent = new Event("network/controller/connection/state", eventProperties);

			eventAdmin.postEvent(connectionStateEvent);
		} else if(!loggedWarning) {
			loggedWarning = true;
			LOG.warn("EventAdmin service is not available, so the connection state change not being sent. Controller class = " + networkControllerClassName + ", ID = " + controllerId);
		}
	}

	@Override
	public void connectionStateChanged(ConnectionStateType newState) {
		notifyConnectionStateChanged(newState);
	}
	
}
