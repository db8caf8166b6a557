/*
 * Stand-in for the host's job type that lists the categories of a tools catalog.
 */
package com.ibm.rcp.toolbox.admin;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

public abstract class GetCatalogCategoriesJob extends Job {

	public GetCatalogCategoriesJob(String name) {
		super(name);
	}

	/** The names of the catalog's categories, once the job has run. */
	public abstract List getCategories();

	/** Whether the tools update should run after the categories were read. */
	public abstract boolean shouldRunUpdate();
}
