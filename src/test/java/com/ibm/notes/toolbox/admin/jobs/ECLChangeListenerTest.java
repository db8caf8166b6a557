/*
 * Checks that a dispatcher event with id 63 schedules a ReplicateJob only when a stored widget
 * carries ManagedWidgetData and the payload is "0". A job-change listener records each scheduled
 * ReplicateJob while the test fires the event with different store contents and payloads. The ECL
 * listener must be registered on the NotesPreferenceChangeDelegate before any event is fired.
 */
package com.ibm.notes.toolbox.admin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.NotesPreferenceChangeDelegate;
import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.internal.management.ManagedWidgetData;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;
import com.ibm.workplace.notes.ipc.DispatcherService;

/** The ECL change event replicates only when stored widgets hold capabilities. */
public class ECLChangeListenerTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void eclChangeReplicatesWhenWidgetsHoldCapabilities() throws Exception {
		((NotesPreferenceChangeDelegate) CatalogManager.getProvider().getPreferenceChangeDelegate()).addECLChangeListener();
		PalleteStore store = PalleteStore.getInstance();
		// Empties the shared PalleteStore, so that only the widgets added here decide whether
		// replication runs.
		for (Widget widget : store.getWidgets()) {
			store.removeWidget(widget);
		}
		// This widget has null managed data, so the first event must schedule nothing.
		store.addWidget(new Widget("NRPC://S/__R/0/A", "A", null, "R", "user.catalog", null));
		// A copy-on-write list, because the scheduled callback runs on job-manager threads while
		// the test thread reads the size.
		List<Job> replicates = new CopyOnWriteArrayList<Job>();
		JobChangeAdapter recorder = new JobChangeAdapter() {
			public void scheduled(IJobChangeEvent event) {
				if (event.getJob() instanceof ReplicateJob) {
					replicates.add(event.getJob());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(recorder);
		try {
			DispatcherService.getInstance().fire(63, "0".getBytes());
			assertEquals(0, replicates.size());
			store.addWidget(new Widget("NRPC://S/__R/0/B", "B", null, "R", "catalog.push", new ManagedWidgetData(false)));
			// Payload "1" schedules no replication even though a managed widget is now stored.
			DispatcherService.getInstance().fire(63, "1".getBytes());
			assertEquals(0, replicates.size());
			// The same payload "0" that scheduled nothing before now schedules a ReplicateJob,
			// because of the managed widget.
			DispatcherService.getInstance().fire(63, "0".getBytes());
			assertTrue(replicates.size() > 0);
		} finally {
			Job.getJobManager().removeJobChangeListener(recorder);
			for (Widget widget : store.getWidgets()) {
				store.removeWidget(widget);
			}
			TestSupport.waitForJobs();
		}
	}
}
