/*
 * Runs Eclipse workbench commands by id through the handler service. Any failure is logged and
 * rethrown as a RuntimeException. A second helper returns the shell of the active workbench
 * window.
 */
package com.zalrito.motionstudio.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

public class CommandHandlerUtil {

    /**
     * Execute a command by its id.
     * 
     * @param  commandID  The id on which to have the handler executed.
     */
    public static void executeCommand( String commandID ) {
        IHandlerService handlerService = PlatformUI.getWorkbench()
                .getService(IHandlerService.class);
        try {
            // A null event means the handler runs without any triggering SWT event.
            handlerService.executeCommand(commandID, null);
        } catch ( Exception ex ) {
            LoggingUtil.logEntry( IStatus.ERROR, "com.zalrito.motionstudio", "", ex );
            // Wraps the checked failure, keeping it as the cause, so callers need no
            // checked-exception handling.
            throw new RuntimeException( "Error executing " + commandID, ex );
        }
    }
    
    public static Shell getActiveShell() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }
}
