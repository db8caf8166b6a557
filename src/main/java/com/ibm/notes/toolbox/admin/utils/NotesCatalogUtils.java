package com.ibm.notes.toolbox.admin.utils;

import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.ibm.designer.domino.napi.NotesSession;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.rcp.jface.launcher.SwitcherService;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.offline.api.service.IServiceOfflineState;
import com.ibm.rcp.offline.api.service.NetworkAwareBase;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;

import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This is a collection of useful routines to compute relevant information about the Notes Client
 * Toolbox Catalog
 * 
 */
public class NotesCatalogUtils {

	public static final String CATALOG_SERVER_PREFERENCE_KEY = "toolboxCatalogServer"; //$NON-NLS-1$
	public static final String DEFAULT_SERVER_VALUE = ""; //$NON-NLS-1$
	public static final String CATALOG_DATABASE_PREFERENCE_KEY = "toolboxCatalogDBName"; //$NON-NLS-1$
	public static final String DEFAULT_DATABASE_VALUE = ""; //$NON-NLS-1$
	public static final String CATALOG_LOCAL_DATABASE_PREFERENCE_KEY = "toolboxCatalogLocalDBName"; //$NON-NLS-1$
	public static final String DEFAULT_LOCAL_DATABASE_VALUE = ""; //$NON-NLS-1$
	public static final String CREATE_LOCAL_REPLICA_PREFERENCE_KEY = "toolboxcreateLocalReplica"; //$NON-NLS-1$
	public static final boolean DEFAULT_LOCAL_REPLICA = true;
	public static final String CATALOG_VIEW_PREFERENCE_KEY = "toolbox.catalog.view.name"; //$NON-NLS-1$
	public static final String DEFAULT_VIEW_VALUE = "ByCategory1.2"; //$NON-NLS-1$
	public static final String FALLBACK_VIEW_VALUE = "ByCategory1.1"; //$NON-NLS-1$

	public static final String ALWAYS_USE_LOCAL_CATALOG_KEY = "always.use.local.replica";
	public static final boolean DEFAULT_ALWAYS_USE_LOCAL_REPLICA = false;

	private static final String DEFAULT_LOCAL_SERVER = "";
	private static final String DEFAULT_LOCAL_DATABASE = "";
	public static final String CREATED_REPLICA_PREFERENCE_KEY = "CREATED_REPLICA_PREFERENCE";
	public static final String CREATED_REPLICA_PREFERENCE_DEFAULT = "";

	public static final String NOTES_CATALOG_PROVIDER_ID = "notes.catalog.provider"; //$NON-NLS-1$
	public static final String MAIL_SERVER = "MailServer"; //$NON-NLS-1$
	public static final String AT_MAIL_SERVER = "@mail_server"; //$NON-NLS-1$

	public final static String XPAGE_PUBLISH_CATALOG_URL = "publishXPageCatalogUrl"; //$NON-NLS-1$
	public final static String XPAGE_PUBLISH_CATALOG_URL_DEFAULT_VAL = "assetSubmission.xsp?OpenXPage&action=createDocument"; //$NON-NLS-1$
	public final static String XPAGE_CATALOG_VIEW_URL = "xpageCatalogViewUrl"; //$NON-NLS-1$
	public final static String XPAGE_CATALOG_VIEW_URL_DEFAULT_VAL = "home.xsp?OpenXPage"; //$NON-NLS-1$
	public final static String XPAGE_CATALOG_WIDGET_URL = "xpageCatalogWidgetUrl"; //$NON-NLS-1$
	public final static String XPAGE_CATALOG_WIDEGET_URL_DEFAULT_VAL = "getwidgetxml.xsp"; //$NON-NLS-1$
	public final static boolean FORCE_NOTES_CATALOG_DEFAULT_VAL = false;

	/**
	 * Static flag written by the NetworkAware callbacks. openDatabaseDirect reads it to decide
	 * whether to go straight to the local copy.
	 */
	private static boolean isOnline = false;
	/**
	 * Creating the instance at class load sets isOnline from the current offline state, so the
	 * flag holds a value before the first open.
	 */
	private static NetworkAware networkAware = new NetworkAware();

	public static final String XPAGE_SUPPORT_CHECK_VIEW = "($xpAllAssets)"; //$NON-NLS-1$

	/**
	 * Mirrors the offline service state into isOnline. A pending transition counts as its target
	 * state.
	 */
	private static class NetworkAware extends NetworkAwareBase {

		public NetworkAware() {
			super.init();
			IServiceOfflineState state = super.getOfflineServiceHelper().getOfflineState();
			// Any state not matched by either test leaves isOnline at whatever value it had, false
			// at class load.
			if (state.equals(IServiceOfflineState.OFFLINE) || state.equals(IServiceOfflineState.OFFLINE_PENDING)) {
				isOnline = false;
			}
			if (state.equals(IServiceOfflineState.ONLINE) || state.equals(IServiceOfflineState.ONLINE_PENDING)) {
				isOnline = true;
			}
		}

		@Override
		public void goOffline() {
			isOnline = false;
		}

		@Override
		public void reconnected() {
			isOnline = true;
		}

		@Override
		public void goOnline() {
			isOnline = true;
		}

	};

	/**
	 * Resolves the catalog server from admin preferences. It returns "" (the local server) only
	 * when useLocal is true and either local-replica preference is on; otherwise it returns the
	 * configured server.
	 */
	public static String getCatalogServerName(boolean useLocal) {

		String server = null;
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
		String serverNameDefaultVal = NotesCatalogUtils.DEFAULT_SERVER_VALUE;

		String catalogServer = prefs.get(
				NotesCatalogUtils.CATALOG_SERVER_PREFERENCE_KEY, serverNameDefaultVal);
		// A "." in the preference is treated as unset.
		if(catalogServer.equals(".")) //$NON-NLS-1$
		    catalogServer = serverNameDefaultVal;

		/**
		 * if we have a local catalog set, and we _want_ a local catalog, substitute the names and
		 * return
		 */
		boolean alwaysUseLocal = prefs.getBoolean(
				NotesCatalogUtils.ALWAYS_USE_LOCAL_CATALOG_KEY, NotesCatalogUtils.DEFAULT_ALWAYS_USE_LOCAL_REPLICA);
		// The per-user local replica setting defaults to true, so when neither preference is set,
		// useLocal alone decides.
		boolean usePerUserLocal = prefs.getBoolean(
				NotesCatalogUtils.CREATE_LOCAL_REPLICA_PREFERENCE_KEY, NotesCatalogUtils.DEFAULT_LOCAL_REPLICA);
		if (!alwaysUseLocal && !usePerUserLocal) {
			server = catalogServer;
		} else {
			if (useLocal)
				server = DEFAULT_LOCAL_SERVER;
			else
				server = catalogServer;
		}

		// poors man fix \ directory separator from Notes policy
		server = server.replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$

		// Only the whole value "@mail_server", ignoring case, triggers the lookup. If no
		// MailServer setting exists, the placeholder itself is returned. Example:
		// "CN=Mail1/OU=East/O=Org" becomes "Mail1/East/Org".
		if (server.equalsIgnoreCase(AT_MAIL_SERVER)) {
			ManagedSettingsScope scope = new ManagedSettingsScope();
			IEclipsePreferences node = scope.getNode("com.ibm.notes.desktopsets"); //$NON-NLS-1$
			server = node.get(MAIL_SERVER, server);
			server = server.replaceAll("OU=", ""); //$NON-NLS-1$ //$NON-NLS-2$
			server = server.replaceAll("O=", ""); //$NON-NLS-1$ //$NON-NLS-2$
			server = server.replaceAll("CN=", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return server;
	}

	/**
	 * Compares the value stored under the created-replica key with localDB. The comparison is
	 * exact and case-sensitive.
	 */
	public static boolean hasLocalCatalogBeenCreated(String catalogPrefix, String sourceDB,
			String replicaId, String localDB) {
		if (getLocalCatalogForReplicaId(catalogPrefix, sourceDB, replicaId).equals(localDB))
			return true;
		else
			return false;
	}

	/**
	 * Reads the key "sourceServer|sourceDB|replicaId|CREATED_REPLICA_PREFERENCE", where sourceServer
	 * is the value last stored under catalogPrefix, or catalogPrefix itself if none was stored.
	 * Example: "Srv", "cat.nsf", "ID1" reads "Srv|cat.nsf|ID1|CREATED_REPLICA_PREFERENCE".
	 */
	public static String getLocalCatalogForReplicaId(String catalogPrefix, String sourceDB,
			String replicaId) {
		// get the preferences
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
		// to see if we've already been cloned
		String sourceServer = prefs.get(catalogPrefix, catalogPrefix);
		String createdReplicaKey = sourceServer + "|" + sourceDB + "|" + replicaId + "|"
				+ CREATED_REPLICA_PREFERENCE_KEY;
		return prefs.get(createdReplicaKey, CREATED_REPLICA_PREFERENCE_DEFAULT);
	}

	/**
	 * Records localDB as the local replica of sourceServer/sourceDB with replicaId, and maps
	 * catalogPrefix to sourceServer so getLocalCatalogForReplicaId rebuilds the same key. Three
	 * methods build this key identically, so a format change must be made in all of them.
	 */
	public static void setHasLocalCatalogBeenCreated(String catalogPrefix, String sourceServer,
			String sourceDB, String replicaId, String localDB) {
		// get the preferences
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
		try {
			// Null out old Prefs for this local database on a different replica.
			String[] keys = prefs.keys();
			// Blanks every other created-replica entry naming localDB whose key does not contain
			// replicaId, so a local database stays recorded against one replica. The test is a
			// substring match, so any key whose text contains replicaId is also spared.
			for (int i = 0; i < keys.length; i++) {
				String val = prefs.get(keys[i], "");
				if (val.equals(localDB)
						&& keys[i].indexOf(CREATED_REPLICA_PREFERENCE_KEY) != -1
						&& keys[i].indexOf(replicaId) == -1) {
					// The entry is blanked, not removed. Readers get "", the same as the absent
					// default.
					prefs.put(keys[i], "");
				}
			}
		} catch (BackingStoreException e) {
			// If reading the keys fails, the cleanup is skipped, but the new entries below are
			// still written.
			e.printStackTrace();
		}

		// key by source server name
		prefs.put(catalogPrefix, sourceServer);
		String createdReplicaKey = sourceServer + "|" + sourceDB + "|" + replicaId + "|"
				+ CREATED_REPLICA_PREFERENCE_KEY;
		// Record which local database holds this replica.
		prefs.put(createdReplicaKey, localDB);
	}

	public static void clearHasLocalCatalogBeenCreated(String sourceServer, String sourceDB,
			String replicaId) {
		// get the preferences
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
		// Uses the same key shape as setHasLocalCatalogBeenCreated. The catalogPrefix mapping is
		// left in place.
		String createdReplicaKey = sourceServer + "|" + sourceDB + "|" + replicaId + "|"
				+ CREATED_REPLICA_PREFERENCE_KEY;
		// Null out Prefs for this replica.
		prefs.put(createdReplicaKey, CREATED_REPLICA_PREFERENCE_DEFAULT);
	}

	public static String replaceRepIDWithCatalogDatabaseName(String nrpcURI, String server) {
		String databaseName = getCatalogDatabaseName(server);
		nrpcURI = nrpcURI.replaceAll("__.*.nsf", databaseName); //$NON-NLS-1$
		return nrpcURI;
	}

	/**
	 * This gets the default database name, unless we are using a local replica, in which case it
	 * uses that replica
	 * 
	 * @return Database name
	 */
	public static String getCatalogDatabaseName(String server) {
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();

		String catalogDatabase = DEFAULT_DATABASE_VALUE;

		// An empty server means the local machine: the local-catalog name is preferred, then the
		// server catalog name. The "." check runs after the fallback, so it clears "." from either
		// preference.
		if (server.length() == 0) {
			// get the local catalog if one is setup
			catalogDatabase = prefs.get(NotesCatalogUtils.CATALOG_LOCAL_DATABASE_PREFERENCE_KEY,
					DEFAULT_LOCAL_DATABASE_VALUE);

			// no local catalog, so use the server catalog
			if (catalogDatabase.length() == 0) {
				catalogDatabase = prefs.get(NotesCatalogUtils.CATALOG_DATABASE_PREFERENCE_KEY,
						DEFAULT_DATABASE_VALUE);
			}
			if(catalogDatabase.equals(".")) //$NON-NLS-1$
			    catalogDatabase = DEFAULT_DATABASE_VALUE;
		} else {
			catalogDatabase = prefs.get(NotesCatalogUtils.CATALOG_DATABASE_PREFERENCE_KEY,
					DEFAULT_DATABASE_VALUE);
			if(catalogDatabase.equals(".")) //$NON-NLS-1$
			    catalogDatabase = DEFAULT_DATABASE_VALUE;
		}

		// The catalog database name may be entered with \ as a separator, but Notes only
		// understands / as a separator. So replace all \ with / for Notes
		catalogDatabase = catalogDatabase.replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$

		return catalogDatabase;
	}

	public static String getCatalogViewName() {
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();

		return prefs.get(CATALOG_VIEW_PREFERENCE_KEY, DEFAULT_VIEW_VALUE);
	}

	public static String getCatalogXPageName() {
		return PolicyUtil.getAdminPreferences().get(XPAGE_CATALOG_VIEW_URL,
				XPAGE_CATALOG_VIEW_URL_DEFAULT_VAL);
	}

	public static String getXPageCatalogPublishName() {
		return PolicyUtil.getAdminPreferences().get(XPAGE_PUBLISH_CATALOG_URL,
				XPAGE_PUBLISH_CATALOG_URL_DEFAULT_VAL);
	}

	public static String getXPageCatalogWidgetName() {
		return PolicyUtil.getAdminPreferences().get(XPAGE_CATALOG_WIDGET_URL,
				XPAGE_CATALOG_WIDEGET_URL_DEFAULT_VAL);
	}

	/**
	 * Method OpenCatalogDatabase. This wrapper method allow the full catalog database to be
	 * returned.
	 * 
	 * @param session
	 *            - the NotesSession
	 * @return Database - the database or null for errors.
	 * @throws NotesException
	 */
	public static Database OpenCatalogDatabase(Session session) throws NotesException {
		// Always prefers the local replica and passes failUpwards as true.
		String server = NotesCatalogUtils.getCatalogServerName(true);
		String catalogDatabase = NotesCatalogUtils.getCatalogDatabaseName(server);
		return openDatabase(session, server, catalogDatabase, true);
	}

	/**
	 * Method OpenCatalogDatabase. This wrapper method allow the full catalog database to be
	 * returned.
	 * 
	 * @param session
	 *            - the NotesSession
	 * @return Database - the database or null for errors.
	 * @throws NotesException
	 */
	public static Database OpenCatalogDatabase(Session session, boolean preferLocal,
			boolean failUpwards) throws NotesException {
		String server = NotesCatalogUtils.getCatalogServerName(preferLocal);

		String catalogDatabase = NotesCatalogUtils.getCatalogDatabaseName(server);
		return openDatabase(session, server, catalogDatabase, failUpwards);
	}

	private static boolean _mainThreadInitialized = false;

	/**
	 * @param server
	 *            the server holding the database
	 * @param dbName
	 *            the database to open
	 * @param failUpwards
	 *            fall back to the local database instead of throwing
	 * @return Database or null
	 * @throws NotesException
	 */
	public static Database openDatabase(Session session, String server, String dbName,
			boolean failUpwards) throws NotesException {
		return openDatabaseDirect(session, server, dbName, failUpwards);
	}

	/**
	 * @param server
	 *            the server holding the database
	 * @param dbName
	 *            the database to open
	 * @param failUpwards
	 *            fall back to the local database instead of throwing
	 * @return Database or null
	 * @throws NotesException
	 */
	public static Database openDatabaseDirect(Session session, String server, String dbName,
			boolean failUpwards) throws NotesException {
		// Order of attempts: when offline with failUpwards, the local copy is opened directly.
		// Otherwise openWithFailover is tried first, then a direct open on the server, then the
		// local copy. When offline without failUpwards, the server is still tried. A failure to
		// open the local copy always throws.
		Database db = null;
		boolean ok = false;
		// The empty handle exists only so openWithFailover can attach it to the server's database,
		// or to a cluster replica when the server is unavailable.
		Database dbD = session.getDatabase("", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (!isOnline && failUpwards) {
			dbD = session.getDatabase("", dbName); //$NON-NLS-1$
			if (!dbD.isOpen())
				dbD.open();
			db = dbD;
		} else {
			if (!dbD.isOpen()) {
				try {
					ok = dbD.openWithFailover(server, dbName);
					if (ok && dbD.isOpen())
						db = dbD;
				} catch (NotesException e) {
					if (failUpwards) {
						dbD = session.getDatabase("", dbName); //$NON-NLS-1$
						if (!dbD.isOpen())
							dbD.open();
						db = dbD;
					} else {
						throw e;
					}
				}
				if (db == null) {
					Database dbS = session
							.getDatabase(server, dbName);
					// dbS becomes the result even if it was already open; only a false return from
					// open() or an exception moves on to the local copy.
					db = dbS;
					if (!dbS.isOpen()) {
						try {
							ok = dbS.open();
							if (!ok) {
								dbD = session.getDatabase("", dbName); //$NON-NLS-1$
								if (!dbD.isOpen())
									dbD.open();
								db = dbD;
							}
						} catch (NotesException e) {
							if (failUpwards) {
								dbD = session.getDatabase("",//$NON-NLS-1$
										dbName);
								if (!dbD.isOpen())
									dbD.open();
								db = dbD;
							} else {
								throw e;
							}
						}
					}
				}
			}
		}

		return db;
	}

	/**
	 * Prefers the switcher's default window. PlatformUI's active window is null when called off
	 * the UI thread.
	 */
	public static IWorkbenchWindow getPrimaryWorkbenchWindow() {
		IWorkbenchWindow workbenchWindow;
		SwitcherService switcherService = Activator.getDefault().getSwitcherService();
		if (switcherService != null) {
			workbenchWindow = switcherService.getDefaultWindow();
		} else {
			workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		}
		return workbenchWindow;
	}

	/**
	 * Returns true only when the database has the ($xpAllAssets) view and its client launch target
	 * ends in "xsp" or "-XPage".
	 */
	public static boolean isXPageSupported(Session session, String server, String path)
			throws NotesException {
		Database db = null;

		db = session.getDatabase(server, path);

		if (db == null)
			return false;

		View xPageView = db.getView(XPAGE_SUPPORT_CHECK_VIEW);
		// recycling the database recycles its view too; only whether the view exists is used below
		db.recycle();
		if (xPageView != null) {
			String xPageName = getClientLaunchXPage(server, path);
			if (xPageName != null && (xPageName.endsWith("xsp") || xPageName.endsWith("-XPage"))) //$NON-NLS-1$ //$NON-NLS-2$
				return true;
		}

		return false;
	}

	private static final String FILTER_WIDGET_PREF = "filterByWidgetPlatform";
	private static final String STRICT_FILTER_WIDGET_PREF = "strictWidgetFilter";
	private static final String CURRENT_PLATFORM_VERSION = "currentNotesPlatform";
	private static final boolean FILTER_WIDGET_PREF_DEFAULT_VAL = false;
	private static final String CURRENT_PLATFORM_VERSION_DEFAULT_VAL = "N902";
	private static final boolean STRICT_FILTER_WIDGET_PREF_DEFAULT_VAL = true;

	/**
	 * Runs inside its own notesInitThread/notesTermThread pair, so any thread may call it. Every
	 * handle is recycled before the thread terminates. NAPI errors are swallowed, and the method
	 * then returns null.
	 */
	private static String getClientLaunchXPage(String server, String db) {
		String defaultClientXPage = null;
		if (db != null && db.length() > 0) {
			try {
				NotesSession.notesInitThread();
				try {
					NotesSession notesSession = new NotesSession();
					try {
						NotesNote documentNote = null;
						NotesDatabase database = notesSession.getDatabase(server, db);
						if (null != database) {
							try {
								database.open();
								documentNote = database.openNote(database.getSpecialNoteID(0), 0);

								String clientFlags = documentNote.getItemValueAsString("$Flags"); //$NON-NLS-1$
								// a '?' in the flags means the client launches an XPage
								if (clientFlags != null && clientFlags.length() > 0
										&& clientFlags.indexOf('?') != -1)
									defaultClientXPage = documentNote
											.getItemValueAsString("$DefaultClientXPage"); //$NON-NLS-1$
								else {
									defaultClientXPage = documentNote
											.getItemValueAsString("$DefaultFrameset"); //$NON-NLS-1$
								}
							} finally {
								if (null != documentNote)
									documentNote.recycle();
								database.recycle();
							}
						}
					} finally {
						notesSession.recycle();
					}
				} finally {
					NotesSession.notesTermThread();
				}
			} catch (NotesAPIException e) {

			}
		}
		return defaultClientXPage;
	}

	/**
	 * Rules: with filtering off, every widget passes. A null platform list is rejected and an
	 * empty list is accepted. Otherwise one matching "N" entry is enough.
	 */
	public static boolean isWidgetForNotes(ToolDescriptor archive) {
		if (!filterWidgets())
			return true;
		Vector<String> arr = archive.getPlatform();
		if (arr == null)
			return false;
		if (arr.size() > 0) {
			String currentVers = getCurrentPlatform();
			for (String ver : arr) {
				// The check runs before upper-casing, so entries starting with a lowercase "n" are
				// never compared.
				if (ver.startsWith("N")) {// this eliminates platforms like win, mac, etc //$NON-NLS-1$
					// The comparison is by characters, not numbers: "N10" is below "N902" because
					// '1' < '9', so the non-strict mode accepts it.
					int res = ver.toUpperCase().compareTo(currentVers);
					if (useStrictFilter()) {
						if (res == 0)
							return true;
					} else {
						if (res == 0 || res < 0)
							return true;
					}
				}
			}
		} else {
			return true;
		}
		return false;
	}

	public static String getCurrentPlatform() {
		return PolicyUtil.getAdminPreferences().get(CURRENT_PLATFORM_VERSION,
				CURRENT_PLATFORM_VERSION_DEFAULT_VAL);
	}

	public static boolean filterWidgets() {
		return PolicyUtil.getAdminPreferences().getBoolean(FILTER_WIDGET_PREF,
				FILTER_WIDGET_PREF_DEFAULT_VAL);
	}

	public static boolean useStrictFilter() {
		return PolicyUtil.getAdminPreferences().getBoolean(STRICT_FILTER_WIDGET_PREF,
				STRICT_FILTER_WIDGET_PREF_DEFAULT_VAL);
	}

}
