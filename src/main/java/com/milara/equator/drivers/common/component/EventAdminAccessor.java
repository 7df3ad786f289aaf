/*
 * Keeps one shared EventAdmin reference in a lazily created singleton; getEventAdmin returns null
 * until setEventAdmin stores a value.
 */
package com.milara.equator.drivers.common.component;

import org.osgi.service.event.EventAdmin;

public final class EventAdminAccessor {

	private static EventAdminAccessor instance;
	private EventAdmin eventAdmin;

	private EventAdminAccessor() {

	}

	public static EventAdminAccessor getInstance() {
		// Locking on the class lets concurrent first calls create only one instance.
		synchronized (EventAdminAccessor.class) {
			if (null == instance) {
				instance = new EventAdminAccessor();
			}

			return instance;
		}
	}

	public EventAdmin getEventAdmin() {
		return eventAdmin;
	}

	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}
}
