/*
 * Tests the project property page that chooses which jars from the install's lib folder go on the
 * classpath, and the effect of that choice on Run As. project() creates an install folder with
 * four jars and points the project at it. okPage() opens the page, lets a callback work the tree,
 * and presses OK. shortcutClasspath() then launches through the shortcut and reads the classpath
 * that the launch configuration received.
 */
package com.veltera.html_android.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate;
import com.veltera.html_android.launch.VelteraHtmlLaunchShortcut;
import com.veltera.html_android.wizards.EISSettingsPage;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EisSettingsPageTest {

	@TempDir
	File tmp;

	/**
	 * Set by project() and used to build the absolute paths expected on the launch classpath.
	 */
	private File lib;

	private IProject project(String name) throws Exception {
		IProject p = TestProjects.create(name, true);
		File home = new File(tmp, "veltera");
		for (String jar : new String[] { "veltera.jar", "ishttp.jar", "extra.jar", "more.jar" }) {
			TestProjects.jar(home, "lib/" + jar, "x.txt");
		}
		lib = new File(home, "lib");
		TestProjects.set(p, "veltera.install_dir", home.getPath());
		return p;
	}

	/** Opens the page on the project as Project > Properties does, lets the user act, and presses OK. */
	private static void okPage(IProject p, Consumer<Tree> user) {
		Shell shell = new Shell(Display.getDefault());
		try {
			EISSettingsPage page = new EISSettingsPage();
			// The element is set before createControl so that the page is built from the project's
			// stored value.
			page.setElement(p);
			page.createControl(shell);
			Tree tree = TestProjects.find(page.getControl(), Tree.class, 0);
			user.accept(tree);
			assertTrue(page.performOk());
		} finally {
			shell.dispose();
		}
	}

	private static TreeItem jar(Tree tree, String name) {
		// Only the children of the first top-level item are searched; a name not found throws.
		return Arrays.stream(tree.getItem(0).getItems()).filter(i -> i.getText().equals(name)).findFirst().orElseThrow();
	}

	/** A click on the item's check box. */
	private static void click(Tree tree, TreeItem item) {
		// SWT flips the check state before sending a CHECK selection, so the item is toggled first
		// and then the event is fired with the item and detail filled in.
		item.setChecked(!item.getChecked());
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, e);
	}

	private static String shortcutClasspath(IProject p) throws Exception {
		// The launch is terminated as soon as its configuration has been read, because only the
		// classpath attribute is checked.
		new VelteraHtmlLaunchShortcut().launch(new StructuredSelection(p), "run");
		ILaunch launch = TestProjects.launchOf(p);
		ILaunchConfiguration config = launch.getLaunchConfiguration();
		launch.terminate();
		return config.getAttribute(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_CLASSPATH_ATTR, "");
	}

	@Test
	public void okStoresTheCheckedJarsAndRunAsUsesThem() throws Exception {
		IProject p = project("eisdemo");
		okPage(p, tree -> {
			Button selectAll = TestProjects.find(tree.getParent(), Button.class, 0);
			// The first button is the one that checks every jar.
			selectAll.notifyListeners(SWT.Selection, new Event());
			click(tree, jar(tree, "extra.jar"));
			click(tree, jar(tree, "veltera.jar"));
		});
		// Clicking veltera.jar does not remove it from the stored list, while extra.jar is
		// dropped; the names are stored without their folder and joined with ";".
		assertEquals("ishttp.jar;more.jar;veltera.jar", TestProjects.get(p, "veltera.eis.classpath"));
		// The launch receives the same jars as absolute paths in the lib folder, in the same
		// order.
		assertEquals(new File(lib, "ishttp.jar") + ";" + new File(lib, "more.jar") + ";" + new File(lib, "veltera.jar"),
				shortcutClasspath(p));
		// reopening shows what was stored
		okPage(p, tree -> {
			assertFalse(jar(tree, "extra.jar").getChecked());
			assertTrue(jar(tree, "more.jar").getChecked());
		});
	}

	@Test
	public void allDefaultsAndNoStoredValue() throws Exception {
		IProject p = project("eisrules");
		assertNull(TestProjects.get(p, "veltera.eis.classpath"));
		// With nothing stored, the shortcut uses only ishttp.jar and veltera.jar.
		assertEquals(new File(lib, "ishttp.jar") + ";" + new File(lib, "veltera.jar"), shortcutClasspath(p));
		okPage(p, tree -> TestProjects.find(tree.getParent(), Button.class, 0).notifyListeners(SWT.Selection, new Event()));
		// When every jar is checked, "(All)" is stored instead of a list, and all four jars then
		// reach the classpath.
		assertEquals("(All)", TestProjects.get(p, "veltera.eis.classpath"));
		assertEquals(4, shortcutClasspath(p).split(";").length);
		// The second button leaves exactly ishttp.jar and veltera.jar stored.
		okPage(p, tree -> TestProjects.find(tree.getParent(), Button.class, 1).notifyListeners(SWT.Selection, new Event()));
		assertEquals("ishttp.jar;veltera.jar", TestProjects.get(p, "veltera.eis.classpath"));
	}
}
