package com.milara.equator.drivers.example;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Does the host's part: runs the line device driver in an embedded Felix framework with Felix EventAdmin.
 * Arguments: the device's host and port (default localhost 4000).
 */
public final class ExampleMain {

	private ExampleMain() {

	}

	/**
	 * Runs the driver until Enter is pressed.
	 * @param args the device's host and port.
	 * @throws Exception when the framework cannot be run.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// EventAdmin and this class path share the event API that the framework exports from here.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.0");
		config.put(LineDriverActivator.HOST_PROPERTY, args.length > 0 ? args[0] : "localhost");
		config.put(LineDriverActivator.PORT_PROPERTY, args.length > 1 ? args[1] : "4000");

		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		String eventAdminJar = Class.forName("org.apache.felix.eventadmin.impl.Activator")
				.getProtectionDomain().getCodeSource().getLocation().toString();
		context.installBundle(eventAdminJar).start();

		EventHandler printer = event -> {
			StringBuilder line = new StringBuilder("Event " + event.getTopic() + ":");
			for (String name : event.getPropertyNames()) {
				line.append(' ').append(name).append('=').append(event.getProperty(name));
			}
			System.out.println(line);
		};
		context.registerService(EventHandler.class, printer, new Hashtable<String, Object>(
				Collections.singletonMap(EventConstants.EVENT_TOPIC, "network/controller/connection/state")));

		LineDriverActivator activator = new LineDriverActivator();
		activator.start(context);
		System.out.println("Press Enter to stop.");
		System.in.read();

		activator.stop(context);
		// Lets EventAdmin deliver the last event, which it posts asynchronously.
		Thread.sleep(500);
		framework.stop();
		framework.waitForStop(5000);
		// The controllers' timer threads are never cancelled, and exec:java would wait for them.
		System.exit(0);
	}
}
