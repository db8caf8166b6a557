/*
 * Stand-in for the host's capabilities registry. Here a widget that a catalog manages holds
 * capabilities, trusted or not as its signed-and-trusted flag says.
 */
package com.ibm.rcp.toolbox.internal.stores;

import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.internal.management.ManagedWidgetData;
import com.ibm.rcp.toolbox.internal.util.PalleteUtils;

public class CapabilitiesRegistry {

	private static final CapabilitiesRegistry INSTANCE = new CapabilitiesRegistry();

	public static CapabilitiesRegistry getInstance() {
		return INSTANCE;
	}

	/** Whether the widget store holds widgets with capabilities of the given trust. */
	public boolean hasWidgets(boolean trusted) {
		for (Widget widget : PalleteStore.getInstance().getWidgets()) {
			ManagedWidgetData data = PalleteUtils.getManagedWidgetData(widget);
			if (data != null && data.getSignedAndTrusted() == trusted) {
				return true;
			}
		}
		return false;
	}
}
