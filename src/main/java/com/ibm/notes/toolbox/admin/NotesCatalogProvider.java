/*
 * Provides a Notes-database catalog for the toolbox. At early startup it registers preference and
 * replication listeners, then schedules delayed jobs that either run a full update or only check
 * the local replica, and it warms up the palette store. It also returns theme-dependent feature
 * flags. Most lookups (identifier, tool descriptor, catalog membership) schedule a background job
 * and join it, so callers block until the job finishes. runUpdate chains a replica check with a
 * replicate job whose failure is reported in a dialog, and convertUri rewrites notes URIs into
 * NRPC form.
 */
package com.ibm.notes.toolbox.admin;

import com.ibm.notes.toolbox.admin.jobs.CreateCatalogToolDocumentJob;
import com.ibm.notes.toolbox.admin.jobs.CreateLocalReplicaJob;
import com.ibm.notes.toolbox.admin.jobs.CreateReplicaManager;
import com.ibm.notes.toolbox.admin.jobs.GetReplicaIDJob;
import com.ibm.notes.toolbox.admin.jobs.GetToolDescriptorWithTrustJob;
import com.ibm.notes.toolbox.admin.jobs.IsURLFromCatalogJob;
import com.ibm.notes.toolbox.admin.jobs.NotesCatalogGetCategoriesJob;
import com.ibm.notes.toolbox.admin.jobs.OpenCatalogJob;
import com.ibm.notes.toolbox.admin.jobs.OpenCatalogViewJob;
import com.ibm.notes.toolbox.admin.jobs.ReplicateJob;
import com.ibm.notes.toolbox.admin.jobs.ReplicationListener;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.toolbox.admin.CatalogProvider;
import com.ibm.rcp.toolbox.admin.GetCatalogCategoriesJob;
import com.ibm.rcp.toolbox.admin.IPreferenceChangeDelegate;
import com.ibm.rcp.toolbox.admin.IPreferencePageDelegate;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.themes.ITheme;

public class NotesCatalogProvider extends CatalogProvider {
	
	/**
	 * Feature keys returned by earlyPerspectiveStartup; the theme decides which of the pair is
	 * enabled.
	 */
	private static final String ACTIVITY_FEEDS_SHOW_FEEDS_SUBSCRIPTION_UI = "activity.feeds.showFeedsSubscriptionUI";
	private static final String ONEUITHEME_ACTIVITY_FEEDS_SHOW_FEEDS_SUBSCRIPTION_UI = "oneuitheme.activity.feeds.showFeedsSubscriptionUI";
	public static final String USE_MONOCHROME_ICON = "com.ibm.rcp.platform.USE_MONOCHROME_ICON";
	/**
	 * Set once by the startup UI job and reused, so a repeated startup does not register a second
	 * listener.
	 */
	private ReplicationListener replicationListener;
	private NotesPreferencePageDelegate preferencePageDelegate;
	private NotesPreferenceChangeDelegate preferenceChangeDelegate;

	public NotesCatalogProvider() {}

	/**
	 * Only the feature map is computed synchronously. The replica and update work runs later on
	 * the UI thread and in delayed jobs.
	 */
	public Map<String, Boolean> earlyPerspectiveStartup() {
		// first do the update preferences stuff
		UIJob job = new UIJob( "NotesCatalogProviderStartupJob") { //$NON-NLS-1$
					public IStatus runInUIThread(IProgressMonitor monitor) {
						// Nothing is registered or scheduled unless the RCP personality is active
						// and both a catalog server and a database name are set.
						if ( PolicyUtil.usingRcpPlatformPersonlity() && isConfigured()){

							// getPreferenceChangeDelegate creates the delegate on first use, which
							// is why the next lines can dereference preferenceChangeDelegate
							// directly.
							ManagedSettings.addUpdateJobChangeListener(getPreferenceChangeDelegate());
							if ( replicationListener == null ) {
								replicationListener = preferenceChangeDelegate.addReplicationListener();
							}
							preferenceChangeDelegate.addECLChangeListener();
							
							// When the user forces the local replica, no update or replica job is
							// scheduled at startup.
							if( !getPreferences().getBoolean("always.use.local.replica", false) ) {
								// A change in the category list needs a full runUpdate, which
								// checks the replica and then replicates. Otherwise only the
								// replica check is done.
								if(hasCategoriesChanged())
								{
									Job updateCatalogJob = new Job("Update Job") { //$NON-NLS-1$
										protected IStatus run(IProgressMonitor monitor) {
											runUpdate(0);
											return Status.OK_STATUS;
										}
									};
									// The job is delayed 60000 ms, one minute after startup.
									updateCatalogJob.schedule(60000);
								}
								else
								{
									Job createReplicaJob = new Job(Activator.getResourceString("create.local.replica.job")) { //$NON-NLS-1$
										protected IStatus run(IProgressMonitor monitor) {
											//	When the Toolbox starts up, want to schedule the job to update our local replica

											CreateReplicaManager manager = CreateReplicaManager.getCreateReplicaManager();
											manager.checkAndCreateReplica(0, true, false);

											return Status.OK_STATUS;
										}

									};
									createReplicaJob.schedule(60000);
								}
							}
						}
						return Status.OK_STATUS;
					}
				};
			job.schedule();
			
			boolean determineWhetherWidgetDataIsBeingInitialized = false;
			
			// An already-loaded store only needs validation, and only if the validator has not
			// run. An unloaded store is built later in a job.
			if ( PalleteStore.isStoreInitialized() )
			{
				//The store is already initialized, so lets just see if it has been run through a validation
				if ( ! PalleteStore.storeValidatorRan() )
				{
					Activator.logger.finest("Widget Data store has been loaded but not validated. Running validation now...");
					 PalleteStore.getInstance().runValidation();
				}
			}
			else
			{
				determineWhetherWidgetDataIsBeingInitialized = true;
			}
				
			if ( determineWhetherWidgetDataIsBeingInitialized )
			{
				// PalleteStore.getInstance() is called only for its side effect of loading the
				// store. The job is delayed 30000 ms.
				Job initPalleteStoreJob = new Job("initPalleteStoreJob") { //$NON-NLS-1$
					protected IStatus run(IProgressMonitor monitor) {
						PalleteStore.getInstance();
						return Status.OK_STATUS;
					}
				};
				initPalleteStoreJob.schedule(30000);
			}
		HashMap<String,Boolean> features = new HashMap<String, Boolean>();
		// need to activate feeds if using monochrome theme
		// and selectively deactivate if using another theme
		ITheme currentTheme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
		// Exactly one of the two feature keys is true: the oneui key for monochrome themes, the
		// plain key otherwise.
		if( currentTheme.getBoolean(USE_MONOCHROME_ICON)){
			features.put(ONEUITHEME_ACTIVITY_FEEDS_SHOW_FEEDS_SUBSCRIPTION_UI,true);
			features.put(ACTIVITY_FEEDS_SHOW_FEEDS_SUBSCRIPTION_UI,false);
		}
		else{
			features.put(ONEUITHEME_ACTIVITY_FEEDS_SHOW_FEEDS_SUBSCRIPTION_UI,false);
			features.put(ACTIVITY_FEEDS_SHOW_FEEDS_SUBSCRIPTION_UI,true);
		}
		return features;
	}

	//returns true if the categories have been changed at all
	public static boolean hasCategoriesChanged()
	{
		// Missing keys default to empty, so two absent values count as unchanged. The comparison
		// ignores case, so "A,B" and "a,b" also count as unchanged.
		IEclipsePreferences adminPrefs = PolicyUtil.getAdminPreferences();
		String currentCategories = adminPrefs.get("catalogCategoriesToInstall", "");
		String oldCategories = adminPrefs.get("catalogCategoriesToInstallShutdownValue", "");
		if(!currentCategories.equalsIgnoreCase(oldCategories))
			return true;
		return false;
	}

	public void initializeDefaultPreferences(IPreferenceStore store) {
		store.setDefault("toolboxCatalogServer", ""); //$NON-NLS-1$
		store.setDefault("toolboxCatalogDBName", ""); //$NON-NLS-1$
		store.setDefault("toolboxCatalogLocalDBName", ""); //$NON-NLS-1$
		store.setDefault("toolbox.catalog.view.name", "ByCategory1.2");	 //$NON-NLS-1$
		store.setDefault("toolboxcreateLocalReplica", true);
		store.setDefault("always.use.local.replica", false);
		store.setDefault("catalog.provider", "notes.catalog.provider");
	}

	public void publishToCatalog(String host, String desc, File toolDef,
			File iconFile, int maturity) {

		// The job constructor takes the icon file before the tool definition, the reverse of this
		// method's parameter order.
		CreateCatalogToolDocumentJob job = new CreateCatalogToolDocumentJob(host, desc, iconFile, toolDef, maturity);
		job.schedule();

	}

	/** Return whether we provide settings for the catalog defined by local preferences */
	public boolean isConfigured() {

		// Besides answering the question, an unconfigured result clears the stored replica_id,
		// which makes getIndentifier return an empty id.
		String catalogServer = NotesCatalogUtils.getCatalogServerName(false);
		String catalogDatabase = NotesCatalogUtils.getCatalogDatabaseName(catalogServer);

		boolean configured = true;
		if ( catalogServer.length() == 0 || catalogDatabase.length() == 0 ){

			configured = false;
			com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put( "replica_id", "" );

		}
		return configured;
	}

	public void runUpdate() {
		runUpdate(0);
	}
	/**
	 * Blocks until the replica check finishes. A replicate job is then started only if the check
	 * succeeded or was cancelled and no new replica had to be created.
	 */
	public void runUpdate(int priority) {
		try {

			CreateReplicaManager manager = CreateReplicaManager.getCreateReplicaManager();
			final CreateLocalReplicaJob createReplicaJob = manager.checkAndCreateReplica(priority, true, false);

			// On macOS the join is wrapped in ModalContext.run on the default display. On other
			// systems the job is joined directly.
			if( !Platform.getOS().equalsIgnoreCase("macosx")) {
				createReplicaJob.join();
			}
			// Mac OS X
			else {
				IRunnableWithProgress createReplicaRunnable = new IRunnableWithProgress() {

					public void run(IProgressMonitor monitor) throws InvocationTargetException,
							InterruptedException {

						createReplicaJob.join();

						if ( monitor != null ) {
							monitor.done();
						}
					}
				};

				try {
					ModalContext.run( createReplicaRunnable, false, new NullProgressMonitor(), Display.getDefault() );
				} catch ( InvocationTargetException e ) {

					Activator.logger.log( Level.SEVERE, e.getMessage(), e );
				}
			}

			// && binds tighter than ||, so this reads as (OK severity and code >= 0) or the exact
			// shared CANCEL_STATUS, in either case with an existing replica. For example, OK with
			// code 0 and an existing replica replicates, while a newly created replica does not.
			if ((createReplicaJob.getResult().getSeverity() == IStatus.OK &&
					createReplicaJob.getResult().getCode() >=0 ||
					createReplicaJob.getResult() == Status.CANCEL_STATUS) &&
					!createReplicaJob.replicaNeededToBeCreated()){

				ReplicateJob replicateJob = new ReplicateJob();
				replicateJob.addJobChangeListener(new ReplicateJobListener());
				replicateJob.schedule();

			}
		} catch (InterruptedException e) {
			Activator.logger.log( Level.SEVERE, e.getMessage(), e);			
		}
	}

	/**
	 * Compares results by identity, so any status other than the shared OK_STATUS or CANCEL_STATUS
	 * instances shows an error dialog with that status's message.
	 */
	class ReplicateJobListener extends JobChangeAdapter {

		public void done(final IJobChangeEvent event) {			
			if (event.getResult() != Status.OK_STATUS &&
				event.getResult() != Status.CANCEL_STATUS) {
				// done() can be called off the UI thread, so the dialog is opened from a UIJob.
				UIJob job = new UIJob(Activator.getResourceString("update.err.job")){ //$NON-NLS-1$
					public IStatus runInUIThread(IProgressMonitor monitor) {					
						String[] dialogButtonLabels =  { Activator.getResourceString("ok.button") }; //$NON-NLS-1$
						MessageDialog dialog = new MessageDialog( Display.getDefault().getActiveShell(),
								Activator.getResourceString("update.err.dialog.title"), //$NON-NLS-1$
								null, 
								event.getResult().getMessage(),
								MessageDialog.ERROR, 
								dialogButtonLabels, 
								0);
						dialog.open();
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}
		}		
	}
	
	/**
	 * A single delegate is kept and rebound to whichever page asked last.
	 */
	public IPreferencePageDelegate getPreferencePageDelegate(PreferencePage page) {
		if ( preferencePageDelegate == null ) {
			preferencePageDelegate = new NotesPreferencePageDelegate( page );
		} else {
			preferencePageDelegate.setPreferencePage(page);
		}

		return preferencePageDelegate;
	}
	@Override
	public String getIndentifier() {
		// Returns the cached replica_id when present. When it is empty and the catalog is
		// configured, fetches the id with a blocking job. Returns null if interrupted, and an
		// empty string when unconfigured.
		String replicaId = com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().get( "replica_id", "" );
		if ( replicaId.length() == 0 && isConfigured()) {
			try {
				GetReplicaIDJob replicaIDJob = new GetReplicaIDJob();
				replicaIDJob.schedule();
				replicaIDJob.join();
				return replicaIDJob.getReplicaID();
			} catch (InterruptedException e) {
				Activator.logger.log(Level.SEVERE, e.getMessage(), e);
				return null;
			}
		} else {
			return replicaId;
		}
	}

	public URI convertUri(URI uri, String fileName) {
		// The scheme check ignores case. Non-notes URIs pass through unchanged, and a malformed
		// result yields null.
		if ( uri.toString().toLowerCase().startsWith("notes")){
			try {
				return convertNotesURIToNRPCURI(uri, fileName );
			} catch (URISyntaxException e) {
				Activator.logger.log(Level.SEVERE, e.getMessage(), e);
				return null;
			}
		} else{
			return uri;
		}
	}

	private URI convertNotesURIToNRPCURI(URI uri, String fileName ) throws URISyntaxException {

		// Only spaces are percent-encoded. Other characters stay as given.
		String encodedResourcePath = fileName != null ? fileName.replaceAll(" ", "%20") : null;

		String path = uri.getPath();

		// get rid of leading slash; a path of the database name alone gets a slash after it
		path = path.substring(1);
		// Guarantees a slash after the database name so the indexOf calls below never return -1.
		if (path.indexOf('/') == -1) {
			path = path + "/";
		}

		// get the database name
		String dbName = path.substring(0, path.indexOf('/'));

		boolean dbNameStartsWithTwoUnderscores = false;

		// Database names are normalized to start with "__" and drop ".nsf". For example,
		// "__cat.nsf" and "cat" both become "__cat".
		if ( dbName.startsWith("__") ){
			dbNameStartsWithTwoUnderscores = true;
		}

		if ( dbName.endsWith(".nsf") ){
			if ( dbNameStartsWithTwoUnderscores ){
				dbName = dbName.substring(0, dbName.length() - ".nsf".length());
			} else {
				dbName = "__" + dbName.substring(0, dbName.length() - ".nsf".length());
			}
		} else {
			if ( !dbNameStartsWithTwoUnderscores ){
				dbName = "__" + dbName;
			}
		}

		// strip off slash and database name to get view name and resource path.
		path = path.substring(path.indexOf('/'));
		path = path.substring(1);

		String viewPathName = path;
		// The first segment after the database is dropped and replaced by "0". For "view/x", "/x"
		// remains; for "view" alone, nothing.
		int startOfAsingedPath = viewPathName.indexOf('/');
		if ( startOfAsingedPath != -1 ){
			viewPathName = viewPathName.substring(startOfAsingedPath);
		} else {
			viewPathName = "";
		}

		String file = encodedResourcePath != null ?
				"/$file/" + encodedResourcePath :
					"";

		String host = uri.getHost() != null ?
				uri.getHost() :
					"";
		return new URI(
				"NRPC://" + host + "/" + dbName + "/0" + viewPathName + file
				);
	}

	/**
	 * Blocks on the job. Returns null if the wait is interrupted.
	 */
	public ToolDescriptor getToolDescriptor(URI uri) {
		try {
			GetToolDescriptorWithTrustJob job = new GetToolDescriptorWithTrustJob(uri);
			job.schedule();
			job.join();
			return job.getToolDescriptor();
		} catch (InterruptedException e) {
			Activator.logger.log( Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Blocks on the job. An interrupted wait is reported as not from the catalog.
	 */
	public boolean isURLFromCatalog(String url) {
		IsURLFromCatalogJob job = new IsURLFromCatalogJob(url);
		job.schedule();
		try {
			job.join();
			if (!job.getIsFromCatalog()) {
				return false;
			}
			return true;
		} catch (InterruptedException e) {
			Activator.logger.log( Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

/* (non-Javadoc)
 * @see com.ibm.rcp.toolbox.admin.CatalogProvider#getGetCatalogCategoriesJob()
 */

public GetCatalogCategoriesJob getGetCatalogCategoriesJob() {
	// Returns a fresh, unscheduled job each call. The caller schedules it.
	return new NotesCatalogGetCategoriesJob(Activator.getResourceString("notes.catalog.get.categories.job"));
}

/* (non-Javadoc)
 * @see com.ibm.rcp.toolbox.admin.CatalogProvider#allowsPublish()
 */

public boolean allowsPublish() {
	return true;
}
public ReplicationListener getReplicationListener() {
	return replicationListener;
}

public void setReplicationListener(ReplicationListener replicationListener) {
	this.replicationListener = replicationListener;
}

/**
 * Created lazily with this provider, so startup and later callers share one instance.
 */
public IPreferenceChangeDelegate getPreferenceChangeDelegate() {
	if ( preferenceChangeDelegate == null ) {
		preferenceChangeDelegate = new NotesPreferenceChangeDelegate(this);
	}
	return preferenceChangeDelegate;
}
public void openCatalog(IWorkbenchPage catalogViewPage) {
	// The database name is resolved from the configured server even when the local replica is
	// forced, because only the server is blanked afterwards.
	String catalogServer = NotesCatalogUtils.getCatalogServerName(false);
	String catalogDatabase = NotesCatalogUtils.getCatalogDatabaseName(catalogServer);
	Job openCatalogJob = null;

	if (getPreferences().getBoolean("always.use.local.replica", false)) {
		catalogServer = "";  // means we use the "local" replica
	}
	// Without a page the catalog is opened on its own. With a page, the catalog view is opened in
	// that page.
	if (catalogViewPage == null) {
		openCatalogJob = new OpenCatalogJob(Activator.getResourceString("open.catalog.job"),catalogServer,catalogDatabase);
	} else {
		openCatalogJob = new OpenCatalogViewJob(Activator.getResourceString("open.catalog.job"),catalogServer,catalogDatabase, catalogViewPage);
	}
	openCatalogJob.schedule();
}
}
