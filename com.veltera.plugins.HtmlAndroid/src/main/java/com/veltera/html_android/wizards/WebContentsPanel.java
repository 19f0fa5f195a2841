/*
 * Edits which classes, html files, resources and classpath entries go into the web contents,
 * together with a configuration file. Each of the seven tree items keeps its value in its own
 * text, after a fixed prefix; the item's data holds that prefix and the default marker, and get
 * strips the prefix back off. initializeFrom and performApply pair items() with KEYS by index to
 * copy values in and out of a string map, and each user change calls the one listener.
 * createControl must run before any setter or initializer, since they use the items and the text
 * field it creates. setProject resets every value, so it comes before initializeFrom.
 */
package com.veltera.html_android.wizards;

import static com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate.CONF_FILE_ATTR;
import static com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_CLASSES_ATTR;
import static com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_HTML_ATTR;
import static com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_RES_ATTR;
import static com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate.INCLUDED_CLASSES_ATTR;
import static com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate.INCLUDED_CLASSPATH_ATTR;
import static com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate.INCLUDED_HTML_ATTR;
import static com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate.INCLUDED_RES_ATTR;

import com.veltera.html_android.launch.InclusionAndExclusionPatternsDialog;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.dialogs.ResourceSelectionDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Control used in the Web Contents launch tab and in the export wizards for choosing the web
 * contents: inclusion and exclusion patterns of classes, html and resources, the classpath and the
 * configuration file. As in WebContentsControl, each tree item's text is a fixed prefix followed
 * by the stored value, "(All)" or "(None)" for the defaults.
 */
public class WebContentsPanel {

	/**
	 * get cuts this many characters from the item text, so the text must always start with its
	 * prefix.
	 */
	private static final String INCL_PFX = "Included: ";
	private static final String EXCL_PFX = "Excluded: ";
	private static final String CP_PFX = "Project classpath: ";

	/**
	 * When true, selectClasspath lists the library jars ahead of the project classpath.
	 */
	private final boolean exportVelteraLibraries;
	/**
	 * wd2, jeeServlet and android only shape the lists that selectClasspath offers; they are read
	 * when that dialog opens.
	 */
	private boolean wd2;
	private boolean jeeServlet;
	private boolean android;
	private IProject project;
	private Listener listener;

	private Tree tree;
	private Button editBtn, resetBtn;
	private TreeItem inclClassesItem, exclClassesItem, inclClasspathItem, inclHtmlItem, exclHtmlItem,
			inclResItem, exclResItem;
	private Text confFileTxt;

	/**
	 * @param exportVelteraLibraries the classpath choice also lists the velteRa library jars,
	 *            which a WAR export takes with the project classpath
	 */
	public WebContentsPanel(boolean exportVelteraLibraries) {
		this.exportVelteraLibraries = exportVelteraLibraries;
	}

	public Composite createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		Group webGroup = new Group(container, SWT.NONE);
		webGroup.setLayout(new GridLayout(2, false));
		webGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The tree spans two rows in the first column, so the Edit and Reset buttons stack in the
		// second column beside it.
		tree = new Tree(webGroup, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = 200;
		gridData.heightHint = 240;
		gridData.verticalSpan = 2;
		tree.setLayoutData(gridData);
		// Each newItem writes its default text at once, so the tree shows "(All)" or "(None)"
		// before any value is loaded.
		TreeItem folder = newFolder("classes");
		inclClassesItem = newItem(folder, "/include.gif", INCL_PFX, "(All)");
		exclClassesItem = newItem(folder, "/exclude.gif", EXCL_PFX, "(None)");
		inclClasspathItem = newItem(folder, "/classpath.gif", CP_PFX, "(All)");
		folder = newFolder("html");
		inclHtmlItem = newItem(folder, "/include.gif", INCL_PFX, "(All)");
		exclHtmlItem = newItem(folder, "/exclude.gif", EXCL_PFX, "(None)");
		folder = newFolder("resources");
		inclResItem = newItem(folder, "/include.gif", INCL_PFX, "(All)");
		exclResItem = newItem(folder, "/exclude.gif", EXCL_PFX, "(None)");

		GridData buttonData = new GridData();
		buttonData.verticalAlignment = SWT.TOP;
		editBtn = new Button(webGroup, SWT.PUSH);
		editBtn.setText("Edit");
		editBtn.setLayoutData(buttonData);
		// Uses the first selected item; the selection listener enables the button only while a
		// pattern item is selected.
		editBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> edit(tree.getSelection()[0])));
		editBtn.setEnabled(false);
		resetBtn = new Button(webGroup, SWT.PUSH);
		resetBtn.setText("Reset");
		resetBtn.setLayoutData(buttonData);
		resetBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// After a reset the item holds its default, so Reset is disabled until another item is
			// selected.
			reset(tree.getSelection()[0]);
			resetBtn.setEnabled(false);
			fireModifyEvent();
		}));
		resetBtn.setEnabled(false);
		// Only the pattern items are editable, not the "classes", "html" and "resources" folders.
		tree.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			TreeItem item = tree.getSelectionCount() > 0 ? tree.getSelection()[0] : null;
			editBtn.setEnabled(item != null && item.getParentItem() != null);
			// Reset also needs a value that differs from the default; folder items have no parent
			// item, so both buttons stay off for them.
			resetBtn.setEnabled(item != null && item.getParentItem() != null && !isDefault(item));
		}));

		Composite confComp = new Composite(container, SWT.NONE);
		confComp.setLayout(new GridLayout(3, false));
		confComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(confComp, SWT.NONE).setText("Configuration file:");
		confFileTxt = new Text(confComp, SWT.BORDER);
		confFileTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// SWT sends a modify event on setText as well, so filling the field from code also
		// notifies the listener.
		confFileTxt.addModifyListener(e -> fireModifyEvent());
		Button confBrowseBtn = new Button(confComp, SWT.PUSH);
		confBrowseBtn.setText("Browse...");
		confBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> browseConfigurationFile()));
		return container;
	}

	private TreeItem newFolder(String name) {
		TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
		item.setText(name);
		return item;
	}

	/**
	 * The item keeps its prefix and its default value as data.
	 */
	private TreeItem newItem(TreeItem parent, String image, String prefix, String defaultValue) {
		TreeItem item = new TreeItem(parent, SWT.NONE);
		item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage(image));
		// Index 0 is the prefix and index 1 the default marker; set, get, isDefault and reset all
		// read this array.
		item.setData(new String[] { prefix, defaultValue });
		reset(item);
		// Expands the folder so its pattern items show without a click.
		parent.setExpanded(true);
		return item;
	}

	private static void set(TreeItem item, String value) {
		// For example, set(inclHtmlItem, "*.html") shows "Included: *.html".
		item.setText(((String[]) item.getData())[0] + value);
	}

	private static String get(TreeItem item) {
		// "Excluded: (None)" gives "(None)": the marker itself is returned, not an empty string.
		return item.getText().substring(((String[]) item.getData())[0].length());
	}

	private static boolean isDefault(TreeItem item) {
		// A value the user enters that equals the marker text also counts as the default.
		return get(item).equals(((String[]) item.getData())[1]);
	}

	private static void reset(TreeItem item) {
		set(item, ((String[]) item.getData())[1]);
	}

	private void edit(TreeItem item) {
		// The classpath item has its own dialog; a null result keeps the old value and fires
		// nothing.
		if (item == inclClasspathItem) {
			String res = selectClasspath();
			if (res != null) {
				set(inclClasspathItem, res);
				fireModifyEvent();
			}
			return;
		}
		TreeItem incl, excl;
		int type;
		// The else branch covers the resources pair, the only pattern items left once the
		// classpath item has returned.
		if (item == inclClassesItem || item == exclClassesItem) {
			incl = inclClassesItem;
			excl = exclClassesItem;
			type = InclusionAndExclusionPatternsDialog.CLASSES;
		} else if (item == inclHtmlItem || item == exclHtmlItem) {
			incl = inclHtmlItem;
			excl = exclHtmlItem;
			type = InclusionAndExclusionPatternsDialog.HTML;
		} else {
			incl = inclResItem;
			excl = exclResItem;
			type = InclusionAndExclusionPatternsDialog.RESOURCES;
		}
		// Both current values are passed, markers included, so the dialog starts from what the
		// tree shows.
		InclusionAndExclusionPatternsDialog dialog = new InclusionAndExclusionPatternsDialog(tree.getShell(),
				project, get(incl), get(excl), type);
		dialog.open();
		// An empty pattern puts back the "(All)" or "(None)" marker.
		if (dialog.getInclusionPattern() != null) {
			if (dialog.getInclusionPattern().length() > 0) {
				set(incl, dialog.getInclusionPattern());
			} else {
				reset(incl);
			}
			if (dialog.getExclusionPattern().length() > 0) {
				set(excl, dialog.getExclusionPattern());
			} else {
				reset(excl);
			}
			fireModifyEvent();
		}
	}

	/**
	 * Lets the user check classpath entries: the velteRa library jars when they are exported,
	 * then the project classpath (only jars for Android, whose export copies jars alone). Returns
	 * the checked paths joined with ';', or null when cancelled or nothing is checked.
	 */
	private String selectClasspath() {
		List<String> paths = new ArrayList<>();
		if (exportVelteraLibraries) {
			for (File f : PluginUtilities.getVelteraLibraryFiles(project, wd2, jeeServlet)) {
				paths.add(f.getAbsolutePath());
			}
		}
		String classpath = PluginUtilities.getProjectClasspath(project);
		if (classpath != null) {
			// The project classpath is split on File.pathSeparator, but the result is joined with
			// ';'. On Unix, "a.jar:classes" for Android offers only a.jar.
			StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
			while (st.hasMoreTokens()) {
				String path = st.nextToken();
				if (!android || path.endsWith(".jar")) {
					paths.add(path);
				}
			}
		}
		ListSelectionDialog dialog = ListSelectionDialog.of(paths).contentProvider(ArrayContentProvider.getInstance())
				.labelProvider(new LabelProvider()).title("Select paths").message("Select paths")
				.preselect(isDefault(inclClasspathItem) ? paths.toArray() : get(inclClasspathItem).split(";"))
				.create(tree.getShell());
		dialog.setHelpAvailable(false);
		dialog.open();
		Object[] res = dialog.getResult();
		// An empty selection returns null as well, so the item keeps its previous value rather
		// than becoming empty.
		if (res == null || res.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : res) {
			// Joins with ';', so "/x/a.jar" and "/y/b.jar" become "/x/a.jar;/y/b.jar".
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * The configuration file is a path relative to the project's resources folder.
	 */
	private void browseConfigurationFile() {
		IFolder resources;
		try {
			resources = PluginUtilities.getResourcesFolder(project);
		} catch (CoreException e) {
			// A failure to find the folder is treated like a missing folder: the method returns
			// without opening a dialog.
			resources = null;
		}
		if (resources == null || !resources.exists()) {
			return;
		}
		File root = resources.getLocation().toFile();
		ResourceSelectionDialog dialog = new ResourceSelectionDialog(tree.getShell(), root, IResource.FILE, false,
				"Select Configuration File", "Select the configuration file");
		dialog.setHelpAvailable(false);
		dialog.open();
		Object[] res = dialog.getResult();
		if (res != null && res.length > 0) {
			// Backslashes become slashes; this keeps the length, so cutting the root's length plus
			// one separator works on Windows too. Root /ws/p/resources and a chosen
			// /ws/p/resources/conf/app.properties give conf/app.properties.
			String path = ((File) res[0]).getAbsolutePath().replace('\\', '/');
			confFileTxt.setText(path.substring(root.getAbsolutePath().length() + 1));
		}
	}

	/** The configuration keys of the items, in the order of {@link #items()}. */
	private static final String[] KEYS = { INCLUDED_CLASSES_ATTR, EXCLUDED_CLASSES_ATTR, INCLUDED_CLASSPATH_ATTR,
			INCLUDED_HTML_ATTR, EXCLUDED_HTML_ATTR, INCLUDED_RES_ATTR, EXCLUDED_RES_ATTR };

	/**
	 * The order must match KEYS, since both sides are paired by index.
	 */
	private List<TreeItem> items() {
		return Arrays.asList(inclClassesItem, exclClassesItem, inclClasspathItem, inclHtmlItem, exclHtmlItem,
				inclResItem, exclResItem);
	}

	public void initializeDefaults() {
		items().forEach(WebContentsPanel::reset);
		// Clearing the text also fires a modify event.
		confFileTxt.setText("");
		resetBtn.setEnabled(false);
	}

	/**
	 * A missing or null key leaves that value as it is.
	 */
	public void initializeFrom(Map<String, String> configuration) {
		List<TreeItem> items = items();
		for (int i = 0; i < KEYS.length; i++) {
			// A key that is missing or maps to null leaves that item's value as it is.
			String s = configuration.get(KEYS[i]);
			if (s != null) {
				set(items.get(i), s);
			}
		}
		String conf = configuration.get(CONF_FILE_ATTR);
		if (conf != null) {
			confFileTxt.setText(conf);
		}
	}

	/**
	 * Defaults are stored as their markers; the configuration file is null when none is set.
	 */
	public void performApply(Map<String, String> configuration) {
		List<TreeItem> items = items();
		for (int i = 0; i < KEYS.length; i++) {
			// Stores the text after the prefix, so a default is saved as "(All)" or "(None)", not
			// as an empty string.
			configuration.put(KEYS[i], get(items.get(i)));
		}
		String conf = confFileTxt.getText().trim();
		// The value is trimmed, and blank input is stored as null.
		configuration.put(CONF_FILE_ATTR, conf.length() > 0 ? conf : null);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void fireModifyEvent() {
		if (listener != null) {
			// The event carries no data; listeners only learn that something changed.
			listener.handleEvent(new Event());
		}
	}

	/**
	 * Drops every entered value back to its default, as WebContentsControl.setProject does.
	 */
	public void setProject(IProject project) {
		this.project = project;
		// Wipes every value, so load a configuration after setting the project, not before.
		initializeDefaults();
	}

	public IProject getProject() {
		return project;
	}

	public void setWD2(boolean wd2) {
		this.wd2 = wd2;
	}

	public void setJeeServlet(boolean jeeServlet) {
		this.jeeServlet = jeeServlet;
	}

	public void setAndroid(boolean android) {
		this.android = android;
	}

	/**
	 * The value is shown as given, without firing the listener; an empty string leaves only the
	 * prefix and is not read back as the default marker.
	 */
	public void setIncludeClasses(String patterns) {
		set(inclClassesItem, patterns);
	}

	public void setExcludeClasses(String patterns) {
		set(exclClassesItem, patterns);
	}

	public void setIncludeHtml(String patterns) {
		set(inclHtmlItem, patterns);
	}

	public void setExcludeHtml(String patterns) {
		set(exclHtmlItem, patterns);
	}

	public void setIncludeResources(String patterns) {
		set(inclResItem, patterns);
	}

	public void setExcludeResources(String patterns) {
		set(exclResItem, patterns);
	}

	public void setIncludeClasspath(String paths) {
		set(inclClasspathItem, paths);
	}

	public void setConfigurationFile(String file) {
		// Because setText fires the modify listener, this notifies the listener too, unlike the
		// pattern setters.
		confFileTxt.setText(file);
	}
}
