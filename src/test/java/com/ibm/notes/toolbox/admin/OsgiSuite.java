/*
 * Starts an Equinox framework from the test class path, waits until the client signals it is
 * ready, and then loads every test class through the plug-in's bundle. Each class is wrapped in
 * its own JUnit 4 runner. The suite's children are those runners, run one after another.
 */
package com.ibm.notes.toolbox.admin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Runner;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.ParentRunner;
import org.junit.runners.model.InitializationError;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import standin.Launcher;

/**
 * Runs the test classes of this folder inside the stand-in client, as the client starts it: an
 * Equinox framework with the real workbench, this plug-in's bundle and, attached to it, the tests
 * as a fragment, so that they see the plug-in's classes as the framework loads them. JUnit is shared
 * with the runner outside through the system bundle.
 */
public class OsgiSuite extends ParentRunner<Runner> {

	private final List<Runner> children = new ArrayList<Runner>();

	public OsgiSuite(Class<?> suite) throws Exception {
		super(suite);
		// A new temporary home directory for every run.
		File home = Files.createTempDirectory("toolbox-client").toFile();
		List<File> bundles = new ArrayList<File>();
		// The class path Surefire reports is preferred, with the JVM class path as fallback. Each
		// entry is handed to the launcher as a bundle.
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			bundles.add(new File(entry));
		}
		Map<String, String> props = Launcher.configure(home, bundles);
		// JUnit and Hamcrest packages are exported by the system bundle, so the test classes in
		// the framework use the same JUnit classes as the runner outside it.
		props.put("org.osgi.framework.system.packages.extra", "org.junit,org.junit.runner,org.junit.runners,org.junit.runners.model,org.hamcrest");
		// Keeps the framework alive after the application returns.
		props.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[] { "serve" }, null);
		// EclipseStarter.run blocks while the application runs, so it gets its own thread, leaving
		// the constructor free to wait for readiness.
		Thread client = new Thread(() -> {
			try {
				EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "client");
		client.start();
		Bundle stubs = bundle(context, "com.ibm.rcp.toolbox.admin");
		// The latch is read by reflection through the bundle's class loader, because its class
		// lives inside the framework.
		CountDownLatch ready = (CountDownLatch) stubs.loadClass("standin.Client").getField("READY").get(null);
		// Gives up after 120 seconds with an InitializationError.
		if (!ready.await(120, TimeUnit.SECONDS)) {
			throw new InitializationError("the client did not start");
		}
		Bundle plugin = bundle(context, "com.ibm.notes.toolbox.admin");
		File tests = new File(suite.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (Stream<java.nio.file.Path> files = Files.walk(tests.toPath())) {
			for (String name : files.map(path -> tests.toPath().relativize(path).toString())
					.filter(name -> name.endsWith("Test.class") && !name.contains("$"))
					.sorted().collect(Collectors.toList())) {
				// A relative path such as jobs/CatalogReadJobsTest.class becomes
				// com.ibm.notes.toolbox.admin.jobs.CatalogReadJobsTest... relative to the test
				// root, and it is loaded through the plug-in bundle.
				children.add(new BlockJUnit4ClassRunner(plugin.loadClass(name.replace(".class", "").replace(File.separatorChar, '.'))));
			}
		}
	}

	/**
	 * Linear search by symbolic name. A missing bundle ends the setup with IllegalStateException.
	 */
	private static Bundle bundle(BundleContext context, String name) {
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getSymbolicName().equals(name)) {
				return bundle;
			}
		}
		throw new IllegalStateException("no bundle " + name);
	}

	protected List<Runner> getChildren() {
		return children;
	}

	protected org.junit.runner.Description describeChild(Runner child) {
		return child.getDescription();
	}

	protected void runChild(Runner child, org.junit.runner.notification.RunNotifier notifier) {
		child.run(notifier);
	}
}
