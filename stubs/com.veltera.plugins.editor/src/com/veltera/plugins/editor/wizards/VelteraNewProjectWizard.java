// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Creates a velteRa project: the project with the velteRa natures, its folders, its settings and
 * its system files.
 */
public class VelteraNewProjectWizard extends Wizard implements INewWizard {

	protected WizardNewProjectCreationPage mainPage;
	protected VelteraProjectPage projectPage1;
	protected VelteraProjectPage projectPage2;
	protected IProject newProject;

	public VelteraNewProjectWizard() {
		setWindowTitle("New velteRa Project");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		mainPage = new WizardNewProjectCreationPage("VelteraNewProjectPage");
		mainPage.setTitle("velteRa Project");
		mainPage.setDescription("Create a new velteRa project.");
		projectPage1 = new VelteraProjectPage("VelteraProjectFoldersPage", "Project Folders",
				"Set the folders of the project.", true);
		projectPage2 = new VelteraProjectPage("VelteraProjectPathsPage", "Classpath and velteRa",
				"Set the classpath and the velteRa installation folder.", false);
		addPage(mainPage);
		addPage(projectPage1);
		addPage(projectPage2);
	}

	/** Creates the project in a workspace operation; returns false, after logging, on failure. */
	@Override
	public boolean performFinish() {
		String name = mainPage.getProjectName();
		IPath location = mainPage.useDefaults() ? null : mainPage.getLocationPath();
		Map<String, String> settings = new LinkedHashMap<>(projectPage1.getSettings());
		settings.putAll(projectPage2.getSettings());
		WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				createProject(name, location, settings, monitor);
			}
		};
		try {
			if (getContainer() != null) {
				getContainer().run(false, false, operation);
			} else {
				operation.run(new NullProgressMonitor());
			}
			return true;
		} catch (InvocationTargetException | InterruptedException e) {
			PluginUtilities.log("Cannot create project " + name, e instanceof InvocationTargetException ? e.getCause() : e);
			return false;
		}
	}

	private void createProject(String name, IPath location, Map<String, String> settings, IProgressMonitor monitor)
			throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription description = workspace.newProjectDescription(name);
		description.setLocation(location);
		newProject = workspace.getRoot().getProject(name);
		newProject.create(description, monitor);
		newProject.open(monitor);
		addNatures(newProject);
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			if (!setting.getValue().isEmpty()) {
				if (setting.getKey().endsWith("_folder")) {
					createFolder(newProject.getFolder(setting.getValue()));
				}
				PluginUtilities.setPersistentProperty(newProject, "Default", setting.getKey(), setting.getValue());
			}
		}
		PluginUtilities.saveProjectOptions(newProject);
		addSystemFiles();
	}

	private static void createFolder(IFolder folder) throws CoreException {
		if (!folder.exists()) {
			if (folder.getParent() instanceof IFolder parent) {
				createFolder(parent);
			}
			folder.create(true, true, null);
		}
	}

	/** Writes resources/veltera.properties with a comment line, when the resources folder exists and has none. */
	protected void addSystemFiles() {
		try {
			IFolder resources = PluginUtilities.getResourcesFolder(newProject);
			if (resources != null && resources.exists() && !resources.getFile("veltera.properties").exists()) {
				String text = "# velteRa runtime configuration" + PluginUtilities.getLineDelimiter();
				PluginUtilities.modifyFile(resources.getFile("veltera.properties"),
						new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), true, false);
			}
		} catch (CoreException e) {
			PluginUtilities.log(e);
		}
	}

	/** Sets the two velteRa editor natures on the project. */
	protected void addNatures(IProject project) throws CoreException {
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.veltera.plugins.editor.VelteraEditor.VelteraNature",
				"com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt" });
		project.setDescription(description, null);
	}
}
