/*
 * Runs the application from start to finish. start first takes a file lock so a second copy cannot
 * run, then creates the display and registers property persistence and message resolution. It
 * records the install directory and an optional custom update site, and shows the EULA until the
 * user accepts it. If no workspace is set, it picks and locks one before running the workbench,
 * and the display is disposed however start ends. The workspace is the remembered one if it passes
 * the check, otherwise the one chosen in a dialog; on POSIX systems its owner then gets full
 * permissions, and stale snap files may be deleted. stop closes the workbench on the display
 * thread.
 */
package com.zalrito.motionstudio;

import com.zalrito.common.i18n.MessageResolver_i18n;
import com.zalrito.common.util.Messages;
import com.zalrito.common.util.PropertyManagerBase;
import com.zalrito.motionstudio.dialogs.EulaDialog;
import com.zalrito.motionstudio.dialogs.PickWorkspaceDialog;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution.
 */
public class Application implements IApplication {

	public static boolean debug = true;
	private FileLock lock;

	/**
	 * Deletes plain files whose names contain "snap" from the workspace's resources metadata
	 * folder, but only while the delete_snap_files flag is set.
	 */
	private void deleteSnapFiles(String workspacePath) {
		boolean deleteSnapFiles = false;
		try {
			deleteSnapFiles = ApplicationPropertyManager.getInstance()
					.getBooleanPropertyValue("delete_snap_files");
		} catch (final Throwable t) {
			// If the flag cannot be read, deletion goes ahead anyway, so stale snapshot files
			// never survive a broken property store.
			deleteSnapFiles = true;
		}
		if (deleteSnapFiles) {
			String snapFolderPath = workspacePath + File.separator
					+ ".metadata" + File.separator + ".plugins" + File.separator
					+ "org.eclipse.core.resources";
			File snapFolder = new File(snapFolderPath);
			if (snapFolder.exists()) {
				File[] files = snapFolder.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (!file.isDirectory()) {
						if (file.getName().contains("snap")) {
							file.delete();
						}
					}
				}
			}
			// The flag is cleared even when the folder did not exist, so the cleanup runs once
			// until something sets the flag again.
			ApplicationPropertyManager.getInstance().setBooleanPropertyValue(
					"delete_snap_files", false);
		}
	}

	protected void lockApplicationSingleton() throws Exception {
		try {
			final String tmpdir = System.getProperty("java.io.tmpdir");
			// For example, a tmpdir of /tmp gives /tmp/apdm, and the lock file is then
			// /tmp/apdm/motionstudio.lock.
			File lockFolder = new File(String.format("%s%s%s", tmpdir, File.separator, "apdm"));
			lockFolder.mkdirs();
			final Path path = 
				    FileSystems.getDefault().getPath(lockFolder.getPath(), "motionstudio.lock");
			// The file must exist first, because opening with only WRITE does not create it and
			// would throw.
			if (!Files.exists(path)) {
				Files.createFile(path); 
			}
			FileChannel fileChannel = FileChannel.open(path,StandardOpenOption.WRITE);
			// Exclusive lock over the whole file range. tryLock returns null when another process
			// already holds it. The lock is kept in a field so it stays held while the application
			// runs; without it the channel is closed.
			try {
				lock = fileChannel.tryLock(0, Long.MAX_VALUE, false);
			} finally {
				if (lock == null) {
					fileChannel.close();
				}
			}
			if (lock == null) {
				throw new Exception("Another instance of motion studio is already running");
			}
			System.out.println("Locked application singleton");
		} catch (final IOException | RuntimeException e) {
			// A lock file that cannot be used leaves the application unguarded; another running
			// instance ends this start.
		}
	}

	private void setWorkspacePermissions(String workspacePath) throws IOException {
		// On Linux and Mac OS X, give the owner of every file in the workspace
		// (except the hardware.proxy folders) full permissions.
		final String os = System.getProperty("os.name");
		// os.name must match exactly, so Windows and any other system skip the permission pass.
		if (os.equals("Linux") || os.equals("Mac OS X")) {
			final Set<PosixFilePermission> ownerFull = new HashSet<>(Arrays.asList(
					PosixFilePermission.OWNER_READ,
					PosixFilePermission.OWNER_WRITE,
					PosixFilePermission.OWNER_EXECUTE));
			final AtomicBoolean  loggedException = new AtomicBoolean();
			Files.walkFileTree(Paths.get(workspacePath), new SimpleFileVisitor<Path>() {
        		@Override
        		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        		  // Path.endsWith compares whole name elements, so only a folder named exactly
        		  // hardware.proxy is skipped, together with everything beneath it.
        		  return
        		      dir.endsWith("hardware.proxy")
        		          ? FileVisitResult.SKIP_SUBTREE
        		          : FileVisitResult.CONTINUE;
        		}
        		@Override
        		public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
        		    throws IOException {
        		  try {
          		  // The existing bits are kept and owner rwx is added on top. For example,
          		  // rw-r--r-- becomes rwxr--r--.
          		  final Set<PosixFilePermission> permissions = new HashSet<>(Files.getPosixFilePermissions(path));
          		  permissions.addAll(ownerFull);
          		  Files.setPosixFilePermissions(path, permissions);
        		  } catch (final Exception e) {
        		    // Only the first failure is printed; the walk still goes on to the remaining
        		    // files.
        		    if (!loggedException.getAndSet(true)) {
        		      e.printStackTrace();
        		    }
        		  }
        		  return FileVisitResult.CONTINUE;
        		}
      });
		}
	}

	/**
	 * From within this method, setup the workspace location, but always make
	 * sure to confirm with the user if they want to change the workspace
	 * location.
	 * 
	 * @param display The display that was created within
	 *            {@link #start(IApplicationContext)}
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private boolean setupWorkspaceLocation(Display display)
			throws IOException, MalformedURLException {
		Location instanceLoc = Platform.getInstanceLocation();
		String workspacePath = "";
		boolean remember = PickWorkspaceDialog.isRememberWorkspace();
		String currentWorkspace = PickWorkspaceDialog.getCurrentWorkspace();
		final String previousWorkspaces = PickWorkspaceDialog
				.getPreviousWorkspace();
		// If the workspace is remembered but none is stored, it falls back to the install
		// directory plus "workspace" and persists that as workspace_dir. For example, /opt/ms/
		// becomes /opt/ms/workspace.
		if (remember
				&& (currentWorkspace == null || currentWorkspace.length() == 0)) {
			currentWorkspace = Activator.getDefaultWorkspaceDirectory();
			ApplicationPropertyManager.getInstance().setPropertyValue(
					"workspace_dir", currentWorkspace);
		}
		// This marks the workspace as changed whenever the current one differs from the one
		// recorded as previous.
		if ((null != currentWorkspace)
				&& !currentWorkspace.equals(previousWorkspaces)) {
			Activator.setWorkspaceChanged(true);
		}
		PickWorkspaceDialog.addNewLastWorkspace(currentWorkspace);
		if (remember) {
			String ret = PickWorkspaceDialog.checkWorkspaceDirectory(Display
					.getDefault().getActiveShell(), currentWorkspace, false,
					false);
			// A non-null result is treated as a rejection of the remembered workspace, so the
			// picker dialog is shown instead.
			if (ret != null) {
				remember = false;
			}
		}
		if (!remember) {
			final PickWorkspaceDialog pwd = new PickWorkspaceDialog(false, null);
			final int pick = pwd.open();
			if (pick == Window.CANCEL || pwd.getSelectedWorkspaceLocation() == null) {
				MessageDialog
						.openError(
								display.getActiveShell(),
								"Error",
								"The application can not start without a workspace specified and will now exit.");
				return false;
			} else {
				workspacePath = pwd.getSelectedWorkspaceLocation();
				// The location is set without locking it; the lock is taken separately below so a
				// busy workspace can be reported.
				instanceLoc.set(new URL("file", null, workspacePath), false);
			}
		} else {
			workspacePath = currentWorkspace;
			instanceLoc.set(new URL("file", null, workspacePath), false);
		}
		// Locking fails while another process holds this workspace. That check is why permissions
		// and snap cleanup only happen after the lock is held.
		if (!Platform.getInstanceLocation().lock()) {
			MessageDialog
					.openError(
							display.getActiveShell(),
							"Error",
							"The selected workspace is already in use.");
			return false;
		}
		setWorkspacePermissions(workspacePath);
		deleteSnapFiles(workspacePath);
		return true;
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// The singleton lock comes before the display is created, so a second instance exits
		// without opening any UI.
		lockApplicationSingleton();
		Display display = PlatformUI.createDisplay();

		try {
			// The persistence delegate must be registered before any property manager reads below.
			PropertyManagerBase
					.setPersistenceDelegate(new RcpPropertyPersistenceDelegate());
			Messages.registerMessageResolver(new MessageResolver_i18n());

			String installDirectory = Platform.getInstallLocation().getURL()
					.getPath();

			// On Windows the install location path starts with a '/' before
			// the drive letter, which has to be stripped.
			if (System.getProperty("os.name").contains("Windows")) {
				// For example, /C:/Program Files/App/ becomes C:/Program Files/App/.
				if (installDirectory.startsWith("/")) {
					installDirectory = installDirectory.substring(1);
				}
			}

			Activator.setInstallDirectory(installDirectory);

			String customP2UpdateSite = ApplicationPropertyManager.getInstance()
					.getPropertyValue("custom_p2_update_site");
			if (!customP2UpdateSite.isEmpty()) {
				Activator.setCustomUpdateURL(customP2UpdateSite);
			}

			// Show the EULA until the user has accepted it.
			if (!ApplicationPropertyManager.getInstance()
					.getBooleanPropertyValue("eula_accepted")) {
				// Accept the EULA
				EulaDialog dialog = new EulaDialog(Display.getDefault()
						.getActiveShell());
				dialog.create();
				int result = dialog.open();
				// JFace returns 1 for CANCEL, so declining the EULA ends the start without
				// recording acceptance.
				if (result == 1) {
					return IApplication.EXIT_OK;
				} else {
					ApplicationPropertyManager.getInstance()
							.setBooleanPropertyValue("eula_accepted", true);
				}
			}

			// Set up a workspace to run in
			if (!Platform.getInstanceLocation().isSet()) {
				if (!setupWorkspaceLocation(display)) {
					return IApplication.EXIT_OK;
				}
			}

			int returnCode = PlatformUI.createAndRunWorkbench(display,
					new ApplicationWorkbenchAdvisor()
					);
			// A workbench restart request is passed on as EXIT_RESTART so the launcher starts the
			// application again.
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		final Display display = workbench.getDisplay();
		// Closing must run on the UI thread. The disposed check covers a display that start's
		// finally block has already disposed.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
