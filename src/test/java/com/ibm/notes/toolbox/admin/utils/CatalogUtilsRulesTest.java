/*
 * Tests the naming and bookkeeping rules of NotesCatalogUtils. Catalog server and database names
 * come from preferences: "." means none, backslashes become slashes, and "@Mail_Server" resolves
 * through a managed setting. The created-replica records link a server, database and replica ID to
 * a local file name. openDatabaseDirect picks the server or the local copy depending on the
 * fail-upwards flag and the offline state.
 */
package com.ibm.notes.toolbox.admin.utils;

import static com.ibm.notes.toolbox.admin.TestSupport.SERVER;
import static com.ibm.notes.toolbox.admin.TestSupport.database;
import static com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils.getCatalogDatabaseName;
import static com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils.getCatalogServerName;
import static com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils.getLocalCatalogForReplicaId;
import static com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils.openDatabaseDirect;
import static com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils.setHasLocalCatalogBeenCreated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.offline.api.service.OfflineService;
import com.ibm.rcp.toolbox.admin.PolicyUtil;

import lotus.domino.NotesException;
import lotus.domino.Session;

/** NotesCatalogUtils rules: catalog names, created-replica records, openDatabaseDirect. */
public class CatalogUtilsRulesTest {

	private final IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void serverAndDatabaseNamesFollowThePreferences() {
		// "." for both server and database yields empty names.
		TestSupport.configure(".", ".");
		assertEquals("", getCatalogServerName(false));
		assertEquals("", getCatalogDatabaseName("Srv"));
		assertEquals("", getCatalogDatabaseName(""));
		TestSupport.configure("Srv\\Org", "dir\\cat.nsf");
		assertEquals("Srv/Org", getCatalogServerName(false));
		// Passing true asks for the server to read from; it is "" (local) while local replicas are
		// enabled.
		assertEquals("", getCatalogServerName(true));
		assertEquals("dir/cat.nsf", getCatalogDatabaseName(""));
		// The local database name applies only when the given server is "". For "Srv/Org" the
		// configured server path is still returned.
		prefs.put("toolboxCatalogLocalDBName", "9.cat.nsf");
		assertEquals("9.cat.nsf", getCatalogDatabaseName(""));
		assertEquals("dir/cat.nsf", getCatalogDatabaseName("Srv/Org"));
		prefs.putBoolean("toolboxcreateLocalReplica", false);
		assertEquals("Srv/Org", getCatalogServerName(true));
		// always.use.local.replica forces the local read again even though local replica creation
		// is off.
		prefs.putBoolean("always.use.local.replica", true);
		assertEquals("", getCatalogServerName(true));

		TestSupport.configure("@Mail_Server", "cat.nsf");
		assertEquals("@Mail_Server", getCatalogServerName(false));
		IEclipsePreferences managed = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets");
		// The canonical name "CN=Mail1/OU=East/O=Acme" comes back abbreviated as
		// "Mail1/East/Acme"; the finally block removes the setting for later tests.
		managed.put("MailServer", "CN=Mail1/OU=East/O=Acme");
		try {
			assertEquals("Mail1/East/Acme", getCatalogServerName(false));
		} finally {
			managed.remove("MailServer");
		}
	}

	@Test
	public void createdReplicaRecordsAreSetReadClearedAndBlanked() {
		// A record set with key "P" for server "Srv" can be read through either name, and the
		// local file name must match case-sensitively.
		setHasLocalCatalogBeenCreated("P", "Srv", "a.nsf", "ID1", "me");
		assertEquals("me", getLocalCatalogForReplicaId("P", "a.nsf", "ID1"));
		assertEquals("me", getLocalCatalogForReplicaId("Srv", "a.nsf", "ID1"));
		assertTrue(NotesCatalogUtils.hasLocalCatalogBeenCreated("P", "a.nsf", "ID1", "me"));
		assertFalse(NotesCatalogUtils.hasLocalCatalogBeenCreated("P", "a.nsf", "ID1", "Me"));
		setHasLocalCatalogBeenCreated("Q", "Srv", "b.nsf", "ID3", "you");
		setHasLocalCatalogBeenCreated("R", "Srv", "c.nsf", "ID2", "me");
		// Records for Q and R on the same server Srv leave P's lookup blank, while both newer
		// records remain readable.
		assertEquals("", getLocalCatalogForReplicaId("P", "a.nsf", "ID1"));
		assertEquals("you", getLocalCatalogForReplicaId("Q", "b.nsf", "ID3"));
		assertEquals("me", getLocalCatalogForReplicaId("R", "c.nsf", "ID2"));
		// Clearing by server, database and ID blanks R's lookup, but the preference R itself still
		// holds "Srv".
		NotesCatalogUtils.clearHasLocalCatalogBeenCreated("Srv", "c.nsf", "ID2");
		assertEquals("", getLocalCatalogForReplicaId("R", "c.nsf", "ID2"));
		assertEquals("Srv", prefs.get("R", null));
	}

	/**
	 * Returns the server of the opened database, or the NotesException id when the open fails, so
	 * each case can be compared in one assertEquals.
	 */
	private static Object open(String db, boolean failUpwards) {
		try {
			return openDatabaseDirect(new Session(), SERVER, db, failUpwards).getServer();
		} catch (NotesException e) {
			return e.id;
		}
	}

	@Test
	public void openDatabaseDirectFailsOverToTheLocalCopyAndGoesLocalOffline() throws Exception {
		database(SERVER, "o.nsf", "00000000000000AA");
		database("", "o.nsf", "00000000000000BB");
		database("", "l.nsf", "00000000000000CC");
		// Online, the server copy opens on the server even though a local "o.nsf" also exists.
		assertEquals(SERVER, open("o.nsf", false));
		// l.nsf exists only locally: fail-upwards true falls over to the local copy, and without
		// it the open fails with id 4003.
		assertEquals("", open("l.nsf", true));
		assertEquals(4003, open("l.nsf", false));
		assertEquals(4003, open("none.nsf", true));
		// Offline, fail-upwards goes to the local copy, while false still returns the server; the
		// finally block puts the service back online for later tests.
		OfflineService.setOnline(false);
		try {
			assertEquals("", open("o.nsf", true));
			assertEquals(SERVER, open("o.nsf", false));
		} finally {
			OfflineService.setOnline(true);
		}
	}
}
