package com.zalrito.motionstudio;

import cc.alcina.framework.common.client.util.LooseContext;
import cc.alcina.framework.entity.util.ThreadlocalLooseContextProvider;

import com.zalrito.common.jvm.util.StringUtil;
import com.zalrito.common.util.CrossAppProvider;
import com.zalrito.common.util.Log;
import com.zalrito.motionstudio.device.proxy.ApdmHardwareProxy;
import com.zalrito.motionstudio.menus.ConfigurationStatusContribution;
import com.zalrito.motionstudio.models.CheckBeforeClosing;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.properties.UserOptionsPropertyManager;
import com.zalrito.motionstudio.sourceprovider.ApplicationState;
import com.zalrito.motionstudio.sourceprovider.HardwareState;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.ServerUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.http.jetty.JettyConfigurator;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.services.ISourceProviderService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    /**
     * This enum is used to denote which branch this code is built from. It is
     * not used to change functionality.
     */
    public enum ProductBranch {
        /**
         * ALPHA is only used for development purposes.
         */
        ALPHA,
        /**
         * BETA is used for betas of a software release
         */
        BETA,
        /**
         * RELEASE is used for a full software release.
         */
        RELEASE,
        /**
         * OTHER is to be used for custom branches, such as the beta branch for
         * patch releases.
         */
        OTHER
    }

    // The plug-in ID
    public static final String PLUGIN_ID = "com.zalrito.motionstudio";

    // The shared instance
    private static Activator plugin;

    /**
     * This variable points to the plugin folder inside the install folder. It
     * is not initialized until the first time the
     * 
     * @see {@link Activator#getPluginFolder()} method is called.
     */
    private static File pluginFolder;

    /**
     * Debug flag for simulating the presence of an AccessPoint. Returned by
     * {@link Activator#getDebug()}.
     */
    private static boolean simulateAccessPoint = false;

    /*
     * True when the mobility lab plugin has been loaded.
     */
    private static boolean mobilityLabLoaded = false;

    /*
     * True when the NexGen lab plugin has been loaded;
     */
    private static boolean nexgenIsLoaded = false;

    // The last file that was recorded to.
    private static File lastRecordedFile;

    private static String installDirectory;
    private static final String defaultProjectName = "MyProject";

    private static String defaultWorkspaceDirectory;

    private static BundleContext bundleContext;

    private static Bundle motionStudioBundle;

    private static boolean updateAvailable = false;

    // This is the port that the embedded Jetty server is configured to launch
    // on.
    private static Integer jettyPort;

    /**
     * The name of the product, also used to build the filename safe product
     * name of the registered {@link CrossAppProvider}.
     */
    private static String productName = "Motion Studio";

    public static String APPLICATION_NAME = "MOTION_STUDIO";
    private static ProductBranch productBranch;
    private static String productVersion;

    /**
     * This list is populated by arbitrary implementers of the
     * {@link CheckBeforeClosing} implementation and is consulted by
     * {@link Activator#checkBeforeClosing()} before the application closes.
     */
    private static ArrayList<CheckBeforeClosing> checkTheseBeforeClosing = new ArrayList<CheckBeforeClosing>();

    /**
     * This may be set via a call to
     * {@link Activator#setCustomUpdateURL(String customURL)}, for example from
     * the {@code Application} class.
     */
    private static String customUpdateURL;

    /**
     * Duplicates, as judged by equals, are ignored, so each listener is consulted only once by
     * checkBeforeClosing.
     */
    public static void addCheckBeforeClosingListener(CheckBeforeClosing listener) {
        if (!checkTheseBeforeClosing.contains(listener)) {
            checkTheseBeforeClosing.add(listener);
        }
    }

    /**
     * Asks every registered {@link CheckBeforeClosing} whether the application
     * may close.
     * 
     * @return {@code false} as soon as one of them refuses, {@code true}
     *         otherwise.
     */
    protected static boolean checkBeforeClosing() {
        // Listeners are asked in registration order. The first refusal stops the loop and later
        // listeners are not asked. An empty list allows closing.
        final Iterator<CheckBeforeClosing> listenerIt = checkTheseBeforeClosing.iterator();

        while (listenerIt.hasNext()) {
            if (!listenerIt.next().checkBeforeClose()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A utility static method to retrieve the current state of the application.
     * 
     * @return The current state of the application as provided by
     *         {@link ApplicationState#getCurrentState()}.
     */
    public static String getApplicationState() {
        // Get a source provider service.
        final ISourceProviderService sourceProviderService = PlatformUI.getWorkbench().getService(
                ISourceProviderService.class);
        // Ask the service for the source provider you're interested in.
        final ApplicationState applicationStateService = (ApplicationState) sourceProviderService
                .getSourceProvider("com.zalrito.motionstudio.sourceprovider.applicationState");
        // The state is read from the provider's state map, under the same key as the provider ID.
        return (String) applicationStateService.getCurrentState()
                .get("com.zalrito.motionstudio.sourceprovider.applicationState");
    }

    public static BundleContext getBundleContext() {
        return bundleContext;
    }

    public static boolean getCoolbarVisible() {
        // Casts to the internal WorkbenchWindow class to reach the coolbar visibility, which
        // depends on there being an active workbench window.
        WorkbenchWindow wb = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return wb.getCoolBarVisible();
    }

    /**
     * 
     * @return The path to the custom update site, or {@code null} if none has
     *         been set.
     */
    public static String getCustomUpdateURL() {
        return customUpdateURL;
    }

    /**
     * 
     * @see {@link Activator#simulateAccessPoint}
     * @return The debug variable.
     */
    public static boolean getDebug() {
        return simulateAccessPoint;
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        // Null before start() and again after stop().
        return plugin;
    }

    public static String getDefaultWorkspaceDirectory() {
        return defaultWorkspaceDirectory;
    }

    /**
     * A utility static method to retrieve the current state of the hardware.
     * 
     * @return The current state of the hardware.
     */
    public static String getHardwareState() {
        // Get a source provider service.
        final ISourceProviderService sourceProviderService = PlatformUI.getWorkbench().getService(
                ISourceProviderService.class);
        // Ask the service for the source provider you're interested in.
        final HardwareState hardwareStateService = (HardwareState) sourceProviderService
                .getSourceProvider("com.zalrito.motionstudio.sourceprovider.hardwareState");
        return (String) hardwareStateService.getCurrentState()
                .get("com.zalrito.motionstudio.sourceprovider.hardwareState");
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path
     *
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    /*
     * Returns the top level installation folder of this plugin during runtime.
     */
    public static String getInstallDirectory() {
        return installDirectory;
    }

    /**
     * The class variable {@link #jettyPort} is set in
     * {@link Activator#startJettyServer()}.
     * 
     * @return The value from within the {@link Activator#jettyPort} variable.
     */
    public static int getJettyPort() {
        return jettyPort;
    }

    public static File getLastRecordedFile() {
        return lastRecordedFile;
    }

    public static File getPluginFolder() {
        // Resolved lazily and cached after the first call. This needs start() to have set
        // motionStudioBundle first.
        if (pluginFolder == null) {
            URL url = motionStudioBundle.getEntry("/");
            try {
                // FileLocator.resolve turns the bundle-relative URL into a file URL, so getPath
                // below yields a file system path.
                url = FileLocator.resolve(url);
            } catch (IOException e) {
                LoggingUtil.logEntry(IStatus.ERROR, PLUGIN_ID, "", e);
            }
            pluginFolder = new File(url.getPath());
        }
        return pluginFolder;
    }

    /**
     * This is only relevant after a call to
     * {@link Activator#setProductBranch(ProductBranch)}.
     * 
     * @return The currently set product branch.
     */
    public static ProductBranch getProductBranch() {
        return productBranch;
    }

    public static String getProductName() {
        return productName;
    }

    /**
     * Set in {@link Activator#start(BundleContext)} from the version of this
     * bundle.
     * 
     * @return The {@code String} representation of the version of this Bundle.
     */
    public static String getProductVersion() {
        return productVersion;
    }

    public static String getProjectName() {
        return defaultProjectName;
    }

    /**
     * Retrieves the host of the update repository known to p2.
     * 
     * @return The currently in use update host.
     */
    public static String getUpdateHost() {
        ProvisioningUI pUI = ProvisioningUI.getDefaultUI();
        List<URI> updateUrls = Arrays.asList(pUI.getRepositoryTracker().getKnownRepositories(pUI.getSession()));
        // An empty repository list gives "". With several repositories, an error is logged and the
        // first host is used.
        if (updateUrls.isEmpty()) {
            Log.getInstance().logWarning("No update URI found for this product. Likely running in a debugger.");
            return "";
        } else if (updateUrls.size() == 1) {
            return updateUrls.get(0).getHost();
        } else {
            // We don't know what to do here, this is bad
            Log.getInstance().logError("Multiple update URIs found for this product.");
            return updateUrls.get(0).getHost();
        }
    }

    /**
     * 
     * @return Whether or not the Mobility Lab plugin has been loaded.
     */
    public static boolean isMobilityLabLoaded() {
        return mobilityLabLoaded;
    }

    public static boolean isMotionStudioRunning() {

        String runningApplication = getApplicationState();
        // True only when the application state equals APPLICATION_NAME exactly.
        return runningApplication.equals(APPLICATION_NAME);
    }

    public static boolean isNexGenLoaded() {
        return nexgenIsLoaded;
    }

    /**
     * 
     * @return Whether or not an update of the Motion Studio application is
     *         available.
     */
    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public static void removeCheckBeforeClosingListener(CheckBeforeClosing listener) {
        if (checkTheseBeforeClosing.contains(listener)) {
            checkTheseBeforeClosing.remove(listener);
        }
    }

    /**
     * 
     * A utility static method to set the current state of the application for use in
     * toolbar button enablement
     * 
     * @param runningApplication The state of the application
     */
    public static void setApplicationState(final String runningApplication) {

        Display display = Display.getDefault();
        // syncExec blocks the caller until the runnable has run on the UI thread, so the new state
        // is visible as soon as this method returns.
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                // Get a source provider service.
                final ISourceProviderService sourceProviderService = PlatformUI.getWorkbench().getService(
                        ISourceProviderService.class);
                // Ask the service for the source provider you're interested in.
                final ApplicationState applicationStateService = (ApplicationState) sourceProviderService
                        .getSourceProvider("com.zalrito.motionstudio.sourceprovider.applicationState");
                applicationStateService.setApplicationState(runningApplication);
            }
        });

    }

    public static void setConfigurationInactive() {
        // The inactive flag is saved before the UI refresh, so it is persisted even when the
        // Motion Studio perspective is not showing.
        PropertyManager.getInstance().setPropertyValue("configuration_active", String.valueOf(false));
        PropertyManager.getInstance().saveProperties();

        // The status contribution is only refreshed while the Motion Studio perspective is active.
        if (WorkspaceUtil.isMotionStudioPerspective()) {
            Display.getDefault().syncExec(new Runnable() {

                @Override
                public void run() {
                    ConfigurationStatusContribution.setConfigurationMode();
                }
            });
        }
    }

    /**
     * Setter method for the {@link Activator#customUpdateURL} property. A
     * trailing slash is removed.
     * 
     * @param customURL The {@code String} specification of the URL from which
     *            to install/update the application.
     */
    public static void setCustomUpdateURL(String customURL) {
        customUpdateURL = customURL;
        if (customURL.endsWith("/")) {
            customUpdateURL = customURL.substring(0, customURL.length() - 1);
        }
    }

    /**
     * A utility static method to set the current state of the hardware.
     * 
     * @param hardwareState The state of the hardware
     */
    public static void setHardwareState(final String hardwareState) {

        // The property is only set here, not saved; it is written out by saveProperties, for
        // example in stop.
        PropertyManager.getInstance().setPropertyValue("hardware_state", hardwareState);

        /*
         * Update the source provider on the UI thread.
         */
        Display display = Display.getDefault();
        // As in setApplicationState, the caller blocks until the source provider has been updated
        // on the UI thread.
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                // Get a source provider service.
                final ISourceProviderService sourceProviderService = PlatformUI.getWorkbench().getService(
                        ISourceProviderService.class);

                // Ask the service for the source provider you're interested in.
                final HardwareState hardwareStateService = (HardwareState) sourceProviderService
                        .getSourceProvider("com.zalrito.motionstudio.sourceprovider.hardwareState");

                hardwareStateService.setHardwareState(hardwareState);
            }
        });

    }

    /**
     * Every time this method is called, the installation directory is set. If
     * it is called, then the default workspace location gets set to what the
     * install directory's value is at the corresponding time.
     * 
     * @param installDirectory The directory where the software is being run.
     */
    public static void setInstallDirectory(String installDirectory) {
        Activator.installDirectory = installDirectory;
        // The two strings are joined with no separator, so installDirectory must already end with
        // one: "/opt/ms/" gives "/opt/ms/workspace".
        defaultWorkspaceDirectory = installDirectory + "workspace";
    }

    public static void setLastRecordedFile(File file) {
        lastRecordedFile = file;
    }

    /**
     * Setter method for the {@link Activator#productBranch} property.
     * 
     * @see {@link ProductBranch} enum type definition.
     * @param newBranch The new product branch to set.
     */
    public static void setProductBranch(final ProductBranch newBranch) {
        productBranch = newBranch;
    }

    /**
     * Setter method for the {@link Activator#productName} property.
     * 
     * @param newPN The {@code String} value of the product name to set.
     */
    public static void setProductName(final String newPN) {
        productName = newPN;
    }

    /**
     * Setter method for the {@link Activator#productVersion} property.
     * 
     * @param newProductVer The product version to set.
     */
    public static void setProductVersion(String newProductVer) {
        productVersion = newProductVer;
    }

    public static void setUpdateAvailable(final boolean update) {
        updateAvailable = update;
    }

    public static void showCoolbar(boolean selection) {

        // Same internal cast as getCoolbarVisible; it needs an active workbench window.
        WorkbenchWindow wb = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        wb.setCoolBarVisible(selection);
    }

    /**
     * Starts the embedded Jetty web server on an available local port.
     * 
     * @return Whether or not the web server was successfully started.
     */
    public static boolean startJettyServer() {
        // Start org.eclipse.equinox.http.registry plugin which provides the extension point for Equinox HTTP services
        Bundle bundle = Platform.getBundle("org.eclipse.equinox.http.registry");
        // The bundle is only started when it is resolved but not yet active. START_TRANSIENT
        // leaves its persistent autostart setting unchanged, so this start applies to the current
        // session only.
        if (bundle.getState() == Bundle.RESOLVED) {
            try {
                bundle.start(Bundle.START_TRANSIENT);
            } catch (BundleException e) {
                LoggingUtil.logError("Error encountered starting org.eclipse.equinox.http.registry bundle.", e);
            }
        }

        // A null port means no free port was found; the server is not configured and false is
        // returned.
        jettyPort = ServerUtil.findAvailableServerPort();

        if (jettyPort == null) {
            LoggingUtil.logError("Could not find open port to launch Jetty server.");
            return false;
        } else {
            // The Jetty settings are passed as a Dictionary keyed by setting name.
            final Dictionary<String, Comparable> settings = new Hashtable();
            settings.put("http.enabled", Boolean.TRUE);
            settings.put("http.host", "127.0.0.1");
            settings.put("http.port", jettyPort);
            settings.put("https.enabled", Boolean.FALSE);
            settings.put("context.path", "/");
            settings.put("context.sessioninactiveinterval", 0);
            try {
                JettyConfigurator.startServer("com.zalrito.motionstudio.jetty", settings);
            } catch (final Exception configStartEx) {
                LoggingUtil.logError("Error encountered starting Jetty Web Server on port " + jettyPort, configStartEx);
                return false;
            }
        }
        return true;
    }

    /**
     * The constructor
     */
    public Activator() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // The provider is registered before Jetty starts. getUrlBase reads jettyPort on every
        // call, so it only holds a real port once startJettyServer has assigned one; before that
        // the port is formatted as "null".
        CrossAppProvider.registerInstance(new CrossAppProvider() {
            public String getProductName() {
                // Built from the current product name on every call, so a later setProductName is
                // reflected here.
                return StringUtil.makeStringFilenameSafe(Activator.getProductName());
            }

            public String getUrlBase() {
                return String.format("http://127.0.0.1:%s", jettyPort);
            }
        });
        plugin = this;
        bundleContext = context;
        motionStudioBundle = Platform.getBundle(PLUGIN_ID);
        Bundle tkmm = Platform.getBundle("com.nexgen.tkmotionmanager");
        Bundle mobility = Platform.getBundle("com.zalrito.mobilitylab");

        // The NexGen bundle is checked first, so when both it and Mobility Lab are installed only
        // nexgenIsLoaded is set and mobilityLabLoaded stays false, which means Jetty is still
        // started below.
        if (tkmm != null) {
            nexgenIsLoaded = true;
        } else if (mobility != null) {
            mobilityLabLoaded = true;
        }

        // Jetty, the product version and the loose context are only set up when Mobility Lab is
        // absent. With Mobility Lab present, productVersion keeps whatever setProductVersion last
        // stored, and getJettyPort has no port to return.
        if (!mobilityLabLoaded) {
            boolean jettyServerStarted = startJettyServer();
            if (!jettyServerStarted) {
                // stop runs before the exception is thrown, so the hardware proxy is shut down,
                // the properties are saved and the shared instance is cleared even though startup
                // fails.
                this.stop(bundleContext);
                throw new Exception("Could not start Jetty web server. Closing application.");
            }
            // Set the product version from the version of this bundle.
            setProductVersion(motionStudioBundle.getVersion().toString());

            // register thread local loose context
            LooseContext.register(ThreadlocalLooseContextProvider.ttmInstance());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // The order here is: clear the shared instance, shut the hardware down, save the three
        // property stores, and let the superclass stop last.
        plugin = null;
        ApdmHardwareProxy.shutdown();

        // Save the properties
        PropertyManager.getInstance().saveProperties();
        UserOptionsPropertyManager.getInstance().saveProperties();
        ApplicationPropertyManager.getInstance().saveProperties();
        super.stop(context);
    }

    /**
     * Set by Application when the workspace chosen at startup differs from the previous one.
     */
    private static boolean workspaceChanged = false;

    public static boolean isWorkspaceChanged() {
        return workspaceChanged;
    }

    public static void setWorkspaceChanged(boolean condition) {
        workspaceChanged = condition;
    }

}
