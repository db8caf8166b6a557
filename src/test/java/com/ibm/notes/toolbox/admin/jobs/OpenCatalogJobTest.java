package com.ibm.notes.toolbox.admin.jobs;

import static org.junit.Assert.*;

import java.io.*;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.*;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.notes.toolbox.admin.utils.CatalogView;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.workplace.notes.ipc.DispatcherService;

/** Job 12: openCatalog through the dispatcher (OpenCatalogJob) or in CatalogView (OpenCatalogViewJob); error dialogs. */
public class OpenCatalogJobTest {

	private IWorkbenchPage page;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		PolicyUtil.getAdminPreferences().put("toolboxcreateLocalReplica", "false");
		Display.getDefault().syncExec(() -> page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage());
	}

	private static String error(String server, String database) {
		return Activator.getResourceString("browse.dialog.err.message", new String[] { server, database });
	}

	@Test
	public void openCatalogOpensItThroughTheDispatcher() throws Exception {
		TestSupport.database(TestSupport.SERVER, "open.nsf", "85257C1A00000071", "ByCategory1.2");
		TestSupport.configure(TestSupport.SERVER, "open.nsf");
		var out = System.out;
		var printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CatalogManager.getProvider().openCatalog(null);
			TestSupport.waitForJobs();
		} finally {
			System.setOut(out);
		}
		assertTrue(DispatcherService.getWorkspace().contains("notes://Catalog%2FAcme/open.nsf"));
		assertTrue(printed.toString().contains("Opened notes://Catalog%2FAcme/open.nsf\n"));
		TestSupport.configure(TestSupport.SERVER, "missing.nsf");
		CatalogManager.getProvider().openCatalog(null);
		assertTrue(TestSupport.waitForJobs().contains(error(TestSupport.SERVER, "missing.nsf")));
	}

	@Test
	public void openCatalogViewShowsTheCatalogUrlInThePage() throws Exception {
		TestSupport.database(TestSupport.SERVER, "view.nsf", "85257C1A00000072", "ByCategory1.2");
		TestSupport.configure(TestSupport.SERVER, "view.nsf");
		CatalogManager.getProvider().openCatalog(page);
		TestSupport.waitForJobs();
		String[] url = { null };
		Display.getDefault().syncExec(() -> {
			var view = page.findView(CatalogView.VIEWID);
			page.hideView(view);
			url[0] = ((CatalogView) view).getContext().getUrl();
		});
		assertEquals("notes://Catalog%2FAcme/view.nsf", url[0]);
		PolicyUtil.getAdminPreferences().remove("toolboxCatalogDBName");
		CatalogManager.getProvider().openCatalog(page);
		assertTrue(TestSupport.waitForJobs().contains(error(TestSupport.SERVER, "")));
	}
}
