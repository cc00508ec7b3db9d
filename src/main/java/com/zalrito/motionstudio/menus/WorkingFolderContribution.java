package com.zalrito.motionstudio.menus;

import com.zalrito.motionstudio.properties.PropertyManager;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Toolbar combo of the working folder history (PropertyManager "data_folder"), the current working
 * folder first. WorkspaceUtil keeps its items up to date.
 */
public class WorkingFolderContribution extends WorkbenchWindowControlContribution {

	/** The combo in the window's toolbar; null while no window shows it. */
	public static Combo folderHistory;

	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText("Working folder:");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		final Combo combo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		combo.setLayoutData(gridData);
		combo.setItems(readHistory());
		if (combo.getItemCount() > 0) {
			combo.select(0);
		}
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = combo.getSelectionIndex();
				if (index >= 0) {
					// Moves the chosen folder to the front of the history and refills this combo.
					WorkspaceUtil.setWorkingDataDirectory(combo.getItem(index));
				}
			}
		});
		combo.addDisposeListener(e -> {
			if (folderHistory == combo) {
				folderHistory = null;
			}
		});
		folderHistory = combo;
		return composite;
	}

	private static String[] readHistory() {
		String history = PropertyManager.getInstance().getPropertyValue("data_folder");
		List<String> folders = new ArrayList<String>();
		for (String folder : history.split(",")) {
			if (!folder.isEmpty()) {
				folders.add(folder);
			}
		}
		return folders.toArray(new String[0]);
	}
}
