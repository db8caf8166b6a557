/*
 * Tests the provider's openCatalog: with a null page it goes through the dispatcher
 * (OpenCatalogJob), and with a workbench page it opens CatalogView (OpenCatalogViewJob). Local
 * replica creation is switched off in setUp, and the active page is fetched on the UI thread. Each
 * test first opens a valid catalog, then checks the error dialog for a missing or unnamed
 * database. The last test holds GetReplicaIDJob at aboutToRun to show that the UI thread keeps
 * running while the view waits.
 */
package com.ibm.notes.toolbox.admin.jobs;

import static org.junit.Assert.*;

import java.io.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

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

/** openCatalog through the dispatcher (OpenCatalogJob) or in CatalogView (OpenCatalogViewJob); error dialogs. */
public class OpenCatalogJobTest {

	private IWorkbenchPage page;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Switches off local replica creation, so no replica-check jobs run alongside the open
		// jobs.
		PolicyUtil.getAdminPreferences().put("toolboxcreateLocalReplica", "false");
		// Workbench windows and pages may only be read on the UI thread, hence syncExec.
		Display.getDefault().syncExec(() -> page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage());
	}

	/**
	 * The expected error dialog text, built from the same resource string with the server and
	 * database filled in.
	 */
	private static String error(String server, String database) {
		return Activator.getResourceString("browse.dialog.err.message", new String[] { server, database });
	}

	@Test
	public void openCatalogOpensItThroughTheDispatcher() throws Exception {
		TestSupport.database(TestSupport.SERVER, "open.nsf", "85257C1A00000071", "ByCategory1.2");
		TestSupport.configure(TestSupport.SERVER, "open.nsf");
		// Captures standard output to see the dispatcher's "Opened ..." line; the finally block
		// restores System.out even on failure.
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
		// A database that does not exist on the server ends in the browse error dialog.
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
		// A one-element array, because the UI-thread lambda cannot assign a local variable.
		String[] url = { null };
		Display.getDefault().syncExec(() -> {
			var view = page.findView(CatalogView.VIEWID);
			page.hideView(view);
			// The view is hidden before its URL is read, so it does not stay open for later tests;
			// the context URL is still read from the same view object.
			url[0] = ((CatalogView) view).getContext().getUrl();
		});
		assertEquals("notes://Catalog%2FAcme/view.nsf", url[0]);
		// With no database name configured, the error message carries an empty database.
		PolicyUtil.getAdminPreferences().remove("toolboxCatalogDBName");
		CatalogManager.getProvider().openCatalog(page);
		assertTrue(TestSupport.waitForJobs().contains(error(TestSupport.SERVER, "")));
	}

	@Test
	public void theUiRunsOnWhileTheCatalogViewWaitsForTheLookup() throws Exception {
		TestSupport.database(TestSupport.SERVER, "slow.nsf", "85257C1A00000073", "ByCategory1.2");
		TestSupport.configure(TestSupport.SERVER, "slow.nsf");
		// started reports that the lookup job began, lookup releases it, and ui proves that the UI
		// thread ran while the lookup was held.
		CountDownLatch started = new CountDownLatch(1), lookup = new CountDownLatch(1), ui = new CountDownLatch(1);
		IJobChangeListener slowLookup = new JobChangeAdapter() {
			public void aboutToRun(IJobChangeEvent event) {
				if (event.getJob() instanceof GetReplicaIDJob) {
					started.countDown();
					try {
						// Blocks GetReplicaIDJob's thread for up to 20 s; the interrupt is
						// ignored, and the job then simply proceeds.
						lookup.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		Job.getJobManager().addJobChangeListener(slowLookup);
		try {
			CatalogManager.getProvider().openCatalog(page);
			assertTrue(started.await(20, TimeUnit.SECONDS));
			// If openCatalog blocked the UI thread on the lookup, this runnable could not run
			// within 5 s.
			Display.getDefault().asyncExec(ui::countDown);
			assertTrue(ui.await(5, TimeUnit.SECONDS));
		} finally {
			// Releases the held lookup in every case, so no job thread stays blocked into later
			// tests.
			lookup.countDown();
			Job.getJobManager().removeJobChangeListener(slowLookup);
		}
		TestSupport.waitForJobs();
		Display.getDefault().syncExec(() -> page.hideView(page.findView(CatalogView.VIEWID)));
	}
}
