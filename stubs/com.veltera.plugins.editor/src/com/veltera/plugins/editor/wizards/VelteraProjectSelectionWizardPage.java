// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Wizard page to choose one of the open velteRa projects.
 */
public class VelteraProjectSelectionWizardPage extends WizardPage {

	private static final String NATURE = "com.veltera.plugins.editor.VelteraEditor.VelteraNature";

	private final String label;
	private final IStructuredSelection selection;
	private final boolean htmlOnly;
	private final List<IProject> projects = new ArrayList<>();
	private Combo projectCmb;
	private Listener listener;

	public VelteraProjectSelectionWizardPage(String pageName, String title, String label,
			IStructuredSelection selection) {
		this(pageName, title, label, selection, false);
	}

	/**
	 * @param htmlOnly list only the projects that have an html folder
	 */
	public VelteraProjectSelectionWizardPage(String pageName, String title, String label,
			IStructuredSelection selection, boolean htmlOnly) {
		super(pageName, title, null);
		this.label = label;
		this.selection = selection;
		this.htmlOnly = htmlOnly;
		setPageComplete(false);
	}

	/**
	 * Builds a two-column grid: the label and the project combo. The project of the selection is
	 * preselected, else the first one; the listener hears of the user's later choices.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText(label);
		projectCmb = new Combo(composite, SWT.READ_ONLY);
		projectCmb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (isVelteraProject(project)) {
				projects.add(project);
				projectCmb.add(project.getName());
			}
		}
		if (!projects.isEmpty()) {
			projectCmb.select(Math.max(0, projects.indexOf(getSelectedProject())));
		}
		projectCmb.addListener(SWT.Selection, this::projectChanged);
		setControl(composite);
		setPageComplete(getParentProject() != null);
	}

	private boolean isVelteraProject(IProject project) {
		try {
			return project.isOpen() && project.hasNature(NATURE) && (!htmlOnly
					|| PluginUtilities.getPersistentProperty(project, "Default", "veltera.html_folder") != null);
		} catch (CoreException e) {
			return false;
		}
	}

	private IProject getSelectedProject() {
		Object element = selection.getFirstElement();
		IResource resource = Adapters.adapt(element, IResource.class);
		return resource != null ? resource.getProject() : null;
	}

	private void projectChanged(Event event) {
		setPageComplete(getParentProject() != null);
		if (listener != null) {
			listener.handleEvent(event);
		}
	}

	/** Returns the chosen project, or null. */
	public IProject getParentProject() {
		int index = projectCmb.getSelectionIndex();
		return index >= 0 ? projects.get(index) : null;
	}

	/** Sets the listener told about every change of the chosen project. */
	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
