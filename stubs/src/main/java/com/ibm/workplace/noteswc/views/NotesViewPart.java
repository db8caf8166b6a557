/*
 * Stand-in for the host's client view: a view that shows the URL of its context. Here the URL is
 * shown as text in a read-only field.
 */
package com.ibm.workplace.noteswc.views;

import com.ibm.workplace.noteswc.NotesViewContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class NotesViewPart extends ViewPart {

	/** The view's control as the client sees it. */
	public static class NotesControl {

		private final Control control;

		NotesControl(Control control) {
			this.control = control;
		}

		/**
		 * The native handle of the control: SWT's public field "handle" where the windowing
		 * system has one (GTK, Windows); 0 when there is none or the control is not there.
		 */
		public long getHandleNative() {
			if (control == null || control.isDisposed()) {
				return 0;
			}
			try {
				return control.getClass().getField("handle").getLong(control);
			} catch (ReflectiveOperationException | IllegalArgumentException e) {
				return 0;
			}
		}
	}

	private NotesViewContext context;
	private Text text;

	public NotesViewPart() {
	}

	public void createPartControl(Composite parent) {
		text = new Text(parent, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
		showUrl();
	}

	public NotesViewContext getContext() {
		return context;
	}

	public void setContext(NotesViewContext context) {
		this.context = context;
		showUrl();
	}

	public void setFocus() {
		if (text != null && !text.isDisposed()) {
			text.setFocus();
		}
	}

	public NotesControl getNotesControl() {
		return new NotesControl(text);
	}

	private void showUrl() {
		if (text != null && !text.isDisposed()) {
			String url = context == null ? null : context.getUrl();
			text.setText(url == null ? "" : url);
		}
	}
}
