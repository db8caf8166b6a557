/*
 * Stand-in for the host's widget store validator contract: a plug-in contributes one through the
 * extension point com.ibm.rcp.toolbox.admin.widgetStoreValidators to vouch for the store file.
 */
package com.ibm.rcp.toolbox.internal.stores;

public interface IWidgetStoreValidator {

	/** Whether the store file is still the one that was last secured. */
	boolean isWidgetStoreValid(String storeFilePath);

	/** Secures the store file as it is now. */
	void updateWidgetStore(String storeFilePath);

	/** Brings the widgets of the store up to date again. */
	void runUpdate();
}
