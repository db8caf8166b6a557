/*
 * Opens a Notes view on a URL handed over through the static catalogUrl, which must be set before
 * the view is constructed. Each constructed view copies that value and then clears it, so one
 * setting serves one view. The last focused view's native handle is kept in the shared static
 * nativeWindow.
 */
package com.ibm.notes.toolbox.admin.utils;

import com.ibm.workplace.noteswc.NotesViewContext;
import com.ibm.workplace.noteswc.views.NotesViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Notes view that opens the URL held in catalogUrl at the time the view is constructed.
 */
@SuppressWarnings("restriction")
public class CatalogView extends NotesViewPart {

	public static final String VIEWID = "com.ibm.rcp.toolbox.notes.admin.catalog.view";
	
	public static String catalogUrl = null;
	
	/**
	 * Field initializers run before the constructor body, so this copy is taken before catalogUrl
	 * is cleared.
	 */
	private String url = catalogUrl;
	
	public CatalogView() {
		super();
		catalogUrl = null;
	}
	static long nativeWindow = 0;
	
	public void createPartControl(Composite parent) {
		if (url == null) {
			throw new UnsupportedOperationException("No URL provided for catalog");
		}
		
		NotesViewContext nvc = getContext();
		if (nvc == null) {
			nvc = new NotesViewContext();
		}
		nvc.setUrl(url);
		nvc.setPageId("catalog.page.id");
		nvc.setLocation(3, true);
		setContext(nvc);
		super.createPartControl(parent);
	}
	
	public void setFocus() {
		// Stored in a static field, so every CatalogView instance overwrites the same value.
		nativeWindow = getNotesControl().getHandleNative();
		System.out.println(nativeWindow);
	}
	
}
