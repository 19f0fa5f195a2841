// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the editor bundle: images, preferences, the velteRa console and the JDK tools.
 */
public class VelteraEditorPlugin extends AbstractUIPlugin {

	private static final String PLUGIN_ID = "com.veltera.plugins.editor";

	private static VelteraEditorPlugin plugin;

	private final ImageProvider imageProvider = new ImageProvider();
	private MessageConsole console;

	public VelteraEditorPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		IPreferenceStore store = getPreferenceStore();
		store.setDefault("veltera.jetty.port", 8080);
		store.setDefault("veltera.useextdebug", false);
	}

	/** Returns the shared instance. */
	public static VelteraEditorPlugin getDefault() {
		return plugin;
	}

	/** Returns the provider of the images in this bundle's icons folder. */
	public ImageProvider getImageProvider() {
		return imageProvider;
	}

	/** Reads an int from the plug-in's preference store. */
	public static int getIntFromStore(String key) {
		return getDefault().getPreferenceStore().getInt(key);
	}

	/** Reads a boolean from the plug-in's preference store. */
	public static boolean getBooleanFromStore(String key) {
		return getDefault().getPreferenceStore().getBoolean(key);
	}

	/** Returns the "velteRa" console, registering it with the console manager on first use. */
	public synchronized MessageConsole getConsole() {
		if (console == null) {
			console = new MessageConsole("velteRa", null);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		}
		return console;
	}

	/** Returns the path of the javac of the running JDK: {@code <java.home>/bin/javac}. */
	public String getJavacCompiler() {
		return new File(System.getProperty("java.home"), "bin" + File.separator + "javac").getPath();
	}

	/**
	 * Loads images from this bundle's icons folder and caches them in the plug-in's image
	 * registry, which disposes them with the display.
	 */
	public class ImageProvider {

		/** Returns the image at {@code icons + path}, e.g. "/folder.gif". */
		public Image getImage(String path) {
			ImageRegistry registry = getImageRegistry();
			Image image = registry.get(path);
			if (image == null) {
				registry.put(path, ImageDescriptor.createFromURL(getBundle().getEntry("icons" + path)));
				image = registry.get(path);
			}
			return image;
		}
	}
}
