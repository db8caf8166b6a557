/*
 * Stand-in for the host's database storage: the layout of the data folder and the plain text
 * format of database descriptors and document files, shared by the classes of this package.
 *
 * Layout: <data>/<server>/<file path>/ is a database, where <server> is "(local)" for this machine
 * and otherwise the server's abbreviated name with "/" written as "@" ("Catalog/Acme" is
 * Catalog@Acme). A database folder holds database.txt (its descriptor), docs/<UNID>.txt (one file
 * per document), docs/<UNID>/ (that document's attached files) and xpages/ (its XPage forms).
 *
 * Text format: blank lines and lines starting with # are skipped; "[name]" starts a section;
 * "Name: value" or "Name (type): value" gives one value of an item, a repeated name adds a value;
 * a line without a colon is a bare entry (the view names of a descriptor). In values \n, \r, \t
 * and \\ stand for a line break, carriage return, tab and backslash.
 */
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import standin.Launcher;

final class DataFolder {

	static final String LOCAL = "(local)";
	static final String DESCRIPTOR = "database.txt";
	static final String DOCS = "docs";
	static final String DOC_SUFFIX = ".txt";

	static final int ERR_GENERAL = 4000;
	static final int ERR_NO_DATABASE = 4003;
	static final int ERR_DAMAGED = 4005;
	static final int ERR_NO_ACCESS = 4060;
	static final int ERR_NO_DOCUMENT = 4091;

	/** One line of a section: name, type and value, or a bare entry with a null value. */
	static final class Line {
		final String name;
		final String type;
		final String value;
		final int number;

		Line(String name, String type, String value, int number) {
			this.name = name;
			this.type = type;
			this.value = value;
			this.number = number;
		}
	}

	private DataFolder() {
	}

	/** The data folder: the system property notes.data.dir, else ~/.toolbox-client/data. */
	static File dataDir() {
		return Launcher.dataFolder();
	}

	/** "CN=a/OU=b/O=c" gives "a/b/c"; an abbreviated or flat name is returned trimmed. */
	static String abbreviate(String server) {
		if (server == null) {
			return "";
		}
		String[] parts = server.trim().replace('\\', '/').split("/");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			int eq = part.indexOf('=');
			if (eq > 0 && Arrays.asList("CN", "OU", "O", "C").contains(part.substring(0, eq).trim().toUpperCase(Locale.ROOT))) {
				part = part.substring(eq + 1).trim();
			}
			parts[i] = part;
		}
		return String.join("/", parts);
	}

	/** The name of a server's folder in the data folder. */
	static String folderName(String server) {
		String name = abbreviate(server);
		return name.length() == 0 ? LOCAL : name.replace('/', '@');
	}

	/** A database file path with "/" separators, without empty, "." and ".." segments. */
	static String normalizePath(String file) {
		if (file == null) {
			return "";
		}
		List<String> segments = new ArrayList<String>();
		for (String segment : file.trim().replace('\\', '/').split("/")) {
			if (segment.length() > 0 && !segment.equals(".") && !segment.equals("..")) {
				segments.add(segment);
			}
		}
		return String.join("/", segments);
	}

	/** The file paths of the databases in a server's folder, sorted. */
	static List<String> databases(File serverDir) {
		List<String> found = new ArrayList<String>();
		collect(serverDir, "", found);
		found.sort(String.CASE_INSENSITIVE_ORDER);
		return found;
	}

	private static void collect(File dir, String prefix, List<String> found) {
		File[] children = dir.listFiles(File::isDirectory);
		if (children == null) {
			return;
		}
		for (File child : children) {
			String path = prefix + child.getName();
			if (new File(child, DESCRIPTOR).exists() || isDatabaseName(child.getName())) {
				found.add(path);
			} else {
				collect(child, path + "/", found);
			}
		}
	}

	static boolean isDatabaseName(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		return lower.endsWith(".nsf") || lower.endsWith(".ntf");
	}

	/** The lines of a descriptor or document file by section (lower case); 4005 when unreadable. */
	static Map<String, List<Line>> read(File file) throws NotesException {
		List<String> lines;
		try {
			if (!file.isFile()) {
				throw damaged(file, "no such file");
			}
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new NotesException(ERR_DAMAGED, "Cannot read " + file + ": " + e, e);
		}
		Map<String, List<Line>> sections = new LinkedHashMap<String, List<Line>>();
		List<Line> current = null;
		for (int i = 0; i < lines.size(); i++) {
			String text = lines.get(i);
			String trimmed = text.trim();
			if (i == 0 && trimmed.startsWith("\uFEFF")) {
				trimmed = trimmed.substring(1).trim();
			}
			if (trimmed.length() == 0 || trimmed.startsWith("#")) {
				continue;
			}
			if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
				String section = trimmed.substring(1, trimmed.length() - 1).trim().toLowerCase(Locale.ROOT);
				current = sections.computeIfAbsent(section, s -> new ArrayList<Line>());
				continue;
			}
			if (current == null) {
				throw damaged(file, "line " + (i + 1) + " is outside a section");
			}
			int colon = text.indexOf(':');
			if (colon < 0) {
				current.add(new Line(trimmed, null, null, i + 1));
				continue;
			}
			String name = text.substring(0, colon).trim();
			String type = "text";
			int open = name.lastIndexOf(" (");
			if (open > 0 && name.endsWith(")")) {
				type = name.substring(open + 2, name.length() - 1).trim().toLowerCase(Locale.ROOT);
				name = name.substring(0, open).trim();
			}
			if (name.length() == 0) {
				throw damaged(file, "line " + (i + 1) + " has no name");
			}
			String value = text.substring(colon + 1);
			if (value.startsWith(" ")) {
				value = value.substring(1);
			}
			current.add(new Line(name, type, unescape(value), i + 1));
		}
		return sections;
	}

	/** One "Name (type): value" line; the type is left out for text. */
	static String line(String name, String type, String value) {
		return name + (type == null || type.equals("text") ? "" : " (" + type + ")") + ": " + escape(value) + "\n";
	}

	static String escape(String value) {
		StringBuilder s = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				s.append("\\\\");
				break;
			case '\n':
				s.append("\\n");
				break;
			case '\r':
				s.append("\\r");
				break;
			default:
				s.append(c);
			}
		}
		return s.toString();
	}

	static String unescape(String value) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(i + 1);
				String rep = next == 'n' ? "\n" : next == 'r' ? "\r" : next == 't' ? "\t" : next == '\\' ? "\\" : null;
				if (rep != null) {
					s.append(rep);
					i++;
					continue;
				}
			}
			s.append(c);
		}
		return s.toString();
	}

	/** An ISO-8601 instant (2024-02-20T12:00:00Z), date-time with offset, or date (midnight UTC). */
	static Date parseDate(String text) {
		String t = text.trim();
		try {
			return Date.from(OffsetDateTime.parse(t).toInstant());
		} catch (DateTimeParseException e) {
			try {
				return Date.from(Instant.parse(t));
			} catch (DateTimeParseException e2) {
				return Date.from(LocalDate.parse(t).atStartOfDay(ZoneOffset.UTC).toInstant());
			}
		}
	}

	static String formatDate(Date date) {
		return date.toInstant().toString();
	}

	/** A fresh universal id: 32 upper-case hex digits. */
	static String newUnid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
	}

	/** Writes the file through a temporary file beside it, so a reader never sees half of it. */
	static void write(File file, String text) throws NotesException {
		try {
			Files.createDirectories(file.getParentFile().toPath());
			Path tmp = Files.createTempFile(file.getParentFile().toPath(), ".tmp", null);
			Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new NotesException(ERR_GENERAL, "Cannot write " + file + ": " + e, e);
		}
	}

	/** Copies a file, keeping its modification time, through a temporary file beside the target. */
	static void copyFile(File from, File to) throws NotesException {
		try {
			Files.createDirectories(to.getParentFile().toPath());
			Path tmp = Files.createTempFile(to.getParentFile().toPath(), ".tmp", null);
			Files.copy(from.toPath(), tmp, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			Files.move(tmp, to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new NotesException(ERR_GENERAL, "Cannot copy " + from + " to " + to + ": " + e, e);
		}
	}

	/** Copies a file or a folder with all it holds, keeping modification times. */
	static void copyTree(File from, File to) throws NotesException {
		Path source = from.toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.toPath().resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		} catch (IOException e) {
			throw new NotesException(ERR_GENERAL, "Cannot copy " + from + " to " + to + ": " + e, e);
		}
	}

	static void deleteTree(File dir) throws NotesException {
		if (!dir.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		} catch (IOException e) {
			throw new NotesException(ERR_GENERAL, "Cannot delete " + dir + ": " + e, e);
		}
	}

	static boolean sameFile(File a, File b) {
		return a.toPath().toAbsolutePath().normalize().equals(b.toPath().toAbsolutePath().normalize());
	}

	static NotesException damaged(File file, String why) {
		return new NotesException(ERR_DAMAGED, "Database file " + file + " cannot be read: " + why);
	}
}
