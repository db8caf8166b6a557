/*
 * Exercises the provider's getToolDescriptor(URI), which resolves a tool in the catalog through
 * GetToolDescriptorWithTrustJob. setUp builds a catalog database "cat8.nsf" on server Tools8
 * holding one tool, "Clock", and configures it as the catalog. The tests then cover the NRPC path
 * form, the http UNID form and the bare-database form. They also cover a deleted document,
 * fallback to the configured server, and the untrusted result when every lookup fails.
 */
package com.ibm.notes.toolbox.admin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.management.ManagedWidgetData;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;

/** getToolDescriptor(uri) through GetToolDescriptorWithTrustJob. */
public class GetToolDescriptorWithTrustJobTest {

	/**
	 * Replica ID of the test catalog; it is part of every NRPC URI built by nrpc().
	 */
	private static final String RID = "85257C1A00080008";
	/**
	 * A UNID for which no document exists in the catalog, so it plays the deleted tool.
	 */
	private static final String GONE = "0123456789ABCDEF0123456789ABCDEF";
	private String unid;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		for (Widget widget : PalleteStore.getInstance().getWidgets()) {
			PalleteStore.getInstance().removeWidget(widget);
		}
		// The UNID of the created "Clock" tool; the tests use it to address the tool.
		unid = TestSupport.tool(TestSupport.database("Tools8", "cat8.nsf", RID, "ByCategory1.2"), "Clock", "Cat");
		// no local replica: the client's preference listener then schedules no replica check
		PolicyUtil.getAdminPreferences().putBoolean("toolboxcreateLocalReplica", false);
		TestSupport.configure("Tools8", "cat8.nsf");
	}

	private static ToolDescriptor get(String uri) throws Exception {
		return CatalogManager.getProvider().getToolDescriptor(new URI(uri));
	}

	private static String nrpc(String server, String unid) {
		return "NRPC://" + server + "/__" + RID + "/0/" + unid + "/$file/extension.xml";
	}

	@Test
	public void pathAndUnidFormsAreReadFromTheCatalog() throws Exception {
		ToolDescriptor tool = get(nrpc("Tools8", unid));
		assertEquals("Clock", tool.title);
		assertEquals(nrpc("Tools8", unid), tool.uri.toString());
		tool = get("http://Tools8/cat8.nsf/0?OpenDocument&UNID=" + unid + "&extension.xml");
		assertEquals("Clock", tool.title);
		assertEquals("notes://Tools8/__" + RID + ".nsf/0/" + unid + "?OpenDocument", tool.uri.toString());
		// A URI without a UNID resolves to the descriptor titled "dnd.ignore", not to a tool.
		assertEquals("dnd.ignore", get("NRPC://Tools8/__" + RID + "/0/$file/extension.xml").title);
		TestSupport.waitForJobs();
	}

	@Test
	public void deletedFallbackAndUntrustedWhenAllFails() throws Exception {
		// A missing document still yields a descriptor, but with null title and null URI.
		ToolDescriptor deleted = get(nrpc("Tools8", GONE));
		assertNull(deleted.title);
		assertNull(deleted.uri);
		// the URI's server lacks the catalog: the configured server answers
		ToolDescriptor tool = get(nrpc("Gone8", unid));
		assertEquals("Clock", tool.title);
		assertEquals(nrpc("Gone8", unid), tool.uri.toString());

		PalleteStore store = PalleteStore.getInstance();
		// A managed widget that is marked trusted, on a server without the catalog and with a
		// deleted UNID, so both the URI's server and the fallback fail.
		Widget widget = new Widget(nrpc("Gone8", GONE), "Lost", null, RID, "catalog.push", new ManagedWidgetData(true));
		store.addWidget(widget);
		store.saveStore();
		// toolbox-store.xml sits next to the test data directory; the assertions below read it to
		// check that the trust flag was persisted.
		File file = new File(TestSupport.data().getAbsoluteFile().getParentFile(), "toolbox-store.xml");
		try {
			// When every lookup fails the result is null, and the stored widget's trust flag is
			// set to false and written to the store file.
			assertNull(get(nrpc("Gone8", GONE)));
			assertFalse(widget.getManagedData().getSignedAndTrusted());
			assertTrue(Files.readString(file.toPath()).contains("signedAndTrusted=\"false\""));
			// no widget id in the URI: the fallback fails too, reported as not found
			GetToolDescriptorWithTrustJob job = new GetToolDescriptorWithTrustJob(new URI("notes://Tools8"));
			job.schedule();
			job.join();
			// The job's status code is -1 when even the fallback finds nothing.
			assertEquals(-1, job.getResult().getCode());
		} finally {
			store.removeWidget(widget);
			store.saveStore();
			TestSupport.waitForJobs();
		}
	}
}
