package com.zalrito.motionstudio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * A minimal Equinox platform (runtime and resources) in the test JVM, for code that reads the workspace or
 * the instance location. The bundles' classes are the ones on the test class path (boot delegation), so
 * FrameworkUtil finds a class's bundle by its jar through this class, named in META-INF/services.
 */
public class InProcessPlatform implements FrameworkUtilHelper {

	/** One class per bundle of the platform, in start order. */
	private static final String[] BUNDLE_CLASSES = { "org.eclipse.core.runtime.IProgressMonitor",
			"org.osgi.util.function.Function", "org.osgi.util.promise.Promise",
			"org.osgi.service.component.ComponentContext", "org.apache.felix.scr.impl.Activator",
			"org.eclipse.core.runtime.IExtensionRegistry", "org.osgi.service.prefs.Preferences",
			"org.eclipse.core.runtime.preferences.IEclipsePreferences", "org.eclipse.core.runtime.jobs.Job",
			"org.eclipse.core.runtime.content.IContentTypeManager", "org.eclipse.equinox.app.IApplication",
			"org.eclipse.core.runtime.Platform", "org.eclipse.core.filesystem.EFS",
			"org.eclipse.core.expressions.Expression", "org.eclipse.core.resources.ResourcesPlugin" };

	private static volatile BundleContext context;
	private static File folder;

	@Override
	public Optional<Bundle> getBundle(Class<?> type) {
		BundleContext running = context;
		if (running == null || type.getProtectionDomain().getCodeSource() == null) {
			return Optional.empty();
		}
		String jar = "/" + new File(type.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
		return Arrays.stream(running.getBundles()).filter(b -> b.getLocation().endsWith(jar)).findFirst();
	}

	/**
	 * Starts the platform and gives its workspace folder. Every start in this JVM has its areas in the same
	 * folder, since the runtime keeps the workspace location it found first.
	 */
	public static File start() throws Exception {
		if (folder == null) {
			folder = Files.createTempDirectory(Paths.get("target"), "platform").toFile();
		}
		List<String> jars = new ArrayList<>();
		for (String className : BUNDLE_CLASSES) {
			jars.add("reference:" + Class.forName(className).getProtectionDomain().getCodeSource().getLocation());
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.install.area", folder.toURI().toString());
		properties.put("osgi.configuration.area", new File(folder, "configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(folder, "workspace").toURI().toString());
		properties.put("osgi.bundles", String.join(",", jars));
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("osgi.parentClassloader", "app");
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(properties);
		context = EclipseStarter.startup(new String[0], null);
		// Classes loaded outside the bundles never trigger lazy activation: start each one.
		for (String jar : jars) {
			String name = jar.substring(jar.lastIndexOf('/'));
			for (Bundle bundle : context.getBundles()) {
				if (bundle.getLocation().endsWith(name)) {
					bundle.start();
				}
			}
		}
		return new File(folder, "workspace");
	}

	public static void stop() throws Exception {
		EclipseStarter.shutdown();
		context = null;
	}
}
