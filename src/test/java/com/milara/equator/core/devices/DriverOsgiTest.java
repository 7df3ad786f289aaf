/*
 * These tests run one Felix framework for the whole class, with the EventAdmin bundle installed
 * from the test class path. Minimal subclasses stand in for a real driver: PlainController
 * connects at once and always succeeds, so setOnline(true) reaches CONNECTED without a device. The
 * tests check the admin service's controller bookkeeping, that the activator publishes and
 * withdraws the admin service, and the properties of the connection-state events posted through
 * EventAdminAccessor.
 */
package com.milara.equator.core.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milara.equator.drivers.common.component.EventAdminAccessor;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The admin service, the driver activator and the state events in an embedded Felix framework with Felix EventAdmin.
 */
public class DriverOsgiTest {

	private static Framework framework;

	static class PlainController extends AbstractNetworkController {
		PlainController(String controllerId) {
			super(controllerId, "TCP/IP");
		}

		@Override
		public boolean connect() {
			return true;
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean ping() {
			return true;
		}
	}

	static class PlainAdminService extends AbstractNetworkControllerAdminService {
		@Override
		public String getAdminServiceName() {
			return PlainAdminService.class.getName();
		}
	}

	static class PlainActivator extends DriverActivator {
		final PlainAdminService adminService = new PlainAdminService();

		@Override
		public void start(BundleContext context) {
			registerAdminService(context, adminService, new Hashtable<String, Object>(Collections.singletonMap("driver", "plain")));
		}

		@Override
		public void stop(BundleContext context) {
			unregisterAdminService(context);
		}
	}

	/**
	 * Storage goes to a fresh temporary directory and is cleaned on first init, so no bundle cache
	 * carries over between runs.
	 */
	@BeforeClass
	public static void startFramework() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The framework exports the event API from the test class path, so the EventAdmin bundle
		// and these tests use the same Event and EventHandler classes.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.0");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		// The bundle location is wherever the class path loaded EventAdmin's Activator class from,
		// read through its protection domain's code source.
		String eventAdminJar = Class.forName("org.apache.felix.eventadmin.impl.Activator")
				.getProtectionDomain().getCodeSource().getLocation().toString();
		framework.getBundleContext().installBundle(eventAdminJar).start();
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		// The accessor gets null before the framework stops, because the EventAdmin it holds
		// belongs to this framework.
		EventAdminAccessor.getInstance().setEventAdmin(null);
		framework.stop();
		framework.waitForStop(5000);
	}

	@Test
	public void adminServiceAddsGetsListsAndRemovesControllers() {
		PlainAdminService adminService = new PlainAdminService();
		PlainController first = new PlainController("a");
		adminService.addController(first);
		try {
			// A second controller with id "a" must be rejected with IllegalArgumentException, and
			// the first must still be registered.
			adminService.addController(new PlainController("a"));
			fail("a duplicate id was added");
		} catch (IllegalArgumentException expected) {
			assertSame(first, adminService.getController("a"));
		}
		adminService.addController(new PlainController("b"));
		assertEquals(2, adminService.getControllers().size());

		first.setOnline(true);
		// Removing an online controller is expected to take it offline and leave it DISCONNECTED.
		assertTrue(adminService.removeController("a"));
		assertFalse(first.isOnline());
		assertEquals(ConnectionStateValue.DISCONNECTED, first.getConnectionState());
		assertNull(adminService.getController("a"));
		// A second removal of the same id returns false.
		assertFalse(adminService.removeController("a"));

		adminService.addController(new PlainController("c"));
		// The loop removes controllers while iterating over getControllers(), and the test expects
		// this to work and leave none.
		for (NetworkController controller : adminService.getControllers()) {
			adminService.removeController(controller.getId());
		}
		assertTrue(adminService.getControllers().isEmpty());
	}

	@Test
	public void activatorPublishesTheAdminServiceAndWithdrawsIt() throws Exception {
		BundleContext context = framework.getBundleContext();
		PlainActivator activator = new PlainActivator();
		PlainController controller = new PlainController("c");
		activator.adminService.addController(controller);
		// The activator registers its admin service under the class name, with the extra property
		// driver=plain.
		activator.start(context);
		controller.setOnline(true);

		ServiceReference<?> reference = context.getServiceReference(PlainAdminService.class.getName());
		assertEquals("plain", reference.getProperty("driver"));
		// The framework must hand back the same admin service object that the activator
		// registered.
		assertSame(activator.adminService, context.getService(reference));

		activator.stop(context);
		assertNull(context.getServiceReference(PlainAdminService.class.getName()));
		// Stopping the activator is expected to take its controllers offline as well as unregister
		// the service.
		assertFalse(controller.isOnline());
		assertEquals(ConnectionStateValue.DISCONNECTED, controller.getConnectionState());
	}

	@Test
	public void stateChangesArePostedToEventAdmin() throws Exception {
		BundleContext context = framework.getBundleContext();
		final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		EventHandler handler = events::add;
		// Only events on the connection-state topic reach this handler, which queues them in
		// arrival order.
		context.registerService(EventHandler.class, handler,
				new Hashtable<String, Object>(Collections.singletonMap(EventConstants.EVENT_TOPIC, "network/controller/connection/state")));
		// The accessor posts through the framework's EventAdmin from here on.
		EventAdminAccessor.getInstance().setEventAdmin(context.getService(context.getServiceReference(EventAdmin.class)));

		// EventAdmin keeps the order of posted events per posting thread only, so the attempt waits for CONNECTING.
		final CountDownLatch connecting = new CountDownLatch(1);
		// Blocking connect() on the latch keeps CONNECTED from being posted before the test has
		// received CONNECTING.
		PlainController controller = new PlainController("d") {
			@Override
			public boolean connect() {
				try {
					return connecting.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return false;
				}
			}
		};
		controller.setOnline(true);
		for (ConnectionStateValue expected : Arrays.asList(ConnectionStateValue.CONNECTING, ConnectionStateValue.CONNECTED)) {
			Event event = events.poll(5, TimeUnit.SECONDS);
			// The first event releases the attempt. On the second pass the count is already zero,
			// so this has no effect.
			connecting.countDown();
			// Each event carries the state as a name and as an enum value, along with the
			// controller's id and class name.
			assertEquals(expected.name(), event.getProperty("connectionState"));
			assertEquals(expected, event.getProperty("connectionStateObject"));
			assertEquals("d", event.getProperty("controllerId"));
			assertEquals(controller.getClass().getName(), event.getProperty("controllerClassName"));
		}
		controller.setOnline(false);
		// Going offline must post DISCONNECTED.
		assertEquals("DISCONNECTED", events.poll(5, TimeUnit.SECONDS).getProperty("connectionState"));
	}
}
