/*
 * Provides the "Web Contents" launch configuration tab, where the user picks an open workspace
 * project that has the Veltera nature, edits that project's web content settings in an embedded
 * WebContentsPanel, and types system properties. createControl must run first, since it builds the
 * widgets and fills the combo. The projects list holds the projects in the same order as the combo
 * items, so a combo index finds its project. The projectSettings cache keeps each project's
 * settings, so switching projects in the combo and back keeps unsaved edits. initializeFrom loads
 * the "projectname" attribute, the delegate's ATTRIBUTES and "___system_props", and performApply
 * writes them back.
 */
package com.veltera.html_android.launch;

import com.veltera.html_android.wizards.WebContentsPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WebContentsTab extends AbstractLaunchConfigurationTab {
	
	private Combo projectCmb = null;
	/**
	 * Same order as the combo items, because both are filled together in createControl; index i in
	 * the combo is projects.get(i).
	 */
	private List<IProject> projects = new ArrayList<IProject>();
	private Text systemPropTxt;
	/**
	 * Per-project settings cache, filled when the combo selection changes and when a configuration
	 * is loaded.
	 */
	private Map<IProject, Map<String, String>> projectSettings = 
			new HashMap<IProject, Map<String, String>>();
	private WebContentsPanel control;
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns: the label and combo share the first row, and the panel and the system
		// properties group each span both columns.
		layout.numColumns = 2;
		container.setLayout(layout);
	
		Label lab = new Label(container, SWT.NONE);
		lab.setText("Project: ");
		
		projectCmb = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		GridData gdata = new GridData();
		gdata.widthHint = 250;
		projectCmb.setLayoutData(gdata);
		
		Composite compositeHolder = new Composite(container, SWT.NONE);
		FillLayout fillLayout = new FillLayout();
		compositeHolder.setLayout(fillLayout);
		GridData panelGd = new GridData(GridData.FILL_BOTH);
		panelGd.horizontalSpan = 2;
		compositeHolder.setLayoutData(panelGd);
		control = new WebContentsPanel(false);
		// Any edit in the panel refreshes the dialog's buttons and messages, so the tab can be
		// applied.
		control.setListener(event -> updateLaunchConfigurationDialog());
		control.createControl(compositeHolder);

		Group sPropGrp = new Group(container, SWT.NONE);
		sPropGrp.setText("System properties");
		sPropGrp.setLayout(new GridLayout());
		systemPropTxt = new Text(sPropGrp, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		sPropGrp.setLayoutData(gridData);
		systemPropTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		systemPropTxt.addModifyListener((event) -> updateLaunchConfigurationDialog());

		// Remember the settings of the previously selected project before switching
		projectCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			// The panel still shows the previously selected project here, so its values must be
			// saved before setProject switches the panel.
			Map<String, String> settings = new HashMap<String, String>();
			control.performApply(settings);
			projectSettings.put(control.getProject(), settings);
			// The combo is read-only, so the selection index always points to an item added
			// alongside a projects entry.
			IProject selectedProject = projects.get(projectCmb.getSelectionIndex());
			control.setProject(selectedProject);
			Map<String, String> newProjectSettings = projectSettings.get(selectedProject);
			// A project seen before gets its cached values back; a project seen for the first time
			// starts from the panel defaults.
			if (newProjectSettings != null) {
				control.initializeFrom(newProjectSettings);
			} else {
				control.initializeDefaults();
			}
			updateLaunchConfigurationDialog();
		}));
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();
		for (IProject project : projects) {
			try {
				// isOpen is checked first because getNature throws CoreException on a closed
				// project; a project whose check fails is left out of the list.
				if (project.isOpen() && 
						project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
					projectCmb.add(project.getName());
					this.projects.add(project);
				}
			} catch (CoreException e) {
			}
		}		
		setControl(container);
	}
	
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// The project and its settings are chosen later in initializeFrom, which falls back to the
		// first listed project.
		config.setContainer(null);		
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		try {			
			String projectName = configuration.getAttribute("projectname", (String)null);
			int idx = 0;
			// idx is assigned inside the condition; a missing name, or a name no longer in the
			// combo (for example a closed or renamed project), goes to the fallback branch.
			if (projectName != null && ((idx = projectCmb.indexOf(projectName)) >= 0)) {
				projectCmb.select(idx);
				Map<String, String> settings = new HashMap<String, String>();
				for (String attrName : VelteraHtmlLaunchConfigurationDelegate.ATTRIBUTES) {
					// Attributes that are absent from the configuration are stored as null values.
					String attrValue = configuration.getAttribute(attrName, (String)null);
					settings.put(attrName, attrValue);
				}
				IProject project = projects.get(idx);
				control.setProject(project);
				control.initializeFrom(settings);
				// Seeds the cache so that switching away and back restores the loaded values
				// rather than defaults.
				projectSettings.put(project, settings);
				String sysProps = configuration.getAttribute("___system_props", "");
				systemPropTxt.setText(sysProps);
			} else if (projectCmb.getItemCount() > 0) {
				IProject project =  projects.get(0);
				projectCmb.select(0);
				control.setProject(project);
				control.initializeDefaults();
				systemPropTxt.setText("");
			}
		} catch (CoreException e) {
		}
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		int selectedIndex = projectCmb.getSelectionIndex();
		// With an empty combo nothing is selected and nothing is written, so an existing
		// configuration keeps its attributes.
		if (selectedIndex >= 0) {
			configuration.setAttribute("projectname", projectCmb.getItem(selectedIndex));
			Map<String, String> settings = new HashMap<String, String>();
			control.performApply(settings);
			// Only the keys in ATTRIBUTES are copied; any other key the panel puts in the map is
			// not saved.
			for (String key : VelteraHtmlLaunchConfigurationDelegate.ATTRIBUTES) {
				configuration.setAttribute(key, settings.get(key));
			}
			configuration.setAttribute("___system_props", systemPropTxt.getText());
		}
	}

	@Override
	public String getName() {
		return "Web Contents";
	}
}
