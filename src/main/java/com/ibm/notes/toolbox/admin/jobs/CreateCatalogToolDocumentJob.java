/*
 * Adds a tool entry to the configured catalog database, using one of two paths chosen by whether
 * the catalog supports XPages. On the XPage path, a UI job registers an XPageCatalogPartListener
 * and then opens the catalog's publish page. When that browser page finishes loading its
 * createDocument form, the listener fills the form inputs with the title, description, fragment
 * XML, Base64 thumbnail and type. Otherwise, createDocument builds a temporary Notes document with
 * attachments and opens it for editing against the catalog. Both paths read the same constructor
 * fields, and both may overwrite the description field.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.java.api.data.NotesDatabaseData;
import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.java.ui.NotesUIWorkspace;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.notes.toolbox.admin.utils.NotesUtil;
import com.ibm.rcp.dombrowser.browser.DocumentCompleteEvent;
import com.ibm.rcp.dombrowser.browser.DocumentCompleteListener;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.toolbox.admin.ProviderUtils;
import com.ibm.xsp.rcp.XspBrowserWrapper;
import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * This job creates the Tools Catalog document.
 */
public class CreateCatalogToolDocumentJob extends NotesSessionJob {
	/**
	 * Watches for an XPage view to open and fills its catalog form once the page has fully loaded.
	 * db holds the catalog file name, which is matched as a substring of the browser's NSF name.
	 */
	private class XPageCatalogPartListener implements IPartListener 
	{
		private String db;
		private String server;
		
		public XPageCatalogPartListener()
		{}
	
		public XPageCatalogPartListener(String db, String server)
		{
			this.db = db;
			this.server = server;
		}
		
		public void partActivated(IWorkbenchPart part) {}
	
		public void partBroughtToTop(IWorkbenchPart part) {}
	
		public void partClosed(IWorkbenchPart part) {}
	
		public void partDeactivated(IWorkbenchPart part) {}
	
		/**
		 * Only XspViewPart instances are handled. The work is deferred to a document-complete
		 * listener because the form inputs exist only after the page loads.
		 */
		public void partOpened(final IWorkbenchPart part) 
		{
			if (! (part instanceof XspViewPart))
			{
				// Not an XPage view
				return;
			} 	
			
			final XspViewPart viewPart = (XspViewPart) part;
			final XspXulRunnerBrowser browser =  viewPart.getBrowserWrapper().getWebBrowser();
			final XspBrowserWrapper xbw = viewPart.getBrowserWrapper();
	
			browser.addDocumentCompleteListener(new DocumentCompleteListener(){
				public void changed(DocumentCompleteEvent event) {
					if (event.isFinalComplete())
					{
						_logger.finest("The xpage database name = " + xbw.getNSFName());
						_logger.finest("The xpage browser current url = " + xbw.getCurrentNotesUrl());
						// All three tests must pass: the NSF name contains the catalog file name,
						// and the current URL contains both the publish name and "createDocument".
						// Pages that fail the test are left untouched.
						if (xbw.getNSFName().contains(db) && xbw.getCurrentNotesUrl().contains(NotesCatalogUtils.getXPageCatalogPublishName())&& xbw.getCurrentNotesUrl().contains("createDocument"))
						{ 
							BufferedReader br = null;
							try {
								 br = new BufferedReader(
								           new InputStreamReader(new FileInputStream(fragmentFile), "UTF-8"));
				
								// The buffer is sized by the file's byte count, while UTF-8
								// decoding can yield fewer chars. The unfilled slots stay as zero
								// chars, and trim() strips them because they are below the space
								// character.
								char[] buffer = new char[(int) fragmentFile.length()];
								br.read(buffer);
								String xmlString = new String(buffer).trim();																									
								Map<String, String> elemMap = new HashMap<String, String>();
								if (toolTitle != null)
								{
									elemMap.put("Title", toolTitle);
								}
								// Carriage returns, line feeds and tabs are each turned into one
								// space, so "a\r\nb" becomes "a  b". This rewrites the shared
								// field.
								if(description!= null && description.length() > 0)
								{
									if (description.contains(RETURN))
									{
										description = description.replaceAll(RETURN, SPACE);
									}
									if (description.contains(NEW_LINE))
									{
										description = description.replaceAll(NEW_LINE, SPACE);
									}
									if (description.contains(TAB))
									{
										description = description.replaceAll(TAB, SPACE);
									}
									elemMap.put("Description", description);
								} else {
									if(toolTitle != null)
									{
										elemMap.put("Description", toolTitle);
									}
								}
								if (xmlString != null)
								{
									elemMap.put("fileUploadXMLText", xmlString);
								}
								
								if (thumbNail != null)
								{
									// The thumbnail is sent as Base64 text in a form input rather
									// than as a file upload.
									elemMap.put("thumbnailUploadText", ProviderUtils.convertFileToBase64(thumbNail));
								}
								elemMap.put("type", Integer.toString(type));
								// The span labels are set and the listener removed only when the
								// inputs were set. If setting fails, this listener stays attached
								// and retries on the next final load.
								if (ProviderUtils.setDOMInputElements(browser.getDocument(), elemMap))
								{
									// The fragment file name is hardcoded
									ProviderUtils.setDOMSpanElement(browser.getDocument(), "displayAttachName", "extension.xml");
									if (thumbNail != null)
									{
										ProviderUtils.setDOMSpanElement(browser.getDocument(), "ThumbName", thumbNail.getName());
									}
									
									//Populating values successful, now remove the listener
									browser.removeDocumentCompleteListener(this);
								}
							} catch  (Exception e) {
								 // Any read or DOM failure is only logged. The job's status has
								 // already been returned by this point, so it does not report the
								 // failure.
								 _logger.logp(Level.SEVERE, CLASS_NAME, "partOpened", e.getMessage());
							} finally {
								if (br != null){
									try {
										br.close();
									} catch (IOException e) {
										// Cannot close the file
									}
								}
							}	
						}			
						// This runs after any final load of the opened XPage view, whether or not
						// the form matched. As a result, the part listener handles a single XPage
						// view opening.
						part.getSite().getPage().removePartListener(XPageCatalogPartListener.this);
					}
				}   				
			});
		}
	}
	/**
	 * The job name is loaded from the plugin's resource bundle.
	 */
	private static final String TITLE = Activator.getResourceString("create.tool.doc.job");

	private String toolTitle;
	private File thumbNail;
	private File fragmentFile;
	/**
	 * Selects the category codes in createDocument and is also sent as the "type" form input.
	 */
	private int type;
	/**
	 * Not final: it is replaced by the cleaned text or by the title fallback before use.
	 */
	private String description;
	
	// Characters replaced by a space in the description
	private static final String RETURN = "\r";
	private static final String NEW_LINE = "\n";
	private static final String TAB = "\t";
	private static final String SPACE = " ";
	
	private static final String CLASS_NAME = CreateCatalogToolDocumentJob.class.getName();
	private static final String PKG_NAME = CreateCatalogToolDocumentJob.class.getPackage().getName();
	private static Logger _logger = Logger.getLogger(PKG_NAME);

	/**
	 * Constructor
	 * @param toolTitle - The tool title
	 * @param description - The tool description
	 * @param thumbNail - The minus one style image for the tool
	 * @param fragmentFile - The fragment file for the tool.
	 * @param type - The tool type
	 */
	public CreateCatalogToolDocumentJob(String toolTitle, String description, File thumbNail, File fragmentFile, int type){
		super(TITLE);
		this.toolTitle = toolTitle;
		this.thumbNail = thumbNail;
		this.fragmentFile = fragmentFile;
		this.type = type;
		this.description = description;
	}

	/**
	 * Private method that creates the Notes document 
	 * in a standard Notes Catalog database.
	 * @param db the catalog database
	 * @param s the Notes session
	 * @return the created document, or null if the database is not open
	 * @throws NotesException 
	 */
	private Document createDocument( Database db, Session s) throws NotesException
	{
		// Stays null when the database is null or not open. The caller treats null as a failure
		// and logs it.
		Document doc = null;
		if (db != null && db.isOpen()) {
			NotesUIWorkspace ws = new NotesUIWorkspace();
			// The document comes from the UI workspace as a temporary document rather than being
			// created in db. It is only opened for editing by composeDocument, not saved here.
			doc = ws.getTemporaryDocument(s);
			doc.replaceItemValue("Form", "Tool");
			Vector<Object> categories = new Vector<Object>();
			RichTextItem rti = null;
			
			// Map the tool type to its catalog category codes
			switch (type)
			{
				case 1:
				{
					categories.add("T");
					break;
				}
				case 3:
				{
					categories.add("C");
					break;
				}
				case 4:
				{
					categories.add("T");
					categories.add("C");
					break;
				}
				case 5:
				{
					categories.add("R");
					break;
				}
				case 6:
				{
					categories.add("T");
					categories.add("R");
					break;
				}
				case 8:
				{
					categories.add("C");
					categories.add("R");
					break;
				}
				case 9:
				{
					categories.add("T");
					categories.add("R");
					categories.add("C");
					break;
				}
			}
			
			doc.replaceItemValue("Type", categories);
			doc.replaceItemValue("enableEE", 1);
			doc.replaceItemValue("Title", toolTitle);
			doc.replaceItemValue("Version", "1.1");
			// This writes the title back into the shared field, so later reads also see the title.
			if  (description == null || description.length() == 0)
			{
				description = toolTitle;
			}
			doc.replaceItemValue("Description", description);
			doc.replaceItemValue("Description_d", description);
	
			doc.appendItemValue("$ConflictAction", "3");
			
			if (thumbNail != null)
			{
	
				rti = doc.createRichTextItem("ThumbAttach");
				rti.embedObject(1454, null, thumbNail.getAbsolutePath(),
						"thumbnail");
	
			}
	
			// The fragment attachment is created unconditionally, so fragmentFile must be non-null
			// here. After this line, rti refers to this item.
			rti = doc.createRichTextItem("ToolAttach");
			rti.embedObject(1454, null, fragmentFile.getAbsolutePath(), fragmentFile.getName());
	
			doc.appendItemValue("OrigAttachInfo", "extension.xml");
			
			// Opens the prepared document in the editor against the catalog database. Saving is
			// left to the user.
			ws.composeDocument(new NotesDatabaseData(db), doc);
		
			rti.recycle();
						
		}
		return doc;
	}

	/**
	 * Runs with a Notes session and returns OK_STATUS unless an exception occurs. In particular, a
	 * failed createDocument that returns null is logged but still yields OK.
	 */
	protected IStatus runInNotesThread(Session session,
			IProgressMonitor monitor) throws NotesException {
		IStatus status = Status.OK_STATUS;

		_logger.entering(CLASS_NAME, "runInNotesThread", new Object[] {
				session, monitor });
		Database catalogDB = null;
		Document catalogDoc = null;
		try {
		
			// If this returns null, the getServer call below throws, and the catch turns that into
			// an error status.
			catalogDB = NotesCatalogUtils.OpenCatalogDatabase(session, false, true);
		
			if (NotesCatalogUtils.isXPageSupported(session, catalogDB.getServer(), catalogDB.getFilePath()))
			{
				// Only plain strings are captured for the UI job. The Database object itself is
				// recycled in the finally block before the UI job may run.
				final String server = catalogDB.getServer();
				final String dbname = catalogDB.getFileName();
				final String dbPath = catalogDB.getFilePath();
				
				// Listener registration and URL opening run later on the UI thread, after this
				// method has returned.
				UIJob job = new UIJob("XPAGE_PART_LISTENER_JOB") {
					public IStatus runInUIThread(IProgressMonitor monitor) {
												
						//Check which preference is set for creating new page
						ManagedSettingsScope mss = new ManagedSettingsScope();
						// A missing preference yields "", which takes the current-window branch.
						String wsOpenNewPagePreference = mss.getNode("com.ibm.rcp.ui").get("CURRENT_WINDOW_NAVIGATION_PREFERENCE", "");
						
						// With NEW_WINDOW navigation the catalog page opens in a new window, so
						// the listener must be attached to that window rather than the current
						// one.
						if (wsOpenNewPagePreference.equalsIgnoreCase("NEW_WINDOW"))
						{
							//Add the part listener through a window listener, so that only the newly opened window is picked
							PlatformUI.getWorkbench().addWindowListener(new IWindowListener(){
								
								public void windowOpened(final IWorkbenchWindow newWindow) 
								{
									// The listener removes itself first so that only the next
									// opened window gets a part listener.
									PlatformUI.getWorkbench().removeWindowListener(this); //Remove the window listener after the first opened window
									if (newWindow.getActivePage()!=null)
									{
										newWindow.getActivePage().addPartListener(new XPageCatalogPartListener(dbname, server));
										_logger.finest("Adding xpage part listener " + XPageCatalogPartListener.class.getName() + " to window " + newWindow);
									} else {
										// A window without an active page yet gets the listener on
										// its first opened page instead.
										newWindow.addPageListener(new IPageListener()
										{
											public void pageActivated(IWorkbenchPage page) {}
	
											public void pageClosed(IWorkbenchPage page) {}
	
											public void pageOpened(IWorkbenchPage page) 
											{
												newWindow.removePageListener(this); //Remove the page listener after the first opened page
												page.addPartListener(new XPageCatalogPartListener(dbname, server));
												_logger.finest("Adding xpage part listener " + XPageCatalogPartListener.class.getName() + " to window " + newWindow);
											}
										});
									}								
								}
								
								public void windowActivated(IWorkbenchWindow window) {}
								public void windowClosed(IWorkbenchWindow window) {}
								public void windowDeactivated(IWorkbenchWindow window) {}
								
							});
							
						} else {
							// Falls back to the primary window when no workbench window is active.
							IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							if (activeWindow == null)
								activeWindow = NotesCatalogUtils.getPrimaryWorkbenchWindow();
							activeWindow.getActivePage().addPartListener(new XPageCatalogPartListener(dbname, server));
							_logger.finest("Adding xpage part listener " + XPageCatalogPartListener.class.getName() + " to window " + activeWindow);
						}
						
						// The URL is opened only after the listeners are registered, so the XPage
						// view's partOpened event is not missed.
						NotesUtil.openUrl(server, dbPath, "/" + NotesCatalogUtils.getXPageCatalogPublishName());
						
						return Status.OK_STATUS;
					}
				};
				// Marks the job as a system job so it is not shown as a separate user job.
				job.setSystem(true);
				job.schedule();				
			} else {
			
				_logger.finest("Creating Notes Document for standard Notes widget catalog");
				catalogDoc = createDocument(catalogDB, session);
				// Null here means the catalog database was not open.
				if (catalogDoc == null) // There was an error so log a message
				{
						String[] placeholders = { NotesCatalogUtils.getCatalogServerName(false) };
						Activator.logger.log(Level.SEVERE, "err.cannot.create.doc", placeholders);
				}
			
			}
			
				
		} catch (Exception e) {
			// Any failure on either path before the UI job runs becomes an ERROR status. The
			// message names the tool title, the catalog server and the catalog database.
			Activator.logger.log(Level.SEVERE, "", e);
			String catalogServerName = NotesCatalogUtils
					.getCatalogServerName(false);

			String[] placeholders = { toolTitle, catalogServerName,
					NotesCatalogUtils.getCatalogDatabaseName(catalogServerName) };

			status = new Status(IStatus.ERROR, "com.ibm.notes.toolbox.admin", 1,
					Activator.getResourceString("create.tool.doc.err.msg",
							placeholders), null);

		} finally {
			// catalogDoc is set only on the standard path, so on the XPage path only the database
			// is recycled.
			if (catalogDoc != null) 
			{
				catalogDoc.recycle();
			}
			if (catalogDB != null) 
			{
				catalogDB.recycle();
			}
		
			_logger.exiting(CLASS_NAME, "runInNotesThread");
		}

		return status;
	}
}
