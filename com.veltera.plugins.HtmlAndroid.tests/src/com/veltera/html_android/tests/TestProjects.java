/*
 * Builds the workspace and file-system fixtures that the tests share. create gives a fresh project
 * with three natures, the folder properties and the source, bin and resources folders, deleting
 * any project of the same name first so that tests can run again. file writes a file and makes its
 * missing parent folders, while jar, entries and read write and inspect jars on disk. launchOf
 * finds a running launch, and waitFor pumps the SWT event loop until a condition holds. find walks
 * a widget tree depth-first, so callers get widgets by type and position.
 */
package com.veltera.html_android.tests;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** Makes the velteRa projects, files and jars that the tests work on. */
final class TestProjects {

	/**
	 * The nature ids in the order the projects are given; NewProjectTest compares against this
	 * array in order.
	 */
	static final String[] NATURES = { "com.veltera.plugins.editor.VelteraEditor.VelteraNature",
			"com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt",
			"com.veltera.plugins.HtmlAndroid.VelteraHtmlAndroidNature" };

	private TestProjects() {
	}

	/** A project with the three natures and its source, output, resources (and html) folders set. */
	static IProject create(String name, boolean html) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (p.exists()) {
			// Deletes both the old content on disk and the project, forcing past resources that
			// are out of sync, so the project starts empty.
			p.delete(true, true, null);
		}
		p.create(null);
		// The project has to be open before its description can be read and changed.
		p.open(null);
		IProjectDescription d = p.getDescription();
		d.setNatureIds(NATURES);
		// The new nature list only takes effect when the description is set back on the project.
		p.setDescription(d, null);
		set(p, "veltera.source_folder", "source");
		set(p, "veltera.output_folder", "bin");
		set(p, "veltera.resources_folder", "resources");
		// The html folder is only recorded as a property; unlike the other three it is not created
		// here, and file() creates it when a file goes under it.
		if (html) {
			set(p, "veltera.html_folder", "html");
		}
		for (String f : new String[] { "source", "bin", "resources" }) {
			// Passing force=true creates each folder even if a folder of that name is already on
			// disk.
			p.getFolder(f).create(true, true, null);
		}
		return p;
	}

	static void set(IProject p, String key, String value) {
		// Every property goes under the same "Default" group, so set and get read and write the
		// same values.
		PluginUtilities.setPersistentProperty(p, "Default", key, value);
	}

	static String get(IProject p, String key) {
		return PluginUtilities.getPersistentProperty(p, "Default", key);
	}

	/** Creates the file and its missing parent folders. */
	static IFile file(IProject p, String path, String content) throws Exception {
		IFile f = p.getFile(new Path(path));
		mkdirs(f.getParent());
		// Writes the content as ISO-8859-1, one byte per character, so "a=1\n" becomes 4 bytes.
		f.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)), true, null);
		return f;
	}

	/**
	 * Recurses up to the first container that exists, then creates folders on the way back down,
	 * outermost first. For "html/index.html", html is missing, the project exists, so only html is
	 * made. The cast holds because every container below the existing project is a folder.
	 */
	private static void mkdirs(IContainer c) throws Exception {
		if (!c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	/** A jar holding one text entry. */
	static File jar(File dir, String name, String entry) throws IOException {
		File jar = new File(dir, name);
		// Makes the parent directories because the name may hold a path, as in "lib/veltera.jar".
		jar.getParentFile().mkdirs();
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
			jos.putNextEntry(new JarEntry(entry));
			// The entry's content is the jar's own name, so jar(home, "lib/veltera.jar", "v.txt")
			// stores "lib/veltera.jar" in v.txt.
			jos.write(name.getBytes(StandardCharsets.UTF_8));
		}
		return jar;
	}

	static List<String> entries(File jar) throws IOException {
		List<String> names = new ArrayList<>();
		try (JarFile jf = new JarFile(jar)) {
			// Entry names are collected in the order the jar lists them.
			jf.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	static String read(File jar, String entry) throws IOException {
		// Opens the jar and the entry together; both are closed in reverse order when the method
		// returns.
		try (JarFile jf = new JarFile(jar); InputStream is = jf.getInputStream(jf.getEntry(entry))) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The running launch of the configuration named after the project. */
	static ILaunch launchOf(IProject p) {
		// Skips terminated launches and takes the first running one whose configuration has the
		// project's name; orElseThrow throws NoSuchElementException when there is none.
		return Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunches())
				.filter(l -> !l.isTerminated() && l.getLaunchConfiguration().getName().equals(p.getName()))
				.findFirst().orElseThrow();
	}

	/** Runs the UI event loop until the condition holds; fails after the timeout. */
	static void waitFor(BooleanSupplier condition, long millis, String what) {
		// The deadline is only checked after the condition fails, so a condition that already
		// holds returns at once, even with a timeout of zero.
		long end = System.currentTimeMillis() + millis;
		Display display = Display.getDefault();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Dispatches every pending UI event; readAndDispatch returns false once the queue is
			// empty.
			while (display.readAndDispatch()) {
			}
			try {
				// Polls every 50 ms between event bursts instead of spinning.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps waiting until the condition holds or the
				// deadline passes.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The index-th widget of the type in the control tree, in creation order. */
	static <T extends Control> T find(Control root, Class<T> type, int index) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		// An index past the last match throws IndexOutOfBoundsException.
		return found.get(index);
	}

	private static <T extends Control> void collect(Control c, Class<T> type, List<T> found) {
		// The root itself counts, and a parent is listed before its children, so index 0 is the
		// outermost match.
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				collect(child, type, found);
			}
		}
	}
}
