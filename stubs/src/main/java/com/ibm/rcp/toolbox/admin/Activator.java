/*
 * Stand-in for the host's toolbox administration plug-in (bundle com.ibm.rcp.toolbox.admin). As the
 * activator of the stand-in bundle it also registers the client's dispatcher service, so that it
 * is there before the catalog plug-in starts.
 */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.ibm.workplace.notes.ipc.DispatcherService;
import com.ibm.workplace.notes.ipc.IDispatcherService;

public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		context.registerService(IDispatcherService.class.getName(), DispatcherService.getInstance(), null);
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/** The toolbox administration preferences: the same node as PolicyUtil.getAdminPreferences(). */
	public IEclipsePreferences getPreferences() {
		return PolicyUtil.getAdminPreferences();
	}
}
