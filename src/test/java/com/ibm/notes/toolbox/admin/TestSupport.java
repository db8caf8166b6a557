package com.ibm.notes.toolbox.admin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

import com.ibm.rcp.toolbox.admin.PolicyUtil;

/**
 * Lays out catalog data for the tests in the client's data folder (the stand-in database's plain
 * files, as stubs/data shows them), and waits for the jobs the tests start, closing the dialogs
 * they open.
 */
public class TestSupport {

	public static final String SERVER = "Catalog/Acme";

	public static File data() {
		return new File(System.getProperty("notes.data.dir"));
	}

	/** Empties the data folder and the toolbox administration preferences. */
	public static void reset() throws Exception {
		waitForJobs();
		delete(data());
		data().mkdirs();
		PolicyUtil.getAdminPreferences().clear();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Lays out a database on the server ("" for this machine) with the views named. */
	public static File database(String server, String file, String replicaId, String... views) throws IOException {
		File folder = new File(new File(data(), server.isEmpty() ? "(local)" : server.replace('/', '@')), file);
		new File(folder, "docs").mkdirs();
		StringBuilder text = new StringBuilder("[database]\nReplicaID: " + replicaId + "\n\n[replication]\nDisabled: false\n\n[design]\n\n[views]\n");
		for (String view : views) {
			text.append(view).append('\n');
		}
		Files.writeString(new File(folder, "database.txt").toPath(), text.toString());
		return folder;
	}

	/** Adds a Tool document with an extension.xml attachment; returns its UNID. */
	public static String tool(File database, String title, String category, String... platforms) throws IOException {
		String unid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		StringBuilder text = new StringBuilder("[document]\nUNID: " + unid + "\nModified: 2024-02-20T12:05:00Z\n\n[items]\nForm: Tool\nTitle: "
				+ title + "\nCategory: " + category + "\nSignedAndTrusted: 1\nAttachModified (date): 2024-02-20T12:00:00Z\nToolAttach (richtext): extension.xml\n");
		for (String platform : platforms) {
			text.append("Platform: ").append(platform).append('\n');
		}
		Files.writeString(new File(database, "docs/" + unid + ".txt").toPath(), text.toString());
		File attachments = new File(database, "docs/" + unid);
		attachments.mkdirs();
		Files.writeString(new File(attachments, "extension.xml").toPath(), "<palette><title>" + title + "</title></palette>\n");
		return unid;
	}

	/** Points the admin preferences at a catalog. */
	public static void configure(String server, String database) {
		PolicyUtil.getAdminPreferences().put("toolboxCatalogServer", server);
		PolicyUtil.getAdminPreferences().put("toolboxCatalogDBName", database);
	}

	/**
	 * Waits until no job runs or waits and none of the plug-in's jobs is scheduled with a delay,
	 * closing every dialog that opens meanwhile; returns the texts (title and labels) of the
	 * dialogs it closed.
	 */
	public static List<String> waitForJobs() throws InterruptedException {
		List<String> closed = new ArrayList<String>();
		int idle = 0;
		while (idle < 3) {
			Thread.sleep(300);
			Display.getDefault().syncExec(() -> closed.addAll(closeDialogs()));
			boolean pluginJobs = Arrays.stream(Job.getJobManager().find(null))
					.anyMatch(job -> job.getClass().getName().startsWith("com.ibm.notes.toolbox.admin"));
			idle = Job.getJobManager().isIdle() && !pluginJobs ? idle + 1 : 0;
		}
		return closed;
	}

	private static List<String> closeDialogs() {
		List<String> texts = new ArrayList<String>();
		Shell main = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		for (Shell shell : Display.getDefault().getShells()) {
			if (shell != main && !shell.isDisposed() && shell.isVisible()) {
				texts.add(shell.getText());
				collectLabels(shell, texts);
				shell.close();
			}
		}
		return texts;
	}

	private static void collectLabels(org.eclipse.swt.widgets.Composite composite, List<String> texts) {
		for (org.eclipse.swt.widgets.Control control : composite.getChildren()) {
			if (control instanceof Label) {
				texts.add(((Label) control).getText());
			} else if (control instanceof org.eclipse.swt.widgets.Composite) {
				collectLabels((org.eclipse.swt.widgets.Composite) control, texts);
			}
		}
	}
}
