/*
 * Stand-in for the host's interface of the provider's part of the toolbox preference page.
 */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Composite;

public interface IPreferencePageDelegate {

	void createContents(Composite parent);

	boolean isValid();

	boolean isDirty();

	boolean storeValues(IEclipsePreferences prefs);
}
