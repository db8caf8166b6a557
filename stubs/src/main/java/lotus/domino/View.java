/*
 * Stand-in for the host's view of a database: its documents categorised by their Category item
 * (a document with several categories appears under each), categories in sorted order and the
 * documents under each ordered by Title. Documents without a category are not shown.
 */
package lotus.domino;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class View {

	private static final Comparator<String> ORDER = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

	private final Database db;

	View(Database db) {
		this.db = db;
	}

	/** A navigator over every category entry, each followed by its documents. */
	public ViewNavigator createViewNav() throws NotesException {
		List<ViewEntry> entries = new ArrayList<ViewEntry>();
		for (Map.Entry<String, List<Document>> category : categories().entrySet()) {
			entries.add(new ViewEntry(category.getKey(), null));
			for (Document doc : category.getValue()) {
				entries.add(new ViewEntry(category.getKey(), doc));
			}
		}
		return new ViewNavigator(entries);
	}

	/** A navigator over the documents of one category (case is ignored); empty when there is none. */
	public ViewNavigator createViewNavFromCategory(String category) throws NotesException {
		List<ViewEntry> entries = new ArrayList<ViewEntry>();
		String wanted = category == null ? "" : category.trim();
		for (Map.Entry<String, List<Document>> entry : categories().entrySet()) {
			if (entry.getKey().equalsIgnoreCase(wanted)) {
				for (Document doc : entry.getValue()) {
					entries.add(new ViewEntry(entry.getKey(), doc));
				}
			}
		}
		return new ViewNavigator(entries);
	}

	public void recycle() throws NotesException {
	}

	/** The documents by category, both sorted; the documents by Title, then by UNID. */
	private Map<String, List<Document>> categories() throws NotesException {
		Map<String, List<Document>> categories = new TreeMap<String, List<Document>>(String.CASE_INSENSITIVE_ORDER);
		for (Document doc : db.documents()) {
			Set<String> seen = new LinkedHashSet<String>();
			for (Object value : doc.getItemValue("Category")) {
				String category = String.valueOf(value).trim();
				if (category.length() > 0 && seen.add(category.toLowerCase())) {
					categories.computeIfAbsent(category, c -> new ArrayList<Document>()).add(doc);
				}
			}
		}
		Comparator<Document> byTitle = Comparator.comparing((Document d) -> title(d), ORDER).thenComparing(Document::unid);
		for (List<Document> docs : categories.values()) {
			docs.sort(byTitle);
		}
		return categories;
	}

	private static String title(Document doc) {
		try {
			return doc.getItemValueString("Title");
		} catch (NotesException e) {
			return "";
		}
	}
}
