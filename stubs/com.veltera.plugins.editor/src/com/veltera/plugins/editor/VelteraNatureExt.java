// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * Nature of velteRa projects; configuring and deconfiguring change nothing.
 */
public class VelteraNatureExt implements IProjectNature {

	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
