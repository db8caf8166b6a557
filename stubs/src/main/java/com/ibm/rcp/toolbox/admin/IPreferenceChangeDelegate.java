/*
 * Stand-in for the host's interface through which a catalog provider hears of changed toolbox
 * administration preferences, and of the managed-settings update job that changes them in a batch.
 */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public interface IPreferenceChangeDelegate extends IJobChangeListener {

	void propertyChanged(PropertyChangeEvent event);
}
