/*
 * Covers the catalog identity, creation of the local catalog replica by CreateReplicaManager, and
 * ReplicateJob. Databases are built with TestSupport.database, where an empty server name means a
 * local file under "(local)". check() runs a replica check to completion, so each test can read
 * the result and the recorded preferences. The watcher listener keeps every job scheduled during a
 * watched window, together with the dmg.nsf replica record read at that moment. This lets a test
 * see the state a job was scheduled with.
 */
package com.ibm.notes.toolbox.admin.jobs;

import static com.ibm.notes.toolbox.admin.TestSupport.SERVER;
import static com.ibm.notes.toolbox.admin.TestSupport.data;
import static com.ibm.notes.toolbox.admin.TestSupport.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.CatalogProvider;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.workplace.notes.dbhandler.internal.DbLifecycleService;
import com.ibm.workplace.notes.ipc.DispatcherService;

/** Catalog identity, the local replica and its replication. */
public class LocalReplicaJobsTest {

	private static final String ID = "85257C1A004E2B31";
	private final IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
	/** The jobs scheduled while watched, with the dmg.nsf record at that moment. */
	private final Map<Job, String> scheduled = new ConcurrentHashMap<Job, String>();
	private final JobChangeAdapter watcher = new JobChangeAdapter() {
		public void scheduled(IJobChangeEvent event) {
			// Reads the record at schedule time, so a test can tell whether the record was already
			// cleared when a follow-up job was queued.
			scheduled.put(event.getJob(), NotesCatalogUtils.getLocalCatalogForReplicaId(SERVER, "dmg.nsf", ID));
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Removes the recorded local database name before the check, so the manager decides afresh
	 * whether to adopt a local file or create a new replica. It joins the job, so the result is
	 * available on return.
	 */
	private static CreateLocalReplicaJob check(String db, boolean showErr) throws Exception {
		TestSupport.configure(SERVER, db);
		PolicyUtil.getAdminPreferences().remove("toolboxCatalogLocalDBName");
		CreateLocalReplicaJob job = CreateReplicaManager.getCreateReplicaManager().checkAndCreateReplica(0, false, showErr);
		job.join();
		return job;
	}

	/**
	 * Rewrites a database's description file in place; tests use it to deny access or corrupt a
	 * field.
	 */
	private static void edit(File db, String from, String to) throws Exception {
		File f = new File(db, "database.txt");
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace(from, to));
	}

	private static File local(String name) {
		return new File(data(), "(local)/" + name);
	}

	@Test
	public void identityIsEmptyUnlessConfiguredThenTheCatalogReplicaId() throws Exception {
		CatalogProvider provider = CatalogManager.getProvider();
		// A stale replica_id is reset to "" when isConfigured() finds no catalog configured.
		prefs.put("replica_id", "OLD");
		assertFalse(provider.isConfigured());
		assertEquals("", prefs.get("replica_id", null));
		database(SERVER, "ident.nsf", ID, "ByCategory1.2");
		TestSupport.configure(SERVER, "ident.nsf");
		assertTrue(provider.isConfigured());
		assertEquals(ID, provider.getIndentifier());
		// Configuring the catalog also adds its notes URL to the dispatcher workspace; the server
		// "Catalog/Acme" appears with its slash encoded as %2F.
		assertTrue(DispatcherService.getWorkspace().contains("notes://Catalog%2FAcme/ident.nsf"));
		TestSupport.waitForJobs();
	}

	@Test
	public void newReplicaIsRecordedAndReusedWithoutTheServer() throws Exception {
		File remote = database(SERVER, "new.nsf", ID, "ByCategory1.2");
		// First check: no local copy exists, so a replica is created, recorded under the same file
		// name, and reported as OK.
		CreateLocalReplicaJob job = check("new.nsf", true);
		assertEquals(Status.OK_STATUS, job.getResult());
		assertTrue(job.replicaNeededToBeCreated());
		assertTrue(new File(local("new.nsf"), "database.txt").isFile());
		assertEquals("new.nsf", prefs.get("toolboxCatalogLocalDBName", null));
		assertEquals(ID, prefs.get("replica_id", null));
		assertTrue(NotesCatalogUtils.hasLocalCatalogBeenCreated(SERVER, "new.nsf", ID, "new.nsf"));
		// An empty list from waitForJobs means no error dialog was shown.
		assertTrue(TestSupport.waitForJobs().isEmpty());
		// Denying server access and blanking replica_id show that a second check reuses the
		// recorded replica without the server and restores the ID.
		edit(remote, "[database]", "[database]\nAccess: none");
		prefs.put("replica_id", "");
		job = check("new.nsf", true);
		assertEquals(Status.OK_STATUS, job.getResult());
		assertFalse(job.replicaNeededToBeCreated());
		assertEquals(ID, prefs.get("replica_id", null));
		assertTrue(TestSupport.waitForJobs().isEmpty());
	}

	@Test
	public void localFileOfTheSameNameIsAdoptedOnlyWhenItIsAReplica() throws Exception {
		database(SERVER, "same.nsf", ID, "ByCategory1.1");
		// A local file with the same name and the same replica ID is adopted as the replica
		// instead of a new one being created.
		database("", "same.nsf", ID);
		CreateLocalReplicaJob job = check("same.nsf", true);
		assertEquals(Status.OK_STATUS, job.getResult());
		assertFalse(job.replicaNeededToBeCreated());
		assertEquals("same.nsf", prefs.get("toolboxCatalogLocalDBName", null));
		assertTrue(NotesCatalogUtils.hasLocalCatalogBeenCreated(SERVER, "same.nsf", ID, "same.nsf"));

		database(SERVER, "other.nsf", ID, "ByCategory1.2");
		// Here the local "other.nsf" has a different replica ID, so a new replica is created under
		// a numbered name such as "12.other.nsf". The unrelated file is left untouched.
		database("", "other.nsf", "0000000000000001");
		job = check("other.nsf", true);
		assertTrue(job.replicaNeededToBeCreated());
		String name = prefs.get("toolboxCatalogLocalDBName", null);
		assertTrue(name, name.matches("\\d+\\.other\\.nsf"));
		assertTrue(Files.readString(new File(local(name), "database.txt").toPath()).contains(ID));
		assertTrue(Files.readString(new File(local("other.nsf"), "database.txt").toPath()).contains("0000000000000001"));
		assertTrue(TestSupport.waitForJobs().isEmpty());
	}

	@Test
	public void failuresGiveNegativeCodesAndTheErrorDialog() throws Exception {
		// Denied server access gives code -4 and an error dialog titled "Tools Catalog Replica".
		edit(database(SERVER, "denied.nsf", ID, "ByCategory1.2"), "[database]", "[database]\nAccess: none");
		CreateLocalReplicaJob job = check("denied.nsf", true);
		assertEquals(-4, job.getResult().getCode());
		List<String> dialog = TestSupport.waitForJobs();
		assertTrue(dialog.toString(), dialog.contains("You are not authorized to access the tools catalog denied.nsf on server Catalog/Acme."));
		assertTrue(dialog.contains("Tools Catalog Replica"));
		// A local replica with the same ID does not avoid the -4 failure while the server denies
		// access.
		database("", "denied.nsf", ID);
		assertEquals(-4, check("denied.nsf", true).getResult().getCode());
		assertTrue(TestSupport.waitForJobs().contains("You are not authorized to access the tools catalog denied.nsf on server Catalog/Acme."));

		// An invalid "Disabled" value makes the server catalog unreadable: code -2, and no local
		// copy is left behind.
		edit(database(SERVER, "broken.nsf", ID, "ByCategory1.2"), "Disabled: false", "Disabled: maybe");
		assertEquals(-2, check("broken.nsf", true).getResult().getCode());
		assertTrue(TestSupport.waitForJobs().contains("The tools catalog broken.nsf on server Catalog/Acme is not accessible."));
		assertFalse(local("broken.nsf").exists());

		// A database created without a category view fails with -2 even when a matching local copy
		// exists.
		database(SERVER, "noview.nsf", ID);
		database("", "noview.nsf", ID);
		job = check("noview.nsf", true);
		assertEquals(-2, job.getResult().getCode());
		assertEquals("The tools catalog noview.nsf on server Catalog/Acme has no view of its tools by category.", job.getResult().getMessage());
		TestSupport.waitForJobs();
	}

	@Test
	public void replicateBringsServerDocumentsAndTriggersTheUpdate() throws Exception {
		File remote = database(SERVER, "rep.nsf", ID, "ByCategory1.2");
		database("", "rep.nsf", ID, "ByCategory1.2");
		// The tool is added only on the server, so its document appearing locally proves that
		// replication ran.
		String unid = TestSupport.tool(remote, "Added", "Misc");
		// The DbLifecycleService listener is registered only for the update; the finally block
		// removes both listeners even on failure.
		ReplicationListener listener = new ReplicationListener();
		DbLifecycleService.getService().addListener(listener);
		Job.getJobManager().addJobChangeListener(watcher);
		try {
			TestSupport.configure(SERVER, "rep.nsf");
			CatalogManager.getProvider().runUpdate();
			TestSupport.waitForJobs();
		} finally {
			Job.getJobManager().removeJobChangeListener(watcher);
			DbLifecycleService.getService().removeListener(listener);
		}
		assertTrue(new File(local("rep.nsf"), "docs/" + unid + ".txt").isFile());
		// runUpdate led to both a ReplicateJob and a RecurringToolsUpdateJob being scheduled.
		assertTrue(scheduled.keySet().stream().anyMatch(j -> j instanceof ReplicateJob));
		assertTrue(scheduled.keySet().stream().anyMatch(j -> j instanceof RecurringToolsUpdateJob));
	}

	@Test
	public void inaccessibleReplicaClearsItsRecordAndChecksTheReplicaAgain() throws Exception {
		database(SERVER, "dmg.nsf", ID, "ByCategory1.2");
		// The local replica is corrupted, so replicating it fails, while the server copy stays
		// valid.
		edit(database("", "dmg.nsf", ID, "ByCategory1.2"), "Disabled: false", "Disabled: maybe");
		TestSupport.configure(SERVER, "dmg.nsf");
		// Records dmg.nsf as already created, so ReplicateJob targets the corrupted local copy.
		NotesCatalogUtils.setHasLocalCatalogBeenCreated(SERVER, SERVER, "dmg.nsf", ID, "dmg.nsf");
		Job.getJobManager().addJobChangeListener(watcher);
		try {
			Job job = new ReplicateJob();
			job.schedule();
			job.join();
			TestSupport.waitForJobs();
		} finally {
			Job.getJobManager().removeJobChangeListener(watcher);
		}
		// The replica check queued after the failure saw an already cleared record (""), and it
		// then succeeded against the server.
		Job check = scheduled.keySet().stream().filter(j -> j instanceof CreateLocalReplicaJob).findFirst().get();
		assertEquals("", scheduled.get(check));
		assertEquals(Status.OK_STATUS, check.getResult());
	}
}
