/*
 * The stand-in host client: starts the workbench (a window with a status line), loads the catalog
 * provider that a plug-in contributes, makes the host's start-up calls, then the host call that the
 * command line names, and prints what it returned. Commands are listed in the README.
 */
package standin;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.osgi.framework.FrameworkUtil;

import com.ibm.rcp.jface.launcher.SwitcherService;
import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.offline.api.service.OfflineService;
import com.ibm.rcp.toolbox.admin.Activator;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.CatalogProvider;
import com.ibm.rcp.toolbox.admin.GetCatalogCategoriesJob;
import com.ibm.rcp.toolbox.admin.IPreferencePageDelegate;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;
import com.ibm.workplace.notes.ipc.DispatcherService;

public class Client implements IApplication {

	/** Counted down once the workbench is up and the provider is loaded. */
	public static final CountDownLatch READY = new CountDownLatch(1);

	private String[] args;

	private final Set<Job> scheduled = ConcurrentHashMap.newKeySet();

	public Object start(IApplicationContext context) throws Exception {
		args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (args == null || args.length == 0) {
			args = new String[] { "start" };
		}
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new Advisor());
			return EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	/** The catalog provider that a plug-in contributes, as the host finds it. */
	public static CatalogProvider loadProvider() throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.ibm.rcp.toolbox.admin.catalogProviders")) {
			if (element.getAttribute("id").equals(PolicyUtil.getAdminPreferences().get("catalog.provider", "notes.catalog.provider"))) {
				return (CatalogProvider) element.createExecutableExtension("class");
			}
		}
		return null;
	}

	/**
	 * Waits until every job scheduled since the command started, but the workbench's own, has
	 * finished (also those scheduled with a delay) and no job is running or waiting; an open dialog
	 * keeps its job running.
	 */
	private void waitForJobs() throws InterruptedException {
		int idle = 0;
		while (idle < 3) {
			Thread.sleep(300);
			boolean done = Job.getJobManager().isIdle() && scheduled.stream().allMatch(job -> job.getState() == Job.NONE);
			idle = done ? idle + 1 : 0;
		}
	}

	private class Advisor extends WorkbenchAdvisor {

		public void initialize(IWorkbenchConfigurer configurer) {
			configurer.setSaveAndRestore(false);
		}

		public String getInitialWindowPerspectiveId() {
			return "standin.perspective";
		}

		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			return new WorkbenchWindowAdvisor(configurer) {
				public void preWindowOpen() {
					getWindowConfigurer().setShowStatusLine(true);
					getWindowConfigurer().setTitle("Stand-in client");
				}
			};
		}

		public void postStartup() {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			FrameworkUtil.getBundle(Client.class).getBundleContext().registerService(SwitcherService.class.getName(),
					(SwitcherService) () -> window, null);
			try {
				CatalogProvider provider = loadProvider();
				CatalogManager.setProvider(provider);
				System.out.println("provider: " + provider.getClass().getName());
				Activator.getDefault().getPreferenceStore().addPropertyChangeListener(
						event -> CatalogManager.getProvider().getPreferenceChangeDelegate().propertyChanged(event));
				if (!args[0].equals("serve")) {
					provider.initializeDefaultPreferences(Activator.getDefault().getPreferenceStore());
					System.out.println("earlyPerspectiveStartup: " + provider.earlyPerspectiveStartup());
					Thread thread = new Thread(Client.this::runCommand, "client command");
					thread.start();
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
			READY.countDown();
		}

		public boolean preShutdown() {
			IEclipsePreferences admin = PolicyUtil.getAdminPreferences();
			admin.put("catalogCategoriesToInstallShutdownValue", admin.get("catalogCategoriesToInstall", ""));
			return true;
		}
	}

	private void runCommand() {
		try {
			// the start-up job registers the provider's listeners first
			waitForJobs();
			Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
				public void scheduled(IJobChangeEvent event) {
					// not the workbench's own jobs: its auto-save job reschedules itself for good
					if (!event.getJob().getClass().getName().startsWith("org.eclipse.")) {
						scheduled.add(event.getJob());
					}
				}
			});
			command(CatalogManager.getProvider());
			waitForJobs();
			System.out.println(args[0] + " done");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private void command(CatalogProvider provider) throws Exception {
		IEclipsePreferences admin = PolicyUtil.getAdminPreferences();
		switch (args[0]) {
		case "start":
			break;
		case "wait-startup":
			Thread.sleep(65000);
			break;
		case "update":
			provider.runUpdate();
			waitForJobs();
			String replicaId = admin.get("replica_id", "");
			System.out.println("catalog.push: " + FragmentManagement.getInstalledConfigurations(replicaId + "|catalog.push"));
			System.out.println("user.catalog: " + FragmentManagement.getInstalledConfigurations(replicaId + "|user.catalog"));
			break;
		case "identity":
			System.out.println("isConfigured: " + provider.isConfigured());
			System.out.println("getIndentifier: " + provider.getIndentifier());
			break;
		case "descriptor":
			ToolDescriptor tool = provider.getToolDescriptor(new URI(args[1]));
			System.out.println(tool == null ? "descriptor: null" : "descriptor: title=" + tool.title + " uri=" + tool.uri
					+ " modified=" + tool.modified + " platforms=" + tool.getPlatform() + " trusted=" + tool.isSignedAndTrusted);
			break;
		case "from-catalog":
			System.out.println("isURLFromCatalog: " + provider.isURLFromCatalog(args[1]));
			break;
		case "categories":
			GetCatalogCategoriesJob job = provider.getGetCatalogCategoriesJob();
			job.schedule();
			job.join();
			System.out.println("status: " + job.getResult());
			System.out.println("categories: " + job.getCategories());
			System.out.println("shouldRunUpdate: " + job.shouldRunUpdate());
			break;
		case "publish":
			System.out.println("allowsPublish: " + provider.allowsPublish());
			provider.publishToCatalog(args[1], args[2], new File(args[3]), args[4].equals("-") ? null : new File(args[4]),
					Integer.parseInt(args[5]));
			break;
		case "open-catalog":
			provider.openCatalog(null);
			break;
		case "open-catalog-view":
			IWorkbenchPage[] page = new IWorkbenchPage[1];
			Display.getDefault().syncExec(() -> page[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
			provider.openCatalog(page[0]);
			waitForJobs();
			Thread.sleep(3000);
			break;
		case "convert":
			System.out.println("convertUri: " + provider.convertUri(new URI(args[1]), args.length > 2 ? args[2] : null));
			break;
		case "preferences":
			Display.getDefault().syncExec(() -> preferenceDialog(provider));
			break;
		case "set":
			for (String pair : Arrays.copyOfRange(args, 1, args.length)) {
				String[] keyValue = pair.split("=", 2);
				admin.put(keyValue[0], keyValue[1]);
			}
			admin.flush();
			break;
		case "managed":
			Map<String, String> settings = new LinkedHashMap<String, String>();
			for (String pair : Arrays.copyOfRange(args, 1, args.length)) {
				String[] keyValue = pair.split("=", 2);
				settings.put(keyValue[0], keyValue[1]);
			}
			ManagedSettings.applySettings(settings);
			break;
		case "ecl":
			DispatcherService.getInstance().fire(63, "0".getBytes());
			break;
		case "offline":
			OfflineService.setOnline(false);
			break;
		case "online":
			OfflineService.setOnline(true);
			break;
		case "validate-store":
			PalleteStore.getInstance().runValidation();
			break;
		case "notes-util-test":
			Platform.getBundle("com.ibm.notes.toolbox.admin").loadClass("com.ibm.notes.toolbox.admin.utils.NotesUtilTest")
					.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			break;
		default:
			System.out.println("unknown command: " + args[0]);
		}
	}

	/** The host's toolbox preference page, with the provider's part embedded in a three-column grid. */
	private static void preferenceDialog(CatalogProvider provider) {
		PreferencePage page = new PreferencePage("Toolbox") {
			private IPreferencePageDelegate delegate;

			protected Control createContents(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(3, false));
				delegate = provider.getPreferencePageDelegate(this);
				delegate.createContents(composite);
				setValid(delegate.isValid());
				return composite;
			}

			public void applyData(Object data) {
				setValid(delegate.isValid());
			}

			public boolean performOk() {
				if (delegate.isDirty()) {
					IEclipsePreferences admin = PolicyUtil.getAdminPreferences();
					delegate.storeValues(admin);
					try {
						admin.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		};
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("toolbox", page));
		new PreferenceDialog(Display.getDefault().getActiveShell(), manager).open();
	}
}
