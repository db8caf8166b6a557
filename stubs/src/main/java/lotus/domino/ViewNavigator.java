/*
 * Stand-in for the host's view navigator: a cursor over the entries of a view.
 */
package lotus.domino;

import java.util.List;

public class ViewNavigator {

	private final List<ViewEntry> entries;
	private int position;

	ViewNavigator(List<ViewEntry> entries) {
		this.entries = entries;
	}

	public boolean gotoFirst() throws NotesException {
		position = 0;
		return !entries.isEmpty();
	}

	/** The entry at the cursor; null past the end. */
	public ViewEntry getCurrent() throws NotesException {
		return position < entries.size() ? entries.get(position) : null;
	}

	/** Moves to the next category entry; null (and past the end) when there is none. */
	public ViewEntry getNextCategory() throws NotesException {
		return next(position + 1, true);
	}

	public ViewEntry getFirstDocument() throws NotesException {
		return next(0, false);
	}

	/** Moves to the next document entry; null (and past the end) when there is none. */
	public ViewEntry getNextDocument() throws NotesException {
		return next(position + 1, false);
	}

	public void recycle() throws NotesException {
	}

	private ViewEntry next(int from, boolean category) throws NotesException {
		for (position = from; position < entries.size(); position++) {
			if (entries.get(position).isCategory() == category) {
				return entries.get(position);
			}
		}
		return null;
	}
}
