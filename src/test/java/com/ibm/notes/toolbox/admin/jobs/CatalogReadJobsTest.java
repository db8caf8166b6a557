/*
 * Reads the catalog through the provider and its jobs, against databases laid out in the data
 * folder: URL matching, category listing, tool listing and single tool descriptors. run()
 * schedules a job and joins it, so the results can be read as soon as it returns.
 */
package com.ibm.notes.toolbox.admin.jobs;

import static com.ibm.notes.toolbox.admin.TestSupport.SERVER;
import static com.ibm.notes.toolbox.admin.TestSupport.database;
import static com.ibm.notes.toolbox.admin.TestSupport.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.CatalogProvider;
import com.ibm.rcp.toolbox.admin.GetCatalogCategoriesJob;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;

/** URL from the catalog, catalog categories, direct catalog reads. */
public class CatalogReadJobsTest {

	/**
	 * Replica ID shared by the databases in these tests.
	 */
	private static final String ID = "85257C1A004E2B31";
	private final CatalogProvider provider = CatalogManager.getProvider();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	private static <J extends Job> J run(J job) throws InterruptedException {
		job.schedule();
		job.join();
		return job;
	}

	@Test
	public void urlIsFromTheCatalogByReplicaIdOrByServerAndDatabase() throws Exception {
		database("", "url.nsf", ID, "ByCategory1.2");
		TestSupport.configure(SERVER, "url.nsf");
		// A "__" name carrying the replica ID matches the configured catalog, even with the query
		// string attached.
		assertTrue(provider.isURLFromCatalog("notes:///__" + ID + ".nsf/0/AB?OpenDocument"));
		// The server and database are compared without regard to case, and slashes stand in for
		// the server's separators.
		assertTrue(provider.isURLFromCatalog("notes://catalog/acme/URL.nsf/0/AB"));
		assertFalse(provider.isURLFromCatalog("notes://Other/Acme/url.nsf/0/AB"));
		assertFalse(provider.isURLFromCatalog("notes://Catalog/Acme/other.nsf/0/AB"));
	}

	@Test
	public void categoriesAreListedFromTheReplicaAndErrorsPassedOn() throws Exception {
		// A server database with two tools added in reverse alphabetical order of category.
		File remote = database(SERVER, "cats.nsf", ID, "ByCategory1.2");
		tool(remote, "One", "Beta");
		tool(remote, "Two", "Alpha");
		TestSupport.configure(SERVER, "cats.nsf");
		GetCatalogCategoriesJob job = run(provider.getGetCatalogCategoriesJob());
		// Categories come back sorted.
		assertEquals(Arrays.asList("Alpha", "Beta"), job.getCategories());
		assertFalse(job.shouldRunUpdate());
		TestSupport.waitForJobs();
		tool(remote, "Three", "Gamma");
		job = run(provider.getGetCatalogCategoriesJob());
		assertEquals(Arrays.asList("Alpha", "Beta"), job.getCategories());
		// A tool added on the server leaves the listed categories as they were, but makes
		// shouldRunUpdate true.
		assertTrue(job.shouldRunUpdate());

		TestSupport.configure(SERVER, "missing.nsf");
		job = run(provider.getGetCatalogCategoriesJob());
		// A missing database gives result code -3 and an empty, not null, category list.
		assertEquals(-3, job.getResult().getCode());
		assertTrue(job.getCategories().isEmpty());
		TestSupport.waitForJobs();
	}

	@Test
	public void toolsAndDescriptorsAreReadFromTheCatalog() throws Exception {
		// A local database whose view is ByCategory1.1.
		File catalog = database("", "tools.nsf", ID, "ByCategory1.1");
		String twoUnid = tool(catalog, "Two", "Alpha", "N902");
		tool(catalog, "One", "Alpha");
		tool(catalog, "Other", "Beta");
		TestSupport.configure(SERVER, "tools.nsf");
		List<?> tools = run(new GetListOfToolsToInstallJob(new String[] { "Alpha" })).getToolDescriptors();
		// Only the two Alpha tools, ordered by title.
		assertEquals(2, tools.size());
		ToolDescriptor first = (ToolDescriptor) tools.get(0);
		ToolDescriptor second = (ToolDescriptor) tools.get(1);
		assertEquals("One", first.title);
		assertEquals("Two", second.title);
		// modified is the AttachModified time in epoch milliseconds, not the later Modified time.
		assertEquals("1708430400000", second.modified);
		// The URI uses the replica ID form, with the document UNID and OpenDocument.
		assertEquals("notes:///__" + ID + ".nsf/0/" + twoUnid + "?OpenDocument", second.uri.toString());
		assertEquals(Arrays.asList("N902"), second.getPlatform());

		GetToolDescriptorJob read = run(new GetToolDescriptorJob(second.uri));
		assertEquals(Status.OK_STATUS, read.getResult());
		assertEquals("Two", read.getToolDescriptor().title);
		assertEquals("1708430400000", read.getToolDescriptor().modified);
		assertEquals(second.uri, read.getToolDescriptor().uri);

		// An unknown UNID gives result code -2, a "deleted" message and a descriptor with a null
		// title.
		URI gone = new URI("notes:///tools.nsf/0/0123456789ABCDEF0123456789ABCDEF");
		read = run(new GetToolDescriptorJob(gone));
		assertEquals(-2, read.getResult().getCode());
		assertEquals("The tool " + gone + " has been deleted from the tools catalog.", read.getResult().getMessage());
		assertNull(read.getToolDescriptor().title);

		// A $file URI still yields OK, with the title dnd.ignore.
		read = run(new GetToolDescriptorJob(new URI("notes:///tools.nsf/0/$file/extension.xml")));
		assertEquals(Status.OK_STATUS, read.getResult());
		assertEquals("dnd.ignore", read.getToolDescriptor().title);

		// a tool without an AttachModified item is dated now
		File undated = new File(catalog, "docs/" + tool(catalog, "Undated", "Gamma") + ".txt");
		// The AttachModified line is removed. Both the list and the single read then date the tool
		// no earlier than the time taken here.
		Files.writeString(undated.toPath(), Files.readString(undated.toPath()).replaceAll("AttachModified.*\n", ""));
		long now = System.currentTimeMillis();
		ToolDescriptor gamma = (ToolDescriptor) run(new GetListOfToolsToInstallJob(new String[] { "Gamma" })).getToolDescriptors().get(0);
		assertTrue(Long.parseLong(gamma.modified) >= now);
		assertTrue(Long.parseLong(run(new GetToolDescriptorJob(gamma.uri)).getToolDescriptor().modified) >= now);
	}
}
