package com.ibm.notes.toolbox.admin;

import com.ibm.notes.toolbox.admin.jobs.UpdateWidgets;
import com.ibm.rcp.jface.launcher.SwitcherService;
import com.ibm.workplace.notes.ipc.IDispatcherService;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class Activator extends AbstractUIPlugin {

	//The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.notes.toolbox.admin"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	public static final String RESOURCE_BUNDLE = "com.ibm.notes.toolbox.admin.admin";

	public static final Logger logger = AdminLogger.get(); 

	public static IDispatcherService s_dispService;

	private ResourceBundle resourceBundle;

	private BundleContext _context;

	private ServiceTracker switcherServiceTracker;

	/**
	 * The constructor
	 */
	public Activator() {
		super();
		// The instance is published here rather than in start, so getDefault works as soon as the
		// platform constructs the plug-in. stop clears it.
		plugin = this;
		// singleton instance available through plugin.getDefault() call
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {

		super.start(context);
		_context = context;
		// The class is named by its fully qualified name, so moving or renaming it means changing
		// this string.
		UpdateWidgets.setWidgetUpdateUtil("com.ibm.notes.toolbox.admin.jobs.UpdateWidgetsUtils");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {

		// Cleared before super.stop, so from then on getResourceString returns keys unchanged
		// instead of reaching into a stopping bundle.
		plugin = null;
		_context = null;
		if (switcherServiceTracker != null) {
			switcherServiceTracker.close();
			switcherServiceTracker = null;
		}
		super.stop(context);
		
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Return the string from the plug-in's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key,String[] replacements) {
		// The looked-up text is a MessageFormat pattern: {0} takes replacements[0], and single
		// quotes act as escapes. A missing key becomes the pattern itself.
		MessageFormat messageFormat = new MessageFormat(Activator.getResourceString(key));

		return messageFormat.format(replacements);
	}

	/**
	 * Return the string from the plug-in's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		// Falls back to the key itself when the plug-in is not active, the bundle cannot be
		// loaded, or the key is missing. Only the missing key is logged here.
		String retVal = key;
		if (Activator.getDefault() != null) {
			ResourceBundle bundle = Activator.getDefault().getResourceBundle();
			try {
				retVal = (bundle != null) ? bundle.getString(key) : key;
			} catch (MissingResourceException e) {
				logger.log(Level.SEVERE, "", e); //$NON-NLS-1$
			}
		}
		return retVal;
	}

	/**
	 * Returns the plugin's resource bundle.
	 */
	public ResourceBundle getResourceBundle() {
		// Loaded lazily. After a failed load the field stays null, so every later call retries the
		// load and logs it again.
		if (resourceBundle == null) {
			try {
				resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
			} catch (MissingResourceException e) {
				resourceBundle = null;
				logger.log(Level.SEVERE, "", e); //$NON-NLS-1$
			}
		}

		return resourceBundle;
	}
	/**
	 * Synchronized so concurrent first callers make only one lookup. The result is cached in a
	 * static field that stop does not clear. Needs start to have set _context.
	 */
	public synchronized IDispatcherService getDispatcherService()
	{
		if (s_dispService == null)
		{
			String serviceName = IDispatcherService.class.getName();
			ServiceReference fServiceRef = _context.getServiceReference(serviceName);
			if (fServiceRef != null) {
				s_dispService = (IDispatcherService) _context.getService(fServiceRef);
			} else {
				String replacements[] = { serviceName };
				// The message is a key in the logger's resource bundle, with the service name
				// passed as parameter {0}.
				logger.log(Level.SEVERE, "err.getting.dispatcher.service", replacements);
			}

		}
		return s_dispService;
	}
	/**
	 * Returns a handle to the Toolbox Switcher Service.
	 * 
	 * @return the service, or null if there was an error
	 */
	public SwitcherService getSwitcherService() {
		// The tracker is created and opened on first use only. getService returns null while no
		// SwitcherService is registered.
		if (switcherServiceTracker == null) {
			switcherServiceTracker = new ServiceTracker(_context, SwitcherService.class
					.getName(), null);
			switcherServiceTracker.open();
		}

		if (switcherServiceTracker != null) {
			return ((SwitcherService) switcherServiceTracker.getService());
		} else {
			return null;
		}
	}
}
