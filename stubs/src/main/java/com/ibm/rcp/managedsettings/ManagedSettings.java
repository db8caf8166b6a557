/*
 * Stand-in for the host's managed-settings service: an update job writes the settings the
 * administrator pushes into the toolbox administration preferences, and the listeners attached
 * here hear when that job starts and ends.
 */
package com.ibm.rcp.managedsettings;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

import com.ibm.rcp.toolbox.admin.PolicyUtil;

public class ManagedSettings {

	private static final CopyOnWriteArrayList<IJobChangeListener> listeners = new CopyOnWriteArrayList<IJobChangeListener>();

	/** Attaches the listener to every later run of the managed-settings update job. */
	public static void addUpdateJobChangeListener(IJobChangeListener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	/**
	 * Runs the managed-settings update job, which writes the key=value pairs (a null value removes
	 * the key) into the toolbox administration preferences, and waits for it to end. The attached
	 * listeners hear aboutToRun before the first write and done after the last.
	 */
	public static void applySettings(final Map<String, String> settings) {
		Job job = new Job("Managed settings update") {
			protected IStatus run(IProgressMonitor monitor) {
				IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
				for (Map.Entry<String, String> setting : settings.entrySet()) {
					if (setting.getValue() == null) {
						prefs.remove(setting.getKey());
					} else {
						prefs.put(setting.getKey(), setting.getValue());
					}
				}
				try {
					prefs.flush();
				} catch (BackingStoreException e) {
					return new Status(IStatus.ERROR, PolicyUtil.ADMIN_NODE, "The managed settings could not be saved", e);
				}
				return Status.OK_STATUS;
			}
		};
		for (IJobChangeListener listener : listeners) {
			job.addJobChangeListener(listener);
		}
		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
