/*
 * Builds the workbench window's menu bar. The workbench calls makeActions before fillMenuBar, so
 * quitAction is already created when it is placed in the File menu; the additions marker follows
 * it.
 */
package com.zalrito.motionstudio;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IAction quitAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		quitAction = ActionFactory.QUIT.create(window);
		// Registering hands the action to the advisor, which binds its key binding and disposes it
		// with the window.
		register(quitAction);
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		// The & sets F as the mnemonic; M_FILE is the id by which contributions can target this
		// menu.
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		fileMenu.add(quitAction);
		menuBar.add(fileMenu);
		// plugin.xml contributes its menus after this marker.
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}
}
