/*
 * Calls the provider's startup and default-preference hooks the way the host does and checks their
 * side effects. Startup runs through syncExec. Each job it schedules is recorded by a job-change
 * listener, and the listeners it adds to the settings, database-lifecycle and dispatcher
 * registries are read back by reflection. The test first removes those listeners and the palette
 * store instance, so that startup has to register them again. It restores the registries in
 * finally, because they outlive the test.
 */
package com.ibm.notes.toolbox.admin;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.*;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.junit.Before;
import org.junit.Test;

import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;
import com.ibm.workplace.notes.dbhandler.internal.DbLifecycleService;
import com.ibm.workplace.notes.ipc.DispatcherService;

/** earlyPerspectiveStartup and initializeDefaultPreferences, as the host calls them. */
public class NotesCatalogProviderStartupTest {

	private final NotesCatalogProvider provider = (NotesCatalogProvider) CatalogManager.getProvider();
	/**
	 * Jobs and "name@delay" entries recorded while startup runs. Copy-on-write lists, because the
	 * job manager reports scheduling from other threads.
	 */
	private final List<Job> jobs = new CopyOnWriteArrayList<Job>();
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	/**
	 * The flag map that earlyPerspectiveStartup returns. It is written on the UI thread inside
	 * syncExec.
	 */
	private Map<String, Boolean> flags;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** Where a stand-in keeps what was registered with it. */
	static Field field(Class<?> type, String name) throws Exception {
		// setAccessible is needed because the listener lists and the store instance are private
		// fields, read or replaced here by reflection.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Starts up on the UI thread, as the client does. */
	private void startup() throws Exception {
		Display.getDefault().syncExec(() -> flags = provider.earlyPerspectiveStartup());
		// Only UIJobs are joined. The other recorded jobs are scheduled with delays of up to 60000
		// ms and are left for cancel(), so startup does not wait for them.
		for (Job job : jobs) {
			if (job instanceof UIJob) {
				job.join();
			}
		}
		// Sorted, so the expected lists do not depend on the order in which the jobs were
		// scheduled.
		seen.sort(null);
	}

	private void cancel() {
		jobs.forEach(Job::cancel);
		jobs.clear();
		seen.clear();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void startupRegistersListenersAndSchedulesJobs() throws Exception {
		var admin = PolicyUtil.getAdminPreferences();
		admin.put("toolboxcreateLocalReplica", "false");
		TestSupport.configure(TestSupport.SERVER, "startup.nsf");
		// Removing the delegate and the replication listener first means the later assertions show
		// that startup registered them itself, not a previous test.
		var settingsListeners = (List<Object>) field(ManagedSettings.class, "listeners").get(null);
		settingsListeners.remove(provider.getPreferenceChangeDelegate());
		DbLifecycleService.getService().removeListener(provider.getReplicationListener());
		provider.setReplicationListener(null);
		// computeIfAbsent creates the listener list for key 63 if it is missing. The copy taken
		// next lets the test check that startup added exactly one entry, and lets finally remove
		// that entry again.
		List<Object> ecl = ((Map<Integer, List<Object>>) field(DispatcherService.class, "listeners").get(DispatcherService.getInstance()))
				.computeIfAbsent(63, type -> new CopyOnWriteArrayList<Object>());
		var eclBefore = new ArrayList<Object>(ecl);
		var storeInstanceField = field(PalleteStore.class, "instance");
		var loaded = storeInstanceField.get(null);
		// With the store instance set to null, startup schedules initPalleteStoreJob. After the
		// instance is restored, the second run below does not schedule it.
		storeInstanceField.set(null, null);
		JobChangeAdapter recorder = new JobChangeAdapter() {
			public void scheduled(IJobChangeEvent event) {
				// Only the provider's own jobs are recorded: its nested and anonymous classes
				// share its class name as a prefix.
				if (event.getJob().getClass().getName().startsWith(NotesCatalogProvider.class.getName())) {
					jobs.add(event.getJob());
					seen.add(event.getJob().getName() + "@" + event.getDelay());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(recorder);
		try {
			startup();
			assertEquals(List.of(Activator.getResourceString("create.local.replica.job") + "@60000",
					"NotesCatalogProviderStartupJob@0", "initPalleteStoreJob@30000"), seen);
			boolean mono = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getBoolean(NotesCatalogProvider.USE_MONOCHROME_ICON);
			// The two feed flags follow the current theme's monochrome setting and are always
			// opposite, so exactly one of them is true.
			assertEquals(Map.of("oneuitheme.activity.feeds.showFeedsSubscriptionUI", mono, "activity.feeds.showFeedsSubscriptionUI", !mono), flags);
			assertTrue(settingsListeners.contains(provider.getPreferenceChangeDelegate()));
			assertTrue(((List<?>) field(DbLifecycleService.class, "listeners").get(DbLifecycleService.getService())).contains(provider.getReplicationListener()));
			// A size comparison, because the added dispatcher listener is not reachable through
			// the provider.
			assertEquals(eclBefore.size() + 1, ecl.size());
			storeInstanceField.set(null, loaded);
			cancel();
			// With shutdown categories stored and the store instance back, the second startup
			// schedules an "Update Job" at 60000 ms in place of the replica and store jobs.
			admin.put("catalogCategoriesToInstallShutdownValue", "Productivity");
			startup();
			assertEquals(List.of("NotesCatalogProviderStartupJob@0", "Update Job@60000"), seen);
		} finally {
			Job.getJobManager().removeJobChangeListener(recorder);
			cancel();
			storeInstanceField.set(null, loaded);
			// retainAll drops whatever startup added to the dispatcher list, so later tests start
			// from the same listeners.
			ecl.retainAll(eclBefore);
		}
	}

	@Test
	public void defaultPreferencesLandInTheHostStore() throws Exception {
		var defaults = DefaultScope.INSTANCE.getNode(PolicyUtil.ADMIN_NODE);
		// The default scope is cleared first, so the map below holds only what
		// initializeDefaultPreferences writes.
		defaults.clear();
		provider.initializeDefaultPreferences(com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferenceStore());
		// A TreeMap sorts the keys, so toString can be compared as one string. Empty defaults show
		// as "key=".
		var landed = new TreeMap<String, String>();
		for (String key : defaults.keys()) {
			landed.put(key, defaults.get(key, null));
		}
		assertEquals("{always.use.local.replica=false, catalog.provider=notes.catalog.provider, toolbox.catalog.view.name=ByCategory1.2, "
				+ "toolboxCatalogDBName=, toolboxCatalogLocalDBName=, toolboxCatalogServer=, toolboxcreateLocalReplica=true}", landed.toString());
		// Reading the view-name default through the plug-in preferences checks that the defaults
		// landed in the store those preferences use.
		assertEquals("ByCategory1.2", com.ibm.rcp.toolbox.admin.Activator.getDefault().getPluginPreferences().getDefaultString("toolbox.catalog.view.name"));
	}
}
