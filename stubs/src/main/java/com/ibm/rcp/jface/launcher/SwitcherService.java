/*
 * Stand-in for the host's switcher service, which gives the client's default workbench window.
 * The stand-in client registers one as an OSGi service once its window is open.
 */
package com.ibm.rcp.jface.launcher;

import org.eclipse.ui.IWorkbenchWindow;

public interface SwitcherService {

	IWorkbenchWindow getDefaultWindow();
}
