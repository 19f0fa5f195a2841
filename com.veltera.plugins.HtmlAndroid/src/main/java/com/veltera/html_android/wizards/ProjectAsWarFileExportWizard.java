/*
 * Exports a workspace project as a WAR archive from an Eclipse export wizard with four pages:
 * project and export type, web contents, index.html settings, and destination file. performFinish
 * gathers archive entry names and their source paths into one ordered map, writes the generated
 * entries (index.html, a patched veltera.properties) straight to the jar stream, then copies the
 * mapped files, and finally stores the user's choices as project properties. addPages reads those
 * same properties back to preset the pages. selProject, set there or by the project page listener,
 * is used by every later step. The index.html page is skipped whenever the project has an html
 * folder.
 */
package com.veltera.html_android.wizards;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import com.veltera.html_android.util.ExportUtilities;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.wizards.FileSelectionWizardPage;
import com.veltera.plugins.editor.wizards.VelteraProjectSelectionWizardPage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ProjectAsWarFileExportWizard extends Wizard
    implements IExportWizard {
	
	private IWorkbench workbench;
    private IStructuredSelection selection;
	/**
	 * Its export-type and servlet-type radio buttons are read directly by performFinish, so its
	 * control must already have been created when the wizard finishes.
	 */
	private MySelectionWizardPage projectSelectionPage;
	private WebContentsSelectionWizardPage webContentsSelectionPage;
	private FileSelectionWizardPage destFileSelectionPage;
	private IndexHtmlWizardPage indexHtmlPage;

	/**
	 * Project being exported. It is set from the initial selection in addPages and replaced
	 * whenever the project page reports a new choice. It stays null when the selection holds no
	 * resource.
	 */
	private IProject selProject;

	public ProjectAsWarFileExportWizard() {
		setWindowTitle("Export Project As WAR file");
	}

	public boolean performFinish() {

		// Keys starting with three underscores carry the include and exclude patterns the web
		// contents page collected; a key that is absent comes back as null.
		Map<String, String> webInfo = webContentsSelectionPage.getAttributes();

		String warName = destFileSelectionPage.getFileName();

		// Maps each archive entry name to the path of the file or folder it is copied from.
		// Insertion order fixes the order of these entries in the archive. Being a map, it keeps
		// one source per name, which matters because the jar stream rejects repeated names.
		Map<String, String> warEntries = new LinkedHashMap<String, String>();

		JarOutputStream zos = null;
		// Collects the ';'-separated names of project-root members that are exported by a
		// dedicated step or not at all. The final copy of the project root excludes them, e.g.
		// "src;screen;build.xml".
		StringBuilder sb = new StringBuilder();
		// True for the Standard Html Application radio button, false for WebDirect.
		boolean isHtmlAppl = projectSelectionPage.eisBtn.getSelection();
		try {
			String settings = PluginUtilities.getCurrentSettingMode(selProject);
			// source
			IContainer source = PluginUtilities.getSourceFolder(selProject);
			sb.append(source.getName());
			// screen
			IContainer screen = PluginUtilities.getScreenFolder(selProject);
			if (screen != null) {
				sb.append(";").append(screen.getName());
			}
			// fd
			IContainer fd = PluginUtilities.getFDFolder(selProject);
			if (fd != null) {
				sb.append(";").append(fd.getName());
			}
			// translated source
			IContainer trn = PluginUtilities.getTranslatedFolder(selProject, false);
			if (trn != null) {
				sb.append(";").append(trn.getName());
			}
			// eo
			IContainer eo = PluginUtilities.getFolder(selProject, settings, "-eo=");
			if (eo != null) {
				sb.append(";").append(eo.getName());
			}
			// lo
			IContainer lo = PluginUtilities.getFolder(selProject, settings, "-lo=");
			if (lo != null) {
				sb.append(";").append(lo.getName());
			}
			// files in the project root
			IResource[] members = selProject.members();
			for (IResource resource : members) {
				if (resource instanceof IFile) {
					sb.append(";").append(resource.getName());
				}
			}
			// Create the ZIP file
			zos = new JarOutputStream(new FileOutputStream(warName));

			// Compiled classes (output folder)
			Object objClass = PluginUtilities.getOutputFolder(selProject, settings, false);
			String includedClasses = webInfo.get("___included_classes");
			String excludedClasses = webInfo.get("___excluded_classes");
			if (objClass instanceof IContainer) {
				ExportUtilities.addZipEntries((IContainer) objClass, includedClasses, excludedClasses, "WEB-INF/classes/", warEntries);
				sb.append(";").append(((IContainer) objClass).getName());
			} else {
				ExportUtilities.addZipEntries(new File((String) objClass), includedClasses, excludedClasses, "WEB-INF/classes/", warEntries);
			}
			// Copy folders are not exported with the project root
			IContainer[] copyFolders = PluginUtilities.getCopyFolders(selProject, settings);
			for (IContainer folder : copyFolders) {
				sb.append(";").append(folder.getName());
			}

			// Sources (source folder)
			boolean exportSources = webContentsSelectionPage.getExportSources();
			// With sources on, the source folder and each copy folder go under WEB-INF/src/<folder
			// name>/. Every file is included ("(All)") and nothing is excluded ("(None)").
			if (exportSources) {
				ExportUtilities.addZipEntries(source, "(All)", "(None)", "WEB-INF/src/" + source.getName() + "/", warEntries);

				for (IContainer folder : copyFolders) {
					ExportUtilities.addZipEntries(folder, "(All)", "(None)", "WEB-INF/src/" + folder.getName() + "/", warEntries);
				}
			}

			// Classpath (root folder + libs)
			String includedClasspath = webInfo.get("___included_classpath");
			// Bundled files come from two plugin install directories: this plugin (MANIFEST.MF,
			// web.xml) and the WebDirect launcher (embedded zk libraries, webapp files).
			String installDir = PluginUtilities.getPluginInstallLocation("com.veltera.plugins.HtmlAndroid");
			String wdInstallDir = PluginUtilities.getPluginInstallLocation("com.veltera.plugins.webdirectlauncher");
			// "(All)" means the project classpath plus the default velteRa libraries. Any other
			// value is used as a user-picked list.
			boolean includeDefaultLibs = "(All)".equals(includedClasspath);
			String velteraDir = PluginUtilities.getVelteraInstallationDirectory(selProject);
			// The value "Embedded velteRa" selects libraries bundled with the plugins instead of
			// an installation directory.
			boolean useEmbedded = "Embedded velteRa".equals(velteraDir);
			String classpath;
			StringTokenizer tokenizer;
			// Default libraries are the jars of the embedded library set or of <velteraDir>/lib.
			// The WebDirect libraries are added as well unless an Html application is exported.
			if (includeDefaultLibs) {
				classpath = PluginUtilities.getProjectClasspath(selProject);
				if (useEmbedded) {
					List<File> files = PluginUtilities.getEmbeddedVelteraLibraryFiles();
					for (Iterator<File> it = files.iterator(); it.hasNext();) {
						ExportUtilities.addZipEntries(it.next(), "WEB-INF/lib/", warEntries);
					}
					if (!isHtmlAppl) {
						addVelteraLibrariesEntries(wdInstallDir + "/libs/zk", warEntries);
					}
				} else {
					addVelteraLibrariesEntries(velteraDir + "/lib", warEntries);
					if (!isHtmlAppl) {
						addVelteraLibrariesEntries(velteraDir + "/eis/wd2/lib", warEntries);
					}
				}
				// The project classpath is split on the platform path separator, while the user
				// list below is split on ';'. A project without classpath has none to split.
				tokenizer = classpath != null ? new StringTokenizer(classpath, File.pathSeparator) : null;
			} else {
				classpath = includedClasspath;
				tokenizer = classpath != null ? new StringTokenizer(classpath, ";") : null;
			}
			// Each classpath item that exists is copied: a file becomes an entry under
			// WEB-INF/lib/, and a folder has its contents merged into WEB-INF/classes/. Missing
			// items are skipped without error.
			if (classpath != null) {
				while (tokenizer.hasMoreTokens()) {
					File lib = new File(tokenizer.nextToken());
					if (!lib.exists()) {
						continue;
					}
					if (lib.isFile()) {
						ExportUtilities.addZipEntries(lib, "WEB-INF/lib/", warEntries);
					} else {
						ExportUtilities.addZipEntries(lib, "(All)", "(None)", "WEB-INF/classes/", warEntries);
					}
				}
			}
			ExportUtilities.addZipEntries(new File(installDir + "/resources/html/MANIFEST.MF"), "META-INF/", warEntries);

			// Resources (resources folder)
			String registered_conf_file = webInfo.get("___conf_file");
			String includedResources = webInfo.get("___included_res");
			String excludedResources = webInfo.get("___excluded_res");
			Map<String, String[][]> replacements = new HashMap<String, String[][]>();

			IContainer resourcesFolder = PluginUtilities.getResourcesFolder(selProject);
			boolean hasResources = resourcesFolder != null && resourcesFolder.exists();
			if (hasResources) {
				// veltera.properties is left out of the resource copy because a patched copy is
				// written straight to the stream below. JarOutputStream rejects a second entry
				// with the same name. For WebDirect the css folder is also left out, since it is
				// placed under resources/css/ instead.
				String add_excludes = "veltera.properties";
				if (!isHtmlAppl) {
					add_excludes += ";css";
				}
				// Example for a WebDirect export: a user exclude of "a.txt" gives
				// "a.txt;veltera.properties;css". A missing or "(None)" user value gives just
				// "veltera.properties;css".
				String excludes;
				if (excludedResources == null || excludedResources.equals("(None)")) {
					excludes = add_excludes;
				} else {
					excludes = excludedResources + ";" + add_excludes;
				}
				// The registered configuration file is excluded because its contents are written
				// out as veltera.properties.
				if (registered_conf_file != null && !registered_conf_file.equals(add_excludes)) {
					// The comparison with add_excludes stops a registered file named
					// veltera.properties from being listed twice in an Html export.
					excludes += ";" + registered_conf_file;
				}
				ExportUtilities.addZipEntries(resourcesFolder, includedResources, excludes, "WEB-INF/classes/", warEntries);
				sb.append(";").append(resourcesFolder.getName());
			}

			// Resources (html folder)
			String mainProgram = null;
			boolean inputParameters = false;
			String[][] parameters = null;
			String included_html = null;
			String excluded_html = null;
			IContainer htmlFolder = PluginUtilities.getHtmlFolder(selProject);
			if (htmlFolder != null) {
				// The html folder's contents go to the archive root. Its name joins the root
				// exclusions so the contents are not copied a second time.
				sb.append(";").append(htmlFolder.getName());
				// These are read only when an html folder exists. Otherwise they stay null and
				// their stored properties are removed after the write.
				included_html = webInfo.get("___included_html");
				excluded_html = webInfo.get("___excluded_html");
				ExportUtilities.addZipEntries(htmlFolder, included_html, excluded_html, "", warEntries);
			}
			boolean isJeeServlet = projectSelectionPage.jeeBtn.getSelection();
			if (isHtmlAppl) {
				// HTML Appl web.xml
				// see if a web.xml is registered
				String web_xml = PluginUtilities.getPersistentProperty(selProject, "Default", "webxml_file");
				File fXML = null;
				if (web_xml != null) {
					File f = new File(web_xml);
					if (f.exists() && f.isFile() && f.getName().equals("web.xml")) {
						fXML = f;
					}
				}
				if (fXML == null) {
					String xmlsrc = installDir + "/resources/html/";
					if (isJeeServlet) {
						xmlsrc += "jee/";
					}
					fXML = new File(xmlsrc + "/web.xml");
					// If the bundled jee variant is missing, cutting the trailing "jee/" (4
					// characters) falls back to the default folder: ".../resources/html/jee/"
					// becomes ".../resources/html/".
					if (isJeeServlet && !fXML.exists()) {
						String uncorrected_xmlsrc = xmlsrc.substring(0, xmlsrc.length() - 4);
						fXML = new File(uncorrected_xmlsrc + "/web.xml");
					}
				}
				ExportUtilities.addZipEntries(fXML, "WEB-INF/", warEntries);
				// veltera.properties is written straight to the stream because its content is
				// generated; the resource copy above excluded that name. A registered
				// configuration file is read when set, otherwise the resources folder is handed to
				// the helper.
				if (hasResources) {
					String[][] newValues = new String[][] { { "veltera.exception.message", "2" } };
					byte[] content;
					if (registered_conf_file != null) {
						content = ExportUtilities.getVelteraPropertiesFileContents(resourcesFolder.getFile(new Path(registered_conf_file)),
								newValues);
					} else {
						content = ExportUtilities.getVelteraPropertiesFileContents(resourcesFolder, newValues);
					}
					ExportUtilities.writeJarEntry(zos, "WEB-INF/classes/" + "veltera.properties", content);
				}
			} else {
				String wd2Dir = PluginUtilities.getWd2Directory(selProject);
				// Embedded setups take the XML files from the launcher plugin's webapp folder.
				// Other setups take them from <velteraDir>/<wd2Dir>/xml, with /jee appended for
				// JEE servlets.
				String xmlDir = (useEmbedded ? wdInstallDir + "/webapp" :
								velteraDir + "/" + wd2Dir + "/xml" + (isJeeServlet ? "/jee" : ""));
				// web.xml
				ExportUtilities.addZipEntries(new File(xmlDir + "/web.xml"), "WEB-INF/", warEntries);
				// portlet.xml
				ExportUtilities.addZipEntries(new File(xmlDir + "/portlet.xml"), "WEB-INF/", warEntries);
				// zk.xml
				ExportUtilities.addZipEntries(new File(xmlDir + "/zk.xml"), "WEB-INF/", warEntries);
				// do we need to generate the 'Index.html' file ?
				if (htmlFolder == null) {
					// index.html is generated only for WebDirect exports without an html folder.
					// This is the only place mainProgram gets a value, and that value later
					// decides whether the main program properties are saved or removed.
					parameters = indexHtmlPage.getParameters();
					mainProgram = indexHtmlPage.getMainClass();
					inputParameters = indexHtmlPage.inputParameters();
					// zip entry : index.html
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(bao);
					ps.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
					ps.println("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
					ps.println("<head>");
					ps.println("   <title>WebDirect</title>");
					ps.println("   <meta http-equiv=\"Content-type\" content='text/html; charset=\"iso-8859-1\"' />");
					// The navbar style sheet serves only the link layout; the form layout uses no
					// styles.
					if (!inputParameters) {
						ps.println("   <style type=\"text/css\">");
						ps.println("      body               { margin: 0; padding: 2em; font-family: Verdana,Arial,Sans-serif; font-size: 40px }");
						ps.println("      div#navbar ul      { list-style: none; margin: 0; padding: 1em; border: 1px solid gray; white-space: nowrap }");
						ps.println("      div#navbar li      { margin: 1em }");
						ps.println("      div#navbar a       { text-decoration: none; padding: 0.15em; border-left: 0.5em solid gray; color: gray }");
						ps.println("      div#navbar a:hover { border-color: #608FD3; color: #608FD3 }");
						ps.println("   </style>");
					}
					ps.println("</head>");
					ps.println("<body>");
					// Form mode gives one text field per parameter, prefilled with its value,
					// posting to zk/IsMainZK with the program in the query. Only the field name is
					// URL-encoded.
					if (inputParameters) {
						ps.println("   <form method=\"post\" action=\"zk/IsMainZK?PROGRAM=" + mainProgram + "\">");
						for (int i = 0; i < parameters.length; i++) {
							ps.println("      " + parameters[i][0] + ": <input type=\"text\" placeholder=\"" + parameters[i][0]
									+ "\" value=\"" + parameters[i][1] + "\" name=\"" + encode(parameters[i][0]) + "\"/><br>");
						}
						ps.println("      <input type=\"submit\" value=\"" + mainProgram + "\"/>");
						ps.print("   </form>");
					} else {
						ps.println("   <div id=\"navbar\">");
						ps.println("      <ul>");
						// Link mode builds a single link whose query carries the program and every
						// parameter URL-encoded. For example, main program Main with parameters
						// {{"user","a b"}} gives "zk/IsMainZK?PROGRAM=Main&user=a+b".
						ps.print("         <li><a href=\"zk/IsMainZK?PROGRAM=" + mainProgram);
						for (int i = 0; i < parameters.length; i++) {
							ps.print("&" + encode(parameters[i][0]) + "=" + encode(parameters[i][1]));
						}
						ps.println("\">" + mainProgram + "</a></li>");
						ps.println("      </ul>");
						ps.println("   </div>");
					}
					ps.println("</body>");
					ps.println("</html>");
					// Closing the PrintStream flushes it into bao before the bytes are taken.
					ps.close();
					ExportUtilities.writeJarEntry(zos, "index.html", bao.toByteArray());
				}
				// veltera.properties
				String[][] newValues = null;
				// The bundled veltera.css is added unless resources/css/veltera.css exists in the
				// project.
				boolean needsCss = true;
				IFolder css = null;
				if (hasResources) {
					// getFolder returns a handle even for an absent folder, so existence is
					// checked before the handle is used, both here and below.
					css = resourcesFolder.getFolder(new Path("css"));
					if (css.exists()) {
						needsCss = !css.getFile(new Path("veltera.css")).exists();
					}
					// patch guifactory class for gui applications
					newValues = new String[][] { { "veltera.guifactory.class", "com.veltera.gui.client.zk.GuiFactoryImpl" } };
					byte[] cont;
					if (registered_conf_file != null) {
						cont = ExportUtilities.getVelteraPropertiesFileContents(resourcesFolder.getFile(new Path(registered_conf_file)),
								newValues);
					} else {
						cont = ExportUtilities.getVelteraPropertiesFileContents(resourcesFolder, newValues);
					}
					ExportUtilities.writeJarEntry(zos, "WEB-INF/classes/" + "veltera.properties", cont);
				}
				// css files
				if (css != null && css.exists()) {
					ExportUtilities.addZipEntries(css, "(All)", "(None)", "resources/css/", warEntries);
				}
				if (needsCss) {
					// Embedded setups take veltera.css from <wdInstallDir>/webapp/resource/css,
					// others from <velteraDir>/eis/<wd2Dir>/css.
					String cssDir = (useEmbedded ? wdInstallDir + "/webapp/resource" : velteraDir + "/eis/" + wd2Dir);
					ExportUtilities.addZipEntries(new File(cssDir + "/css/veltera.css"), "resources/css/", warEntries);
				}
			}
			// remaining project resources
			ExportUtilities.addZipEntries(selProject, "(All)", sb.toString(), "", warEntries);

			// Saving entries into the war file
			Set<String> keys = warEntries.keySet();
			for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
				String name = iter.next();
				File file = new File(warEntries.get(name));
				if (file.isDirectory()) {
					ExportUtilities.writeJarEntry(zos, name, (byte[]) null);
				} else {
					writeJarEntry(zos, name, file, replacements);
				}
			}
			// Closing writes the archive's central directory, so a failure here fails the export.
			zos.close();
			// save war properties
			if (includedClasses != null) {
				// Each choice is stored under a veltera.exportwar.* key, and a null choice removes
				// its key so a stale value does not preset the next run. This runs only after the
				// archive closed without error.
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.included_classes", includedClasses);
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.included_classes");
			}
			if (excludedClasses != null) {
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.excluded_classes", excludedClasses);
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.excluded_classes");
			}
			if (included_html != null) {
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.included_html", included_html);
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.included_html");
			}
			if (excluded_html != null) {
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.excluded_html", excluded_html);
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.excluded_html");
			}
			if (includedResources != null) {
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.included_res", includedResources);
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.included_res");
			}
			if (excludedResources != null) {
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.excluded_res", excludedResources);
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.excluded_res");
			}
			if (registered_conf_file != null) {
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.conf_file", registered_conf_file);
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.conf_file");
			}
			if (includedClasspath != null) {
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.included_classpath", includedClasspath);
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.included_classpath");
			}
			// Stored as "html" or "wd2"; addPages and the project page check only for "wd2" when
			// presetting.
			String htmlApplProp = isHtmlAppl ? "html" : "wd2";
			PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.export_type", htmlApplProp);
			// Stored as "jee" or "jkt"; only "jee" is checked when presetting.
			htmlApplProp = isJeeServlet ? "jee" : "jkt";
			PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.servlet_type", htmlApplProp);
			PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.export_sources", Boolean.toString(exportSources));
			if (mainProgram != null) {
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.wd2_main_program", indexHtmlPage.getMainProgram());
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.generate_form",
						Boolean.toString(inputParameters));
				// Parameters are joined with control characters: character 2 between name and
				// value, character 1 between pairs. For example, {{"a","1"},{"b","2"}} becomes a,
				// char 2, 1, char 1, b, char 2, 2. An empty array stores an empty string.
				StringBuilder sb1 = new StringBuilder();
				for (int i = 0; i < parameters.length; i++) {
					sb1.append(parameters[i][0]).append((char) 2).append(parameters[i][1]);
					if (i < (parameters.length - 1)) {
						sb1.append((char) 1);
					}
				}
				PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.wd2_main_program_params", sb1.toString());
			} else {
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.generate_form");
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.wd2_main_program");
				PluginUtilities.removePersistentProperty(selProject, "Default", "veltera.exportwar.wd2_main_program_params");
			}
			PluginUtilities.setPersistentProperty(selProject, "Default", "veltera.exportwar.dest_file", warName);
			PluginUtilities.saveProjectOptions(selProject);
		} catch (Exception e) {
			// Any failure, including a failed close, is logged and returns false, which keeps the
			// wizard open. No properties are saved, because saving comes after the write.
			PluginUtilities.log("Cannot write '" + warName + "' file", e);
			return false;
		} finally {
			// Close the ZIP file
			if (zos != null) {
				try {
					// After a successful write the stream is closed already and this does nothing;
					// after an earlier failure it only releases the file.
					zos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Adds each file ending in .jar directly inside the directory under WEB-INF/lib/; subfolders
	 * are not searched. If the directory cannot be listed, the exception is caught and nothing is
	 * added.
	 */
	private void addVelteraLibrariesEntries(String directory, Map<String, String> warEntries) {
		File[] files;
		try {
			files = new File(directory).listFiles((dir, name) -> name.endsWith(".jar"));
			for (File file : files) {
				ExportUtilities.addZipEntries(file, "WEB-INF/lib/", warEntries);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies one file into the archive under name; a file that no longer exists gets no entry.
	 * When mapOfProperties has replacement pairs for the file's simple name, the file is rewritten
	 * line by line. Otherwise its bytes are copied as they are.
	 */
	private void writeJarEntry(JarOutputStream zos, String name, File file, Map<String, String[][]> mapOfProperties) throws IOException {
		FileInputStream is = null;
		try {
			if (file.exists()) {
				byte[] cont;
				String[][] keys = mapOfProperties.get(file.getName());
				if (keys != null) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					String line = br.readLine();
					while (line != null) {
						// Pairs run in order on the already changed line, so {{"A","B"},{"B","C"}}
						// turns "A" into "C". Lines are written back with the platform line
						// separator and encoded with the default charset.
						for (int j = 0; j < keys.length; j++) {
							line = line.replace(keys[j][0], keys[j][1]);
						}
						pw.println(line);
						line = br.readLine();
					}
					br.close();
					cont = sw.toString().getBytes();
				} else {
					is = new FileInputStream(file);
					cont = new byte[is.available()];
					is.read(cont);
				}
				ExportUtilities.writeJarEntry(zos, name, cont);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Called by the workbench before addPages; the stored selection decides the initial project.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	public void addPages() {
		// Only a resource selection yields a project. Otherwise selProject stays null and the
		// pages start without stored presets.
		if (!selection.isEmpty() && selection.getFirstElement() instanceof IResource) {
			selProject = ((IResource) selection.getFirstElement()).getProject();
		}
		boolean jeeServlet = false;
		if (selProject != null) {
			String servletType = PluginUtilities.getPersistentProperty(selProject, "Default", "veltera.exportwar.servlet_type");
			jeeServlet = "jee".equals(servletType);
		}

		projectSelectionPage = new MySelectionWizardPage(selection, jeeServlet);
		// When another project is picked, the dependent pages and the destination name are
		// refreshed. The last page's back link is also recomputed, because the html folder check
		// depends on the project.
		projectSelectionPage.setListener(event -> {
			selProject = projectSelectionPage.getParentProject();
			webContentsSelectionPage.setProject(selProject);
			indexHtmlPage.setProject(selProject);
			String warname = PluginUtilities.getPersistentProperty(selProject, "Default", "veltera.exportwar.dest_file");
			destFileSelectionPage.setFileName(warname);
			if (hasHtmlFolder()) {
				destFileSelectionPage.setPreviousPage(webContentsSelectionPage);
			} else {
				destFileSelectionPage.setPreviousPage(indexHtmlPage);
			}
		});
		projectSelectionPage.setWizard(this);
		addPage(projectSelectionPage);

		webContentsSelectionPage = new WebContentsSelectionWizardPage("ProjectAsWarFileExportPage2", "Select Web Contents", true, false, true, selection);
		// The stored export type presets WebDirect mode on this page, the same way the project
		// page presets its radio buttons.
		boolean isWD2 = false;
		if (selProject != null) {
			String htmlType = PluginUtilities.getPersistentProperty(selProject, "Default", "veltera.exportwar.export_type");
			isWD2 = "wd2".equals(htmlType);
		}
		webContentsSelectionPage.setWD2(isWD2);
		webContentsSelectionPage.setJeeServlet(jeeServlet);
		webContentsSelectionPage.setWizard(this);
		addPage(webContentsSelectionPage);
		// set previous page
		webContentsSelectionPage.setPreviousPage(projectSelectionPage);

		indexHtmlPage = new IndexHtmlWizardPage("'Index.html' generation/configuration", selection);
		indexHtmlPage.setWizard(this);
		addPage(indexHtmlPage);
		indexHtmlPage.setPreviousPage(webContentsSelectionPage);

		destFileSelectionPage = new FileSelectionWizardPage("ProjectAsWarFileExportPage3", "Export WAR File", "Destination file:", "Select output file",
				new String[] { "*.war", "*.*" }, true);
		if (selProject != null) {
			String warname = PluginUtilities.getPersistentProperty(selProject, "Default", "veltera.exportwar.dest_file");
			destFileSelectionPage.setFileName(warname);
		}
		destFileSelectionPage.setWizard(this);
		addPage(destFileSelectionPage);
		// set previous page
		if (hasHtmlFolder()) {
			destFileSelectionPage.setPreviousPage(webContentsSelectionPage);
		} else {
			destFileSelectionPage.setPreviousPage(indexHtmlPage);
		}
	}
	
	/**
	 * A folder lookup error counts as no html folder, which routes navigation through the
	 * index.html page.
	 */
	private boolean hasHtmlFolder() {
		try {
			return selProject != null && PluginUtilities.getHtmlFolder(selProject) != null;
		} catch (CoreException e) {
			return false;
		}
	}
	
	/**
	 * Mirrors getNextPage: with an html folder, the index.html page is skipped in both directions.
	 */
	public IWizardPage getPreviousPage(IWizardPage page) {
		if (page == destFileSelectionPage && hasHtmlFolder()) {
			return webContentsSelectionPage;
		}
		return super.getPreviousPage(page);
	}
	
	/**
	 * Without an html folder the default page order applies: project, web contents, index.html,
	 * destination.
	 */
	public IWizardPage getNextPage(IWizardPage page) {
		if (page == webContentsSelectionPage && hasHtmlFolder()) {
			return destFileSelectionPage;
		}
		return super.getNextPage(page);
	}

	/**
	 * Returns the workbench.
	 * 
	 * @return the workbench
	 */
	public IWorkbench getWorkbench() {
		return workbench;
	}

	/**
	 * Returns the current selection.
	 * 
	 * @return the current selection
	 */
	public IStructuredSelection getSelection() {
		return selection;
	}

	/**
	 * Adds export-type and servlet-type radio groups to the project page. Each radio listener
	 * pushes the new choice into the web contents page, while performFinish reads eisBtn and
	 * jeeBtn directly.
	 */
	private class MySelectionWizardPage extends VelteraProjectSelectionWizardPage {
		private Button wd2Btn;
		private Button eisBtn;
		private Button jakartaBtn;
		private Button jeeBtn;
		private boolean jee;

		MySelectionWizardPage(IStructuredSelection selection, boolean jeeServlet) {
			super("ProjectAsWarFileExportPage", "Export Project As WAR File", IsresourceBundle.getString("sel_src_prj_lbl"), selection);
			this.jee = jeeServlet;
		}

		public void createControl(Composite parent) {
			super.createControl(parent);
			Composite composite = (Composite) getControl();

			GridData spanGridData = new GridData();
			// The added composite spans every column of the inherited grid, so it sits below the
			// base page's controls.
			spanGridData.horizontalSpan = ((GridLayout) composite.getLayout()).numColumns;

			Composite grp = new Composite(composite, SWT.NONE);
			grp.setLayoutData(spanGridData);
			grp.setLayout(new GridLayout());

			Group grpExportAs = new Group(grp, SWT.NONE);
			grpExportAs.setText("Export as");
			grpExportAs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			grpExportAs.setLayout(layout);

			eisBtn = new Button(grpExportAs, SWT.RADIO);
			eisBtn.setText("Standard Html Application");
			wd2Btn = new Button(grpExportAs, SWT.RADIO);
			wd2Btn.setText("WebDirect Application");
			boolean isWD2 = false;
			// Reads the wizard's selProject as it stands when the control is created.
			if (selProject != null) {
				String htmlType = PluginUtilities.getPersistentProperty(selProject, "Default", "veltera.exportwar.export_type");
				isWD2 = "wd2".equals(htmlType);
			}
			if (isWD2) {
				wd2Btn.setSelection(true);
			} else {
				eisBtn.setSelection(true);
			}
			// On a change, SWT fires both listeners of a radio pair, one for the button losing
			// selection and one for the button gaining it. Both compute the same value, so the web
			// contents page ends consistent either way.
			eisBtn.addSelectionListener(widgetSelectedAdapter(e -> {
				webContentsSelectionPage.setWD2(!eisBtn.getSelection());
			}));
			wd2Btn.addSelectionListener(widgetSelectedAdapter(e -> {
				webContentsSelectionPage.setWD2(wd2Btn.getSelection());
			}));

			Group grpServletType = new Group(grp, SWT.NONE);
			grpServletType.setText("Servlet Type");
			grpServletType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			GridLayout gl = new GridLayout();
			gl.numColumns = 2;
			grpServletType.setLayout(gl);

			jakartaBtn = new Button(grpServletType, SWT.RADIO);
			jakartaBtn.setText("Jakarta");
			jeeBtn = new Button(grpServletType, SWT.RADIO);
			jeeBtn.setText("JEE");

			// jee comes from the stored servlet type; Jakarta is the default.
			if (jee) {
				jeeBtn.setSelection(true);
			} else {
				jakartaBtn.setSelection(true);
			}
			jakartaBtn.addSelectionListener(widgetSelectedAdapter(e -> {
				webContentsSelectionPage.setJeeServlet(!jakartaBtn.getSelection());
			}));
			jeeBtn.addSelectionListener(widgetSelectedAdapter(e -> {
				webContentsSelectionPage.setJeeServlet(jeeBtn.getSelection());
			}));
		}
	}

	/**
	 * Form-encodes with UTF-8, so a space becomes '+' and reserved characters become %XX escapes.
	 */
	private static String encode(String input) throws UnsupportedEncodingException {
		return URLEncoder.encode(input, "UTF-8");
	}

}
