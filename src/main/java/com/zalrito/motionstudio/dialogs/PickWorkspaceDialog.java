package com.zalrito.motionstudio.dialogs;

import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user choose the workspace directory at start. The choice, the "remember" setting and
 * the history of used workspaces live in ApplicationPropertyManager.
 */
public class PickWorkspaceDialog extends TitleAreaDialog {

	/** Most workspaces kept in the last_workspaces history. */
	static final int MAX_LAST_WORKSPACES = 10;

	/** Separates the paths in last_workspaces; it cannot occur inside a path. */
	static final String HISTORY_SEPARATOR = File.pathSeparator;

	private final boolean switchWorkspace;
	private final Image titleImage;

	private Combo workspaceCombo;
	private Button rememberButton;

	/** The directory chosen with OK; null until then and after a cancel. */
	private String selectedWorkspace;

	/**
	 * @param switchWorkspace true when the user changes the workspace of a running application
	 * @param titleImage the image of the title area, or null
	 */
	public PickWorkspaceDialog(boolean switchWorkspace, Image titleImage) {
		super((Shell) null);
		this.switchWorkspace = switchWorkspace;
		this.titleImage = titleImage;
	}

	public static boolean isRememberWorkspace() {
		return ApplicationPropertyManager.getInstance().getBooleanPropertyValue(
				ApplicationPropertyManager.REMEMBER_WORKSPACE);
	}

	public static String getCurrentWorkspace() {
		return ApplicationPropertyManager.getInstance().getPropertyValue(ApplicationPropertyManager.WORKSPACE_DIR);
	}

	/**
	 * @return the most recently used workspace, or null when none was recorded.
	 */
	public static String getPreviousWorkspace() {
		List<String> lastWorkspaces = getLastWorkspaces();
		return lastWorkspaces.isEmpty() ? null : lastWorkspaces.get(0);
	}

	/**
	 * @return the workspace history, most recent first.
	 */
	static List<String> getLastWorkspaces() {
		String history = ApplicationPropertyManager.getInstance().getPropertyValue(
				ApplicationPropertyManager.LAST_WORKSPACES);
		List<String> lastWorkspaces = new ArrayList<String>();
		for (String workspace : history.split(HISTORY_SEPARATOR)) {
			if (!workspace.isEmpty()) {
				lastWorkspaces.add(workspace);
			}
		}
		return lastWorkspaces;
	}

	/**
	 * Puts the workspace at the front of the history, dropping an earlier entry of it and the
	 * oldest entries beyond MAX_LAST_WORKSPACES. A null or empty path is ignored.
	 */
	public static void addNewLastWorkspace(String workspace) {
		if (workspace == null || workspace.isEmpty()) {
			return;
		}
		List<String> lastWorkspaces = getLastWorkspaces();
		lastWorkspaces.remove(workspace);
		lastWorkspaces.add(0, workspace);
		while (lastWorkspaces.size() > MAX_LAST_WORKSPACES) {
			lastWorkspaces.remove(MAX_LAST_WORKSPACES);
		}
		ApplicationPropertyManager.getInstance().setPropertyValue(ApplicationPropertyManager.LAST_WORKSPACES,
				String.join(HISTORY_SEPARATOR, lastWorkspaces));
	}

	/**
	 * Checks that the path can serve as a workspace: an existing writable directory, or a missing
	 * one that is then created. With askCreate and a shell, the user is asked before creating it.
	 * With fromDialog and a shell, a problem is also shown in an error box. Without a shell no
	 * dialog opens.
	 * 
	 * @return null when the directory is usable, otherwise the problem.
	 */
	public static String checkWorkspaceDirectory(Shell shell, String path, boolean askCreate, boolean fromDialog) {
		String problem = findWorkspaceProblem(shell, path, askCreate);
		if (problem != null && fromDialog && shell != null) {
			MessageDialog.openError(shell, "Invalid Workspace", problem);
		}
		return problem;
	}

	private static String findWorkspaceProblem(Shell shell, String path, boolean askCreate) {
		if (path == null || path.trim().isEmpty()) {
			return "No workspace directory was given.";
		}
		File directory = new File(path);
		if (!directory.exists()) {
			if (askCreate && shell != null && !MessageDialog.openQuestion(shell, "Create Workspace",
					"The directory " + path + " does not exist. Create it?")) {
				return "The workspace directory " + path + " does not exist.";
			}
			if (!directory.mkdirs()) {
				return "The workspace directory " + path + " could not be created.";
			}
			return null;
		}
		if (!directory.isDirectory()) {
			return path + " is not a directory.";
		}
		if (!directory.canWrite()) {
			return "The workspace directory " + path + " is not writable.";
		}
		return null;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(switchWorkspace ? "Switch Workspace" : "Workspace Launcher");
	}

	@Override
	public void create() {
		super.create();
		setTitle("Select a workspace");
		if (switchWorkspace) {
			setMessage("Choose the workspace to use after the restart. Your recordings and projects are kept there.");
		} else {
			setMessage("Choose the folder where your recordings and projects are kept.");
		}
		if (titleImage != null) {
			setTitleImage(titleImage);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(composite, SWT.NONE);
		label.setText("Workspace:");

		workspaceCombo = new Combo(composite, SWT.DROP_DOWN);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 400;
		workspaceCombo.setLayoutData(gridData);
		List<String> lastWorkspaces = getLastWorkspaces();
		workspaceCombo.setItems(lastWorkspaces.toArray(new String[0]));
		String current = getCurrentWorkspace();
		if (current == null || current.isEmpty()) {
			current = lastWorkspaces.isEmpty() ? Activator.getDefaultWorkspaceDirectory() : lastWorkspaces.get(0);
		}
		if (current != null) {
			workspaceCombo.setText(current);
		}

		Button browseButton = new Button(composite, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog directoryDialog = new DirectoryDialog(getShell());
				directoryDialog.setText("Select Workspace Directory");
				directoryDialog.setMessage("Select the workspace directory to use.");
				directoryDialog.setFilterPath(workspaceCombo.getText());
				String directory = directoryDialog.open();
				if (directory != null) {
					workspaceCombo.setText(directory);
				}
			}
		});

		rememberButton = new Button(composite, SWT.CHECK);
		rememberButton.setText("Use this as the default and do not ask again");
		rememberButton.setSelection(isRememberWorkspace());
		rememberButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		return area;
	}

	@Override
	protected void okPressed() {
		String text = workspaceCombo.getText().trim();
		String path = text.isEmpty() ? text : new File(text).getAbsolutePath();
		if (checkWorkspaceDirectory(getShell(), path, true, true) != null) {
			return;
		}
		ApplicationPropertyManager properties = ApplicationPropertyManager.getInstance();
		properties.setPropertyValue(ApplicationPropertyManager.WORKSPACE_DIR, path);
		properties.setBooleanPropertyValue(ApplicationPropertyManager.REMEMBER_WORKSPACE, rememberButton.getSelection());
		addNewLastWorkspace(path);
		properties.saveProperties();
		selectedWorkspace = path;
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		selectedWorkspace = null;
		super.cancelPressed();
	}

	/**
	 * @return the workspace directory chosen with OK, or null after a cancel.
	 */
	public String getSelectedWorkspaceLocation() {
		return selectedWorkspace;
	}
}
