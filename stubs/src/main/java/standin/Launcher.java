/*
 * Starts the stand-in host client: an Equinox framework with the bundles given, the real
 * workbench, and the client application, as the host's own launcher would. Also used by the
 * plug-in's tests to start the same framework.
 *
 * Usage: java -cp <org.eclipse.osgi jar>:<this jar> standin.Launcher <home> <bundle>... -- [command args]
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Launcher {

	public static final String APPLICATION = "com.ibm.rcp.toolbox.admin.client";

	public static void main(String[] args) throws Exception {
		int split = Arrays.asList(args).indexOf("--");
		if (split < 0) {
			split = args.length;
		}
		List<File> bundles = new ArrayList<File>();
		for (int i = 1; i < split; i++) {
			File file = new File(args[i]);
			File[] jars = file.listFiles((dir, name) -> name.endsWith(".jar"));
			bundles.addAll(jars != null ? Arrays.asList(jars) : List.of(file));
		}
		String[] appArgs = Arrays.copyOfRange(args, Math.min(split + 1, args.length), args.length);
		copySample(new File(args[0], "data"));
		EclipseStarter.setInitialProperties(configure(new File(args[0]), bundles));
		Object result = EclipseStarter.run(appArgs, null);
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}

	/**
	 * The framework properties for a client whose data, preferences and store live in home and
	 * whose bundles are the given jars or folders (those without a symbolic name are left out).
	 */
	public static Map<String, String> configure(File home, List<File> bundles) throws IOException {
		home = home.getAbsoluteFile();
		StringBuilder list = new StringBuilder();
		for (File bundle : bundles) {
			String name = symbolicName(bundle);
			if (name == null || name.equals("org.eclipse.osgi")) {
				continue;
			}
			list.append(list.length() > 0 ? "," : "").append("reference:file:").append(bundle.getAbsolutePath());
			if (name.equals("org.apache.felix.scr") || name.equals("org.eclipse.equinox.common")
					|| name.equals("org.eclipse.equinox.event")) {
				list.append("@2:start");
			} else if (name.equals("org.eclipse.core.runtime") || name.equals("com.ibm.rcp.toolbox.admin")
					|| name.equals("com.ibm.notes.toolbox.admin")) {
				list.append("@start");
			}
		}
		System.setProperty("notes.data.dir", new File(home, "data").getPath());
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.framework.useSystemProperties", "false");
		props.put("osgi.bundles", list.toString());
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("osgi.install.area", home.toURI().toString());
		props.put("osgi.configuration.area", new File(home, "configuration").toURI().toString());
		props.put("osgi.instance.area", new File(home, "workspace").toURI().toString());
		props.put("osgi.clean", "true");
		props.put("clearPersistedState", "true");
		props.put("eclipse.application", APPLICATION);
		props.put("eclipse.ignoreApp", "false");
		props.put("osgi.noShutdown", "false");
		props.put("eclipse.consoleLog", "true");
		return props;
	}

	/** The client's data folder: the system property notes.data.dir, which the start sets, else ~/.toolbox-client/data. */
	public static File dataFolder() {
		String dir = System.getProperty("notes.data.dir");
		return new File(dir != null && dir.trim().length() > 0 ? dir : System.getProperty("user.home") + "/.toolbox-client/data");
	}

	/** On the first start, the data folder gets the sample data named by the property standin.sample. */
	private static void copySample(File data) throws IOException {
		String sample = System.getProperty("standin.sample");
		if (data.exists() || sample == null) {
			return;
		}
		Path from = Paths.get(sample);
		try (Stream<Path> files = Files.walk(from)) {
			for (Path path : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(to);
				} else {
					Files.copy(path, to);
				}
			}
		}
	}

	private static String symbolicName(File bundle) throws IOException {
		Manifest manifest = null;
		if (bundle.isDirectory()) {
			File file = new File(bundle, "META-INF/MANIFEST.MF");
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					manifest = new Manifest(in);
				}
			}
		} else if (bundle.isFile()) {
			try (JarFile jar = new JarFile(bundle)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest != null ? manifest.getMainAttributes().getValue("Bundle-SymbolicName") : null;
		return name != null ? name.split(";")[0].trim() : null;
	}
}
