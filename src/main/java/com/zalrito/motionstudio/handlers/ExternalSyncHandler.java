/*
 * Handler whose only work is opening ExternalSyncDialog as a child of the window that issued the
 * command.
 */
package com.zalrito.motionstudio.handlers;

import com.zalrito.motionstudio.dialogs.ExternalSyncDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the external synchronization settings of the attached access points.
 */
public class ExternalSyncHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// getActiveShellChecked throws an ExecutionException when the event has no active shell,
		// so the dialog never opens without a parent.
		new ExternalSyncDialog(HandlerUtil.getActiveShellChecked(event)).open();
		return null;
	}
}
