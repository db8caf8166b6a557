package com.ibm.notes.toolbox.admin;

import com.ibm.notes.java.api.data.NotesDatabaseData;
import com.ibm.notes.java.ui.prompt.Prompt;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.toolbox.admin.IPreferencePageDelegate;

import lotus.domino.NotesException;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This class handles the preference page entries for the Notes/Domino
 * specific fields needed for the ToolBox admin preference page.
 * 
 */
public class NotesPreferencePageDelegate implements IPreferencePageDelegate {
	
	/**
	 * Labels are resolved once, when the class loads.
	 */
	private static final String TOOL_BOX_CATALOG_DATABASE_NAME_LABEL = Activator.getResourceString("database.name.label"); //$NON-NLS-1$
    private static final String TOOL_BOX_CATALOG_SERVER_LABEL = Activator.getResourceString("server.name.label"); //$NON-NLS-1$
    
    private StyledText serverText;
    private String origServerSetting;
    private StyledText databaseText;
    private String origDatabaseSetting;
    private PreferencePage prefPage;
    
	public NotesPreferencePageDelegate(PreferencePage page) {
		this.prefPage = page;
	}

	/**
	 * Here would go workspace or other specific entries
	 */
    public void createContents(Composite parent) {
    	ManagedSettingsScope scope = new ManagedSettingsScope();
        Label label = new Label(parent, SWT.NONE);
        label.setText(TOOL_BOX_CATALOG_SERVER_LABEL);
        serverText = new StyledText(parent, SWT.SINGLE | SWT.BORDER);
        origServerSetting = NotesCatalogUtils.getCatalogServerName(false);
        serverText.setText(origServerSetting);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        serverText.setLayoutData(gd);
		if (scope.isReadOnly("com.ibm.rcp.toolbox.admin", "toolboxCatalogServer")) { //$NON-NLS-1$ //$NON-NLS-2$
			serverText.setEnabled(false);
		}
		
		serverText.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent event) {
				//  clear the error message unless exactly one field is filled in
				if(!isPatialComplete()) {
					prefPage.setErrorMessage(null);
				}
				else {
					prefPage.setErrorMessage(""); //$NON-NLS-1$
				}
				//  refresh the state of the Apply button
				prefPage.applyData(new Integer(0));
			}			
		});

		Button button = new Button(parent, SWT.PUSH);
		button.setText(Activator.getResourceString("browse.button")); //$NON-NLS-1$

		//	determine the size of the button so later we can set size 
		//	the button relative to the dialogFont
        GC gc = new GC(parent);
        gc.setFont(JFaceResources.getDialogFont());
        FontMetrics fontMetrics = gc.getFontMetrics();
        gc.dispose();
        int buttonWidthHint = 0;
		if (fontMetrics != null) {
			//	width given in dialog units (4 per average character)
			final int DLUS = 61;
			// This rounds to the nearest pixel. For example, an average char width of 7 gives
			// (7*61+2)/4 = 107.
			buttonWidthHint = (fontMetrics.getAverageCharWidth() * DLUS + 2) / 4;
		}
		
		Dialog.applyDialogFont(button);
		GridData buttonGd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		// The hint is never smaller than the button's own preferred width.
		buttonGd.widthHint = Math.max(buttonWidthHint, button.computeSize(
				SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(buttonGd);

		//	the listener so we open the NSF quick picker
		button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent event) {
				NotesDatabaseData databaseData = null;
				try {
					// If the picker throws, databaseData stays null and both fields keep their
					// text.
					databaseData = Prompt.ChooseDatabase();
				} catch (NotesException e) {
					e.printStackTrace();
					prefPage.setErrorMessage(e.text);
				}

				if (databaseData != null) {
					String server = databaseData.getServer();
					//	strip leading 'CN='
					if (server.startsWith("CN=")) { //$NON-NLS-1$
						// For example, "CN=Srv/OU=Dept/O=Org" becomes "Srv/Dept/Org" after these
						// three steps.
						server = server.substring(3,server.length());
					}
					
					//	replace '/O=' with '/'
					if (server.indexOf("/O=") != -1) {//$NON-NLS-1$
						server = server.replaceAll("/O=", "/"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					//	replace '/OU=' with '/'
					if (server.indexOf("/OU=") != -1) { //$NON-NLS-1$
						server = server.replaceAll("/OU=", "/"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					serverText.setText(server);
					// Both fields are overwritten together, so a pick always gives a matching
					// server and path.
					databaseText.setText(databaseData.getFilePath());
				}
			}			
		});
		
        label = new Label(parent, SWT.NONE);
        label.setText(TOOL_BOX_CATALOG_DATABASE_NAME_LABEL);
        databaseText = new StyledText(parent, SWT.SINGLE | SWT.BORDER);
        origDatabaseSetting = NotesCatalogUtils.getCatalogDatabaseName("server"); //$NON-NLS-1$
        databaseText.setText(origDatabaseSetting);
        databaseText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (scope.isReadOnly("com.ibm.rcp.toolbox.admin", "toolboxCatalogDBName")) { //$NON-NLS-1$ //$NON-NLS-2$
			databaseText.setEnabled(false);
		}
		
		databaseText.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent event) {
				//  clear the error message unless exactly one field is filled in
				if(!isPatialComplete()) {
					prefPage.setErrorMessage(null);
				}
				else {
					prefPage.setErrorMessage(""); //$NON-NLS-1$
				}
				prefPage.applyData(new Integer(0));
			}			
		});
		
		//	empty filler label to complete the grid row
		label = new Label(parent, SWT.NONE);
        
        //	if either field is read-only the browse button is disabled
        if (serverText.getEnabled() == false || databaseText.getEnabled() == false) {
        	// The picker fills both fields, so a lock on either one disables it.
        	button.setEnabled(false);
        }
	}
	
	
    /**
     * The page is valid only when both fields are non-empty.
     */
    public boolean isValid() {
		// Make sure the user can't hit 'OK' with an empty entry field
		if (serverText.getText().length() == 0 || databaseText.getText().length() == 0) {
			return false;
		}
    	return true;
    }
    
    
	/**
	 * Returns true only when exactly one field is non-empty. For example, server "Srv" with an
	 * empty database gives true.
	 */
	public boolean isPatialComplete() {
		int serverSup = 0;
		int databaseSup = 0;

		if (serverText.getText().length() > 0) {
			serverSup = 1;
		} 

		if (databaseText.getText().length() > 0) {
			databaseSup = 1;
		} 
		
		//  If one field has been filled in and the other hasn't
		if ((databaseSup == 0 && serverSup == 0)
				|| (databaseSup == 1 && serverSup == 1)) {
			return false;
		} 
		
		return true;
	}
	
    /**
     * The text is compared with values taken in createContents and refreshed by storeValues.
     */
    public boolean isDirty() {
        if (serverText.getText().equals(origServerSetting) 
				&& databaseText.getText().equals(origDatabaseSetting)) {
        	return false;
        }
    	return true;
    }
    
    public void performApply() {
    	//	this is not used
    }
    
    public boolean performOK() {
    	return true;
    }

	public boolean storeValues(IEclipsePreferences prefs) {
    	// This returns true when either field is editable, even if neither value changed.
    	boolean storeSetting = false;
    	
    	//	read-only settings disable the text widgets
    	if (serverText.isEnabled()) {
    		storeSetting = true;
    		
    		// Backslashes become slashes before the default is checked, so "Srv\Org" is stored as
    		// "Srv/Org".
    		String server = serverText.getText().replaceAll("\\\\", "/");   //$NON-NLS-1$  //$NON-NLS-2$
    		String storedDefaultServer = com.ibm.rcp.toolbox.admin.Activator.getDefault().getPluginPreferences()
 			.getDefaultString("toolboxCatalogServer"); //$NON-NLS-1$
    		//	when the value we are about to store is no different than the stored default 
    		//	we remove our custom value and rely on the default
    		if (server.equals(storedDefaultServer)) {
    			prefs.remove("toolboxCatalogServer"); //$NON-NLS-1$
    		}
    		else {
				prefs.put("toolboxCatalogServer", server); //$NON-NLS-1$
    		}
    		//	for change events we keep the unscrubbed name for next time
    		origServerSetting = serverText.getText();
    	}
    	
    	if (databaseText.isEnabled()) {
    		storeSetting = true;
    		
    		String storedDefaultDb = com.ibm.rcp.toolbox.admin.Activator.getDefault().getPluginPreferences()
 			.getDefaultString("toolboxCatalogDBName"); //$NON-NLS-1$
    		//	when the value we are about to store is no different than the stored default 
    		//	we remove our custom value and rely on the default
    		if (databaseText.getText().equals(storedDefaultDb)) {
    			prefs.remove("toolboxCatalogDBName"); //$NON-NLS-1$
    		}
    		else {
				prefs.put("toolboxCatalogDBName", databaseText.getText()); //$NON-NLS-1$
    		}
    		
    		origDatabaseSetting = databaseText.getText();
    	}
		return storeSetting;
    }
    
	public void setPreferencePage(PreferencePage page) {
		this.prefPage = page;
	} 
}
