/*
 * Collects files for export archives and writes archive and properties content. The addZipEntries
 * overloads walk either workspace resources or plain files and fill a caller-owned map from
 * archive entry path to absolute location on disk. Directory keys end in "/", and a later put with
 * the same key replaces the earlier one. Include and exclude specs are either the INCLUDE_ALL and
 * EXCLUDE_NONE sentinels or ";"-separated paths relative to the project. The writeJarEntry
 * overloads then write bytes or a file as one jar entry, and getVelteraPropertiesFileContents
 * merges override pairs into veltera.properties and returns the stored bytes.
 */
package com.veltera.html_android.util;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Static helpers that gather workspace or file-system content into archive entry maps and write
 * jar entries and veltera.properties contents.
 */
public class ExportUtilities {

	/**
	 * Sentinel values are compared with equals, so the include and exclude arguments must match
	 * them exactly.
	 */
	public static final String INCLUDE_ALL = "(All)";
	public static final String EXCLUDE_NONE = "(None)";
	/**
	 * Include specs split on this with a leading backslash; ";" is not a regex metacharacter, so
	 * the escape changes nothing.
	 */
	public static final String ENTRY_PATH_SEPARATOR = ";";
	public static final String EXPORT_TYPE_HTML = "html";
	public static final String EXPORT_TYPE_WD2 = "wd2";	
	public static final String SERVLET_TYPE_JEE = "jee";
	public static final String SERVLET_TYPE_JAKARTA = "jkt";

	// Android properties keys
	public static final String ANDROID_SDK_HOME_DIR = "veltera.exportandroid.android_sdk_home";
	public static final String ANDROID_SDK_TARGET = "veltera.exportandroid.android_sdk_target";
	public static final String ANDROID_APP_NAME = "veltera.exportandroid.app_name";
	public static final String ANDROID_APP_VERSION = "veltera.exportandroid.app_version";
	public static final String ANDROID_PKG_NAME = "veltera.exportandroid.pkg_name";
	public static final String ANDROID_DEST_FILE = "veltera.exportandroid.dest_file";
	public static final String ANDROID_USES_PERMISSIONS = "veltera.exportandroid.uses_permissions";
	public static final String ANDROID_LAUNCHER_ICON = "veltera.exportandroid.launcher_icon";
	public static final String ANDROID_INCLUDED_CLASSES = "veltera.exportandroid.included_classes";
	public static final String ANDROID_EXCLUDED_CLASSES = "veltera.exportandroid.excluded_classes";
	public static final String ANDROID_INCLUDED_HTML = "veltera.exportandroid.included_html";
	public static final String ANDROID_EXCLUDED_HTML = "veltera.exportandroid.excluded_html";
	public static final String ANDROID_INCLUDED_RES = "veltera.exportandroid.included_res";
	public static final String ANDROID_EXCLUDED_RES = "veltera.exportandroid.excluded_res";
	public static final String ANDROID_CONF_FILE = "veltera.exportandroid.conf_file";
	public static final String ANDROID_INCLUDED_CLASSPATH = "veltera.exportandroid.included_classpath";
	public static final String ANDROID_USE_KEYSTORE = "veltera.exportandroid.ks.enabled";
	public static final String ANDROID_KEYSTORE_LOCATION = "veltera.exportandroid.ks.location";
	public static final String ANDROID_KEYSTORE_PWD = "veltera.exportandroid.ks.pwd";
	public static final String ANDROID_KEYSTORE_ALIAS = "veltera.exportandroid.ks.alias";
	public static final String ANDROID_KEYSTORE_ALIAS_PWD = "veltera.exportandroid.ks.alias.pwd";	
	public static final String ANDROID_ENABLE_DEBUGGING = "veltera.exportandroid.enable_debugging";
	public static final String ANDROID_SHOW_TITLE_BAR = "veltera.exportandroid.show_title_bar";
	
	// WAR properties keys
	public static final String WAR_INCLUDED_CLASSES = "veltera.exportwar.included_classes";
	public static final String WAR_EXCLUDED_CLASSES = "veltera.exportwar.excluded_classes";
	public static final String WAR_INCLUDED_HTML = "veltera.exportwar.included_html";
	public static final String WAR_EXCLUDED_HTML = "veltera.exportwar.excluded_html";
	public static final String WAR_INCLUDED_RES = "veltera.exportwar.included_res";
	public static final String WAR_EXCLUDED_RES = "veltera.exportwar.excluded_res";
	public static final String WAR_CONF_FILE = "veltera.exportwar.conf_file";
	public static final String WAR_INCLUDED_CLASSPATH = "veltera.exportwar.included_classpath";
	public static final String WAR_DEST_FILE = "veltera.exportwar.dest_file";
	public static final String WAR_WD2_MAIN_PROGRAM = "veltera.exportwar.wd2_main_program";
	public static final String WAR_WD2_MAIN_PROGRAM_PARAMS = "veltera.exportwar.wd2_main_program_params";
	public static final String WAR_GENERATE_FORM = "veltera.exportwar.generate_form";
	public static final String WAR_EXPORT_SOURCES = "veltera.exportwar.export_sources";
	public static final String WAR_EXPORT_TYPE = "veltera.exportwar.export_type";
	public static final String WAR_SERVLET_TYPE = "veltera.exportwar.servlet_type";
		
	// Launch configuration attribute keys
	public static final String INCLUDED_CLASSES = "___included_classes";
	public static final String EXCLUDED_CLASSES = "___excluded_classes";
	public static final String INCLUDED_HTML = "___included_html";
	public static final String EXCLUDED_HTML = "___excluded_html";
	public static final String INCLUDED_RES = "___included_res";
	public static final String EXCLUDED_RES = "___excluded_res";
	public static final String CONF_FILE = "___conf_file";
	public static final String INCLUDED_CLASSPATH = "___included_classpath";
	/**
	 * Same key string that WebContentsTab reads and writes as a literal.
	 */
	public static final String SYSTEM_PROP = "___system_props";
	
	/**
	 * Starts at the archive root with nothing excluded.
	 */
	public static void addZipEntries(IResource resource, String destination, Map<String, String> zipEntries) {
		addZipEntries(resource, destination, "", Collections.EMPTY_SET, zipEntries);
	}
	
	public static void addZipEntries(IResource resource, String destination, String relDest, 
			Set<String> excluded, Map<String, String> zipEntries) {
		// resourcePath is the path relative to the include root, for example relDest "web/" plus
		// "index.html" gives "web/index.html". Exclusions must match this exact string, and an
		// excluded folder drops its whole subtree because recursion stops here.
		String resourcePath = relDest + resource.getName();
		if (!resource.exists() || excluded.contains(resourcePath)) {
			return;
		}
		boolean isDir = resource instanceof IContainer;
		// With destination "assets/", a folder web/img gives the key "assets/web/img/" and a file
		// gives "assets/web/img/a.png"; the value is the resource's file-system location.
		zipEntries.put(destination + resourcePath + (isDir ? "/" : ""), resource.getLocation().toString());
		if (isDir) {
			try {
				IResource[] members = ((IContainer)resource).members();
				for (IResource member : members) {
					// Children get the parent's relative path plus "/" as their prefix, so nesting
					// is kept in the entry names.
					addZipEntries(member, destination, resourcePath + "/", excluded, zipEntries);
				}
			} catch (CoreException e) {
				// If the members cannot be listed, the folder's own entry, added above, stays in
				// the map.
				e.printStackTrace();
			}
		}		
	}
	
	public static void addZipEntries(IContainer velteraProject, String includePath, String excludePath, 
			String destination, Map<String, String> zipEntries) {
		// Exclusions apply at every depth of the walk, not only to the top-level entries.
		Set<String> excluded = excludePath.equals(EXCLUDE_NONE) ? Collections.EMPTY_SET : getPathList(excludePath);
		if (includePath.equals(INCLUDE_ALL)) {
			try {
				IResource[] resources = velteraProject.members();
				for (IResource resource : resources) {
					ExportUtilities.addZipEntries(resource, destination, "", excluded, zipEntries);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		} else {
			// For example "web/css/site.css;lib" gives two entries, each looked up from the
			// project root.
			String[] split = includePath.split("\\" + ENTRY_PATH_SEPARATOR);
			for (String entryName : split) {
				String relDest = "";
				// relDest keeps the parent part, "web/css/" in the example, so the file keeps its
				// project-relative path in the archive. Its parent folders get no entries of their
				// own.
				int pos = entryName.lastIndexOf('/');
				if (pos >= 0) {
					relDest = entryName.substring(0, pos + 1);
				}
				// Paths that do not resolve to a member are skipped without error.
				IResource resource = PluginUtilities.findMember(velteraProject, new Path(entryName));
				if (resource != null) {
					ExportUtilities.addZipEntries(resource, destination, 
							relDest, excluded, zipEntries);
				}
			}
		}
	}
	
	public static void addZipEntries(File file, String destination, Map<String, String> zipEntries) {
		addZipEntries(file, destination, "", Collections.EMPTY_SET, zipEntries);
	}
	
	/**
	 * File-system mirror of the resource walk, with the same path building and exclusion rules;
	 * values are absolute paths.
	 */
	public static void addZipEntries(File file, String destination, String relDest, 
			Set<String> excluded, Map<String, String> zipEntries) {
		String filePath = relDest + file.getName();
		if (!file.exists() || excluded.contains(filePath)) {
			return;
		}
		boolean isDir = file.isDirectory();
		zipEntries.put(destination + filePath + (isDir ? "/" : ""), file.getAbsolutePath());
		if (isDir) {
			File[] children = file.listFiles();
			for (File child : children) {
				addZipEntries(child, destination, filePath + "/", excluded, zipEntries);
			}
		}		
	}

	/**
	 * Same include and exclude handling as the IContainer overload, for a plain directory.
	 */
	public static void addZipEntries(File mfdProject, String includePath, String excludePath, 
			String destination, Map<String, String> zipEntries) {
		Set<String> excluded = excludePath.equals(EXCLUDE_NONE) ? Collections.EMPTY_SET : getPathList(excludePath);
		if (includePath.equals(INCLUDE_ALL)) {
			File[] members = mfdProject.listFiles();
			for (File member : members) {
				ExportUtilities.addZipEntries(member, destination, "", excluded, zipEntries);
			}
		} else {
			String[] split = includePath.split("\\" + ENTRY_PATH_SEPARATOR);
			for (String entryName : split) {
				String relDest = "";
				int pos = entryName.lastIndexOf('/');
				if (pos >= 0) {
					relDest = entryName.substring(0, pos + 1);
				}
				// Entries that do not exist on disk are dropped by the exists check in the
				// recursive overload.
				ExportUtilities.addZipEntries(new File(mfdProject.getAbsolutePath() + "/" + entryName), destination, 
						relDest, excluded, zipEntries);
			}
		}
	}

	/**
	 * Segments are not trimmed, so "a; b" excludes " b" with its leading space.
	 */
	private static Set<String> getPathList(String excludePath) {
		Set<String> pathList = new HashSet<String>();
		String[] split = excludePath.split("\\;");
		for (String path : split) {
			pathList.add(path);
		}
		return pathList;
	}
	
	/**
	 * A null data argument produces an empty entry, which suits directory entries; closing the
	 * entry readies the stream for the next putNextEntry.
	 */
	public static void writeJarEntry(JarOutputStream jos, String path, byte[] data) throws IOException {
	    JarEntry entry = new JarEntry(path);
	    jos.putNextEntry(entry);
	    if (data != null) {
	    	jos.write(data);
	    }
	    jos.closeEntry();
	}
	
	/**
	 * Unlike the byte overload, a missing file produces no entry at all.
	 */
	public static void writeJarEntry(JarOutputStream jos, String path, File file) throws IOException {
		FileInputStream fis = null;
		try {
			if (file.exists()) {
				fis = new FileInputStream(file);
				byte[] b= new byte[fis.available()];
				fis.read(b);
				writeJarEntry(jos, path, b);
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	public static byte[] getVelteraPropertiesFileContents(IContainer project, String[][] overrides) 
			throws IOException, CoreException {
		// Looks for veltera.properties at the root of the given container.
		return getVelteraPropertiesFileContents(project.getFile(new Path("veltera.properties")), overrides);
	}
	
	/**
	 * Each overrides row is a {key, value} pair. Rows are applied after the file is loaded, so
	 * they win over file values, and a later row wins over an earlier one with the same key. A
	 * missing file yields only the overrides. A null key or value makes setProperty throw
	 * NullPointerException.
	 */
	public static byte[] getVelteraPropertiesFileContents(IFile velteraPropertiesFile, String[][] overrides)
			throws IOException, CoreException {
		Properties properties = new Properties();
		if (velteraPropertiesFile.exists()) {
			InputStream is = velteraPropertiesFile.getContents();
			try {
				properties.load(is);
			} finally {
				is.close();
			}
		}
		for (int i = 0; i < overrides.length; i++) {
			properties.setProperty(overrides[i][0], overrides[i][1]);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// store writes ISO 8859-1 text with escapes and a timestamp comment line, and the key
		// order follows the hash table, not the original file.
		properties.store(bos, null);
		return bos.toByteArray();
	}	
}
