/*
 * Stand-in for the host's catalog provider contract: the type through which the host client calls
 * the catalog provider that a plug-in contributes.
 */
package com.ibm.rcp.toolbox.admin;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.ui.IWorkbenchPage;

public abstract class CatalogProvider {

	/** The toolbox administration preferences: the same node as PolicyUtil.getAdminPreferences(). */
	public IEclipsePreferences getPreferences() {
		return PolicyUtil.getAdminPreferences();
	}

	public abstract Map<String, Boolean> earlyPerspectiveStartup();

	public abstract void initializeDefaultPreferences(IPreferenceStore store);

	public abstract void publishToCatalog(String title, String description, File toolDef, File iconFile, int type);

	public abstract boolean isConfigured();

	public abstract void runUpdate();

	public abstract IPreferencePageDelegate getPreferencePageDelegate(PreferencePage page);

	public abstract String getIndentifier();

	public abstract URI convertUri(URI uri, String fileName);

	public abstract ToolDescriptor getToolDescriptor(URI uri);

	public abstract boolean isURLFromCatalog(String url);

	public abstract GetCatalogCategoriesJob getGetCatalogCategoriesJob();

	public abstract boolean allowsPublish();

	public abstract IPreferenceChangeDelegate getPreferenceChangeDelegate();

	public abstract void openCatalog(IWorkbenchPage page);
}
