/*
 * Configures the main workbench window through the Eclipse advisor callbacks, which the workbench
 * calls in the order preWindowOpen, postWindowCreate, postWindowOpen. preWindowOpen classifies the
 * known p2 repositories into a product branch, collects their URLs in the shared
 * configuredUpdateSites list, and stores the window configurer in a static field that the static
 * title and resolution helpers use. postWindowCreate maximizes the shell and sets the application
 * and hardware state. Unless NexGen is loaded, it also starts an update check, which prepends
 * update-site repositories to that list and publishes the list as the p2.trustedAuthorities
 * property. postWindowOpen then sets up logging and the navigator double-click handler, starts the
 * dropins reconciler, sets the menu source providers, and queues the startup message dialog.
 */
package com.zalrito.motionstudio;

import com.zalrito.motionstudio.device.proxy.gen.com.apdm.Context_;
import com.zalrito.motionstudio.dialogs.StartupMessageDialog;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.properties.UserOptionsPropertyManager;
import com.zalrito.motionstudio.sourceprovider.ShowExternalIdState;
import com.zalrito.motionstudio.sourceprovider.ShowTestMenuState;
import com.zalrito.motionstudio.sourceprovider.ShowUpdateMenuState;
import com.zalrito.motionstudio.sourceprovider.UpdateAvailableState;
import com.zalrito.motionstudio.util.Console;
import com.zalrito.motionstudio.util.DataPlot;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.internal.resources.File;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.LogHelper;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.model.ElementUtils;
import org.eclipse.equinox.internal.p2.ui.model.MetadataRepositoryElement;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.services.ISourceProviderService;
import org.eclipselabs.p2.rcpupdate.utils.P2Util;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	/**
	 * Reads the bounds of the whole display through the static configurer, so it works only after
	 * preWindowOpen has stored it; before that the field is null and the call throws
	 * NullPointerException.
	 */
	public static Rectangle getDisplayResolution() {
		return configurer.getWindow().getWorkbench().getDisplay().getBounds();
	}

	/**
	 * Preference key whose true value makes checkForUpdates skip one check and reset the flag.
	 */
	private static final String JUSTUPDATED = "justUpdated";

	/**
	 * Attaches a double-click handler to the navigator view if the active page has it. It needs an
	 * active window and page, so it runs from setupConsole in postWindowOpen, and each call adds
	 * one more listener.
	 */
	public static void initNavigator() {
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
		IWorkbenchPage page = win.getActivePage();
		CommonNavigator nav = (CommonNavigator) page.findView("MotionStudio.Navigator");
		if (nav != null) {
			CommonViewer v = nav.getCommonViewer();
			v.addDoubleClickListener(new IDoubleClickListener() {
				@Override
				public void doubleClick(DoubleClickEvent event) {
					TreeSelection treeSelection = (TreeSelection) event.getSelection();
					Object selection = treeSelection.getFirstElement();
					// Projects are ignored; only files are considered for plotting.
					if (selection instanceof Project) {
						return;
					} else if (selection instanceof IFile) {
						IFile selectedFile = (File) selection;
						String extension = selectedFile.getFileExtension();
						// The extension test is case-insensitive: a file ending in .H5 is always
						// plotted, while one ending in .CSV is plotted only when the hardware
						// state read in postWindowCreate is V1. Files without an extension give
						// null and are skipped.
						if (extension != null && (extension.toLowerCase().equals("h5")
								|| (extension.toLowerCase().equals("csv") && Activator.getHardwareState().equals("V1")))) {
							DataPlot.processSelections(new IFile[] { selectedFile });
						}
					}
				}
			});
		}
	}

	/**
	 * Like getDisplayResolution, this depends on the configurer stored by preWindowOpen;
	 * setupConsole later replaces the product-name title set there.
	 */
	public static void setWindowTitle(String title) {
		configurer.setTitle(title);
	}

	/**
	 * Shared mutable list of repository URLs, kept free of duplicates by contains checks.
	 * detectProductBranch appends to it, and checkForUpdates prepends update sites and then joins
	 * the list into p2.trustedAuthorities.
	 */
	public static List<String> configuredUpdateSites = new ArrayList<>();

	/**
	 * Set in preWindowOpen so the static helpers can reach the window; each window's preWindowOpen
	 * overwrites it.
	 */
	private static IWorkbenchWindowConfigurer configurer;

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Places a fixed 1024x768 shell. When the display's x origin is at or left of zero, the
	 * centering uses one and a half display widths: a 1920x1080 display gives left (2880 - 1024) /
	 * 2 = 928 and top (1080 - 768) / 2 = 156, while a display starting right of zero gives left
	 * (1920 - 1024) / 2 = 448. A display smaller than the minimum gives negative offsets.
	 */
	private void centerWorkbenchWindow() {

		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		Display display = configurer.getWindow().getWorkbench().getDisplay();
		Shell shell = configurer.getWindow().getShell();

		Rectangle pDisplayBounds = display.getBounds();
		int nLeft = 0, nTop = 0;
		int nMinWidth = 1024, nMinHeight = 768;

		boolean correctFor2Screens = true;
		if (correctFor2Screens && pDisplayBounds.x <= 0) {
			nLeft = (3 * pDisplayBounds.width / 2 - nMinWidth) / 2;
			nTop = (pDisplayBounds.height - nMinHeight) / 2;
		}
		else {
			nLeft = (pDisplayBounds.width - nMinWidth) / 2;
			nTop = (pDisplayBounds.height - nMinHeight) / 2;
		}
		shell.setBounds(nLeft, nTop, nMinWidth, nMinHeight);
	}

	/**
	 * The cast assumes the provider registered under that id is a ShowExternalIdState, and its
	 * availability follows the user option.
	 */
	private void checkForShowExternalId() {
		ISourceProviderService sourceProviderService = PlatformUI.getWorkbench().getService(
				ISourceProviderService.class);
		ShowExternalIdState showExternalIdService = (ShowExternalIdState) sourceProviderService
				.getSourceProvider("com.zalrito.motionstudio.sourceprovider.showExternalId");
		showExternalIdService.setAvailable(UserOptionsPropertyManager.getInstance().isEnabled(
				UserOptionsPropertyManager.MOBILITY_LAB_USE_EXTERNAL_ID));
	}

	private void checkForShowTestMenu() {
		ISourceProviderService sourceProviderService = PlatformUI.getWorkbench().getService(
				ISourceProviderService.class);
		ShowTestMenuState showTestMenuStateService = (ShowTestMenuState) sourceProviderService
				.getSourceProvider("com.zalrito.motionstudio.sourceprovider.showTestMenu");
		// Boolean.getBoolean reads a JVM system property, not a preference, so the test menu
		// appears only when the application starts with that property set to true, ignoring case;
		// if the property is unset, the menu stays hidden.
		showTestMenuStateService.setAvailable(Boolean.getBoolean("com.zalrito.motionstudio.showTestMenu"));
	}

	/**
	 * Logs and stops if no p2 agent exists, and skips once right after an update. Otherwise it
	 * registers any custom update site, rebuilds the trusted-authority list, queries for updates
	 * away from the calling code path, and publishes the result to Activator and to the
	 * updateAvailable source provider.
	 */
	private void checkForUpdates() {
		boolean withProgress = false;
		Console.writeToLogConsole("Checking for updates");
		final IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper.getService(Activator.getBundleContext(),
				IProvisioningAgent.SERVICE_NAME);
		if (agent == null) {
			LogHelper.log(new Status(IStatus.ERROR, "com.zalrito.motionstudio",
					"No provisioning agent found.  This application is not set up for updates."));
			return;
		}

		IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
		if (prefStore.getBoolean(JUSTUPDATED)) { // false if key not present
			// Resetting the flag means only the first start after an update skips the check; the
			// next start checks again.
			prefStore.setValue(JUSTUPDATED, false);
			return;
		}

		ProvisioningUI provisioningUI = ProvisioningUI.getDefaultUI();

		IArtifactRepositoryManager artifactManager = ProvUI.getArtifactRepositoryManager(provisioningUI.getSession());
		URI[] repositories = artifactManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		// Trailing slashes are stripped so that a repository ending in /site/ compares equal to a
		// custom URL written ending in /site.
		List<String> repositoriesList = Arrays.asList(repositories).stream().map(x -> x.toString())
				.map(x -> x.endsWith("/") ? x.substring(0, x.length() - 1) : x).collect(Collectors.toList());
		Console.writeToLogConsole("Initial configured update repositories:" + Arrays.toString(repositoriesList.toArray()));

		// Add custom update site if it hasn't been added already
		if (Activator.getCustomUpdateURL() != null && !Activator.getCustomUpdateURL().isEmpty()) {
			String updateSite = Activator.getCustomUpdateURL();
			if (!repositoriesList.contains(updateSite)) {
				try {
					MetadataRepositoryElement element = new MetadataRepositoryElement(null, new URI(updateSite), true);
					ElementUtils.updateRepositoryUsingElements(provisioningUI, new MetadataRepositoryElement[] { element });
					Console.writeToLogConsole("Updated repository with custom update URL");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				Console.writeToLogConsole("Custom update site already found in repositories.");
			}

		}

		// Make sure that all configured update sites are added to the trusted list
		repositories = artifactManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		// The list is read again so the loop sees any repository registered above. Only
		// repositories whose path contains updatesite are taken, and they are compared by their
		// unstripped string form.
		for (URI repository : repositories) {
			if (repository.getPath().contains("updatesite")) {
				if (!configuredUpdateSites.contains(repository.toString())) {
					// Update sites go to the front, ahead of the URLs that detectProductBranch
					// appended during preWindowOpen, which runs before postWindowCreate.
					configuredUpdateSites.add(0, repository.toString());
				}
			}
		}
		// The property is written before either check path starts, with entries joined by commas
		// and no spaces.
		System.setProperty("p2.trustedAuthorities", String.join(",", configuredUpdateSites));
		Console.writeToLogConsole("TrustedAuthorities List: " + String.join(",", configuredUpdateSites));

		// Chooses between a modal ProgressMonitorDialog and a plain thread with no monitor; both
		// apply the same availability rule.
		if (withProgress) {
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					IStatus updateStatus = P2Util.checkForUpdates(agent, monitor);
					boolean updateAvailable = false;

					// 10000: nothing to update
					if ((updateStatus.getCode() != 10000)
							&& ((updateStatus.getSeverity() != IStatus.CANCEL) && (updateStatus.getSeverity() != IStatus.ERROR))) {
						updateAvailable = true;
					}

					Activator.setUpdateAvailable(updateAvailable);
					LogHelper.log(updateStatus);

					ISourceProviderService sourceProviderService = PlatformUI.getWorkbench()
							.getService(ISourceProviderService.class);
					UpdateAvailableState updateAvailableStateService = (UpdateAvailableState) sourceProviderService
							.getSourceProvider("com.zalrito.motionstudio.sourceprovider.updateAvailable");
					updateAvailableStateService.setAvailable(updateAvailable);
				}
			};
			try {
				// run(true, true, ...) forks the work and allows cancelling. An interrupted run is
				// ignored, and the availability flags keep their previous values.
				new ProgressMonitorDialog(null).run(true, true, runnable);
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			catch (InterruptedException e) {

			}
		}
		else {
			// Runs P2Util.checkForUpdates with a null monitor on its own thread, so window opening
			// continues while the check is in progress.
			Thread t = new Thread() {
				@Override
				public void run() {
					IStatus updateStatus = P2Util.checkForUpdates(agent, null);
					boolean updateAvailable = false;

					// 10000: nothing to update
					if ((updateStatus.getCode() != 10000)
							&& ((updateStatus.getSeverity() != IStatus.CANCEL) && (updateStatus.getSeverity() != IStatus.ERROR))) {
						updateAvailable = true;
					}

					Activator.setUpdateAvailable(updateAvailable);
					LogHelper.log(updateStatus);

					ISourceProviderService sourceProviderService = PlatformUI.getWorkbench()
							.getService(ISourceProviderService.class);
					UpdateAvailableState updateAvailableStateService = (UpdateAvailableState) sourceProviderService
							.getSourceProvider("com.zalrito.motionstudio.sourceprovider.updateAvailable");
					updateAvailableStateService.setAvailable(updateAvailable);
				}
			};
			t.start();
		}
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	/**
	 * Scans every installed bundle and starts the one with that symbolic name; if starting it
	 * fails, the failure is logged and the loop goes on.
	 */
	private void enableDropins() {
		Bundle[] bundles = Activator.getBundleContext().getBundles();
		for (int i = 0; i < bundles.length; ++i) {
			Bundle bundle = bundles[i];
			if (bundle.getSymbolicName().equals("org.eclipse.equinox.p2.reconciler.dropins")) {
				try {
					bundle.start();
				}
				catch (BundleException e) {
					LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
				}
			}
		}
	}

	/**
	 * Without an agent or a metadata manager, the branch is OTHER. Each path is tested for alpha,
	 * then beta, then release, so a path holding both alpha and release counts as alpha. Every
	 * match calls setProductBranch, so the last matching repository decides the branch. Every
	 * repository's URL, branch or not, is appended to configuredUpdateSites.
	 */
	private void detectProductBranch() {
		final IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper.getService(Activator.getBundleContext(),
				IProvisioningAgent.SERVICE_NAME);
		if (agent == null) {
			Activator.setProductBranch(Activator.ProductBranch.OTHER);
			return;
		}
		IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		if (manager == null) {
			Activator.setProductBranch(Activator.ProductBranch.OTHER);
			return;
		}
		URI[] repos = manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		Console.writeToLogConsole("Found " + repos.length + " update repositories:");
		boolean knowRepositoryTypeFound = false;
		for (URI repo : repos) {
			if (repo.getPath().contains("alpha")) {
				Activator.setProductBranch(Activator.ProductBranch.ALPHA);
				Console.writeToLogConsole("Found alpha repository: " + provideURL(repo));
				knowRepositoryTypeFound = true;
			}
			else if (repo.getPath().contains("beta")) {
				Activator.setProductBranch(Activator.ProductBranch.BETA);
				Console.writeToLogConsole("Found beta repository: " + provideURL(repo));
				knowRepositoryTypeFound = true;
			}
			else if (repo.getPath().contains("release")) {
				Activator.setProductBranch(Activator.ProductBranch.RELEASE);
				Console.writeToLogConsole("Found release repository: " + provideURL(repo));
				knowRepositoryTypeFound = true;
			}
			else {
				Console.writeToLogConsole("Found other repository: " + provideURL(repo));
			}
			if (!configuredUpdateSites.contains(provideURL(repo))) {
				configuredUpdateSites.add(provideURL(repo));
			}
		}
		if (!knowRepositoryTypeFound) {
			Activator.setProductBranch(Activator.ProductBranch.OTHER);
			Console.writeToLogConsole("Found no alpha, beta, or release repository");
		}
	}

	/**
	 * Called after the shell exists but before it is shown. The hardware state is set here because
	 * the navigator double-click handler reads it later.
	 */
	public void postWindowCreate() {

		Activator.showCoolbar(true);

		getWindowConfigurer().getWindow().getShell().setMaximized(true);

		if (!Activator.isMobilityLabLoaded()) {
			Activator.setApplicationState(Activator.APPLICATION_NAME);
			WorkspaceUtil.setWorkingFolder("MyProject", false);
		}

		Activator.setHardwareState(PropertyManager.getInstance().getPropertyValue("hardware_state"));

		ISourceProviderService sourceProviderService = PlatformUI.getWorkbench().getService(
				ISourceProviderService.class);
		ShowUpdateMenuState showUpdateMenuService = (ShowUpdateMenuState) sourceProviderService
				.getSourceProvider("com.zalrito.motionstudio.sourceprovider.showUpdateMenu");
		// With NexGen loaded, the update menu is hidden and no update check runs.
		// configuredUpdateSites then keeps only the URLs from detectProductBranch, and
		// p2.trustedAuthorities is not set here.
		if (Activator.isNexGenLoaded()) {
			showUpdateMenuService.setAvailable(false);
		}
		else {
			showUpdateMenuService.setAvailable(true);
			checkForUpdates();
		}
	}

	/**
	 * Runs once the window is open: console and navigator setup come first, then the menu flags,
	 * and last the startup dialog, which is queued rather than opened at once.
	 */
	public void postWindowOpen() {
		setupConsole();

		checkForShowTestMenu();
		checkForShowExternalId();

		showStartupMessageDialog();
	}

	/**
	 * detectProductBranch runs first, so the branch and repository URLs are known before
	 * postWindowCreate starts the update check. The static configurer is assigned before
	 * setWindowTitle, which needs it.
	 */
	public void preWindowOpen() {
		detectProductBranch();

		configurer = getWindowConfigurer();
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(false);
		configurer.setShowProgressIndicator(true);

		String title = Platform.getProduct().getName();
		setWindowTitle(title);

		// These workbench preferences are overwritten on every start, so user changes to them do
		// not persist across launches.
		PlatformUI.getPreferenceStore().setValue("SHOW_TRADITIONAL_STYLE_TABS", false);
		PlatformUI.getPreferenceStore().setValue("SHOW_MEMORY_MONITOR", false);

		WorkbenchPlugin.getDefault().getPreferenceStore().setValue("RUN_IN_BACKGROUND", false);
		getWindowConfigurer().getWindow().getShell().setMaximized(true);
	}

	@Override
	public boolean preWindowShellClose() {
		return super.preWindowShellClose();
	}

	/**
	 * Returns the URI's URL form when it converts; otherwise it prints the stack trace and returns
	 * the URI's own string. The result is used in log lines and as the entry stored in
	 * configuredUpdateSites.
	 */
	private String provideURL(URI uri) {
		String urlString = uri.toString();
		try {
			URL url = uri.toURL();
			urlString = url.toString();
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return urlString;
	}

	private void setupConsole() {
		setWindowTitle(Activator.getProductName());
		LoggingUtil.setLog(LoggingUtil.LogLevelWarning, true);
		LoggingUtil.logInfo("Product version: " + Activator.getProductVersion());
		// "." resolves against the process working directory, which is logged as the application
		// root.
		java.io.File dir = new java.io.File(".");

		// All the remaining steps share one try block, so an exception such as one from
		// getCanonicalPath skips the fifo setup, initNavigator and enableDropins, and is only
		// logged.
		try {
			Console.writeToDebugConsole("Application root directory: " + dir.getCanonicalPath());
			Console.writeToDebugConsole("Install location: " + Platform.getInstallLocation().getURL().getPath());
			Console.writeToDebugConsole("Instance location: " + Platform.getInstanceLocation().getURL().getPath());
			String installDirectory = Activator.getInstallDirectory();
			// The fifo folder is created only when it is missing, and Context_ receives the same
			// path either way.
			if (System.getProperty("os.name").contains("Windows")) {
				// On Windows, keep the named pipes in a dedicated fifo directory under the install directory
				java.io.File fifoFolder = new java.io.File(installDirectory + "fifo/");
				if (!fifoFolder.isDirectory()) {
					fifoFolder.mkdirs();
				}
				// Tell Core to use the new fifo directory
				Context_.setFifoDirectory(installDirectory + "fifo/");
			}

			initNavigator();
			enableDropins();
		}
		catch (Exception e) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e);
		}
	}

	/**
	 * asyncExec defers the dialog until the display processes its queue, after postWindowOpen
	 * returns; shouldRender is evaluated at that point, and an IllegalArgumentException from
	 * opening the dialog is logged. A failure to reach the active shell, for example when there is
	 * no active window, is rethrown wrapped in a RuntimeException.
	 */
	public static void showStartupMessageDialog() {
		try {
			Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			activeShell.getDisplay().asyncExec(() -> {
				if (StartupMessageDialog.shouldRender()) {
					StartupMessageDialog dialog = new StartupMessageDialog(activeShell);
					dialog.create();
					try {
						dialog.open();
					}
					catch (IllegalArgumentException e1) {
						LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e1);
					}
				}

			});
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
}
