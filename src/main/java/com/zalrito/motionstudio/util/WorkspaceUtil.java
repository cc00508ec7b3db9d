/*
 * Static helpers that map Eclipse workspace paths to resources and to locations on disk, find
 * files inside installed plugin bundles, and manage the working data folder. The working folder is
 * stored in the data_folder property as a comma-separated history with the current folder first.
 * getWorkingDataDirectory reads that history, and purgeFolderHistory drops entries that no longer
 * resolve to a project or folder and rewrites the property. setWorkingDataDirectory moves a folder
 * to the front, keeps at most five entries and mirrors the list into the WorkingFolderContribution
 * combo when that widget exists. setWorkingFolder makes sure the default project exists before it
 * chooses a folder through the same methods.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.common.jvm.util.ReturnStatus;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.menus.WorkingFolderContribution;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;
import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.views.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class WorkspaceUtil {

    /**
     * Resolves the workspace path to a file system location. Returns null when nothing exists at
     * that path or when the location is not a regular file, so a folder also gives null.
     */
    public static File convertIFileToFile(IFile iFile) {
        IPath workspacePath = iFile.getFullPath();
        String selectedFilePath = WorkspaceUtil.getFilePathFromWorkspacePath(workspacePath.toString());
        // A resource that does not exist has no location.
        if (selectedFilePath == null) {
            return null;
        }
        File file = new File(selectedFilePath);
        if (file.isFile()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Returns the first entry directly inside the bundle's path folder whose name matches
     * filePattern, as a local file; subfolders are not searched. Returns null when nothing
     * matches, when the URL cannot be converted, or when the file is missing on disk.
     */
    public static File getFileFromPlugin(String pluginId, String path, String filePattern) {
        Bundle thisBundle = Platform.getBundle(pluginId);
        Enumeration<URL> matches = thisBundle.findEntries(path, filePattern, false);

        // findEntries returns null, not an empty enumeration, when nothing matches, so this check
        // is what makes nextElement below safe.
        if (matches == null) {
            return null;
        }

        // Get the first matching URL
        URL bundleURL = matches.nextElement();
        // Convert it to a file
        URL fileURL = null;
        try {
            // FileLocator.toFileURL turns the bundle-internal URL into a file: URL, so its path
            // can back a java.io.File.
            fileURL = FileLocator.toFileURL(bundleURL);
        } catch (IOException e) {
            LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
            return null; // Did not find file.
        }
        // Retrieve the file as a File object
        File file = new File(fileURL.getPath());
        // Double check that the file exists before trying to load it.
        boolean isFile = file.exists();

        if (isFile) {
            Console.writeToDebugConsole("Found file at " + file.getPath());
            // the file exists, lets return it.
            return file;
        } else {
            Console.writeToDebugConsole("Could not find file at " + file.getPath());
            // the file does not exist, lets return null.
            return null;
        }
    }

    /**
     * Overload that resolves the IPath's string form the same way.
     */
    public static String getFilePathFromWorkspacePath(IPath workspacePath) {
        return getFilePathFromWorkspacePath(workspacePath.toString());
    }

    /**
     * Returns the resource's absolute location on disk in IPath string form with forward slashes,
     * or null when no resource exists there. For example, '/test/data' in a workspace rooted at
     * '/ws' gives '/ws/test/data', unless the project is stored elsewhere.
     */
    public static String getFilePathFromWorkspacePath(String workspacePath) {
        IResource resource = getResourceFromWorkspacePath(workspacePath);
        if (resource != null) {
            return resource.getLocation().toString();
        } else {
            return null;
        }
    }

    /**
     * Resolves the string to an existing resource and returns that resource's own full workspace
     * path, or null when nothing exists at the path.
     */
    public static IPath getIPathFromWorkspacePath(String workspacePath) {
        IResource resource = getResourceFromWorkspacePath(workspacePath);
        if (resource != null) {
            return resource.getFullPath();
        } else {
            return null;
        }
    }

    /**
     * Finds the named bundle's root folder on disk from its '/' entry converted to a file: URL.
     */
    public static File getPluginFolder(String pluginID) {
        URL bundleURL = Platform.getBundle(pluginID).getEntry("/");
        URL fileURL = null;
        try {
            fileURL = FileLocator.toFileURL(bundleURL);
        } catch (IOException ex) {
            LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex); //$NON-NLS-1$
        }
        return new File(fileURL.getPath());
    }

    /**
     * The first path segment names a project and later segments name folders and files. The exists
     * check comes first, so a missing path gives null without calling findMember.
     */
    public static IResource getResourceFromWorkspacePath(String workspacePath) {
        IPath workspaceIPath = new Path(workspacePath); // /test/data
        IResource resource = null;
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        if (root.exists(workspaceIPath)) {
            resource = root.findMember(workspaceIPath);
        }
        return resource;
    }

    /**
     * Returns the full workspace path of the current working folder, the first entry of the stored
     * history.
     */
    public static IPath getWorkingDataDirectory() {
        String workingFolder = PropertyManager.getInstance().getPropertyValue("data_folder");
        // The property holds the history with the current folder first, so index 0 is the working
        // folder. Folders deleted or renamed since they were stored are dropped from it first; with
        // none left, the default project is the working folder.
        String[] folderHistory = purgeFolderHistory(workingFolder.split(","));
        // purgeFolderHistory rewrites data_folder whenever it drops an entry, so reading the
        // working directory can itself change the stored property.
        if (folderHistory.length == 0) {
            // The fallback is the default project's workspace path, which is the project name with
            // a leading slash.
            folderHistory = new String[] { "/" + Activator.getProjectName() };
        }
        return getResourceFromWorkspacePath(folderHistory[0]).getFullPath();
    }

    /**
     * Gives the same working folder as getWorkingDataDirectory, but as its location on disk.
     */
    public static File getWorkingDataDirectoryAsFile() {
        IPath workingDirectory = getWorkingDataDirectory();
        String filePath = getFilePathFromWorkspacePath(workingDirectory);
        return new File(filePath);
    }

    /**
     * Returns the workspace root's location on disk. It does not depend on the working folder.
     */
    public static File getWorkspaceDirectoryAsFile() {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot workspaceRoot = workspace.getRoot();
        return workspaceRoot.getLocation().toFile();
    }

    /**
     * Gives the same location as a string with the platform's separator, whereas getWorkspacePath
     * gives it in IPath form with forward slashes.
     */
    public static String getWorkspaceDirectoryAsFilePath() {
        return getWorkspaceDirectoryAsFile().getAbsolutePath();
    }

    public static String getWorkspacePath() {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        return root.getLocation().toString();
    }

    /**
     * Both perspective checks compare the active perspective's id with a fixed id through
     * isPerspective.
     */
    public static boolean isMobilityLabPerspective() {
        return WorkspaceUtil.isPerspective("MobilityLab.perspective");
    }

    public static boolean isMotionStudioPerspective() {
        return WorkspaceUtil.isPerspective("MotionStudio.perspective");
    }

    /**
     * Checks whether the active perspective has the given id.
     * 
     * @param perspectiveId
     * @return True if active perspective matches the string supplied.
     */
    public static boolean isPerspective(String perspectiveId) {
        final ReturnStatus returnStatus = new ReturnStatus();

        // syncExec runs the lookup on the display's UI thread and blocks the caller until it
        // finishes, so returnStatus is filled before it is read below. A local variable cannot be
        // assigned from inside the Runnable, so the result travels in the holder object instead.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                // This needs an active workbench window with an active page. The id comparison is
                // exact and case-sensitive.
                IPerspectiveDescriptor perspective =
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();
                if (perspective.getId().equals(perspectiveId)) {
                    returnStatus.setReturnObject(new Boolean(true));
                } else {
                    returnStatus.setReturnObject(new Boolean(false));
                }
            }
        });
        return (Boolean) returnStatus.getReturnObject();
    }

    /**
     * Returns the entries that still resolve to a project or folder, in their original order. The
     * reduced list is written back to data_folder only when something was dropped.
     */
    private static String[] purgeFolderHistory(String[] folderHistory) {
        // Convert String array into a list that we can work with
        // including removing items from it.
        ArrayList<String> historyList = new ArrayList<String>(Arrays.asList(folderHistory));

        IResource workingResource = null;
        boolean entryRemoved = false;

        // Walk backwards removing entries if necessary.
        // Walking backward as we are removing items.
        for (int i = historyList.size() - 1; i >= 0; i--) {
            workingResource = getResourceFromWorkspacePath(historyList.get(i));
            // An entry is dropped when it resolves to nothing, or to something other than a
            // project or folder, such as a file.
            if (workingResource == null || (!(workingResource instanceof IProject) && !(workingResource instanceof IFolder))) {
                historyList.remove(i);
                entryRemoved = true;
            }
        }

        // Create new array for just what we have left
        String[] historyArray = new String[0];
        historyArray = historyList.toArray(historyArray);

        // Update properties file
        if (entryRemoved) {
            String persistString = new String();
            for (int i = 0; i < historyArray.length; i++) {
                // Each entry is followed by a comma, so ['/a', '/b'] becomes '/a,/b,'.
                // String.split drops the trailing empty piece on the next read. When every entry
                // is dropped, the property becomes the empty string.
                persistString += historyArray[i] + ",";
            }

            PropertyManager.getInstance().setPropertyValue("data_folder", persistString);
            return historyArray;
        } else {
            return historyArray;
        }
    }

    /**
     * Refreshes the whole workspace tree from disk so that files changed outside the workbench
     * become visible as resources. A CoreException is logged and not rethrown.
     */
    public static void refreshResources() {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        try {
            root.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
        } catch (CoreException e) {
            LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", e); //$NON-NLS-1$
        }
    }

    /**
     * Logs the folder's paths, then selects it in the navigator, moves it to the front of the
     * stored history and of the combo, and persists the list.
     */
    public static void setWorkingDataDirectory(IPath workspacePath) {
        String folderString = workspacePath.toString();

        Console.writeToLogConsole("Working directory set as -->");
        Console.writeToLogConsole("   Workspace path: " + folderString);
        Console.writeToLogConsole("   File system path: " + WorkspaceUtil.getFilePathFromWorkspacePath(folderString));
        Console.writeToLogConsole("   Install directory path: " + Activator.getInstallDirectory());
        File here = new File(".");
        Console.writeToLogConsole("   '.' directory path: " + here.getAbsolutePath());

        // Deal with case when UI not available.
        if (WorkingFolderContribution.folderHistory == null) {
            // When the combo was never created, nothing is selected or persisted, and the stored
            // history stays unchanged.
            return;
        }

        ViewUtil.setCurrentNavigatorResourceSelection(workspacePath);
        String workingFolderHistory = PropertyManager.getInstance().getPropertyValue("data_folder");

        // Split array into it's elements.
        String[] folderHistory = workingFolderHistory.split(",");

        ArrayList<String> currentHistory = new ArrayList<String>();

        for (int i = 0; i < folderHistory.length; i++) {
            currentHistory.add(folderHistory[i]);
        }
        // Remove selected entry and add to top of queue.
        currentHistory.remove(folderString);
        currentHistory.add(0, folderString);
        // Only the five most recent folders are kept; every entry from index 5 on is removed.
        while (currentHistory.size() > 5) {
            currentHistory.remove(5);
        }

        // Convert back to array and set list items.
        String[] historyArray = new String[0];
        historyArray = currentHistory.toArray(historyArray);
        // The combo can be disposed along with its window, so it is updated only while it is
        // alive. The property is written either way.
        if (WorkingFolderContribution.folderHistory != null && !WorkingFolderContribution.folderHistory.isDisposed()) {
            WorkingFolderContribution.folderHistory.setItems(historyArray);
            WorkingFolderContribution.folderHistory.select(0);
        }
        // Update properties file.
        String persistString = new String();
        for (int i = 0; i < historyArray.length; i++) {
            persistString += historyArray[i] + ",";
        }

        PropertyManager.getInstance().setPropertyValue("data_folder", persistString);
    }

    /**
     * Acts only when a resource exists at the path, and passes on that resource's full path.
     * Unknown paths are ignored without a message.
     */
    public static void setWorkingDataDirectory(String workspaceString) {
        IResource resource = WorkspaceUtil.getResourceFromWorkspacePath(workspaceString);
        if (resource != null) {
            WorkspaceUtil.setWorkingDataDirectory(resource.getFullPath());
        }
    }

    /**
     * Makes sure a project named defaultProjectName exists and is open, creating it when needed.
     * It then picks the working folder: the project itself when force is true, otherwise the first
     * surviving history entry, otherwise the workspace's first project.
     */
    public static void setWorkingFolder(String defaultProjectName, boolean force) {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot workspaceRoot = workspace.getRoot();

        IProject[] existingProjects = workspaceRoot.getProjects();

        IProject project = null;
        boolean foundProject = false;

        // The loop does not stop at a match. Project names are unique in a workspace, so at most
        // one entry matches.
        for (int i = 0; i < existingProjects.length; i++) {
            if (existingProjects[i].getName().equals(defaultProjectName)) {
                foundProject = true;
                project = existingProjects[i];
            }
        }

        // create and open are called only when needed. If either throws, the error is logged and
        // the delete_snap_files application property is set to true.
        if (!foundProject) {
            try {
                project = workspaceRoot.getProject(defaultProjectName);
                if (!project.exists()) {
                    project.create(null);
                }
                if (!project.isOpen()) {
                    project.open(null);
                }
                ViewUtil.setCurrentNavigatorResourceSelection("/" + defaultProjectName);
            } catch (Exception ex) {
                LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex); //$NON-NLS-1$
                ApplicationPropertyManager.getInstance().setBooleanPropertyValue("delete_snap_files", true);
            }
        }

        // Get current history list.
        String workingFolder = PropertyManager.getInstance().getPropertyValue("data_folder");

        // Split array into it's elements.
        String[] folderHistory = workingFolder.split(",");
        // Purge History of objects that don't exist anymore.
        folderHistory = purgeFolderHistory(folderHistory);

        // Deal for case when there is no UI.
        if (WorkingFolderContribution.folderHistory != null && !WorkingFolderContribution.folderHistory.isDisposed()) {
            // The combo gets the purged history before a folder is chosen, so stale entries
            // disappear even when the chosen folder stays the same.
            WorkingFolderContribution.folderHistory.setItems(folderHistory);
        }

        // With force, data_folder is first overwritten with the project path alone, which discards
        // the history. setWorkingDataDirectory then reads that single entry back and, when the UI
        // exists, stores it as '/Project,'.
        if (force) {
            ViewUtil.setCurrentNavigatorResourceSelection(project);
            PropertyManager.getInstance().setPropertyValue("data_folder", project.getFullPath().toString());
            setWorkingDataDirectory(project.getFullPath().toString());
        } else if (folderHistory.length > 0) {
            setWorkingDataDirectory(folderHistory[0]);
        } else {
            // With an empty history the project list is read again, because the default project
            // may have just been created above, and its first entry is used.
            existingProjects = workspaceRoot.getProjects();
            IProject existingProject = existingProjects[0];
            ViewUtil.setCurrentNavigatorResourceSelection(existingProject);
            PropertyManager.getInstance().setPropertyValue("data_folder", existingProject.getFullPath().toString());
            setWorkingDataDirectory(existingProject.getFullPath().toString());
        }
    }

    /**
     * Copies the array into a new growable ArrayList in the same order. Unlike Arrays.asList, the
     * result is not backed by the array.
     */
    public static ArrayList<String> StringArrayToArrayList(String[] stringArray) {
        ArrayList<String> arrayList = new ArrayList<String>();
        for (int i = 0; i < stringArray.length; i++) {
            arrayList.add(stringArray[i]);
        }
        return arrayList;
    }
}
