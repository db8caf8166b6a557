/*
 * Publishes a tool through the provider into a standard catalog and into an XPage catalog, then
 * checks the result. For the standard catalog it checks the saved document's items and
 * attachments. For the XPage catalog it checks the field values of the form opened in a view.
 * publish() points the preferences at the database and waits for all jobs, closing any dialogs.
 */
package com.ibm.notes.toolbox.admin.jobs;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.TreeMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.*;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.toolbox.admin.*;
import com.ibm.xsp.rcp.XspViewPart;

/** publishToCatalog to a standard catalog (a Tool document) and to an XPage catalog (its form). */
public class CreateCatalogToolDocumentJobTest {

	private File toolDef, icon;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Local-replica creation is off, so publishing schedules no replica job.
		PolicyUtil.getAdminPreferences().put("toolboxcreateLocalReplica", "false");
		toolDef = new File(TestSupport.data(), "clock.xml");
		Files.writeString(toolDef.toPath(), "<palette>clock</palette>\n");
		icon = new File(TestSupport.data(), "clock.png");
		Files.write(icon.toPath(), new byte[] { 1, 2, 3 });
	}

	private void publish(String database, String description) throws Exception {
		TestSupport.configure(TestSupport.SERVER, database);
		var provider = CatalogManager.getProvider();
		assertTrue(provider.allowsPublish());
		provider.publishToCatalog("Clock", description, toolDef, icon, 6);
		TestSupport.waitForJobs();
	}

	@Test
	public void standardCatalogGetsAToolDocument() throws Exception {
		// A server database with a ByCategory1.2 view is treated as a standard catalog.
		File docs = new File(TestSupport.database(TestSupport.SERVER, "publish.nsf", "85257C1A00000061", "ByCategory1.2"), "docs");
		publish("publish.nsf", "");
		// Files only: each document has a same-named folder for its attachments.
		File[] saved = docs.listFiles(File::isFile);
		String text = Files.readString(saved[0].toPath());
		// Only the part after "[items]\n" (8 characters) is compared. The empty description is
		// replaced by the title, Clock.
		assertEquals("Form: Tool\nType: T\nType: R\nenableEE (number): 1\nTitle: Clock\nVersion: 1.1\nDescription: Clock\nDescription_d: Clock\n"
				+ "$ConflictAction: 3\nThumbAttach (richtext): thumbnail\nToolAttach (richtext): clock.xml\nOrigAttachInfo: extension.xml\n",
				text.substring(text.indexOf("[items]\n") + 8));
		File attachments = new File(docs, saved[0].getName().replace(".txt", ""));
		// The icon is stored under the name "thumbnail", byte for byte.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(attachments, "thumbnail").toPath()));
		assertEquals("<palette>clock</palette>\n", Files.readString(new File(attachments, "clock.xml").toPath()));
	}

	@Test
	public void xpageCatalogFormIsFilledFromTheTool() throws Exception {
		File db = TestSupport.database(TestSupport.SERVER, "xpublish.nsf", "85257C1A00000062", "($xpAllAssets)");
		File descriptor = new File(db, "database.txt");
		// The design flags and a default client XPage are written in, along with an ($xpAllAssets)
		// view and an assetSubmission form.
		Files.writeString(descriptor.toPath(), Files.readString(descriptor.toPath()).replace("[design]\n", "[design]\n$Flags: ?\n$DefaultClientXPage: home.xsp\n"));
		new File(db, "xpages").mkdirs();
		Files.writeString(new File(db, "xpages/assetSubmission.xsp").toPath(), "<form><input name=\"Title\"/><textarea name=\"Description\"/>"
				+ "<input name=\"fileUploadXMLText\"/><input name=\"thumbnailUploadText\"/><input name=\"type\"/></form>");
		publish("xpublish.nsf", "Tells\nthe\ttime");
		var form = new TreeMap<String, String>();
		// Polls up to 50 times at 100 ms until the form shows a type value.
		for (int i = 0; i < 50 && !form.containsKey("type"); i++) {
			Thread.sleep(100);
			Display.getDefault().syncExec(() -> {
				var page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
				for (var reference : page.getViewReferences()) {
					// Only the XPage view opened on xpublish.nsf is read. Each element with a
					// value attribute is recorded by name, and the view is then hidden.
					if (reference.getView(false) instanceof XspViewPart view && view.getBrowserWrapper().getNSFName().equals("xpublish.nsf")) {
						var fields = view.getBrowserWrapper().getWebBrowser().getDocument().getElementsByTagName("*");
						for (int f = 0; f < fields.getLength(); f++) {
							Element field = (Element) fields.item(f);
							if (field.hasAttribute("value")) {
								form.put(field.getAttribute("name"), field.getAttribute("value"));
							}
						}
						page.hideView(view);
					}
				}
			});
		}
		// The newline and tab in the description are now spaces, and type carries the 6 passed to
		// publishToCatalog.
		assertEquals("{Description=Tells the time, Title=Clock, fileUploadXMLText=<palette>clock</palette>, thumbnailUploadText=AQID, type=6}", form.toString());
	}
}
