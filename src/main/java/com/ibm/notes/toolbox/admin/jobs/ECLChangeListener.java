package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.rcp.toolbox.internal.stores.CapabilitiesRegistry;
import com.ibm.workplace.notes.ipc.listener.IpcEvent;
import com.ibm.workplace.notes.ipc.listener.IpcListener;

import java.util.logging.Level;

import org.eclipse.core.runtime.jobs.Job;

/**
 * This is an ipc listener that detects events that tell us that ECLs have changed.  If they have, we need to reassert trust.
 */
public class ECLChangeListener implements IpcListener {

    public void handleEvent(IpcEvent event) {
    	
    	// Only event type 63 whose data reads "0" is handled. The bytes use the platform default
    	// charset and are trimmed before the comparison.
    	if (event.type == 63) {
    		String userData = new String((byte[])event.data).trim();
    		if ("0".equals(userData)) {
    			if (Activator.logger.isLoggable(Level.FINEST)) {
    	    		Activator.logger.finest("LotusScript ECLs changed.");
    	    	}

        	
	    		// check for widgets that contain capabilities
    			if (!CapabilitiesRegistry.getInstance().hasWidgets(true) && !CapabilitiesRegistry.getInstance().hasWidgets(false)) {
    				if (Activator.logger.isLoggable(Level.FINEST)) {
    		    		Activator.logger.finest("Not going to run an update of widgets to reassert trust since no widgets contain capabilities.");
    		    	}
    				return;
    			}
   	        
    			if (Activator.logger.isLoggable(Level.FINEST)) {
    	    		Activator.logger.finest("Running an update of widgets to reassert trust.");
    	    	}
	    		// reassert trust for widgets.
	    		Job replicateJob = new ReplicateJob();	    		
	    		replicateJob.schedule();
    		}
    	}
    }
}
