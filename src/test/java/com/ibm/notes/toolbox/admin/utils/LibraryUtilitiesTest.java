package com.ibm.notes.toolbox.admin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import lotus.domino.Session;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;

/** NotesUtil, NotesURI with NRPCURI, and NotesCatalogUtils' XPage check and platform filter. */
public class LibraryUtilitiesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void notesUtilConvertsUrisAndBuildsCatalogUrls() throws Exception {
		ToolDescriptor tool = new ToolDescriptor();
		tool.uri = new URI("notes://Srv/__85257C1A.nsf/0/ABC?OpenDocument");
		ToolDescriptor[] tools = { tool, null };
		// The same array comes back with its descriptors converted in place, and the null entry is
		// skipped.
		assertSame(tools, NotesUtil.convertNotesURIsToNRPCURIs(tools, "extension.xml"));
		assertEquals("NRPC://Srv/__85257C1A/0/ABC/$file/extension.xml", tool.uri.toString());
		assertEquals("85257C1A", NotesUtil.getDatabaseRepIDFromNRPC(tool.uri));
		tool.uri = new URI("notes:///__R.nsf/0/ABC");
		NotesUtil.convertNotesURIsToNRPCURIs(tools, null);
		// With a null file name no "$file" part is appended.
		assertEquals("NRPC:///__R/0/ABC", tool.uri.toString());

		// Slashes inside server and database names are encoded as %2F, and a null path adds
		// nothing.
		assertEquals("notes://Cat%2FAcme/tb%2Fcat.nsf/0/ABC", NotesUtil.getCatalogUrl("Cat/Acme", "tb/cat.nsf", "/0/ABC"));
		assertEquals("notes://Srv/cat.nsf", NotesUtil.getCatalogUrl("Srv", "cat.nsf", null));
		TestSupport.configure("Srv", "tb/cat.nsf");
		// The "__" replica segment is replaced with the configured database path when the server
		// matches.
		assertEquals("NRPC://Srv/tb/cat.nsf/0/ABC", NotesCatalogUtils.replaceRepIDWithCatalogDatabaseName("NRPC://Srv/__85257C1A.nsf/0/ABC", "Srv"));
	}

	@Test
	public void notesUriAndNrpcUriConvertBothWays() throws Exception {
		// Converting NRPC to notes adds ".nsf" to the database segment, and converting back
		// removes it.
		NotesURI notes = new NotesURI(new NRPCURI(new URI("nrpc://srv/cat/0/x")));
		assertEquals("notes://srv/cat.nsf/0/x", notes.uri.toString());
		assertEquals("nrpc://srv/cat/0/x", notes.toNRPCURI().toString());
		assertEquals("nrpc://srv/cat/0/x/$file/extension.xml", notes.toNRPCURIForFileWithinURI("extension.xml").toString());
	}

	/**
	 * Inserts extra design items straight after the "[design]" header of the database description.
	 */
	private static void design(File db, String items) throws Exception {
		File file = new File(db, "database.txt");
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("[design]\n", "[design]\n" + items));
	}

	@Test
	public void xpageSupportNeedsTheAssetsViewAndAnXPageLaunch() throws Exception {
		// Only xp.nsf has both the ($xpAllAssets) view and a default client XPage. frames.nsf
		// launches a frameset, and plain.nsf lacks the view.
		design(TestSupport.database("Srv", "xp.nsf", "85257C1A00190001", "($xpAllAssets)"), "$Flags: ?\n$DefaultClientXPage: home.xsp\n");
		design(TestSupport.database("Srv", "frames.nsf", "85257C1A00190002", "($xpAllAssets)"), "$Flags: \n$DefaultFrameset: Frames\n");
		design(TestSupport.database("Srv", "plain.nsf", "85257C1A00190003", "ByCategory1.2"), "$Flags: ?\n$DefaultClientXPage: home.xsp\n");
		Session session = new Session();
		assertTrue(NotesCatalogUtils.isXPageSupported(session, "Srv", "xp.nsf"));
		assertFalse(NotesCatalogUtils.isXPageSupported(session, "Srv", "frames.nsf"));
		assertFalse(NotesCatalogUtils.isXPageSupported(session, "Srv", "plain.nsf"));
	}

	/**
	 * Passing null leaves the tool with no platform set, which is not the same as an empty list.
	 */
	private static boolean forNotes(String... platforms) {
		ToolDescriptor tool = new ToolDescriptor();
		if (platforms != null) {
			tool.setPlatform(new Vector<String>(Arrays.asList(platforms)));
		}
		return NotesCatalogUtils.isWidgetForNotes(tool);
	}

	@Test
	public void platformFilter() {
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
		// Without filtering every tool passes; once filtering is on, a tool with no platform set
		// fails while an empty list passes.
		assertTrue(forNotes((String[]) null));
		prefs.putBoolean("filterByWidgetPlatform", true);
		assertFalse(forNotes((String[]) null));
		assertTrue(forNotes());
		assertTrue(forNotes("win", "N902"));
		// In strict mode N901 fails. When strict mode is off it passes, while the later N903
		// fails.
		assertFalse(forNotes("N901"));
		prefs.putBoolean("strictWidgetFilter", false);
		assertTrue(forNotes("N901"));
		assertFalse(forNotes("N903"));
		// With the current platform set to N850, N901 now fails as well.
		prefs.put("currentNotesPlatform", "N850");
		assertFalse(forNotes("N901"));
	}
}
