/*
 * Stand-in for the host's prompts: the dialog that picks one database of the data folder.
 */
package com.ibm.notes.java.ui.prompt;

import com.ibm.notes.java.api.data.NotesDatabaseData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import standin.Launcher;

public class Prompt {

	/** The folder of this machine's databases in the data folder; the others are servers with "/" as "@". */
	private static final String LOCAL = "(local)";

	/**
	 * Lets the user pick a database of the data folder; null when cancelled. Runs on the UI thread,
	 * waiting for it when called from another thread.
	 */
	public static NotesDatabaseData ChooseDatabase() throws NotesException {
		Display current = Display.getCurrent();
		if (current != null) {
			return choose(current);
		}
		final Display display = Display.getDefault();
		final Object[] result = new Object[1];
		display.syncExec(() -> {
			try {
				result[0] = choose(display);
			} catch (NotesException e) {
				result[0] = e;
			}
		});
		if (result[0] instanceof NotesException) {
			throw (NotesException) result[0];
		}
		return (NotesDatabaseData) result[0];
	}

	private static NotesDatabaseData choose(Display display) throws NotesException {
		final List<String[]> databases = list();
		Shell parent = display.getActiveShell();
		int style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE;
		final Shell shell = parent != null ? new Shell(parent, style) : new Shell(display, style);
		shell.setText("Open Database");
		shell.setLayout(new GridLayout(1, false));
		new Label(shell, SWT.NONE).setText("Choose a database:");

		final Table table = new Table(shell, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.widthHint = 420;
		tableData.heightHint = 220;
		table.setLayoutData(tableData);
		new TableColumn(table, SWT.NONE).setText("Server");
		new TableColumn(table, SWT.NONE).setText("File path");
		for (String[] db : databases) {
			new TableItem(table, SWT.NONE).setText(new String[] { db[0].length() == 0 ? "Local" : db[0], db[1] });
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		final Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (!databases.isEmpty()) {
			table.setSelection(0);
		}
		ok.setEnabled(!databases.isEmpty());
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final int[] chosen = { -1 };
		Listener accept = e -> {
			if (table.getSelectionIndex() >= 0) {
				chosen[0] = table.getSelectionIndex();
				shell.close();
			}
		};
		ok.addListener(SWT.Selection, accept);
		table.addListener(SWT.DefaultSelection, accept);
		table.addListener(SWT.Selection, e -> ok.setEnabled(table.getSelectionIndex() >= 0));
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(ok);

		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		if (chosen[0] < 0) {
			return null;
		}
		String[] db = databases.get(chosen[0]);
		return new NotesDatabaseData(new Session().getDatabase(db[0], db[1]));
	}

	/** Server and file path of each database in the data folder, this machine's first. */
	private static List<String[]> list() {
		File data = Launcher.dataFolder();
		File[] servers = data.listFiles(File::isDirectory);
		List<String[]> databases = new ArrayList<String[]>();
		if (servers == null) {
			return databases;
		}
		Arrays.sort(servers, Comparator.comparing((File f) -> !f.getName().equals(LOCAL)).thenComparing(f -> f.getName().toLowerCase()));
		for (File server : servers) {
			String name = server.getName().equals(LOCAL) ? "" : server.getName().replace('@', '/');
			collect(server, "", name, databases);
		}
		return databases;
	}

	/** A folder holding database.txt, or named *.nsf or *.ntf, is a database. */
	private static void collect(File dir, String prefix, String server, List<String[]> databases) {
		File[] children = dir.listFiles(File::isDirectory);
		if (children == null) {
			return;
		}
		Arrays.sort(children, Comparator.comparing(f -> f.getName().toLowerCase()));
		for (File child : children) {
			String lower = child.getName().toLowerCase();
			if (new File(child, "database.txt").exists() || lower.endsWith(".nsf") || lower.endsWith(".ntf")) {
				databases.add(new String[] { server, prefix + child.getName() });
			} else {
				collect(child, prefix + child.getName() + "/", server, databases);
			}
		}
	}
}
