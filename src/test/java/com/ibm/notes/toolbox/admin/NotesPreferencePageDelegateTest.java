/*
 * Builds the catalog section of the toolbox preference page in a fresh shell and works it through
 * its text fields. Every widget call runs on the UI thread through ui(), which passes failures
 * back to the test thread. open() reaches the server field, browse control and database field by
 * their positions among the shell's children. Each test starts from provider defaults with
 * local-replica creation turned off.
 */
package com.ibm.notes.toolbox.admin;

import static org.junit.Assert.*;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.*;
import org.junit.Before;
import org.junit.Test;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.PolicyUtil;

/** The catalog part of the toolbox preference page, in a shell on the UI thread. */
public class NotesPreferencePageDelegateTest {

	private final IEclipsePreferences admin = PolicyUtil.getAdminPreferences();
	/**
	 * An empty page whose only role is to receive the error messages the delegate sets.
	 */
	private final PreferencePage page = new PreferencePage() {
		protected Control createContents(Composite parent) {
			return null;
		}
	};
	private NotesPreferencePageDelegate delegate;
	private Shell shell;
	private StyledText server, database;
	private Control browse;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		CatalogManager.getProvider().initializeDefaultPreferences(com.ibm.rcp.toolbox.admin.Activator.getDefault().getPreferenceStore());
		// Local-replica creation is off, so storing catalog values schedules no replica job.
		admin.put("toolboxcreateLocalReplica", "false");
	}

	/** Runs on the UI thread; a failure there would only be logged. */
	private static void ui(Runnable runnable) {
		// A one-element array lets the lambda hand the caught failure back out of syncExec.
		Throwable[] failure = { null };
		Display.getDefault().syncExec(() -> {
			try {
				runnable.run();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		// Asserted on the calling thread, so that a failed check inside ui() fails the test.
		assertNull(failure[0]);
	}

	private void open() {
		ui(() -> {
			shell = new Shell();
			// Three columns. The indices below depend on the delegate adding, in order, a control,
			// the server field, the browse control, a control and the database field.
			shell.setLayout(new GridLayout(3, false));
			delegate = (NotesPreferencePageDelegate) CatalogManager.getProvider().getPreferencePageDelegate(page);
			delegate.createContents(shell);
			var children = shell.getChildren();
			server = (StyledText) children[1];
			browse = children[2];
			database = (StyledText) children[4];
		});
	}

	@Test
	public void fieldsValidateAndStoreWithoutDefaults() throws Exception {
		TestSupport.configure("Old/Acme", "old.nsf");
		open();
		ui(() -> {
			assertEquals("Old/Acme", server.getText());
			assertEquals("old.nsf", database.getText());
			assertTrue(delegate.isValid());
			assertFalse(delegate.isDirty());
			server.setText("");
			// An empty server gives a partial-complete state with the error message "" rather than
			// null. The page becomes invalid and dirty.
			assertTrue(delegate.isPatialComplete());
			assertEquals("", page.getErrorMessage());
			assertFalse(delegate.isValid());
			assertTrue(delegate.isDirty());
			server.setText("New\\Acme");
			// A backslash-separated name clears the error, and storing writes it with slashes, as
			// New/Acme.
			assertNull(page.getErrorMessage());
			database.setText("");
			assertTrue(delegate.storeValues(admin));
			assertEquals("New/Acme", admin.get("toolboxCatalogServer", null));
			// An emptied database field is removed from the preferences, not stored as "".
			assertNull(admin.get("toolboxCatalogDBName", null));
			assertFalse(delegate.isDirty());
			shell.dispose();
		});
	}

	@Test
	public void lockedFieldIsDisabledAndNotStored() throws Exception {
		var managed = new ManagedSettingsScope().getNode(PolicyUtil.ADMIN_NODE);
		// The managed scope's "locked" value names the locked keys. Here the database name is
		// locked, which disables both the field and the browse control.
		managed.put("locked", "toolboxCatalogDBName");
		try {
			TestSupport.configure("Old/Acme", "locked.nsf");
			open();
			ui(() -> {
				assertFalse(database.isEnabled());
				assertFalse(browse.isEnabled());
				server.setText("New/Acme");
				database.setText("other.nsf");
				assertTrue(delegate.storeValues(admin));
				assertEquals("New/Acme", admin.get("toolboxCatalogServer", null));
				// The locked value keeps what was configured, even though other.nsf was typed in.
				assertEquals("locked.nsf", admin.get("toolboxCatalogDBName", null));
				shell.dispose();
			});
		} finally {
			// The lock is removed in finally, because the managed scope outlives the test.
			managed.remove("locked");
		}
	}

	@Test
	public void browseTakesTheChosenDatabaseWithoutNamePrefixes() throws Exception {
		TestSupport.database("Srv/Dept/Acme", "picked.nsf", "85257C1A00000041");
		open();
		// asyncExec leaves this thread free to poll while the dialog runs its own event loop on
		// the UI thread.
		Display.getDefault().asyncExec(() -> browse.notifyListeners(SWT.Selection, new Event()));
		boolean[] chosen = { false };
		// Polls every 100 ms for the "Open Database" shell, then fires a selection on the first
		// child of its third child composite.
		while (!chosen[0]) {
			Thread.sleep(100);
			ui(() -> {
				for (Shell dialog : Display.getDefault().getShells()) {
					if ("Open Database".equals(dialog.getText())) {
						((Composite) dialog.getChildren()[2]).getChildren()[0].notifyListeners(SWT.Selection, new Event());
						chosen[0] = true;
					}
				}
			});
		}
		ui(() -> {
			// The server is shown in its full three-part form.
			assertEquals("Srv/Dept/Acme", server.getText());
			assertEquals("picked.nsf", database.getText());
			shell.dispose();
		});
	}
}
