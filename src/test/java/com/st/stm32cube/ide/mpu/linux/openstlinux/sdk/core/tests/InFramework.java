/*
 * Replaces JUnit's own call of each test method with a call made inside a running Equinox
 * framework. The first test starts the framework and builds a class loader over test-classes whose
 * parent is the plug-in bundle's loader. The static field keeps that loader for every later test
 * of the JVM. Each interception loads the test class through it by name, creates a fresh instance
 * with the no-argument constructor and invokes the parameterless method of the same name,
 * rethrowing what the test threw.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.tests;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Runs each test method inside Equinox, started once from the bundles of target/bundles as start.sh
 * starts the IDE, but without the IDE application. The test class is loaded again under the plug-in
 * bundle, so that its Eclipse and plug-in types are those of the running bundles.
 */
public class InFramework implements InvocationInterceptor {

	/**
	 * Resolved against the working directory, so the tests must run where target holds the bundles
	 * and test-classes.
	 */
	private static final Path TARGET = Paths.get("target").toAbsolutePath();
	private static final Map<String, String> START = Map.of("org.eclipse.equinox.common.jar", "@2:start",
			"org.apache.felix.scr.jar", "@2:start", "org.eclipse.core.runtime.jar", "@start",
			"com.st.stm32cube.ide.mcu.externaltools.jar", "@start");
	/**
	 * Null until the first test, then set once and never reset, so the framework started for it
	 * stays up for the rest of the run.
	 */
	private static ClassLoader loader;

	@Override
	public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> invocationContext,
			ExtensionContext extensionContext) throws Throwable {
		// An interceptor must call proceed or skip exactly once; skip keeps JUnit from also
		// running the method outside the framework.
		invocation.skip();
		Method method = invocationContext.getExecutable();
		// Unless the bundle's loader already holds the class, the URLClassLoader defines it from
		// test-classes, so its plug-in and Eclipse types resolve through the bundle.
		Class<?> testClass = Class.forName(method.getDeclaringClass().getName(), true, loader());
		Constructor<?> constructor = testClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		// Looked up without parameter types, so only parameterless test methods can run this way.
		Method test = testClass.getDeclaredMethod(method.getName());
		test.setAccessible(true);
		try {
			test.invoke(constructor.newInstance());
		} catch (InvocationTargetException e) {
			// Unwrapped so that a failed assertion reaches JUnit as itself; since org.opentest4j
			// comes from the runner's loader, JUnit reports it as a failure.
			throw e.getCause();
		}
	}

	private static synchronized ClassLoader loader() throws Exception {
		if (loader == null) {
			Path area = Files.createTempDirectory("equinox");
			String bundles;
			try (Stream<Path> files = Files.list(TARGET.resolve("bundles"))) {
				// Each entry becomes a "reference:" URI, installed in place, and all are joined
				// with commas. org.eclipse.osgi.jar is left out as it is the framework that
				// EclipseStarter runs. For example, org.apache.felix.scr.jar gives
				// "reference:file:/…/target/bundles/org.apache.felix.scr.jar@2:start".
				bundles = Stream.concat(files, Stream.of(TARGET.resolve("test-classes/embedded-sdk")))
						.filter(path -> !path.endsWith("org.eclipse.osgi.jar"))
						.map(path -> "reference:" + path.toUri() + START.getOrDefault(path.getFileName().toString(), ""))
						.collect(Collectors.joining(","));
			}
			// eclipse.ignoreApp makes startup return without running an application, and
			// osgi.noShutdown keeps the framework running afterwards.
			EclipseStarter.setInitialProperties(Map.of("osgi.bundles", bundles, "osgi.bundles.defaultStartLevel", "4",
					"osgi.configuration.area", area.resolve("configuration").toUri().toString(),
					"osgi.instance.area", area.resolve("workspace").toUri().toString(), "eclipse.ignoreApp", "true",
					"osgi.noShutdown", "true"));
			BundleContext context = EclipseStarter.startup(new String[] { "-openSTLinuxVersionsMap",
					TARGET.resolve("test-classes/versions-map.properties").toString() }, null);
			Bundle plugin = Stream.of(context.getBundles())
					.filter(bundle -> "com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core".equals(bundle.getSymbolicName()))
					.findFirst().orElseThrow();
			loader = new URLClassLoader(new URL[] { TARGET.resolve("test-classes").toUri().toURL() },
					plugin.adapt(BundleWiring.class).getClassLoader()) {
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException {
					// JUnit's own classes stay those of the test runner, so that failures are reported.
					if (name.startsWith("org.junit.") || name.startsWith("org.opentest4j.")) {
						return InFramework.class.getClassLoader().loadClass(name);
					}
					return super.findClass(name);
				}
			};
		}
		return loader;
	}
}
