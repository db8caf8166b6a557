/*
 * Drives the tools update from runUpdate() and RecurringToolsUpdateJob down to the PalleteStore
 * and FragmentManagement, and checks the error dialogs when the update cannot proceed. The tests
 * build catalogs with tools in categories and platforms, set the category and platform-filter
 * preferences, and compare installed configurations and stored widgets. tearDown runs before each
 * test too, so each test starts with no pending replica checks and an empty store.
 */
package com.ibm.notes.toolbox.admin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;
import com.ibm.rcp.toolbox.internal.management.ManagedWidgetData;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;

/** The tools update, from runUpdate() to the toolbox, and its error dialogs. */
public class UpdateWidgetsTest {

	private static final String RID = "85257C1A00070007";
	private final IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
	private final PalleteStore store = PalleteStore.getInstance();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Calling tearDown here gives the same empty start even when an earlier test class left
		// widgets or replica jobs behind.
		tearDown();
	}

	/** Waits out the replica checks that the client's preference listener delays by 5 s; empties the store. */
	@After
	public void tearDown() throws Exception {
		String name = Activator.getResourceString("create.local.replica.job");
		// Polls every 200 ms until no job with the replica-check name remains, so that no check
		// runs into the next test.
		while (Arrays.stream(Job.getJobManager().find(null)).anyMatch(job -> job.getName().equals(name))) {
			Thread.sleep(200);
		}
		for (Widget widget : store.getWidgets()) {
			store.removeWidget(widget);
		}
	}

	private static String nrpc(String unid) {
		// The server part is empty, so these URIs match the form the update installs, whatever the
		// catalog's server.
		return "NRPC:///__" + RID + "/0/" + unid + "/$file/extension.xml";
	}

	@Test
	public void runUpdateImportsManagedAndUserToolsOfTheCatalog() throws Exception {
		File db = TestSupport.database(TestSupport.SERVER, "t2update.nsf", RID, "ByCategory1.2");
		// With platform filtering on, only the N902 tool of category Mgd is installed; the N850
		// "Old Clock" is filtered out.
		String managed = TestSupport.tool(db, "Clock", "Mgd", "N902");
		TestSupport.tool(db, "Old Clock", "Mgd", "N850");
		String user = TestSupport.tool(db, "Memo", "Usr");
		String picked = TestSupport.tool(db, "Picked", "Other");
		// Mgd tools install under catalog.push and Usr tools under user.catalog. Yet the managed
		// list below contains both Clock and Memo, while the user.catalog list holds only the
		// user's own pick.
		prefs.put("catalogCategoriesToInstall", "Mgd");
		prefs.put("userCatalogCategoriesToInstall", "Usr");
		prefs.putBoolean("filterByWidgetPlatform", true);
		TestSupport.configure(TestSupport.SERVER, "t2update.nsf");
		// tools the user added earlier; the second one's document is gone from the catalog
		store.addWidget(new Widget(nrpc(picked), "stale", null, RID, "user.catalog", new ManagedWidgetData(true)));
		Widget gone = new Widget(nrpc("0123456789ABCDEF0123456789ABCDEF"), "gone", null, RID, "user.catalog", new ManagedWidgetData(true));
		store.addWidget(gone);

		CatalogManager.getProvider().runUpdate();
		// An empty list means the update showed no error dialog.
		assertEquals(Collections.emptyList(), TestSupport.waitForJobs());

		assertEquals(Arrays.asList(nrpc(managed), nrpc(user)), FragmentManagement.getInstalledConfigurations(RID + "|catalog.push"));
		assertEquals(Arrays.asList(nrpc(picked)), FragmentManagement.getInstalledConfigurations(RID + "|user.catalog"));
		assertEquals("Picked", store.getItemsByWidgetId(nrpc(picked)).get(0).getTitle());
		assertNull(gone.getManagedData()); // dropped with its manager tag
	}

	@Test
	public void unknownReplicaIdAndFailedLookupShowErrorDialogs() throws Exception {
		// reads go straight to the server's catalog, whose design has neither category view
		prefs.putBoolean("toolboxcreateLocalReplica", false);
		TestSupport.configure(TestSupport.SERVER, "t2none.nsf");
		// Created with no category view, so reading the view fails once the replica ID is known.
		TestSupport.database(TestSupport.SERVER, "t2none.nsf", RID);
		// With replica_id unset the update stops at the first check and reports the unknown
		// replica ID.
		new RecurringToolsUpdateJob().schedule();
		assertTrue(TestSupport.waitForJobs().contains(
				"The toolbox was not updated: the replica ID of the tools catalog t2none.nsf on server Catalog/Acme is not known."));

		// Supplying the ID and a category moves the failure on to reading the ByCategory view.
		prefs.put("replica_id", RID);
		prefs.put("catalogCategoriesToInstall", "Mgd");
		new RecurringToolsUpdateJob().schedule();
		assertTrue(TestSupport.waitForJobs().contains(
				"The toolbox was not updated: the view ByCategory of the tools catalog t2none.nsf on server Catalog/Acme could not be read."));
	}
}
