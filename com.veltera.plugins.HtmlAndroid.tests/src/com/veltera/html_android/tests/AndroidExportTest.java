/*
 * Tests the HTML-to-Android export wizard and its pages inside a running workbench. Each test
 * builds a workspace project with project(). Some tests then finish the wizard through export()
 * and open the resulting APK as a verifying JarFile. Others create a single wizard page on a
 * throwaway Shell and change settings one at a time, checking the error message after each change.
 * export() must register its job listener before finishing the wizard, because the build runs as a
 * background job and its status only exists when that job ends.
 */
package com.veltera.html_android.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.html_android.Bundle;
import com.veltera.html_android.VelteraHtmlAndroidPlugin;
import com.veltera.html_android.wizards.HtmlToAndroidAppSettingsPage;
import com.veltera.html_android.wizards.HtmlToAndroidExportWizard;
import com.veltera.html_android.wizards.HtmlToAndroidKeystorePage;
import com.veltera.html_android.wizards.HtmlToAndroidUsesPermissionsPage;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AndroidExportTest {

	/** The Android SDK stand-in of stubs/android-sdk (set by the build). */
	private static final String SDK = System.getProperty("veltera.test.android.sdk");

	/**
	 * JUnit gives every test its own folder, so fixed names such as user.jks and icon.png never
	 * clash between tests.
	 */
	@TempDir
	File tmp;

	/**
	 * Creates a project containing what the export is checked for: index.html and the two resource
	 * files end up in res/raw/html.zip, bin/pkg/A.class ends up in libs/cobol.jar, and the
	 * classpath jar ends up as libs/cp.jar.
	 */
	private IProject project(String name, File apk) throws Exception {
		IProject p = TestProjects.create(name, true);
		TestProjects.file(p, "html/index.html", "<html>android</html>");
		TestProjects.file(p, "resources/veltera.properties", "a=1\n");
		TestProjects.file(p, "resources/data.txt", "data");
		TestProjects.file(p, "bin/pkg/A.class", "classbytes");
		TestProjects.set(p, "veltera.classpath", TestProjects.jar(tmp, "cp/cp.jar", "c.txt").getPath());
		TestProjects.set(p, "veltera.exportandroid.android_sdk_home", SDK);
		TestProjects.set(p, "veltera.exportandroid.app_name", "Demo App");
		TestProjects.set(p, "veltera.exportandroid.app_version", "1.2");
		TestProjects.set(p, "veltera.exportandroid.pkg_name", "com.example.demo");
		TestProjects.set(p, "veltera.exportandroid.dest_file", apk.getPath());
		// Permissions are stored as short names separated by semicolons, and the manifest is
		// expected to carry them with the android.permission. prefix.
		TestProjects.set(p, "veltera.exportandroid.uses_permissions", "CAMERA;INTERNET");
		// The target level is set in the plugin preference store rather than the project, and the
		// manifest then shows targetSdkVersion 34; settingsPageKeepsTheProjectsTargetAndNeedsOne
		// overrides it with a project value.
		VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore().setValue("veltera.exportandroid.android_sdk_target", "34");
		return p;
	}

	/** Finishes the wizard as File > Export does and returns the result of its background job. */
	private IStatus export(IProject p) {
		// A one-element array lets the anonymous listener, which is called on a job thread, pass
		// the status back, and lets the waitFor lambda poll it.
		IStatus[] result = new IStatus[1];
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Only the export job's end counts, so other jobs that finish meanwhile cannot set
				// the result.
				if (event.getJob().getName().equals("Export apk...")) {
					result[0] = event.getResult();
				}
			}
		};
		// The listener is added before performFinish so that a fast job's done event is not
		// missed, and it is removed in finally so that a failed assertion leaves no listener
		// behind.
		Job.getJobManager().addJobChangeListener(listener);
		try {
			HtmlToAndroidExportWizard wizard = new HtmlToAndroidExportWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(p));
			WizardDialog dialog = new WizardDialog(new Shell(Display.getDefault()), wizard);
			// create() builds the dialog's pages, which canFinish needs in order to judge the
			// wizard.
			dialog.create();
			assertTrue(wizard.canFinish());
			assertTrue(wizard.performFinish());
			dialog.close();
			// Waits up to 180000 ms, three minutes, for the job to report a status.
			TestProjects.waitFor(() -> result[0] != null, 180000, "the export job");
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		// The export's working folder under java.io.tmpdir, named after the project, must be gone
		// once the job ends; this holds for the failing export as well.
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "velteRa_Android/" + p.getName()).exists());
		return result[0];
	}

	/**
	 * Runs the keytool of the JVM running the tests to create a JKS store with one RSA 2048 key
	 * pair under alias "mine", subject CN=Test User, valid for 10 days. Store and key passwords
	 * are separate so that a wrong key password can be tested.
	 */
	private File keystore(String storePassword, String keyPassword) throws Exception {
		File keystore = new File(tmp, "user.jks");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				keystore.getPath(), "-storetype", "JKS", "-storepass", storePassword, "-keypass", keyPassword, "-alias", "mine",
				"-dname", "CN=Test User", "-keyalg", "RSA", "-keysize", "2048", "-validity", "10").inheritIO().start();
		// A nonzero exit means keytool failed, and no keystore can be assumed.
		assertEquals(0, keytool.waitFor());
		return keystore;
	}

	/**
	 * Writes the five settings that switch on signing with the given keystore under alias "mine".
	 */
	private static void useKeystore(IProject p, File keystore, String storePassword, String keyPassword) {
		TestProjects.set(p, "veltera.exportandroid.ks.enabled", "true");
		TestProjects.set(p, "veltera.exportandroid.ks.location", keystore.getPath());
		TestProjects.set(p, "veltera.exportandroid.ks.pwd", storePassword);
		TestProjects.set(p, "veltera.exportandroid.ks.alias", "mine");
		TestProjects.set(p, "veltera.exportandroid.ks.alias.pwd", keyPassword);
	}

	/**
	 * Reads an entry completely; with a verifying JarFile, reading to the end is what checks that
	 * entry against the signature.
	 */
	private static byte[] bytes(JarFile jar, String entry) throws Exception {
		JarEntry e = jar.getJarEntry(entry);
		try (InputStream is = jar.getInputStream(e)) {
			return is.readAllBytes();
		}
	}

	/** Reads every entry (so that the signatures are checked) and returns the signer's certificate. */
	private static Certificate signer(JarFile jar) throws Exception {
		// Code signers are only known for an entry after it has been read in full, so every entry
		// is read before the manifest's signers are asked for.
		for (JarEntry e : jar.stream().toList()) {
			bytes(jar, e.getName());
		}
		// Takes the first certificate in the first signer's path, the signing certificate itself,
		// and compares it with the expected key.
		return jar.getJarEntry("AndroidManifest.xml").getCodeSigners()[0].getSignerCertPath().getCertificates().get(0);
	}

	@Test
	public void exportWritesASignedApkOfTheProject() throws Exception {
		File apk = new File(tmp, "demo.apk");
		IProject p = project("apkdemo", apk);
		// The whole export, from the wizard to the signed APK, must report OK before the archive
		// is opened.
		assertTrue(export(p).isOK());
		try (JarFile jar = new JarFile(apk, true)) {
			String manifest = new String(bytes(jar, "AndroidManifest.xml"));
			assertTrue(manifest.contains("package=\"com.example.demo\"") && manifest.contains("android:versionName=\"1.2\"")
					&& manifest.contains("android:targetSdkVersion=\"34\""), manifest);
			assertTrue(manifest.contains("android.permission.CAMERA\"") && manifest.contains("android.permission.INTERNET\""));
			assertTrue(new String(bytes(jar, "res/values/strings.xml")).contains(">Demo App<"));
			List<String> zipped = new ArrayList<>();
			String props = null;
			// The web content is a zip nested inside the APK, so it is read from memory with
			// ZipInputStream.
			try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes(jar, "res/raw/html.zip")))) {
				for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
					zipped.add(e.getName());
					if (e.getName().equals("veltera.properties")) {
						props = new String(zis.readAllBytes());
					}
				}
			}
			// The order is asserted: the html file comes first, then data.txt, and the properties
			// file comes last.
			assertEquals(List.of("index.html", "data.txt", "veltera.properties"), zipped);
			// The export keeps the project's a=1 and adds veltera.exception.message=2.
			assertTrue(props.contains("a=1") && props.contains("veltera.exception.message=2"), props);
			File cobol = new File(tmp, "cobol.jar");
			// The nested jar is copied to disk because TestProjects.entries is given a File.
			Files.write(cobol.toPath(), bytes(jar, "libs/cobol.jar"));
			assertEquals(List.of("pkg/A.class"), TestProjects.entries(cobol));
			assertTrue(jar.getJarEntry("libs/cp.jar") != null);
			assertTrue(new String(bytes(jar, "src/com/example/demo/MainActivity.java")).startsWith("package com.example.demo;"));

			// Without a user keystore the APK must be signed with the certificate under alias
			// "client" in the plugin's bundled clientkeystore.jks.
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream is = new FileInputStream(
					PluginUtilities.getPluginInstallLocation("com.veltera.plugins.HtmlAndroid") + "/resources/clientkeystore.jks")) {
				ks.load(is, "<keystore-password>".toCharArray());
			}
			assertEquals(ks.getCertificate("client"), signer(jar));
		}
		// After the export the permission setting is unchanged, and ks.enabled reads "false"
		// because no keystore was configured.
		assertEquals("CAMERA;INTERNET", TestProjects.get(p, "veltera.exportandroid.uses_permissions"));
		assertEquals("false", TestProjects.get(p, "veltera.exportandroid.ks.enabled"));
	}

	@Test
	public void userKeystoreAndCustomIcon() throws Exception {
		File apk = new File(tmp, "custom.apk");
		IProject p = project("apkcustom", apk);
		useKeystore(p, keystore("storepw1", "keypw12"), "storepw1", "keypw12");
		File icon = new File(tmp, "icon.png");
		ImageLoader loader = new ImageLoader();
		// A 20 by 20, 24-bit image with direct RGB masks, smaller than every launcher size, so
		// each density is produced by scaling.
		loader.data = new ImageData[] { new ImageData(20, 20, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		loader.save(icon.getPath(), SWT.IMAGE_PNG);
		TestProjects.set(p, "veltera.exportandroid.launcher_icon", icon.getPath());
		assertTrue(export(p).isOK());
		try (JarFile jar = new JarFile(apk, true)) {
			// The signer's subject matches the -dname given to keytool, which proves the user's
			// key was used instead of the bundled one.
			assertEquals("CN=Test User", ((X509Certificate) signer(jar)).getSubjectX500Principal().getName());
			String[] dpis = { "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi" };
			// The expected width for each density is 48 scaled by 0.75, 1, 1.5, 2 and 3, giving
			// 36, 48, 72, 96 and 144.
			int[] sizes = { 36, 48, 72, 96, 144 };
			for (int i = 0; i < dpis.length; i++) {
				ImageData data = new ImageLoader().load(new ByteArrayInputStream(
						bytes(jar, "res/drawable-" + dpis[i] + "/ic_launcher.png")))[0];
				assertEquals(sizes[i], data.width, dpis[i]);
			}
		}
		// The alias is kept after the export, while the two passwords below are not.
		assertEquals("mine", TestProjects.get(p, "veltera.exportandroid.ks.alias"));
		// the passwords are not left in the project's settings file
		assertNull(TestProjects.get(p, "veltera.exportandroid.ks.pwd"));
		assertNull(TestProjects.get(p, "veltera.exportandroid.ks.alias.pwd"));
	}

	@Test
	public void aFailedBuildEndsTheJobWithTheFailureMessage() throws Exception {
		File apk = new File(tmp, "failed.apk");
		IProject p = project("apkfailed", apk);
		// The key password "wrongpw" does not match the "keypw12" the key was made with, so
		// signing fails.
		useKeystore(p, keystore("storepw1", "keypw12"), "storepw1", "wrongpw");
		IStatus status = export(p);
		// The job ends with an ERROR status carrying the bundle's export_failed_msg, and no APK
		// file is left at the destination.
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Bundle.getString("export_failed_msg"), status.getMessage());
		assertFalse(apk.exists());
	}

	/**
	 * Writes a platforms/<folder>/source.properties holding a description and an API level; the
	 * settings page lists platforms from such files, as the combo assertion at the end of
	 * settingsPageValidatesInFieldOrderAndListsApi24AndUp shows.
	 */
	private static void platform(File sdk, String folder, int api) throws Exception {
		File f = new File(sdk, "platforms/" + folder + "/source.properties");
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "Pkg.Desc=Android " + api + "\nAndroidVersion.ApiLevel=" + api + "\n");
	}

	@Test
	public void settingsPageValidatesInFieldOrderAndListsApi24AndUp() throws Exception {
		IProject p = project("apksettings", new File(tmp, "s.apk"));
		File sdk = new File(tmp, "sdk");
		Shell shell = new Shell(Display.getDefault());
		try {
			HtmlToAndroidAppSettingsPage page = new HtmlToAndroidAppSettingsPage(new StructuredSelection(p));
			page.createControl(shell);
			// Each row holds a setting key and its value, or a folder action, followed by the
			// error expected afterwards. Errors appear one field at a time in order: SDK home
			// empty, SDK folder missing, no platforms folder, only API 23, then app version, then
			// package name, and finally no error at all.
			String[][] cases = { { "veltera.exportandroid.android_sdk_home", "", "set_android_sdk_msg" },
					{ "veltera.exportandroid.android_sdk_home", sdk.getPath(), "android_sdk_not_exist_msg" },
					{ "mkdir", "", "platforms_folder_not_found_msg" }, { "android-23", "", "no_sdk_platforms_msg" },
					{ "android-30", "", "invalid_version_format_msg" }, { "veltera.exportandroid.app_version", "2.0.1", "invalid_pkg_name_msg" },
					{ "veltera.exportandroid.pkg_name", "App.demo", "invalid_pkg_name_msg" },
					{ "veltera.exportandroid.pkg_name", "com.ok", null } };
			// Invalid version and package values are set in advance so that, once the SDK passes,
			// the next check has something to report.
			TestProjects.set(p, "veltera.exportandroid.app_version", "1.x");
			TestProjects.set(p, "veltera.exportandroid.pkg_name", "app");
			for (String[] c : cases) {
				if (c[0].equals("mkdir")) {
					sdk.mkdirs();
				} else if (c[0].startsWith("android-")) {
					// substring(8) strips "android-", so "android-30" gives API 30; each platform
					// also gets a "-ext" sibling reporting API 33.
					platform(sdk, c[0], Integer.parseInt(c[0].substring(8)));
					platform(sdk, c[0] + "-ext", 33);
				} else {
					TestProjects.set(p, c[0], c[1]);
				}
				page.setProject(p);
				assertEquals(c[2] == null ? null : Bundle.getString(c[2]), page.getErrorMessage(), c[0]);
			}
			assertTrue(page.isPageComplete());
			// Although the preference says 34, the target becomes 30, the only platform the combo
			// lists.
			assertEquals("30", page.getAndroidSdkTarget());
			assertArrayEquals(new String[] { "Android 30 (" + Bundle.getString("api_level_lbl") + " 30)" },
					TestProjects.find(page.getControl(), Combo.class, 0).getItems());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void settingsPageKeepsTheProjectsTargetAndNeedsOne() throws Exception {
		IProject p = project("apktarget", new File(tmp, "t.apk"));
		// A project-level target of 30 takes precedence over the preference value of 34.
		TestProjects.set(p, "veltera.exportandroid.android_sdk_target", "30");
		File oldSdk = new File(tmp, "oldsdk");
		platform(oldSdk, "android-23", 23);
		Shell shell = new Shell(Display.getDefault());
		try {
			HtmlToAndroidAppSettingsPage page = new HtmlToAndroidAppSettingsPage(new StructuredSelection(p));
			page.createControl(shell);
			assertEquals("30", page.getAndroidSdkTarget());
			// Typing into the first text field points the SDK home at a folder whose only platform
			// is API 23.
			TestProjects.find(page.getControl(), Text.class, 0).setText(oldSdk.getPath());
			TestProjects.find(page.getControl(), Text.class, 1).setText("Other App");
			// Editing the app name afterwards still leaves the SDK error in place, and the page
			// stays incomplete.
			assertEquals(Bundle.getString("no_sdk_platforms_msg"), page.getErrorMessage());
			assertFalse(page.isPageComplete());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void permissionsKeepTheirOrderWithoutDuplicates() throws Exception {
		IProject p = project("apkperms", new File(tmp, "p.apk"));
		Shell shell = new Shell(Display.getDefault());
		try {
			HtmlToAndroidUsesPermissionsPage page = new HtmlToAndroidUsesPermissionsPage(new StructuredSelection(p));
			page.createControl(shell);
			Combo combo = TestProjects.find(page.getControl(), Combo.class, 0);
			Button add = TestProjects.find(page.getControl(), Button.class, 0);
			// Selects each name in the combo and presses the first button, as a user adding
			// permissions would.
			for (String perm : new String[] { "BLUETOOTH", "CAMERA", "WAKE_LOCK" }) {
				combo.select(combo.indexOf(perm));
				add.notifyListeners(SWT.Selection, null);
			}
			// CAMERA was already stored and appears only once; the four names come back in this
			// order.
			assertArrayEquals(new String[] { "BLUETOOTH", "CAMERA", "INTERNET", "WAKE_LOCK" }, page.getUsesPermissions());
			// A blank stored value gives an empty list.
			TestProjects.set(p, "veltera.exportandroid.uses_permissions", " ");
			page.setProject(p);
			assertEquals(0, TestProjects.find(page.getControl(), org.eclipse.swt.widgets.List.class, 0).getItemCount());
			// A missing property, unlike a blank one, falls back to the single default
			// WRITE_EXTERNAL_STORAGE.
			PluginUtilities.removePersistentProperty(p, "Default", "veltera.exportandroid.uses_permissions");
			page.setProject(p);
			assertArrayEquals(new String[] { "WRITE_EXTERNAL_STORAGE" }, page.getUsesPermissions());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void keystorePageChecksEachFieldWhenEnabled() throws Exception {
		IProject p = project("apkkeys", new File(tmp, "k.apk"));
		File ks = new File(tmp, "my.jks");
		// The file only has to exist here; its content is not a real keystore, and the page still
		// moves on to the password check.
		Files.writeString(ks.toPath(), "ks");
		Shell shell = new Shell(Display.getDefault());
		try {
			HtmlToAndroidKeystorePage page = new HtmlToAndroidKeystorePage(new StructuredSelection(p));
			page.createControl(shell);
			// With signing disabled, the page is complete without any keystore field filled in.
			assertTrue(page.isPageComplete());
			// Each row fills the next field, so the error moves to the next missing one; a
			// location ending in ".none" does not exist and is rejected.
			String[][] cases = { { "veltera.exportandroid.ks.enabled", "true", "set_keystore_loc_msg" },
					{ "veltera.exportandroid.ks.location", ks.getPath() + ".none", "invalid_keystore_loc_msg" },
					{ "veltera.exportandroid.ks.location", ks.getPath(), "set_keystore_pwd_msg" },
					{ "veltera.exportandroid.ks.pwd", "pw", "set_alias_msg" },
					{ "veltera.exportandroid.ks.alias", "a", "set_alias_pwd_msg" },
					{ "veltera.exportandroid.ks.alias.pwd", "pw", null } };
			for (String[] c : cases) {
				TestProjects.set(p, c[0], c[1]);
				page.setProject(p);
				assertEquals(c[2] == null ? null : Bundle.getString(c[2]), page.getErrorMessage(), c[0]);
				assertEquals(c[2] == null, page.isPageComplete());
			}
			assertEquals(ks.getPath(), page.getKeystoreLocation());
		} finally {
			shell.dispose();
		}
	}
}
