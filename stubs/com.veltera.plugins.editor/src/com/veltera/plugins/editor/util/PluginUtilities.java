// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Static helpers of the velteRa editor: project settings and folders, velteRa libraries, logging
 * and small UI tasks.
 * <p>
 * Project settings are kept per setting mode in the project's session, loaded from the settings
 * file at the project's root, and written back to it by {@link #saveProjectOptions}.
 */
public class PluginUtilities {

	private static final String PLUGIN_ID = "com.veltera.plugins.editor";
	private static final String SETTINGS_FILE = ".veltera";
	private static final QualifiedName SETTINGS = new QualifiedName(PLUGIN_ID, "settings");

	/* ---------------------------------------------------------------- project settings */

	/** The project's settings, keyed "mode/key"; read from the settings file on first use. */
	private static Properties settings(IProject project) {
		try {
			Properties settings = (Properties) project.getSessionProperty(SETTINGS);
			if (settings == null) {
				settings = new Properties();
				IFile file = project.getFile(SETTINGS_FILE);
				if (file.exists()) {
					try (InputStream is = file.getContents(true)) {
						settings.load(is);
					}
				}
				project.setSessionProperty(SETTINGS, settings);
			}
			return settings;
		} catch (CoreException | IOException e) {
			throw new IllegalStateException("Cannot read the settings of " + project.getName(), e);
		}
	}

	private static String setting(IProject project, String key) {
		return getPersistentProperty(project, getCurrentSettingMode(project), key);
	}

	/** Returns the project setting key of mode, or null when it is not set. */
	public static String getPersistentProperty(IProject project, String mode, String key) {
		return settings(project).getProperty(mode + "/" + key);
	}

	/** Sets the project setting key of mode; a null value removes it. */
	public static void setPersistentProperty(IProject project, String mode, String key, String value) {
		if (value == null) {
			removePersistentProperty(project, mode, key);
		} else {
			settings(project).setProperty(mode + "/" + key, value);
		}
	}

	/** Removes the project setting key of mode. */
	public static void removePersistentProperty(IProject project, String mode, String key) {
		settings(project).remove(mode + "/" + key);
	}

	/** Writes the project's settings to its settings file; failures are logged. */
	public static void saveProjectOptions(IProject project) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			settings(project).store(bos, "velteRa project settings");
			modifyFile(project.getFile(SETTINGS_FILE), new ByteArrayInputStream(bos.toByteArray()), true, false);
		} catch (CoreException | IOException e) {
			log(e);
		}
	}

	/** Returns the active setting mode of the project, always "Default". */
	public static String getCurrentSettingMode(IProject project) {
		return "Default";
	}

	/* ---------------------------------------------------------------- project folders */

	/**
	 * Returns the container at path, relative to the project or absolute inside its location (an
	 * empty path is the project itself); null when path is null or lies outside the project.
	 */
	private static IContainer toContainer(IProject project, String path) {
		if (path == null) {
			return null;
		}
		IPath p = Path.fromOSString(path);
		if (p.isAbsolute()) {
			IPath location = project.getLocation();
			if (!location.isPrefixOf(p)) {
				return null;
			}
			p = p.removeFirstSegments(location.segmentCount()).setDevice(null);
		}
		return p.segmentCount() == 0 ? project : project.getFolder(p);
	}

	/** Returns the folder named by veltera.source_folder, or null when unset. */
	public static IContainer getSourceFolder(IProject project) throws CoreException {
		return toContainer(project, setting(project, "veltera.source_folder"));
	}

	/** Returns the folder named by veltera.html_folder, or null when unset. */
	public static IContainer getHtmlFolder(IProject project) throws CoreException {
		return toContainer(project, setting(project, "veltera.html_folder"));
	}

	/** Returns the HTML Android folder, which is the html folder. */
	public static IContainer getHtmlAndroidFolder(IProject project) throws CoreException {
		return getHtmlFolder(project);
	}

	/** Returns the folder named by veltera.resources_folder, or null when unset. */
	public static IFolder getResourcesFolder(IProject project) throws CoreException {
		IContainer container = toContainer(project, setting(project, "veltera.resources_folder"));
		return container instanceof IFolder ? (IFolder) container : null;
	}

	/** Returns the folder named by veltera.screen_folder, or null when unset. */
	public static IContainer getScreenFolder(IProject project) throws CoreException {
		return toContainer(project, setting(project, "veltera.screen_folder"));
	}

	/** Returns the folder named by veltera.fd_folder, or null when unset. */
	public static IContainer getFDFolder(IProject project) throws CoreException {
		return toContainer(project, setting(project, "veltera.fd_folder"));
	}

	/**
	 * Returns the folder named by veltera.translated_folder, or null when unset; with create, a
	 * missing folder is created.
	 */
	public static IContainer getTranslatedFolder(IProject project, boolean create) throws CoreException {
		IContainer folder = toContainer(project, setting(project, "veltera.translated_folder"));
		if (create && folder != null) {
			createFolder(folder);
		}
		return folder;
	}

	private static void createFolder(IContainer container) throws CoreException {
		if (!container.exists()) {
			createFolder(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/**
	 * Returns the folder given by flag (e.g. "-eo=") in the compiler options of mode, or null when
	 * the option is not there.
	 */
	public static IContainer getFolder(IProject project, String mode, String flag) throws CoreException {
		String options = getPersistentProperty(project, mode, "veltera.compiler_options");
		if (options != null) {
			for (String option : options.trim().split("\\s+")) {
				if (option.startsWith(flag)) {
					return toContainer(project, option.substring(flag.length()));
				}
			}
		}
		return null;
	}

	/** Returns the project folders listed (";"-separated) in veltera.copy_folders of mode. */
	public static IContainer[] getCopyFolders(IProject project, String mode) throws CoreException {
		List<IContainer> folders = new ArrayList<>();
		String value = getPersistentProperty(project, mode, "veltera.copy_folders");
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ";");
			while (st.hasMoreTokens()) {
				IContainer folder = toContainer(project, st.nextToken());
				if (folder != null) {
					folders.add(folder);
				}
			}
		}
		return folders.toArray(new IContainer[0]);
	}

	/** Returns the absolute file-system path of the output folder of mode, or null when unset. */
	public static String getOutputFolder(IProject project, String mode) throws CoreException {
		return (String) getOutputFolder(project, mode, true);
	}

	/**
	 * Returns the output folder of mode (veltera.output_folder, relative to the project or
	 * absolute), or null when unset: its absolute file-system path when pathOnly is set or the
	 * folder lies outside the project, else its IContainer.
	 */
	public static Object getOutputFolder(IProject project, String mode, boolean pathOnly) throws CoreException {
		String output = getPersistentProperty(project, mode, "veltera.output_folder");
		if (output == null) {
			return null;
		}
		File file = new File(output);
		if (!file.isAbsolute()) {
			file = new File(project.getLocation().toFile(), output);
		}
		IContainer container = pathOnly ? null : toContainer(project, file.getAbsolutePath());
		return container != null ? container : file.getAbsolutePath();
	}

	/** Returns the project classpath (File.pathSeparator-separated), or null when unset. */
	public static String getProjectClasspath(IProject project) {
		return setting(project, "veltera.classpath");
	}

	/* ---------------------------------------------------------------- velteRa installation */

	/**
	 * Returns the velteRa installation folder: the project setting veltera.install_dir, else the
	 * system property veltera.home, else null.
	 */
	public static String getVelteraInstallationDirectory(IProject project) {
		String dir = setting(project, "veltera.install_dir");
		return dir != null ? dir : System.getProperty("veltera.home");
	}

	private static List<File> jars(File dir) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".jar"));
		List<File> jars = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
		jars.sort(Comparator.comparing(File::getName));
		return jars;
	}

	/**
	 * Returns the jars in the lib folder of the velteRa installation, sorted by name, followed for
	 * WebDirect by those of its eis/wd2/lib folder. The servlet type makes no difference here.
	 */
	public static List<File> getVelteraLibraryFiles(IProject project, boolean wd2, boolean jeeServlet) {
		String dir = getVelteraInstallationDirectory(project);
		List<File> jars = dir == null ? new ArrayList<>() : jars(new File(dir, "lib"));
		if (dir != null && wd2) {
			jars.addAll(jars(new File(dir, "eis/wd2/lib")));
		}
		return jars;
	}

	/** Returns the velteRa library jars joined with File.pathSeparator. */
	public static String getVelteraLibraryPath(IProject project) {
		return getVelteraLibraryFiles(project, false, false).stream().map(File::getAbsolutePath)
				.collect(Collectors.joining(File.pathSeparator));
	}

	/** Returns the jars in the lib folder of bundle com.veltera.plugins.libraries, if installed. */
	public static List<File> getEmbeddedVelteraLibraryFiles() {
		String dir = getPluginInstallLocation("com.veltera.plugins.libraries");
		return dir == null ? new ArrayList<>() : jars(new File(dir, "lib"));
	}

	/** Returns the WebDirect folder name of the installation (veltera.wd2_dir, default "wd2"). */
	public static String getWd2Directory(IProject project) {
		String dir = setting(project, "veltera.wd2_dir");
		return dir != null ? dir : "wd2";
	}

	/** Returns the java command of the running JDK: {@code <java.home>/bin/java}. */
	public static String getJavaCmd(IProject project) {
		return new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
	}

	/** Returns the absolute path of the installed bundle, or null when it is not installed. */
	public static String getPluginInstallLocation(String bundleId) {
		Bundle bundle = Platform.getBundle(bundleId);
		return bundle == null ? null
				: FileLocator.getBundleFileLocation(bundle).map(File::getAbsolutePath).orElse(null);
	}

	/**
	 * Returns preferred when it is positive, not excluded and free on 127.0.0.1, else a free port
	 * chosen by the system that is not excluded (excluded may be null).
	 */
	public static int getFreePort(int[] excluded, int preferred) {
		if (preferred > 0 && !isExcluded(excluded, preferred)) {
			try (ServerSocket socket = new ServerSocket(preferred, 1, InetAddress.getByName("127.0.0.1"))) {
				return socket.getLocalPort();
			} catch (IOException e) {
				// in use: pick another one
			}
		}
		while (true) {
			try (ServerSocket socket = new ServerSocket(0)) {
				if (!isExcluded(excluded, socket.getLocalPort())) {
					return socket.getLocalPort();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private static boolean isExcluded(int[] excluded, int port) {
		return excluded != null && Arrays.stream(excluded).anyMatch(p -> p == port);
	}

	/* ---------------------------------------------------------------- logging */

	private static ILog bundleLog() {
		return Platform.getLog(PluginUtilities.class);
	}

	/** Logs an error with its cause. */
	public static void log(String message, Throwable t) {
		bundleLog().error(message, t);
	}

	/** Logs an error. */
	public static void log(Throwable t) {
		bundleLog().error(t.getMessage(), t);
	}

	/** Logs an information message. */
	public static void log(String message) {
		bundleLog().info(message);
	}

	/** Logs an error message. */
	public static void logError(String message) {
		bundleLog().error(message);
	}

	/* ---------------------------------------------------------------- resources and UI */

	/** Shows the view in the active workbench page, on the UI thread. */
	public static void showView(String id) {
		Display.getDefault().syncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null) {
				try {
					window.getActivePage().showView(id);
				} catch (PartInitException e) {
					// the view stays hidden
				}
			}
		});
	}

	/** Returns the line delimiter of the platform. */
	public static String getLineDelimiter() {
		return System.lineSeparator();
	}

	/** Returns the charset of the file. */
	public static String getCharset(IFile file) throws CoreException {
		return file.getCharset();
	}

	/** Replaces the contents of the file, or creates it when it does not exist. */
	public static void modifyFile(IFile file, InputStream contents, boolean force, boolean keepHistory)
			throws CoreException {
		if (file.exists()) {
			file.setContents(contents, force, keepHistory, null);
		} else {
			file.create(contents, force, null);
		}
	}

	/** Returns the member of container at path, or null. */
	public static IResource findMember(IContainer container, IPath path) {
		return container.findMember(path);
	}

	/**
	 * Returns the class name of a COBOL program: the name without extension, uppercased, with '-'
	 * replaced by '_' (e.g. "pay-roll.cbl" gives "PAY_ROLL").
	 */
	public static String getVelteraClassName(String program) {
		int dot = program.lastIndexOf('.');
		String name = dot >= 0 ? program.substring(0, dot) : program;
		return name.toUpperCase(Locale.ROOT).replace('-', '_');
	}

	/** Returns object as a T, directly or through its adapters, or null. */
	public static <T> T castOrAdapt(Object object, Class<T> type) {
		return Adapters.adapt(object, type);
	}

	/** Checks or unchecks item and all its descendants, clearing their grayed state; fixed items ($$FIXED$$ data) keep their check. */
	public static void checkItems(TreeItem item, boolean checked) {
		item.setGrayed(false);
		if (item.getData("$$FIXED$$") == null) {
			item.setChecked(checked);
		}
		for (TreeItem child : item.getItems()) {
			checkItems(child, checked);
		}
	}

	/**
	 * Updates item and its ancestors after a child changed to checked: an item whose children
	 * differ becomes checked and grayed.
	 */
	public static void checkPath(TreeItem item, boolean checked, boolean grayed) {
		if (item == null) {
			return;
		}
		if (grayed) {
			checked = true;
		} else {
			for (TreeItem child : item.getItems()) {
				if (child.getGrayed() || child.getChecked() != checked) {
					checked = grayed = true;
					break;
				}
			}
		}
		item.setChecked(checked);
		item.setGrayed(grayed);
		checkPath(item.getParentItem(), checked, grayed);
	}
}
