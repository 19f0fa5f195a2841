package com.veltera.html_android.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.html_android.wizards.ProjectAsWarFileExportWizard;
import com.veltera.html_android.wizards.WebContentsSelectionWizardPage;
import com.veltera.plugins.editor.wizards.FileSelectionWizardPage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WarExportTest {

	@TempDir
	File tmp;

	/** A velteRa installation with the files the WAR export reads. */
	private File installation() throws Exception {
		File home = new File(tmp, "veltera");
		TestProjects.jar(home, "lib/veltera.jar", "v.txt");
		TestProjects.jar(home, "eis/wd2/lib/zk.jar", "z.txt");
		for (String f : new String[] { "wd2/xml/jee/web.xml", "wd2/xml/jee/portlet.xml", "wd2/xml/jee/zk.xml",
				"eis/wd2/css/veltera.css" }) {
			File file = new File(home, f);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), "wd2 " + f);
		}
		return home;
	}

	private IProject project(String name, boolean html) throws Exception {
		IProject p = TestProjects.create(name, html);
		if (html) {
			TestProjects.file(p, "html/index.html", "<html>war</html>");
		}
		TestProjects.file(p, "resources/veltera.properties", "a=1\n");
		TestProjects.file(p, "resources/other.properties", "b=2\n");
		TestProjects.file(p, "resources/data.txt", "data");
		TestProjects.file(p, "bin/pkg/A.class", "classbytes");
		TestProjects.file(p, "source/PROG.cbl", "program-id. PROG.");
		TestProjects.set(p, "veltera.install_dir", installation().getPath());
		TestProjects.set(p, "veltera.classpath", TestProjects.jar(tmp, "cp/cp.jar", "c.txt").getPath());
		return p;
	}

	/** Runs the wizard as File > Export does, with the project selected, and finishes it. */
	private File export(IProject p) {
		File war = new File(tmp, p.getName() + ".war");
		ProjectAsWarFileExportWizard wizard = new ProjectAsWarFileExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(p));
		WizardDialog dialog = new WizardDialog(new Shell(Display.getDefault()), wizard);
		dialog.create();
		((FileSelectionWizardPage) wizard.getPage("ProjectAsWarFileExportPage3")).setFileName(war.getPath());
		assertTrue(wizard.performFinish());
		dialog.close();
		return war;
	}

	@Test
	public void standardHtmlExportWithSources() throws Exception {
		IProject p = project("wardemo", true);
		TestProjects.set(p, "veltera.exportwar.export_sources", "true");
		File war = export(p);
		List<String> entries = TestProjects.entries(war);
		for (String e : new String[] { "index.html", "WEB-INF/classes/pkg/A.class", "WEB-INF/classes/data.txt",
				"WEB-INF/lib/veltera.jar", "WEB-INF/lib/cp.jar", "META-INF/MANIFEST.MF", "WEB-INF/web.xml",
				"WEB-INF/src/source/PROG.cbl" }) {
			assertTrue(entries.contains(e), e + " in " + entries);
		}
		assertEquals(1, entries.stream().filter(e -> e.equals("WEB-INF/classes/veltera.properties")).count());
		assertFalse(entries.contains("WEB-INF/lib/zk.jar"));
		assertTrue(TestProjects.read(war, "WEB-INF/web.xml").contains("jakarta.ee"));
		String props = TestProjects.read(war, "WEB-INF/classes/veltera.properties");
		assertTrue(props.contains("a=1") && props.contains("veltera.exception.message=2"), props);
		assertEquals(war.getPath(), TestProjects.get(p, "veltera.exportwar.dest_file"));
		assertEquals("html", TestProjects.get(p, "veltera.exportwar.export_type"));
	}

	@Test
	public void webDirectExportGeneratesTheIndexPage() throws Exception {
		IProject p = project("wd2demo", false);
		TestProjects.set(p, "veltera.exportwar.export_type", "wd2");
		TestProjects.set(p, "veltera.exportwar.servlet_type", "jee");
		TestProjects.set(p, "veltera.exportwar.wd2_main_program", "PROG");
		TestProjects.set(p, "veltera.exportwar.wd2_main_program_params", "NAME\u0002John Doe\u0001X\u00021&2");
		File war = export(p);
		List<String> entries = TestProjects.entries(war);
		for (String e : new String[] { "index.html", "WEB-INF/portlet.xml", "WEB-INF/zk.xml", "resources/css/veltera.css",
				"WEB-INF/lib/zk.jar", "WEB-INF/lib/veltera.jar" }) {
			assertTrue(entries.contains(e), e + " in " + entries);
		}
		assertEquals("wd2 wd2/xml/jee/web.xml", TestProjects.read(war, "WEB-INF/web.xml"));
		String index = TestProjects.read(war, "index.html");
		assertTrue(index.contains("<a href=\"zk/IsMainZK?PROGRAM=PROG&NAME=John+Doe&X=1%262\">PROG</a>"), index);
		assertTrue(TestProjects.read(war, "WEB-INF/classes/veltera.properties").contains("veltera.guifactory.class"));
		assertEquals("false", TestProjects.get(p, "veltera.exportwar.generate_form"));
	}

	@Test
	public void jeeExclusionsAndConfigurationFileAreSavedAndReadBack() throws Exception {
		IProject p = project("warjee", true);
		TestProjects.set(p, "veltera.classpath", null); // a project without classpath
		TestProjects.set(p, "veltera.exportwar.servlet_type", "jee");
		TestProjects.set(p, "veltera.exportwar.included_res", "(All)");
		TestProjects.set(p, "veltera.exportwar.excluded_res", "data.txt");
		TestProjects.set(p, "veltera.exportwar.conf_file", "other.properties");
		File war = export(p);
		List<String> entries = TestProjects.entries(war);
		assertFalse(entries.contains("WEB-INF/classes/data.txt"));
		assertFalse(entries.contains("WEB-INF/classes/other.properties"));
		assertTrue(TestProjects.read(war, "WEB-INF/web.xml").contains("xmlns.jcp.org/xml/ns/javaee"));
		String props = TestProjects.read(war, "WEB-INF/classes/veltera.properties");
		assertTrue(props.contains("b=2") && !props.contains("a=1"), props);

		// the next run of the wizard starts from the saved choices
		ProjectAsWarFileExportWizard wizard = new ProjectAsWarFileExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(p));
		WizardDialog dialog = new WizardDialog(new Shell(Display.getDefault()), wizard);
		dialog.create();
		Map<String, String> attributes = ((WebContentsSelectionWizardPage) wizard.getPage("ProjectAsWarFileExportPage2"))
				.getAttributes();
		assertEquals("data.txt", attributes.get("___excluded_res"));
		assertEquals("other.properties", attributes.get("___conf_file"));
		assertEquals(war.getPath(), ((FileSelectionWizardPage) wizard.getPage("ProjectAsWarFileExportPage3")).getFileName());
		dialog.close();
	}
}
