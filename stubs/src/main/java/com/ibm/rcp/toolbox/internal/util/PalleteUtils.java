/*
 * Stand-in for the host's widget helpers.
 */
package com.ibm.rcp.toolbox.internal.util;

import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.internal.management.ManagedWidgetData;

public class PalleteUtils {

	/** The catalog manager's data of the widget, null when no catalog manages it. */
	public static ManagedWidgetData getManagedWidgetData(Widget widget) {
		return widget == null ? null : widget.getManagedData();
	}
}
