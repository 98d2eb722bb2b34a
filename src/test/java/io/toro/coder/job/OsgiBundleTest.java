/*
 * Boots an OSGi framework with a fresh storage directory and installs the jars that hold the
 * listed API classes, plus this project's compiled classes as a bundle. A proxy
 * JobExceptionHandler is registered as a service, and a failing simple job is run through the
 * bundle's CoderJobRunner by reflection. The test checks that the handler receives the job and the
 * exception exactly once while it is registered, and receives nothing after it is unregistered.
 */
package io.toro.coder.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.felix.scr.info.ScrInfo;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.function.Predicate;
import org.osgi.util.promise.Promise;

/**
 * Runs failing jobs inside Equinox with Felix SCR and this project's bundle, built in target/classes.
 */
class OsgiBundleTest {

	@Test
	void failuresReachTheRegisteredHandlers(@TempDir Path storage) throws Exception {
		// The first FrameworkFactory found on the classpath is used; the temporary storage keeps
		// each run from reusing installed state.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();

		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();

			for (Class<?> type : List.of(Predicate.class, Promise.class, ComponentContext.class, ScrInfo.class,
					IProgressMonitor.class, Job.class)) {
				// Each class's code source location is the jar that holds it, so this installs
				// that jar as a bundle.
				bundles.add(context.installBundle(type.getProtectionDomain().getCodeSource().getLocation().toString()));
			}
			// The reference: prefix makes Equinox use the class folder in place instead of copying
			// it.
			Bundle coderJob = context.installBundle("reference:" + Path.of("target/classes").toUri());
			bundles.add(coderJob);

			// Every bundle is installed before any is started, so each can resolve against the
			// others.
			for (Bundle bundle : bundles) {
				bundle.start();
			}

			List<Object[]> received = new CopyOnWriteArrayList<>();
			// Loaded through the bundle, because the test's own copy of the interface is a
			// different class.
			Class<?> handlerType = coderJob.loadClass(JobExceptionHandler.class.getName());
			Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[] { handlerType },
					(proxy, method, args) -> switch (method.getName()) {
						case "handleJobException" -> received.add(args);
						case "equals" -> proxy == args[0];
						// Identity-based equals and hashCode let the framework compare and hash
						// the service; any other Object method gets a plain string.
						case "hashCode" -> System.identityHashCode(proxy);
						default -> "handler";
					});
			// registered through the bundle's own context: outside, JobExceptionHandler is another class
			ServiceRegistration<?> registration = coderJob.getBundleContext().registerService(handlerType.getName(), handler, null);

			Class<?> runnerType = coderJob.loadClass(CoderJobRunner.class.getName());
			// The parameter types must also come from the bundle, or getMethod would not match the
			// signature.
			Method runJob = runnerType.getMethod("runJob", coderJob.loadClass(IProgressMonitor.class.getName()),
					coderJob.loadClass(CoderJob.class.getName()));
			Method createSimpleJob = coderJob.loadClass(AbstractCoderJob.class.getName())
					.getMethod("createSimpleJob", Consumer.class);
			Object runner = runnerType.getMethod("getInstance").invoke(null);
			Object monitor = coderJob.loadClass(NullProgressMonitor.class.getName()).getConstructor().newInstance();
			IllegalStateException failure = new IllegalStateException("broken");
			Consumer<Object> failing = m -> {
				throw failure;
			};

			Object job = createSimpleJob.invoke(null, failing);
			runJob.invoke(runner, monitor, job);
			assertEquals(1, received.size());
			// The handler got the job object and the same exception that the lambda threw.
			assertArrayEquals(new Object[] { job, failure }, received.get(0));

			registration.unregister();
			runJob.invoke(runner, monitor, createSimpleJob.invoke(null, failing));
			// With the service gone, the second failure reaches no handler, so the count stays at
			// one.
			assertEquals(1, received.size());
		} finally {
			framework.stop();
			// Zero waits with no time limit until the framework has fully stopped.
			framework.waitForStop(0);
		}
	}
}
