package com.milara.equator.drivers.example;

import com.milara.equator.core.devices.AbstractNetworkControllerAdminService;
import com.milara.equator.core.devices.DriverActivator;
import com.milara.equator.drivers.common.component.EventAdminAccessor;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

/**
 * The line device driver bundle's activator. It reads the device's address from the framework
 * properties HOST_PROPERTY and PORT_PROPERTY.
 */
public class LineDriverActivator extends DriverActivator {

	/** The framework property naming the device's host. */
	public static final String HOST_PROPERTY = "linedevice.host";

	/** The framework property naming the device's port. */
	public static final String PORT_PROPERTY = "linedevice.port";

	/**
	 * The line device driver's admin service.
	 */
	public static class LineDeviceAdminService extends AbstractNetworkControllerAdminService {
		@Override
		public String getAdminServiceName() {
			return LineDeviceAdminService.class.getName();
		}
	}

	@Override
	public void start(BundleContext context) {
		ServiceReference<EventAdmin> eventAdminReference = context.getServiceReference(EventAdmin.class);
		if (null != eventAdminReference) {
			EventAdminAccessor.getInstance().setEventAdmin(context.getService(eventAdminReference));
		}

		LineDeviceAdminService adminService = new LineDeviceAdminService();
		LineDeviceController controller = new LineDeviceController("line-device-1",
				context.getProperty(HOST_PROPERTY), Integer.parseInt(context.getProperty(PORT_PROPERTY)));
		adminService.addController(controller);
		registerAdminService(context, adminService);
		System.out.println("Registered admin service " + adminService.getAdminServiceName());
		controller.setOnline(true);
	}

	@Override
	public void stop(BundleContext context) {
		unregisterAdminService(context);
	}
}
