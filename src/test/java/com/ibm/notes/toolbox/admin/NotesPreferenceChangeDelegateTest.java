/*
 * Drives the provider's preference-change delegate, either directly with property-change events or
 * through the admin preferences and managed settings, and checks which jobs follow. A job-change
 * listener records every scheduled job so that settle() can wait for it. For the assertions it
 * keeps only the delegate, replica, replicate and recurring-update jobs, by simple class name and
 * delay. settle() returns and clears what was recorded, so each assertion covers only the jobs
 * since the previous settle.
 */
package com.ibm.notes.toolbox.admin;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.*;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.jobs.ReplicationListener;
import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.internal.management.*;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;
import com.ibm.workplace.notes.dbhandler.internal.DbLifecycleService;

/** Admin preference changes, as the client forwards them to the change delegate. */
public class NotesPreferenceChangeDelegateTest {

	private final NotesCatalogProvider provider = (NotesCatalogProvider) CatalogManager.getProvider();
	private final NotesPreferenceChangeDelegate delegate = (NotesPreferenceChangeDelegate) provider.getPreferenceChangeDelegate();
	private final List<Job> jobs = new CopyOnWriteArrayList<Job>();
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	private final JobChangeAdapter recorder = new JobChangeAdapter() {
		public void scheduled(IJobChangeEvent event) {
			jobs.add(event.getJob());
			// The package is stripped, leaving the simple name: an anonymous job inside the
			// delegate shows as NotesPreferenceChangeDelegate$1.
			String name = event.getJob().getClass().getName().replaceAll(".*\\.", "");
			if (name.matches(".*Delegate.*|CreateLocalReplicaJob|Recurring.*|ReplicateJob")) {
				seen.add(name + "@" + event.getDelay());
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		Job.getJobManager().addJobChangeListener(recorder);
	}

	@After
	public void tearDown() throws Exception {
		Job.getJobManager().removeJobChangeListener(recorder);
	}

	/** Waits for the jobs scheduled so far, sleeping ones too. */
	private List<String> settle() throws Exception {
		// An index loop rather than for-each: jobs scheduled by the joined jobs are appended to
		// the copy-on-write list and are joined too. join also waits out a job's scheduled delay.
		for (int i = 0; i < jobs.size(); i++) {
			jobs.get(i).join();
		}
		TestSupport.waitForJobs();
		// The recorded names are copied before clearing, because the listener keeps adding to the
		// same lists.
		List<String> scheduled = new ArrayList<String>(seen);
		jobs.clear();
		seen.clear();
		return scheduled;
	}

	private void change(String key, String oldValue, String newValue) {
		delegate.propertyChanged(new PropertyChangeEvent(this, key, oldValue, newValue));
	}

	@Test
	public void catalogChangeChecksTheReplicaAfter5sThenUpdates() throws Exception {
		// A server database and a local one with the same replica ID. Pointing the preferences at
		// the catalog then yields a delegate job after 5000 ms, followed by the replica and update
		// jobs.
		TestSupport.database(TestSupport.SERVER, "change.nsf", "85257C1A00000051", "ByCategory1.2");
		TestSupport.database("", "change.nsf", "85257C1A00000051");
		TestSupport.configure(TestSupport.SERVER, "change.nsf");
		assertEquals(List.of("NotesPreferenceChangeDelegate$1@5000", "CreateLocalReplicaJob@0", "RecurringToolsUpdateJob@0"), settle());
		// Each of these changes only in separator, letter case or not at all, and none of them
		// schedules a job.
		change("toolboxCatalogServer", "catalog\\ACME", TestSupport.SERVER);
		change("toolboxCatalogDBName", "CHANGE.nsf", "change.nsf");
		change("toolboxcreateLocalReplica", "true", "true");
		assertEquals(List.of(), settle());
	}

	@Test
	public void unconfiguredRechecksManagedUrlsAndDropsListener() throws Exception {
		var listener = new ReplicationListener();
		provider.setReplicationListener(listener);
		DbLifecycleService.getService().addListener(listener);
		// A managed widget under the configuration "OLD". Clearing the server must remove its
		// installed configuration and unregister the replication listener.
		PalleteStore.getInstance().addWidget(new Widget("NRPC://x", "x", null, "OLD", "catalog.push", new ManagedWidgetData(true)));
		change("toolboxCatalogServer", TestSupport.SERVER, "");
		assertTrue(FragmentManagement.getInstalledConfigurations("OLD").isEmpty());
		assertNull(provider.getReplicationListener());
		assertFalse(((List<?>) NotesCatalogProviderStartupTest.field(DbLifecycleService.class, "listeners").get(DbLifecycleService.getService())).contains(listener));
	}

	@Test
	public void categoryChangesReplicateAndABatchActsOnceAtDone() throws Exception {
		// Registered for managed-settings update jobs, so that a batch applied by applySettings is
		// handled when it completes rather than once per key.
		ManagedSettings.addUpdateJobChangeListener(delegate);
		PolicyUtil.getAdminPreferences().put("catalogCategoriesToInstall", "Productivity");
		assertEquals(List.of("ReplicateJob@0"), settle());
		// Two category keys in one batch still give a single ReplicateJob.
		ManagedSettings.applySettings(Map.of("catalogCategoriesToInstall", "Social", "userCatalogCategoriesToInstall", "Reference"));
		assertEquals(List.of("ReplicateJob@0"), settle());
		PolicyUtil.getAdminPreferences().put("toolboxCatalogServer", TestSupport.SERVER);
		// A batch that changes the database name along with the categories schedules only the
		// local-replica job, with no ReplicateJob.
		ManagedSettings.applySettings(Map.of("catalogCategoriesToInstall", "Reference", "toolboxCatalogDBName", "batch.nsf"));
		assertEquals(List.of("CreateLocalReplicaJob@0"), settle());
	}
}
