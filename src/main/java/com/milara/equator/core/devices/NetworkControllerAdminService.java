package com.milara.equator.core.devices;

import java.util.Collection;

/**
 * Defines the administration of network controllers.
 */
public interface NetworkControllerAdminService {
	
	/**
	 * Adds a given controller to the service.
	 * @param networkDriver The controller to add, with a unique ID.
	 * @return The given controller, for convenience.
	 */
	NetworkController addController(NetworkController networkDriver);
	
	/**
	 * Removes the controller registered to the service admin that has been configured with the given id.
	 * @param uid The unique Id of the controller.
	 * @return True if the controller was removed.
	 */
	boolean removeController(String uid);
	
	/**
	 * @return All controllers configured for this service.
	 */
	Collection<? extends NetworkController> getControllers();
	
	/**
	 * @param uid The unique id of the controller desired.
	 * @return The controller associated with the given id, and null if not available.
	 */
	NetworkController getController(String uid);
	
	/**
	 * @return The name the service is registered under.
	 */
	String getAdminServiceName();
}
