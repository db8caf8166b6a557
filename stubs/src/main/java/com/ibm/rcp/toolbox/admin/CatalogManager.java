/*
 * Stand-in for the host's catalog manager: holds the catalog provider that the client loaded from
 * a plug-in's catalogProviders contribution.
 */
package com.ibm.rcp.toolbox.admin;

public class CatalogManager {

	private static CatalogProvider provider;

	public static CatalogProvider getProvider() {
		return provider;
	}

	public static void setProvider(CatalogProvider catalogProvider) {
		provider = catalogProvider;
	}
}
