/*
 * Checks the widget store validator against the palette store's saved file. Saving makes the store
 * valid. An appended byte makes it invalid. The store's own validation then schedules one
 * recurring tools update and leaves the file valid again.
 */
package com.ibm.notes.toolbox.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.jobs.RecurringToolsUpdateJob;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;

/** The widget store's validation through NotesWidgetStoreValidator. */
public class NotesWidgetStoreValidatorTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void changedStoreSchedulesTheUpdateAndIsSecuredAgain() throws Exception {
		// The saved store file sits beside the data folder, not inside it.
		String path = new File(TestSupport.data().getAbsoluteFile().getParentFile(), "toolbox-store.xml").getPath();
		NotesWidgetStoreValidator validator = new NotesWidgetStoreValidator();
		PalleteStore store = PalleteStore.getInstance();
		store.saveStore();
		assertTrue(validator.isWidgetStoreValid(path));
		List<Job> updates = new CopyOnWriteArrayList<Job>();
		JobChangeAdapter recorder = new JobChangeAdapter() {
			public void scheduled(IJobChangeEvent event) {
				if (event.getJob() instanceof RecurringToolsUpdateJob) {
					updates.add(event.getJob());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(recorder);
		try {
			store.runValidation();
			// An unchanged store schedules no update.
			assertEquals(0, updates.size());
			// Appending one newline changes the file without touching its content, which is enough
			// for the validator to reject it.
			Files.writeString(new File(path).toPath(), "\n", StandardOpenOption.APPEND);
			assertFalse(validator.isWidgetStoreValid(path));
			store.runValidation();
			// One RecurringToolsUpdateJob, after which the store is accepted again.
			assertEquals(1, updates.size());
			assertTrue(validator.isWidgetStoreValid(path));
		} finally {
			Job.getJobManager().removeJobChangeListener(recorder);
			// Waits for the update job, so that it does not run into the next test's reset.
			TestSupport.waitForJobs();
		}
		// a security failure is logged, not passed on
		assertFalse(validator.isWidgetStoreValid(""));
		validator.updateWidgetStore("");
	}
}
