package com.milara.equator.core.devices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the implementations of the registering/unregistering methods of NetworkAdminService that are common
 * to implementations.
 */
public abstract class AbstractNetworkControllerAdminService implements NetworkControllerAdminService{

	/**
	 * A zero-length array used only as a lock object for the controllers map.
	 */
	private final byte[] semaphore = new byte[0];
	
	private Map<String, NetworkController> controllers; 

	/**
	 * Constructor.
	 */
	public AbstractNetworkControllerAdminService(){
		controllers = new HashMap<String, NetworkController>();
	}
	
	@Override
	public NetworkController addController(NetworkController networkDriver) {
		
		synchronized(semaphore) {
			// A duplicate id throws, and the controller already registered under that id stays in
			// place.
			if(controllers.containsKey(networkDriver.getId())){
				throw new IllegalArgumentException(networkDriver.getClass().getSimpleName() + " already has a controller configured with the given id = " + networkDriver.getId());			
			}
			controllers.put(networkDriver.getId(), networkDriver);
		}
		
		return networkDriver;
	}

	@Override
	public boolean removeController(String uid) {
		boolean removed = false;
		NetworkController oldController = null;
		
		synchronized(semaphore) {
			
			// setOnline(false) runs while the lock is held, so the whole disconnect finishes
			// before another add, remove or lookup can proceed.
			oldController = controllers.remove(uid);

			if(null != oldController){
				// The controller is being completely wiped out, so let's set it offline.
				oldController.setOnline(false);
			}
			
			removed = null != oldController;
		}
		
		return removed;
	}

	@Override
	public Collection<? extends NetworkController> getControllers() {
		synchronized(semaphore) {
			// Returns a copy, so callers may iterate it while controllers are added or removed.
			return new ArrayList<NetworkController>(controllers.values());
		}		
	}

	@Override
	public NetworkController getController(String uid) {
		synchronized(semaphore) {
			return controllers.get(uid);
		}
	}
}
