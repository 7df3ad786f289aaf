package com.milara.equator.core.devices;

import java.util.Collection;
import java.util.Dictionary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Encapsulates some common methods for network-based controller driver bundles.
 * Implementations should use registerAdminService() and unregisterAdminService() methods in the start() and stop() methods, respectively, 
 * in their bundle Activator implementation.
 */
public abstract class DriverActivator implements BundleActivator {

	private static final Log LOG = LogFactory.getLog(DriverActivator.class);
	
	/**
	 * Kept so unregisterAdminService can reach the same controllers that were registered.
	 */
	private NetworkControllerAdminService admin;
	private ServiceRegistration sbServiceReg;
	
	/**
	 * Registers the admin service.
	 * @param bundleContext the bundle's bundle context.
	 * @param adminService the admin service to register.
	 */
	protected void registerAdminService(BundleContext bundleContext, NetworkControllerAdminService adminService) {
		
		// Null properties registers the service with no extra service properties.
		registerAdminService(bundleContext, adminService, null);
	}

	/**
	 * Registers the admin service.
	 * @param bundleContext the bundle's bundle context.
	 * @param adminService the admin service to register.
	 * @param properties any properties to be included in publishing the service to the registry.
	 */
	protected void registerAdminService(BundleContext bundleContext, NetworkControllerAdminService adminService, Dictionary<String, ?> properties ) {
		
		LOG.debug("Registering " + adminService.getAdminServiceName());

		// Save the adminService for later use in unregistering.
		admin = adminService;
		
		// Any associated properties are used as the service properties when publishing it to the OSGi service registry.
		sbServiceReg = bundleContext.registerService(adminService.getAdminServiceName(), adminService, properties);
	}
	
	/**
	 * Unregisters the admin service.
	 * @param bundleContext the bundle's bundle context.
	 */
	protected void unregisterAdminService(BundleContext bundleContext){
		
		// Unregistered first, so the service can no longer be obtained while its controllers are
		// being taken offline.
		if(null != sbServiceReg){
			sbServiceReg.unregister();
			sbServiceReg = null;
		}
		
		// Takes every controller of the admin service offline.
		if(null != admin){
			
			LOG.debug("Unregistering " + admin.getAdminServiceName());
			
			// Controllers are only taken offline and stay in the admin service. A second call
			// repeats setOnline(false), which AbstractNetworkController ignores when already
			// offline.
			Collection<? extends NetworkController> controllers = admin.getControllers();
			
			if(null  != controllers){

				for(NetworkController controller : controllers){
					controller.setOnline(false);
				}
				
			}
		}
		
	}
	
}
