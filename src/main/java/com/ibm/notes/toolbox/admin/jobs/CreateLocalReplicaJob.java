package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.notes.toolbox.admin.utils.NotesUtil;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;

import java.util.Random;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.NotesException;
import lotus.domino.Replication;
import lotus.domino.Session;
import lotus.domino.View;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * This job creates a replica of the catalog on the local machine if there isn't one already and then adds it to the desktop.  It is a notes session job
 * and is scheduled on its own rule, so two of these jobs never run at the same time.
 * 
 * This class handles its error dialogs and status line messages itself.
 */
public class CreateLocalReplicaJob extends NotesSessionJob {
	
	/**
	 * Private sentinel that belongsTo compares by identity.
	 */
	private static final Object FAMILY = new Object();
	private static final String TITLE = Activator.getResourceString("create.local.replica.job");
	private static final String LOCAL_SERVER = "";
	
	// jobs scheduled on this rule never run at the same time as each other.
	public static final ISchedulingRule SCHEDULING_RULE = new ISchedulingRule() {
		// Compared by identity: the rule contains and conflicts only with itself. Jobs on it run
		// one at a time but alongside jobs on any other rule.
		public boolean contains(ISchedulingRule rule) {
			if (SCHEDULING_RULE == rule) {
				return true;
			}
			return false;
		}
		public boolean isConflicting(ISchedulingRule rule) {
			if (SCHEDULING_RULE == rule) {
				return true;
			}
			return false;
		}
		
	};
	
    private String server;
    private String dbName;
    private String localDbName;
    private boolean showErr = true;
    private IProgressMonitor parentMonitor = null;
    private boolean replicaCreated;

    public CreateLocalReplicaJob(){
        super(TITLE);
        
        // Must be set before the job is scheduled; this rule is what keeps two instances from
        // running together.
        this.setRule(SCHEDULING_RULE);
        
        // Server and names are resolved once, here. The manager keys jobs on "server|dbName", so
        // these values must not change afterwards.
        this.server = NotesCatalogUtils.getCatalogServerName(false);
        this.dbName = NotesCatalogUtils.getCatalogDatabaseName(this.server);
        // Starting guess for the local file name; createReplica may overwrite it.
        this.localDbName = NotesCatalogUtils.getCatalogDatabaseName(LOCAL_SERVER);
    }

    /**
     * Called by the job framework just before each run; false skips the run. The order is shutdown
     * first, then the admin override, then the enable flag and the catalog names.
     */
    @Override
	public boolean shouldRun() {
    	
    	// bail out if we are shutting down
    	if (!PlatformUI.isWorkbenchRunning() || Activator.getDefault() == null) {
    		if (Activator.logger.isLoggable(Level.FINEST)) {
        		Activator.logger.finest("Not going to run CreateReplicaJob F2");
        	}
    		return false;
    	}

        // if an admin forces us to always use a local replica, then this job does not run
    	if (CatalogManager.getProvider().getPreferences().getBoolean("always.use.local.replica", false)) {
    		if (Activator.logger.isLoggable(Level.FINEST)) {
        		Activator.logger.finest("Not going to run CreateReplicaJob F3");
        	}
    		return false;
    	}
    	
    	// run only if local replica creation is enabled and a catalog is configured.
    	if (CatalogManager.getProvider().getPreferences().getBoolean("toolboxcreateLocalReplica", true)) {
    	    // Either name empty and the job does nothing.
    	    boolean bCreate = ( !this.server.equals("") && !this.dbName.equals("") );
    		if (Activator.logger.isLoggable(Level.FINEST)) {
        		Activator.logger.finest("CreateReplicaJob is returning " + bCreate);
        	}
    	    return bCreate;
    	} else {
    		if (Activator.logger.isLoggable(Level.FINEST)) {
        		Activator.logger.finest("Not going to run CreateReplicaJob F1");
        	}
    	    return false;
    	}
    }
    
    /**
     * Tried in order: an already recorded local catalog, then a local file whose replica id
     * matches the catalog's, then createReplica. Errors come back with OK severity and a negative
     * code, so showErr is the only report the user sees.
     */
    protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException {
    	
    	if (Activator.logger.isLoggable(Level.FINEST)) {
    		Activator.logger.finest("Running CreateLocalReplica for server=" + server + " db=" + this.dbName);
    	}
    	
    	// Message parameters: catalog server, then database name.
    	String[] msgParam = {this.server, this.dbName};
    	
        // check to see if this has been canceled, if so return
        if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
        	monitor.done();
        	return Status.CANCEL_STATUS;
        }
	
        
        DbDirectory dir = null;
        Database localDB = null;
        Database remoteDB = null;
        View v = null;
        try {
            // first check to see if the local catalog has already been created.
            dir = session.getDbDirectory("");
            // If this open fails with id 4003, the catch below goes on to createReplica.
            localDB = dir.openDatabase(this.localDbName);
            String localReplicaId = localDB.getReplicaID();
            // Fast path: a creation already recorded for this server, database and replica id
            // needs no access to the remote catalog.
            if (NotesCatalogUtils.hasLocalCatalogBeenCreated(this.server,this.dbName, localReplicaId, this.localDbName)) {
            	// record the local dbname so we can find it again and then return
            	com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put("toolboxCatalogLocalDBName", this.localDbName);
            	com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put("replica_id", localReplicaId);
            	// The preferences are written before this check, so a cancel here still leaves the
            	// name and replica id recorded.
            	if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
            		monitor.done();
            		return Status.CANCEL_STATUS;
            	}
            	NotesUtil.addDbToDesktop(LOCAL_SERVER, this.localDbName);
            	setStatusBarMessage(Activator.getResourceString("create.local.replica.success", msgParam));
            	// check if we are a managed client, if so load the fragments.
            	FragmentManagement.checkManagedUrls();
            	
            	return Status.OK_STATUS;
            }
            
            // check for cancel, if so return
            if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
            	monitor.done();
            	return Status.CANCEL_STATUS;
            }
            
            // check to see if the local database really is a replica of the remote database.  
            remoteDB = NotesCatalogUtils.OpenCatalogDatabase(session, false, false); 
            // If the catalog cannot be opened, the id comparison is skipped and createReplica
            // tries to open it again.
            if (remoteDB != null && remoteDB.isOpen()) {
	            
	        	v = remoteDB.getView(NotesCatalogUtils.getCatalogViewName());
	        	// if there is no tools view 
	        	if (v == null) {
	        		// fall back to the ByCategory1.1 view
	        		v = remoteDB.getView("ByCategory1.1");
	        		// Without either view the job stops here with code -2 and creates no replica.
	        		if (v == null) {
	        			return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -2, Activator.getResourceString("missing.categories.view", msgParam), null);
	        		}
	        	}
        	
	            String remoteReplicaId = remoteDB.getReplicaID();
	            // Both ids must be non-null and equal. A local file with this name but another
	            // replica id falls through to createReplica.
	            if (remoteReplicaId != null && localReplicaId != null && remoteReplicaId.equals(localReplicaId)) {
	            	// Recorded so that the next run takes the fast path above.
	            	NotesCatalogUtils.setHasLocalCatalogBeenCreated(this.server, remoteDB.getServer(), this.dbName, remoteReplicaId, this.localDbName);
	            	com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put("toolboxCatalogLocalDBName", this.localDbName);
	            	
	            	if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
	            		monitor.done();
	            		return Status.CANCEL_STATUS;
	            	}
	            	
	            	NotesUtil.addDbToDesktop(LOCAL_SERVER, this.localDbName);
	            	// The remote desktop entry is added only when the server name is known.
	            	String thisServer = remoteDB.getServer();
	            	if (thisServer != null) {
	            		NotesUtil.addDbToDesktop(thisServer, this.dbName);
	            	}
	            	setStatusBarMessage(Activator.getResourceString("create.local.replica.success",msgParam));
	            	com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put("replica_id", localReplicaId);
	            	// check if we are a managed client, if so load the fragments.
	            	FragmentManagement.checkManagedUrls();
	            	
	            	return Status.OK_STATUS;
	            } // end if remote replica id = local replica id
            } // end if remote db is open
            
            // no matching local replica was found, so create one
            return createReplica(session, remoteDB, dir, monitor);
            
        } catch( NotesException e ) {
        	// the local database could not be opened, so create the replica
        	if (e.id == 4003) {
        		// Neither the remote database nor the directory is passed, so createReplica opens
        		// both itself.
        		return createReplica(session, null, null, monitor);
        	}
        	Activator.logger.log(Level.SEVERE, "", e);
            // Both ids give the no-access message and every other id the generic one; both use
            // code -4.
            if (e.id == 4271 || e.id ==  4060) {
            	showErr(Activator.getResourceString("create.local.replica.err.noaccess", msgParam));
            	return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -4, Activator.getResourceString("create.local.replica.err.noaccess", msgParam), null);
            } else {
            	showErr(Activator.getResourceString("create.local.replica.err.msg", msgParam));
            	return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -4, Activator.getResourceString("create.local.replica.err.msg", msgParam), null);
            }
        } finally {
        	// The view is recycled before the database it came from. remoteDB is recycled here
        	// even when createReplica used it.
        	if (v != null) {
        		v.recycle();
        	}
        	if (remoteDB != null) {
        		remoteDB.recycle();
        	}
        	if (localDB != null) {
        		localDB.recycle();
        	}
        	if (dir != null) {
        		dir.recycle();
        	}
        }
    }
    
    
    
    /**
     * creates a replica of this database on the local machine
     * 
     * @param nativeSession - the native session to use for this
     * @return the status generated
     */
    private IStatus createReplica(Session nativeSession, Database existingRemoteDB, DbDirectory dir, IProgressMonitor monitor) throws NotesException {
        
    	// existingRemoteDB and dir may be null; each is opened here when missing.
    	String thisServer;
        Database localCopy = null;
        Replication localcopyRepObj = null;
        
        try {

        	// check to see if this has been canceled
            if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
            	monitor.done();
            	return Status.CANCEL_STATUS;
            }
            
            // open the remote DB in case we don't yet have it
            Database remoteDB = existingRemoteDB;
            if (remoteDB == null) {
            	remoteDB = NotesCatalogUtils.OpenCatalogDatabase(nativeSession, false, false);
            }
            
            if (dir == null) {
            	dir = nativeSession.getDbDirectory("");
            }
            if (remoteDB != null && remoteDB.isOpen() ) {
            	
            	// cancel if we were canceled
            	if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
            		monitor.done();
            		return Status.CANCEL_STATUS;
            	}

            	// check to see if there is an existing replica on this machine
            	String remoteReplicaId = remoteDB.getReplicaID();
            	try {
	            	if (remoteReplicaId != null) {
	            		// Overwrites localDbName with the file recorded for this replica id; empty
	            		// means none is known. If the replica id is null, the constructor's name
	            		// is kept.
	            		this.localDbName = NotesCatalogUtils.getLocalCatalogForReplicaId(remoteDB.getServer(), this.dbName, remoteReplicaId);
	
		            	if (this.localDbName.length() > 0) {
		            		if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
		            			monitor.done();
		            			return Status.CANCEL_STATUS;
		            		}
		            		localCopy = dir.openDatabase(this.localDbName);
		            		String localReplicaid = localCopy.getReplicaID();
		            		// On a mismatch localDbName stays non-empty, so the name-picking step
		            		// below is skipped.
		            		if (localReplicaid != null && remoteReplicaId.equals(localReplicaid)) {
		            			// found existing.  
		            			com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put("toolboxCatalogLocalDBName", this.localDbName);
		            			
		            			if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
		                			monitor.done();
		                			return Status.CANCEL_STATUS;
		                		}
		            			NotesUtil.addDbToDesktop(LOCAL_SERVER, this.localDbName);
			            		thisServer = remoteDB.getServer();
			            		if (thisServer != null) {
			            			NotesUtil.addDbToDesktop(thisServer, this.dbName);
			            		}
			            		setStatusBarMessage(Activator.getResourceString("create.local.replica.success",new String[]{thisServer, this.dbName}));
			            		com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put("replica_id", localReplicaid);
			            		// check if we are a managed client, if so load the fragments.
			            		FragmentManagement.checkManagedUrls();
			            		
			            		return Status.OK_STATUS;
		            		}
		            	}
	            	}
            	}
        		catch (NotesException e) {
        			// With id 4003 the looked-up name is kept; any other failure clears it so that
        			// a new name is picked.
        			if (e.id != 4003) {
	        			e.printStackTrace();
	        			this.localDbName = "";
        			}
        		}
        		
            	if( this.localDbName.length() == 0 ) {
            		// pick a local file name for the new replica
            		Database db = null;
            		try {
            			// use the catalog's file name unless a database with that name already exists locally,
            			// in which case a random number is prepended to it.
            			db = dir.openDatabase(this.dbName);
            			if (db != null){
            				Random randomNumGenerator = new Random();
            				// The bound keeps the number non-negative. For example, 12345 and
            				// "cat.nsf" give "12345.cat.nsf".
            				int nextInt = randomNumGenerator.nextInt(Integer.MAX_VALUE);
            				this.localDbName = nextInt + "." + this.dbName;
            			}
            		} catch (NotesException e) {
            			// Only id 4003 lets the plain catalog file name be used; any other error
            			// picks a prefixed name as above.
            			if (e.id == 4003) {
            				this.localDbName = this.dbName;
            			} else {
            				Random randomNumGenerator = new Random();
            				int nextInt = randomNumGenerator.nextInt(Integer.MAX_VALUE);
            				this.localDbName = nextInt + "." + this.dbName;
            			}
            		} finally {
            			if (db != null) {
            				db.recycle();
            			}
            		}
            	}
            	
            	// store the file name we are going to create this under.
            	com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put("toolboxCatalogLocalDBName", this.localDbName);
            	
            	//check for cancel.  cancel if necessary
            	if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
        			monitor.done();
        			return Status.CANCEL_STATUS;
        		}
            		
            	
            	// Create the local replica, first recycling a recorded local file that was not one
            	if (localCopy != null) {
            		localCopy.recycle();
            	}
            	localCopy = remoteDB.createReplica( "", this.localDbName );

            	// enable replication on the local copy and set its replication flags
            	localcopyRepObj = localCopy.getReplicationInfo();
            	// Neither setting takes effect until save() below.
            	localcopyRepObj.setDisabled( false );
            	int priority = 1547;
            	localcopyRepObj.setPriority(priority);

            	// save the replication settings back to the local replica
            	localcopyRepObj.save();
            	
            	// record the replica id in the prefs.
            	com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferences().put("replica_id", localCopy.getReplicaID());

            	NotesUtil.addDbToDesktop(LOCAL_SERVER,this.localDbName);
            	thisServer = remoteDB.getServer();
            	if (thisServer != null) {
            		NotesUtil.addDbToDesktop(thisServer, this.dbName);
            	}
            	
            	setStatusBarMessage(Activator.getResourceString("create.local.replica.success",new String[]{thisServer, this.dbName}));
                
                // record that a local copy of the default remote tools db has been created.
                String remoteServer = remoteDB.getServer();
                String replicaId = remoteDB.getReplicaID();
                // Recorded so that a later runInNotesThread takes its fast path.
                NotesCatalogUtils.setHasLocalCatalogBeenCreated(this.server, remoteServer, this.dbName, replicaId, this.localDbName);

                // Set once the replica and its settings are saved. A cancel after this point still
                // reports the replica as created.
                replicaCreated = true;
                
                // check for cancel
            	if (monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
            		monitor.done();
            		return Status.CANCEL_STATUS;
            	}
            	
            	FragmentManagement.checkManagedUrls();
            	
            	// then run the recurring tools update.
            	Job recurringToolsUpdateJob = new RecurringToolsUpdateJob();
            	// Scheduled only when a replica was just created, not on any of the earlier return
            	// paths.
            	recurringToolsUpdateJob.schedule();
            }

            // Also reached when the catalog could not be opened: nothing was created, yet the
            // status is OK.
            return Status.OK_STATUS;
            
        } catch( NotesException e ) {
        	
        	Activator.logger.log(Level.SEVERE, "", e);
        	
        	String[] msgParam = {this.server, this.dbName};
            // Codes: -2 for id 4005, -4 for no access, -3 for anything else. All use OK severity,
            // so only showErr reports them.
            if (e.id == 4005) {
            	showErr(Activator.getResourceString("create.local.replica.err.msg2", msgParam));
                return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -2, Activator.getResourceString("create.local.replica.err.msg2", msgParam), null);
            } else if (e.id == 4271 || e.id ==  4060) {
            	showErr(Activator.getResourceString("create.local.replica.err.noaccess", msgParam));
            	return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -4, Activator.getResourceString("create.local.replica.err.noaccess", msgParam), null);
            } else {
            	showErr(Activator.getResourceString("create.local.replica.err.msg", msgParam));
            	return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -3, Activator.getResourceString("create.local.replica.err.msg", msgParam), null);
            }
        } finally {
            //Clean up objects
            if( localcopyRepObj != null ) {
                localcopyRepObj.recycle();
            }
            if( localCopy != null ) {
                localCopy.recycle();
            }
        } 
    }
    
    /**
     * Overrides the Job inherited function.  This is needed to make sure that other jobs that reference this job, get in the same job family.
     * 
     * @param _family - the family object this job could belong to
     */
    public boolean belongsTo( Object _family ) {
        // Matches only the private FAMILY object, compared by identity.
        if( CreateLocalReplicaJob.FAMILY == _family )
            return true;
        return false;
    }
    
    /**
     * This basically tells if we needed to create a replica.
     * 
     * note: not thread safe!
     * 
     * @return
     */
    public boolean replicaNeededToBeCreated() {
    	// True only after createReplica made a new replica; false on every reuse,
    	// cancel-before-create or error path.
    	return this.replicaCreated;
    }
    
    /**
     * Getter function for the server that this job would be to replicate from.
     * 
     * note: not thread safe!
     * 
     * @return
     */
    public String getServer() {
    	return this.server;
    }
    
    /**
     * Getter for the database that this job would create a replica of
     * 
     * note: not thread safe!
     * 
     * @return
     */
    public String getDbName() {
    	return this.dbName;
    }
    
    /**
     * Shows an error message.  Also will write the error message to the status line. (Cannot do this step from the non-UI thread)
     * 
     * @param msgText
     */
    private void showErr(final String msgText) {
 	   // showErr is read when the UI job runs, not when it is scheduled. The status line is set
 	   // either way; the dialog appears only when showErr is true.
 	   new UIJob(Activator.getResourceString("replicate.job")) {
 		   /*
 		    * @see UIJob#runInUIThread(IProgressMonitor)
 		    */
 		   public IStatus runInUIThread(IProgressMonitor monitor) {
 			   if (showErr) {
 				   final Shell shell = Display.getDefault().getActiveShell();
 				   String[] buttonLabels = new String[] { Activator.getResourceString("ok.button")};
 				   MessageDialog messageDialog = new MessageDialog(shell, Activator.getResourceString("create.replica.err.dialog.title"), null, msgText, MessageDialog.ERROR, buttonLabels, 0);
 				   messageDialog.open();
 			   }
 			   setStatusBarMessage(msgText);
 			   return Status.OK_STATUS;
 		   }
 	   }.schedule(5);
    }
    
    /**
     * simple code that posts the status line message
     * 
     * @param msg
     */
    private void setStatusBarMessage(final String msg) {
    	new UIJob(Activator.getResourceString("replicate.job")) {
    		public IStatus runInUIThread(IProgressMonitor monitor) 	{
    			// Only a WorkbenchWindow gives access to its status line here. Any other window,
    			// or none, leaves the status line unchanged.
    			IWorkbenchWindow window = NotesCatalogUtils.getPrimaryWorkbenchWindow();
    			if (window instanceof org.eclipse.ui.internal.WorkbenchWindow) {
    				org.eclipse.ui.internal.WorkbenchWindow wbWindow = (org.eclipse.ui.internal.WorkbenchWindow) window;
    				StatusLineManager statusLineManager = null;
    				if (wbWindow != null) {
    					statusLineManager = wbWindow.getStatusLineManager();
    				}
    				if (statusLineManager != null) {
    					statusLineManager.setMessage(msg);
    				}
    				return Status.OK_STATUS;
    			}
    			return Status.OK_STATUS;
    		}

    	}.schedule();
    }

    /**
     * sets whether this code should pop up an error if anything goes wrong.
     * note: not thread safe!
     * 
     * @param showErr
     */
	public void setShouldShowError(boolean showErr) {
		this.showErr = showErr;
	}

    /**
     * sets the progress monitor object that, if canceled this job should monitor for as well.
     * 
     * note: not thread safe!
     * 
     * @param parentMonitor
     */
	public void setParentMonitor(IProgressMonitor parentMonitor) {
		// A cancel on either monitor stops the job at its next check. With null, only the job's
		// own monitor is checked.
		this.parentMonitor = parentMonitor;
	}

}
