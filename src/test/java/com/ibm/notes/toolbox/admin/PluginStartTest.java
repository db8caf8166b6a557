/*
 * Checks, after the framework has started the plug-in, that the Notes catalog provider is
 * registered, the widget update utility is set, a resource message is formatted with its argument,
 * and the dispatcher and switcher services are reachable.
 */
package com.ibm.notes.toolbox.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.notes.toolbox.admin.jobs.UpdateWidgets;
import com.ibm.notes.toolbox.admin.jobs.UpdateWidgetsUtils;
import com.ibm.rcp.jface.launcher.SwitcherService;
import com.ibm.rcp.toolbox.admin.CatalogManager;

/** The plug-in as the framework starts it. */
public class PluginStartTest {

	@Test
	public void startNamesTheUpdateUtilsAndReachesMessagesAndServices() {
		assertTrue(CatalogManager.getProvider() instanceof NotesCatalogProvider);
		assertNotNull(Activator.getDefault());
		assertTrue(UpdateWidgets.getWidgetUpdateUtil() instanceof UpdateWidgetsUtils);
		assertEquals("The tool x could not be found in the tools catalog.",
				Activator.getResourceString("could.not.find.tool.doc", new String[] { "x" }));
		assertNotNull(Activator.getDefault().getDispatcherService());
		SwitcherService switcher = Activator.getDefault().getSwitcherService();
		// Two calls return the same switcher instance.
		assertSame(Activator.getDefault().getSwitcherService(), switcher);
		assertNotNull(switcher.getDefaultWindow());
	}
}
