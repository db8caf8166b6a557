/*
 * Checks that the catalog provider's convertUri rewrites notes URIs into NRPC URIs and returns any
 * other URI unchanged. Each case starts from an emptied data folder and cleared admin preferences.
 */
package com.ibm.notes.toolbox.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.URI;

import org.junit.Before;
import org.junit.Test;

import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.CatalogProvider;

/** convertUri turns notes: URIs into NRPC URIs and passes the others through. */
public class ConvertUriTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void notesUrisBecomeNrpcUrisWhateverTheDatabaseNameForm() throws Exception {
		CatalogProvider provider = CatalogManager.getProvider();
		// A database name ending in .nsf loses the suffix and gains a "__" prefix, and the view
		// name becomes 0. The file name is appended after $file with its space percent-encoded, so
		// "my tool.xml" becomes my%20tool.xml.
		assertEquals("NRPC://Srv/__a/0/KEY/$file/my%20tool.xml",
				provider.convertUri(new URI("notes://Srv/a.nsf/ByCategory/KEY"), "my tool.xml").toString());
		// The scheme is matched without regard to case. A name that already carries "__" gets no
		// second prefix, and a null file name appends nothing.
		assertEquals("NRPC://Srv/__a/0/KEY", provider.convertUri(new URI("Notes://Srv/__a.nsf/0/KEY"), null).toString());
		assertEquals("NRPC:///__a/0/KEY", provider.convertUri(new URI("notes:///a/0/KEY"), null).toString());
		assertEquals("NRPC://Srv/__a/0", provider.convertUri(new URI("notes://Srv/a.nsf"), null).toString());
		URI http = new URI("http://Srv/a.nsf/0/KEY");
		// assertSame, not assertEquals: a non-notes URI must come back as the very same instance,
		// even when a file name is given.
		assertSame(http, provider.convertUri(http, "x.xml"));
	}
}
