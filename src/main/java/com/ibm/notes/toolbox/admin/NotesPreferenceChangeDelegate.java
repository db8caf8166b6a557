package com.ibm.notes.toolbox.admin;

import com.ibm.notes.toolbox.admin.jobs.CreateLocalReplicaJob;
import com.ibm.notes.toolbox.admin.jobs.CreateReplicaManager;
import com.ibm.notes.toolbox.admin.jobs.ECLChangeListener;
import com.ibm.notes.toolbox.admin.jobs.RecurringToolsUpdateJob;
import com.ibm.notes.toolbox.admin.jobs.ReplicateJob;
import com.ibm.notes.toolbox.admin.jobs.ReplicationListener;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.rcp.toolbox.admin.IPreferenceChangeDelegate;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;
import com.ibm.workplace.notes.dbhandler.IDbLifecycleService;
import com.ibm.workplace.notes.dbhandler.internal.DbLifecycleService;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * This class handles the Notes/Domino specific preference changes needed for
 * the ToolBox.
 * 
 */
public class NotesPreferenceChangeDelegate implements IPreferenceChangeDelegate {
	/**
	 * The two "internal" flags hold work deferred while a multi-change batch runs. done() acts on
	 * them once and then clears all three flags.
	 */
	private NotesCatalogProvider provider = null;
	private boolean internalRequireUpdate = false;
	private boolean internalReplicateRequired = false;
	private boolean multiChangeRunning = false;
	
	public NotesPreferenceChangeDelegate(NotesCatalogProvider provider) {
		this.provider = provider;
	}
	
    /**
     * Only the catalog server, database name, local replica and category properties are acted on.
     * Any other property is ignored.
     */
    public void propertyChanged(PropertyChangeEvent event) {
        String property = event.getProperty();
        
        //	if the local replica setting did not really change we ignore it
        if (property.equals("toolboxcreateLocalReplica") //$NON-NLS-1$
        		&& event.getNewValue().equals(event.getOldValue())) {
        	return;
        }
        
        if (property.equals("toolboxCatalogServer") //$NON-NLS-1$
    		|| property.equals("toolboxCatalogDBName") //$NON-NLS-1$
    		|| property.equals("toolboxcreateLocalReplica")) { //$NON-NLS-1$
        	//	if no change really has occured in the server or database name
        	if ((property.equals("toolboxCatalogServer") //$NON-NLS-1$
        		|| property.equals("toolboxCatalogDBName")) //$NON-NLS-1$
        		&& ((String)event.getNewValue()).toLowerCase()
					.replaceAll("\\\\", "/").equals(((String)event.getOldValue())
					.toLowerCase().replaceAll("\\\\", "/"))) { //$NON-NLS-1$ //$NON-NLS-2$
        		// The comparison ignores case and treats backslashes as slashes, so "Srv\Org"
        		// changing to "srv/org" counts as no change.
        		return;
        	}
        	
        	String sName = NotesCatalogUtils.getCatalogServerName(false);
            String dbName = ""; //$NON-NLS-1$   
            
            if (property.equals("toolboxCatalogDBName")) { //$NON-NLS-1$
            	dbName = (String)event.getNewValue();
            	// Only a database name change updates toolboxCatalogLocalDBName. Server and
            	// replica changes leave it as it was.
            	provider.getPreferences().put("toolboxCatalogLocalDBName", dbName); //$NON-NLS-1$
            }
            else {
            	//  not Used Right Now
            	dbName = NotesCatalogUtils.getCatalogDatabaseName(sName);
            }

            // This defaults to true when the preference was never set.
            boolean createLocalReplica = provider.getPreferences()
				.getBoolean("toolboxcreateLocalReplica", true); //$NON-NLS-1$
            
            if (provider.isConfigured() && createLocalReplica) {
            	//	if we are observing multiple changes we track the fact and wait for 'done'
            	if (multiChangeRunning) {
            		// Inside a batch only the flag is set, so several changes lead to a single
            		// replica check in done().
            		internalRequireUpdate = true;
            	}
            	else {
            		//	we delay 5 seconds before creating a replica
                    new Job(Activator.getResourceString("create.local.replica.job")) { //$NON-NLS-1$
        				protected IStatus run(IProgressMonitor monitor) {
            				// The listener is attached to the job returned here. It starts a tools
            				// update once that job reports it needed no replica.
            				Job job = CreateReplicaManager.getCreateReplicaManager().checkAndCreateReplica(0, true, false);
        					job.addJobChangeListener(new CreateLocalReplicaJobListener());
        		    		return Status.OK_STATUS;
        				}
                    }.schedule(5000); 
            	}
                
                // The listener is registered only once and kept on the provider, so the else
                // branch can remove that same instance.
                if(provider.getReplicationListener() == null) {
                    IDbLifecycleService lifecycleService = DbLifecycleService.getService();                   
                    provider.setReplicationListener(new ReplicationListener());
                    lifecycleService.addListener(provider.getReplicationListener());
                }					
        	}
        	else {
        		//	recheck the managed URLs
        		FragmentManagement.checkManagedUrls();
        		
        		//	we can remove the dblifecycle listener since we are not using it 
        		if(provider.getReplicationListener() != null) {
                    IDbLifecycleService lifecycleService = DbLifecycleService.getService(); 
                    lifecycleService.removeListener(provider.getReplicationListener());
                    provider.setReplicationListener(null);
        		}
        	}
        }
        else {
        	// if the categories of the tools changed, update
        	if (property.equals("catalogCategoriesToInstall")) { //$NON-NLS-1$
        		if (multiChangeRunning) {
        			internalReplicateRequired = true;
        		}
        		else {
        			// Category changes replicate at once, with none of the 5 second delay used for
        			// replicas.
        			new ReplicateJob().schedule();
        		}            
        	}
        	// if user categories of the tools changed, update
        	else if (property.equals("userCatalogCategoriesToInstall")) { //$NON-NLS-1$
        		if (multiChangeRunning) {
        			internalReplicateRequired = true;
        		}
        		else {
        			new ReplicateJob().schedule();
        		}
        	}
        }      
    }

	public void aboutToRun(IJobChangeEvent event) {
		// This marks the start of a batch. Until done(), propertyChanged defers work instead of
		// scheduling it.
		multiChangeRunning = true;
	}

	public void awake(IJobChangeEvent event) {
		// Not used
	}

	public void done(IJobChangeEvent event) {
		// A null event leaves showWidgetsUpdateProgress as it is.
		if (event != null)
			System.setProperty("showWidgetsUpdateProgress", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// A pending replica update takes precedence. When both flags are set, no ReplicateJob is
		// scheduled.
		if (internalRequireUpdate) {
			CreateReplicaManager.getCreateReplicaManager().checkAndCreateReplica(
					0, true, false).addJobChangeListener(new CreateLocalReplicaJobListener());   		
		}
		else if(internalReplicateRequired) {
			new ReplicateJob().schedule();
		}
		
		// The flags are cleared after scheduling so the next batch starts clean.
		internalRequireUpdate = false;
		internalReplicateRequired = false;
		multiChangeRunning = false;
	}

	public void running(IJobChangeEvent event) {
		// Not used
	}

	public void scheduled(IJobChangeEvent event) {
		// Not used
	}

	public void sleeping(IJobChangeEvent event) {
		// Not used
	}
	
	/**
	 * Create a replication listener and register it with the database
	 * lifecycle service.
	 */    
    public ReplicationListener addReplicationListener() {
    	
		// Each call registers a new listener that is not stored on the provider. The caller owns
		// the returned instance.
		ReplicationListener replicationListener = new ReplicationListener();
	    IDbLifecycleService lifecycleService = DbLifecycleService.getService();
	    lifecycleService.addListener(replicationListener);
	    if(Activator.logger.isLoggable(Level.FINEST)){
	    	Activator.logger.finest("Added database replication listener for Widget Catalog"); //$NON-NLS-1$
	    }
	    return replicationListener;
    }
    
    /**
     * Create an ECL change listener and register it with the event
     * dispatcher service.
     */
    public ECLChangeListener addECLChangeListener() {   	
    	// Each call registers a new listener. The caller keeps the returned instance.
    	ECLChangeListener listener = new ECLChangeListener();
    	Activator.getDefault().getDispatcherService().addListener(63, listener);
    	if (Activator.logger.isLoggable(Level.FINEST)) {
    		Activator.logger.finest("Added ECLChangeListener listener for Widgets"); //$NON-NLS-1$
    	}
    	return listener;
    }    
    
	/**
	 * IJobChangeListener that schedules a tools update when the local replica
	 * job finished OK without needing to create a replica.
	 *
	 */
	class CreateLocalReplicaJobListener implements IJobChangeListener {
		
		public void aboutToRun(IJobChangeEvent event) {
    		// ignore
    	}
    	public void awake(IJobChangeEvent event) {
    		// ignore
    	}
    	public void done(IJobChangeEvent event) {
    		// only act when the job finished OK
			if (event.getResult() == Status.OK_STATUS) {
				// The cast expects the job to be a CreateLocalReplicaJob, as returned by
				// checkAndCreateReplica.
				CreateLocalReplicaJob job = (CreateLocalReplicaJob)event.getJob();
				if (!job.replicaNeededToBeCreated()) {
					new RecurringToolsUpdateJob().schedule();
				}
			}
    	}
    	public void running(IJobChangeEvent event) {
    		// ignore
    	}
    	public void scheduled(IJobChangeEvent event) {
    		// ignore
    	}
    	public void sleeping(IJobChangeEvent event) {
    		// ignore
    	}
	}
}
