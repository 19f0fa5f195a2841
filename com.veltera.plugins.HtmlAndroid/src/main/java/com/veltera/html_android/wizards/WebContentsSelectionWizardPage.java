/*
 * Wizard page that lets the user pick which classes, HTML files and resources go into a WAR or
 * Android export, using an embedded WebContentsPanel. The constructor takes the project from the
 * first selected resource. createControl builds the panel, pushes any flags set earlier, adds an
 * export-sources checkbox for WAR exports, and then calls setProject. setProject fills the panel
 * from a launch configuration named after the project, or from defaults, and then overlays
 * settings stored as project persistent properties under either exportwar or exportandroid keys.
 * getAttributes reads the panel's current settings back into a new map.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Wizard page for selecting the web contents to export.
 */
public class WebContentsSelectionWizardPage extends WizardPage implements
		IWizardPage {

	private WebContentsPanel webContentsPanel;
	private Button exportSourcesBtn;
	private IProject project;
	private boolean exportWar;
	/**
	 * When true, setProject seeds the panel from a launch configuration whose name equals the
	 * project name.
	 */
	private boolean initializeFromConfiguration;
	private boolean exportVelteraLibraries;
	/**
	 * These three flags are kept here so setters called before createControl still reach the panel
	 * once it is built.
	 */
	private boolean wd2;
	private boolean jeeServlet;
	private boolean android;

	public WebContentsSelectionWizardPage(String pageName, String title,
			boolean exportWar, boolean initializeFromConfiguration, boolean exportVelteraLibraries,
			IStructuredSelection selection) {
		super(pageName, title, null);
		this.exportWar = exportWar;
		this.exportVelteraLibraries = exportVelteraLibraries;
		this.initializeFromConfiguration = initializeFromConfiguration;
		// project stays null when the selection is empty or its first element is not an IResource,
		// so setProject then only applies defaults.
		if (!selection.isEmpty()) {
			Object first = selection.getFirstElement();
			if (first instanceof IResource) {
				IResource resource = (IResource) first;
				project = resource.getProject();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		webContentsPanel = new WebContentsPanel(exportVelteraLibraries);
		// Only true values are forwarded; flags set before the panel existed are applied here.
		if (wd2) {
			webContentsPanel.setWD2(wd2);
		}
		if (jeeServlet) {
			webContentsPanel.setJeeServlet(jeeServlet);
		}
		if (android) {
			webContentsPanel.setAndroid(android);
		}
		Control control = webContentsPanel.createControl(composite);
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The checkbox exists only for WAR exports, so getExportSources returns false otherwise.
		if (exportWar) {
			exportSourcesBtn = new Button(composite, SWT.CHECK);
			exportSourcesBtn.setText("Export Sources");
		}
		// This must come after the panel and checkbox are created, because setProject dereferences
		// both.
		setProject(project);

		setControl(composite);
	}

	/**
	 * Requires createControl to have run, since webContentsPanel is only assigned there.
	 */
	public Map<String, String> getAttributes() {
		Map<String, String> m = new HashMap<String, String>();
		webContentsPanel.performApply(m);
		return m;
	}

	public boolean getExportSources() {
		return exportSourcesBtn != null ? exportSourcesBtn.getSelection() : false;
	}

	/**
	 * The flag is stored and also forwarded when the panel already exists, so this works before or
	 * after createControl.
	 */
	public void setJeeServlet(boolean jeeServlet) {
		this.jeeServlet = jeeServlet;
		if (webContentsPanel != null) {
			webContentsPanel.setJeeServlet(jeeServlet);
		}
	}

	public void setAndroid(boolean android) {
		this.android = android;
		if (webContentsPanel != null) {
			webContentsPanel.setAndroid(android);
		}
	}

	public void setWD2(boolean wd2) {
		this.wd2 = wd2;
		if (webContentsPanel != null) {
			webContentsPanel.setWD2(wd2);
		}
	}

	/**
	 * Precondition: createControl has run, because the panel is used on the first line.
	 */
	public void setProject(IProject project) {
		webContentsPanel.setProject(project);

		ILaunchConfiguration config;
		// The launch configuration is looked up only when initialization from a configuration is
		// enabled and a project is known.
		if (initializeFromConfiguration && project != null
				&& (config = getLaunchConfiguration(project)) != null) {
			Map<String, String> attributes = new HashMap<String, String>();
			for (String a : VelteraHtmlLaunchConfigurationDelegate.ATTRIBUTES) {
				try {
					// A missing attribute is stored as null. An attribute whose read throws
					// CoreException is left out of the map.
					attributes.put(a, config.getAttribute(a, (String) null));
				} catch (CoreException e) {
				}
			}
			webContentsPanel.initializeFrom(attributes);
		} else {
			webContentsPanel.initializeDefaults();
		}

		// Stored project properties are applied after the configuration or defaults, so they
		// override those values.
		if (project != null) {
			String includedClassesProp, excludedClassesProp;
			String includedHtmlProp, excludedHtmlProp;
			String includedResProp, excludedResProp;
			String confProp, classpathProp;
			// The branch picks the key family. For example, a WAR export reads
			// veltera.exportwar.included_classes, and an Android export reads
			// veltera.exportandroid.included_classes.
			if (exportWar) {
				includedClassesProp = "veltera.exportwar.included_classes"; //$NON-NLS-1$
				excludedClassesProp = "veltera.exportwar.excluded_classes"; //$NON-NLS-1$
				includedHtmlProp = "veltera.exportwar.included_html"; //$NON-NLS-1$
				excludedHtmlProp = "veltera.exportwar.excluded_html"; //$NON-NLS-1$
				includedResProp = "veltera.exportwar.included_res"; //$NON-NLS-1$
				excludedResProp = "veltera.exportwar.excluded_res"; //$NON-NLS-1$
				confProp = "veltera.exportwar.conf_file"; //$NON-NLS-1$
				classpathProp = "veltera.exportwar.included_classpath"; //$NON-NLS-1$
			} else {
				includedClassesProp = "veltera.exportandroid.included_classes"; //$NON-NLS-1$
				excludedClassesProp = "veltera.exportandroid.excluded_classes"; //$NON-NLS-1$
				includedHtmlProp = "veltera.exportandroid.included_html"; //$NON-NLS-1$
				excludedHtmlProp = "veltera.exportandroid.excluded_html"; //$NON-NLS-1$
				includedResProp = "veltera.exportandroid.included_res"; //$NON-NLS-1$
				excludedResProp = "veltera.exportandroid.excluded_res"; //$NON-NLS-1$
				confProp = "veltera.exportandroid.conf_file"; //$NON-NLS-1$
				classpathProp = "veltera.exportandroid.included_classpath"; //$NON-NLS-1$
			}

			String includeClasses = PluginUtilities.getPersistentProperty(
					project, "Default", includedClassesProp); //$NON-NLS-1$
			String excludeClasses = PluginUtilities.getPersistentProperty(
					project, "Default", excludedClassesProp); //$NON-NLS-1$
			// Both values must be stored. If the exclusion is "(None)", the inclusion pattern is
			// applied. Otherwise, if the inclusion is "(All)", the exclusion is applied. Any other
			// pair leaves the panel unchanged.
			if (includeClasses != null && excludeClasses != null) {
				if (excludeClasses.equals("(None)")) { //$NON-NLS-1$
					webContentsPanel.setIncludeClasses(includeClasses);
				} else if (includeClasses.equals("(All)")) { //$NON-NLS-1$
					webContentsPanel.setExcludeClasses(excludeClasses);
				}
			}
			String includeHtml = PluginUtilities.getPersistentProperty(
					project, "Default", includedHtmlProp); //$NON-NLS-1$
			String excludeHtml = PluginUtilities.getPersistentProperty(
					project, "Default", excludedHtmlProp); //$NON-NLS-1$
			if (includeHtml != null && excludeHtml != null) {
				// The same "(None)"/"(All)" rule is used for HTML files.
				if (excludeHtml.equals("(None)")) { //$NON-NLS-1$
					webContentsPanel.setIncludeHtml(includeHtml);
				} else if (includeHtml.equals("(All)")) { //$NON-NLS-1$
					webContentsPanel.setExcludeHtml(excludeHtml);
				}
			}
			String includeResources = PluginUtilities.getPersistentProperty(
					project, "Default", includedResProp); //$NON-NLS-1$
			String excludeResources = PluginUtilities.getPersistentProperty(
					project, "Default", excludedResProp); //$NON-NLS-1$
			if (includeResources != null && excludeResources != null) {
				// The same rule is used for resources.
				if (excludeResources.equals("(None)")) { //$NON-NLS-1$
					webContentsPanel.setIncludeResources(includeResources);
				} else if (includeResources.equals("(All)")) { //$NON-NLS-1$
					webContentsPanel.setExcludeResources(excludeResources);
				}
			}
			String confFile = PluginUtilities.getPersistentProperty(project,
					"Default", confProp);
			if (confFile != null) {
				webContentsPanel.setConfigurationFile(confFile);
			}
			String includeClasspath = PluginUtilities.getPersistentProperty(
					project, "Default", classpathProp); //$NON-NLS-1$
			if (includeClasspath != null) {
				webContentsPanel.setIncludeClasspath(includeClasspath);
			}
			if (exportWar) {
				String exportSources = PluginUtilities.getPersistentProperty(
						project, "Default", "veltera.exportwar.export_sources"); //$NON-NLS-1$
				// The box is checked only when the stored text is exactly "true". A missing
				// property unchecks it.
				exportSourcesBtn.setSelection("true".equals(exportSources)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns the first configuration of the plugin's HTML launch type whose name equals the
	 * project name. Returns null when none matches or when listing the configurations throws
	 * CoreException.
	 */
	private ILaunchConfiguration getLaunchConfiguration(IProject project) {
		ILaunchManager launchManager = DebugPlugin.getDefault()
				.getLaunchManager();
		ILaunchConfigurationType launchConfigType = launchManager
				.getLaunchConfigurationType("com.veltera.plugins.HtmlAndroid.VelteraHtmlConfigurationType");
		try {
			ILaunchConfiguration[] configs = launchManager
					.getLaunchConfigurations(launchConfigType);
			for (ILaunchConfiguration config : configs) {
				if (config.getName().equals(project.getName())) {
					return config;
				}
			}
		} catch (CoreException e) {
		}
		return null;
	}
}
