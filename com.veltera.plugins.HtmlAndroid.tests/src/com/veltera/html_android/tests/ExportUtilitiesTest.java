/*
 * Tests how ExportUtilities collects files into zip entry names and builds the properties file
 * contents. addZipEntries fills a map from entry name to absolute path, working either from a disk
 * folder or from a workspace folder. It is given a list of includes, a list of excludes and a
 * prefix for the names. getVelteraPropertiesFileContents merges override pairs into a properties
 * file.
 */
package com.veltera.html_android.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.html_android.util.ExportUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExportUtilitiesTest {

	@TempDir
	File tmp;

	/**
	 * Writes the path itself as the file's content, creating parent folders as needed.
	 */
	private void touch(String path) throws Exception {
		File f = new File(tmp, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), path);
	}

	@Test
	public void includeListsKeepTheirFoldersAndExclusionsDropWholeSubtrees() throws Exception {
		touch("web/index.html");
		touch("web/other.html");
		touch("img/a.png");
		touch("img/b.png");
		touch("img/sub/c.png");
		Map<String, String> m = new LinkedHashMap<>();
		// Included are one file, the img folder and a name that does not exist; excluded are one
		// file and one subfolder; every name gets the prefix "X/".
		ExportUtilities.addZipEntries(tmp, "web/index.html;img;missing.txt", "img/b.png;img/sub", "X/", m);
		// A missing include is skipped without error. An included folder gets its own "X/img/"
		// entry, while the folder of a single included file (web) gets none. The excluded img/sub
		// adds nothing, not even a folder entry.
		assertEquals(new TreeSet<>(List.of("X/web/index.html", "X/img/", "X/img/a.png")), new TreeSet<>(m.keySet()));
		m.clear();
		// "(All)" takes everything under the root, and excluding "img" drops the whole folder with
		// its subtree.
		ExportUtilities.addZipEntries(tmp, "(All)", "img", "", m);
		assertEquals(new TreeSet<>(List.of("web/", "web/index.html", "web/other.html")), new TreeSet<>(m.keySet()));
		// The values are absolute paths of the files on disk.
		assertEquals(new File(tmp, "web/index.html").getAbsolutePath(), m.get("web/index.html"));
	}

	@Test
	public void workspaceFoldersFollowTheSameRules() throws Exception {
		IProject p = TestProjects.create("utildemo", true);
		TestProjects.file(p, "html/index.html", "i");
		TestProjects.file(p, "html/css/site.css", "c");
		TestProjects.file(p, "html/css/old.css", "o");
		Map<String, String> m = new LinkedHashMap<>();
		// Including "css" from the workspace folder html, with old.css excluded, gives names
		// relative to html.
		ExportUtilities.addZipEntries(p.getFolder("html"), "css", "css/old.css", "", m);
		// The order is asserted exactly, and the folder entry comes before its file.
		assertEquals(List.of("css/", "css/site.css"), List.copyOf(m.keySet()));
		// For workspace files, the value is the file's location in the file system.
		assertEquals(p.getFile("html/css/site.css").getLocation().toString(), m.get("css/site.css"));
	}

	@Test
	public void propertiesOverridesWinAndAMissingFileGivesOnlyThem() throws Exception {
		IProject p = TestProjects.create("propsdemo", false);
		TestProjects.file(p, "resources/veltera.properties", "a=1\nveltera.exception.message=0\n");
		String props = new String(ExportUtilities.getVelteraPropertiesFileContents(p.getFolder("resources"),
				new String[][] { { "veltera.exception.message", "2" } }));
		// The override replaces the existing value 0 rather than adding a second line, and other
		// keys are kept.
		assertEquals(true, props.contains("a=1") && props.contains("veltera.exception.message=2") && !props.contains("=0"));
		props = new String(ExportUtilities.getVelteraPropertiesFileContents(p.getFile("resources/none.properties"),
				new String[][] { { "k", "v" } }));
		// For a file that does not exist, the result is only the override pairs; lines starting
		// with "#" are skipped before the check.
		assertEquals("k=v", props.lines().filter(l -> !l.startsWith("#")).findFirst().orElse(""));
	}
}
