/*
 * Tests running an HTML project on a local Jetty web server through the launch shortcut and launch
 * configurations. Each test points the editor plugin's port preference at a free port, launches,
 * and polls HTTP with get() until something answers. The web app is assembled under
 * java.io.tmpdir, and its files and the server process's command line are checked next to the HTTP
 * responses. The AfterEach step terminates every launch so that no server keeps running after a
 * failed test.
 */
package com.veltera.html_android.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate;
import com.veltera.html_android.launch.WebContentsTab;
import com.veltera.html_android.wizards.WebContentsPanel;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.VelteraAdaptable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HtmlLaunchTest {

	@TempDir
	File tmp;

	@AfterEach
	public void terminateLaunches() throws Exception {
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			launch.terminate();
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the operating system pick an unused port, which is released again
		// when the socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The response code and body of a GET, or -1 while nothing listens. */
	private static Object[] get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode throws IOException when nothing listens yet, so -1 means "not
			// started" and not an HTTP status.
			int code = c.getResponseCode();
			// Non-200 answers carry their body in the error stream, which can be null, and the
			// body then becomes "".
			try (InputStream is = code == 200 ? c.getInputStream() : c.getErrorStream()) {
				return new Object[] { code, is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8) };
			}
		} catch (IOException e) {
			return new Object[] { -1, "" };
		}
	}

	private static Object[] waitForPage(String url) {
		Object[][] res = new Object[1][];
		// Each poll stores its response in the holder, so the last answer is returned without a
		// further request; the limit is 60000 ms.
		TestProjects.waitFor(() -> (int) (res[0] = get(url))[0] != -1, 60000, url);
		return res[0];
	}

	private static String jettyCommandLine(int port) {
		// Searches this JVM's descendant processes for the launcher with this port. The trailing
		// space keeps port 80 from matching a process on 8080.
		return ProcessHandle.current().descendants().map(h -> h.info().commandLine().orElse(""))
				.filter(c -> c.contains("JettyLauncher " + port + " ")).findFirst().orElseThrow();
	}

	private static void stop(ILaunch launch) throws Exception {
		launch.terminate();
		TestProjects.waitFor(launch::isTerminated, 20000, "Jetty to stop");
	}

	/**
	 * Runs the project once with default settings, then excludes an html file and a folder in the
	 * Web Contents tab and runs it again.
	 */
	@Test
	public void runAsServesTheProjectAndTheTabsExclusionsPruneIt() throws Exception {
		IProject p = TestProjects.create("launchdemo", true);
		TestProjects.file(p, "html/index.html", "<html>hello velteRa</html>");
		TestProjects.file(p, "html/old.html", "old");
		TestProjects.file(p, "html/img/logo.txt", "logo");
		TestProjects.file(p, "resources/veltera.properties", "my.key=1\n");
		TestProjects.file(p, "resources/data.txt", "data");
		TestProjects.file(p, "bin/pkg/A.class", "classbytes");
		File jar = TestProjects.jar(tmp, "cp.jar", "x.txt");
		TestProjects.set(p, "veltera.classpath", jar.getPath());
		int port = freePort();
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.jetty.port", port);

		// the editor asks its adaptable elements for the shortcut, as Run As does
		VelteraAdaptable adaptable = new VelteraAdaptable() {
			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
		ILaunchShortcut shortcut = (ILaunchShortcut) Platform.getAdapterManager().loadAdapter(adaptable,
				ILaunchShortcut.class.getName());
		shortcut.launch(new StructuredSelection(p), "run");
		// The project is served under the context path /testHTML/ on the chosen port.
		String base = "http://127.0.0.1:" + port + "/testHTML/";
		Object[] page = waitForPage(base + "index.html");
		assertEquals(200, page[0]);
		assertTrue(((String) page[1]).contains("hello velteRa"));
		// Files from the resources folder are served at the root of the context, next to the html
		// files.
		assertEquals(200, get(base + "data.txt")[0]);

		File webapp = new File(System.getProperty("java.io.tmpdir"), "velteRa_testHTML/launchdemo");
		// The web app places compiled classes under WEB-INF/classes, classpath jars under
		// WEB-INF/lib, and html and resource files at its root.
		for (String f : new String[] { "META-INF/MANIFEST.MF", "WEB-INF/web.xml", "WEB-INF/classes/pkg/A.class",
				"WEB-INF/lib/cp.jar", "old.html", "img/logo.txt", "data.txt" }) {
			assertTrue(new File(webapp, f).isFile(), f);
		}
		String props = Files.readString(new File(webapp, "WEB-INF/classes/veltera.properties").toPath());
		// The properties copy in WEB-INF/classes keeps the project's key and adds
		// veltera.exception.message=2.
		assertTrue(props.contains("my.key=1") && props.contains("veltera.exception.message=2"), props);
		ILaunch launch = TestProjects.launchOf(p);
		// The first server is stopped before the second run so that the second run can bind the
		// same port.
		stop(launch);

		// exclude an html file and a folder in the Web Contents tab, apply, and run again
		ILaunchConfigurationWorkingCopy wc = launch.getLaunchConfiguration().getWorkingCopy();
		Shell shell = new Shell(Display.getDefault());
		try {
			WebContentsTab tab = new WebContentsTab();
			tab.createControl(shell);
			tab.initializeFrom(wc);
			// WebContentsTab offers no way to reach its panel, so the private field "control" is
			// read through reflection.
			Field control = WebContentsTab.class.getDeclaredField("control");
			control.setAccessible(true);
			((WebContentsPanel) control.get(tab)).setExcludeHtml("old.html;img");
			tab.performApply(wc);
		} finally {
			shell.dispose();
		}
		assertEquals("old.html;img", wc.getAttribute(VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_HTML_ATTR, ""));
		// Only the html exclusion changed; the resources include still holds its default "(All)".
		assertEquals("(All)", wc.getAttribute(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_RES_ATTR, ""));
		wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.SYSTEM_PROP_ATTR, "-Dveltera.test.prop=yes");
		ILaunchConfiguration config = wc.doSave();
		config.launch("run", null);
		assertEquals(200, waitForPage(base + "index.html")[0]);
		// The spaces on both sides show that the system property reaches the server's command line
		// as its own argument.
		assertTrue(jettyCommandLine(port).contains(" -Dveltera.test.prop=yes "));
		// The excluded file and the whole img folder are gone from both the server and the folder
		// on disk, so the second run rebuilds the web app instead of reusing the first one.
		assertEquals(404, get(base + "old.html")[0]);
		assertFalse(new File(webapp, "old.html").exists());
		assertEquals(404, get(base + "img/logo.txt")[0]);
		assertFalse(new File(webapp, "img/logo.txt").exists());
		assertFalse(new File(webapp, "img").exists());
		// Classpath jars are not affected by the html exclusion.
		assertTrue(new File(webapp, "WEB-INF/lib/cp.jar").isFile());
	}

	@Test
	public void debugRunHasADebugPortAndTheDebugTarget() throws Exception {
		IProject p = TestProjects.create("debugdemo", true);
		TestProjects.file(p, "html/index.html", "debug");
		int port = freePort();
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.jetty.port", port);
		new com.veltera.html_android.launch.VelteraHtmlLaunchShortcut().launch(new StructuredSelection(p), "debug");
		ILaunch launch = TestProjects.launchOf(p);
		assertTrue(launch.getDebugTarget() instanceof VelteraDebugTarget);
		assertEquals(200, waitForPage("http://127.0.0.1:" + port + "/testHTML/index.html")[0]);
		String cmdline = jettyCommandLine(port);
		// A debug run adds -Discobol.rundebug=2 and a numeric -Discobol.debug.port to the server's
		// command line.
		assertTrue(cmdline.contains("-Discobol.rundebug=2") && cmdline.matches(".*-Discobol\\.debug\\.port=\\d+ .*"), cmdline);
		// Terminating through the debug target must end the whole launch, including the server.
		launch.getDebugTarget().terminate();
		TestProjects.waitFor(launch::isTerminated, 20000, "Jetty to stop");
	}

	@Test
	public void panelDefaultsAndPartialInitialization() {
		Shell shell = new Shell(Display.getDefault());
		try {
			WebContentsPanel panel = new WebContentsPanel(false);
			panel.createControl(shell);
			// initializeDefaults followed by performApply writes the default values into a plain
			// map.
			panel.initializeDefaults();
			Map<String, String> m = new HashMap<>();
			panel.performApply(m);
			// By default every include list is "(All)" and every exclude list is "(None)".
			assertEquals("(All)", m.get(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_CLASSES_ATTR));
			assertEquals("(None)", m.get(VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_RES_ATTR));
			assertEquals("(All)", m.get(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_CLASSPATH_ATTR));
			// The conf file key is written with a null value, while the system property key is not
			// written at all.
			assertTrue(m.containsKey(VelteraHtmlLaunchConfigurationDelegate.CONF_FILE_ATTR));
			assertEquals(null, m.get(VelteraHtmlLaunchConfigurationDelegate.CONF_FILE_ATTR));
			assertFalse(m.containsKey(VelteraHtmlLaunchConfigurationDelegate.SYSTEM_PROP_ATTR));
			Map<String, String> in = new HashMap<>();
			in.put(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_HTML_ATTR, "index.html");
			in.put(VelteraHtmlLaunchConfigurationDelegate.CONF_FILE_ATTR, "other.properties");
			// The input holds only two keys, so this checks that every key it leaves out falls
			// back to its default.
			panel.initializeFrom(in);
			panel.performApply(m);
			assertEquals("index.html", m.get(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_HTML_ATTR));
			// The excluded html list was not in the input and comes back as "(None)".
			assertEquals("(None)", m.get(VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_HTML_ATTR));
			assertEquals("other.properties", m.get(VelteraHtmlLaunchConfigurationDelegate.CONF_FILE_ATTR));
		} finally {
			shell.dispose();
		}
	}
}
