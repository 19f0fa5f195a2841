/*
 * Tests the new-project wizard and the perspective. The first test builds the wizard in a dialog
 * without opening it, finishes it, then checks the created project's natures, folders, persistent
 * properties and generated properties file. The second calls only the system-file step on a
 * prepared project whose properties file is empty. NamedWizard types the project name into the
 * first page and lets a test call addSystemFiles on any project. The third test switches the
 * workbench to the perspective and checks its views and shortcuts.
 */
package com.veltera.html_android.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.html_android.VelteraHtmlAndroidPerspective;
import com.veltera.html_android.wizards.VelteraNewHtmlAndroidProjectWizard;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.junit.jupiter.api.Test;

public class NewProjectTest {

	/** The wizard as File > New runs it, with the project name typed on its first page. */
	private static class NamedWizard extends VelteraNewHtmlAndroidProjectWizard {
		private final String name;

		NamedWizard(String name) {
			this.name = name;
		}

		/**
		 * The superclass adds the pages first, because mainPage can only take the name once the
		 * pages exist.
		 */
		@Override
		public void addPages() {
			super.addPages();
			mainPage.setInitialProjectName(name);
		}

		/**
		 * Points the inherited newProject at the given project before addSystemFiles runs, so that
		 * step works on a project built by TestProjects rather than on one created by
		 * performFinish.
		 */
		void addSystemFilesTo(IProject project) {
			newProject = project;
			addSystemFiles();
		}
	}

	/**
	 * Reads the whole file as UTF-8; try-with-resources closes the stream even when reading fails.
	 */
	private static String contents(IFile f) throws Exception {
		try (InputStream is = f.getContents()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void wizardCreatesAnHtmlAndroidProject() throws Exception {
		NamedWizard wizard = new NamedWizard("newhtml");
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(new Shell(Display.getDefault()), wizard);
		// create() builds the pages, which runs addPages and sets the name, so performFinish sees
		// "newhtml" without the dialog ever being opened.
		dialog.create();
		assertTrue(wizard.performFinish());
		dialog.close();
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("newhtml");
		// assertArrayEquals compares in order, so the wizard must add the natures in the order of
		// TestProjects.NATURES.
		assertArrayEquals(TestProjects.NATURES, p.getDescription().getNatureIds());
		for (String f : new String[] { "source", "bin", "html", "resources" }) {
			assertTrue(p.getFolder(f).exists(), f);
		}
		assertEquals("html", TestProjects.get(p, "veltera.html_folder"));
		assertEquals("resources", TestProjects.get(p, "veltera.resources_folder"));
		// The expected text uses the platform line separator: a header comment, a blank line, then
		// the one property line.
		String nl = System.lineSeparator();
		assertEquals("# velteRa runtime configuration" + nl + nl + "veltera.exception.message=2" + nl,
				contents(p.getFile("resources/veltera.properties")));
	}

	@Test
	public void anEmptyPropertiesFileGetsTheLineFirst() throws Exception {
		// Builds the project with create(..., true) and writes a zero-byte
		// resources/veltera.properties before the wizard step runs.
		IProject p = TestProjects.create("emptyprops", true);
		IFile props = TestProjects.file(p, "resources/veltera.properties", "");
		new NamedWizard("unused").addSystemFilesTo(p);
		// With an empty file the step writes only the property line, with no header comment above
		// it.
		assertEquals("veltera.exception.message=2" + System.lineSeparator(), contents(props));
	}

	@Test
	public void perspectiveOpensWithItsFolders() throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// showPerspective switches the active page of the window to the perspective and returns
		// that page.
		IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective(VelteraHtmlAndroidPerspective.ID, window);
		assertEquals(VelteraHtmlAndroidPerspective.ID, page.getPerspective().getId());
		for (String view : new String[] { "com.veltera.plugins.editor.views.VelteraNavigator", IPageLayout.ID_OUTLINE,
				IPageLayout.ID_PROBLEM_VIEW, IConsoleConstants.ID_CONSOLE_VIEW, NewSearchUI.SEARCH_VIEW_ID }) {
			// The view's id is passed as the failure message, so a failed check names the missing
			// view.
			assertNotNull(page.findViewReference(view), view);
		}
		// The first check fails when the perspective has no new-wizard shortcuts at all; the
		// second then needs the HTML new wizard among them.
		assertTrue(page.getNewWizardShortcuts().length > 0 && java.util.Arrays.asList(page.getNewWizardShortcuts()).contains("VelteraHTMLNewWizard"));
		assertTrue(java.util.Arrays.asList(page.getShowViewShortcuts()).contains(IDebugUIConstants.ID_DEBUG_VIEW));
	}
}
