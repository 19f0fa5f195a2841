/*
 * Second export page, which shows a WebContentsControl for picking the web contents and fills it
 * from the project's existing launch configuration when there is one. A configuration of the
 * plugin's launch type whose name equals the project name supplies each attribute in the
 * delegate's ATTRIBUTES list. Without one, fixed defaults include all classes, HTML and classpath
 * entries and exclude nothing. getAttributes collects the control's current values into a new map.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.gui.WebContentsControl;
import com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class HtmlToAndroidPage2 extends WizardPage implements IWizardPage {

	private IStructuredSelection selection;
	private WebContentsControl control;

	public HtmlToAndroidPage2(IStructuredSelection selection) {
		super("HtmlToAndroidPage2", "Select Web Contents", null);
		this.selection = selection;
	}
	
	@Override
	public void createControl(Composite parent) {
		// The first selected element must be a project.
		IProject project = (IProject) selection.getFirstElement();
		control = new WebContentsControl(project, WebContentsControl.Type.EXPORT_WIZARD);
		Composite composite = control.createControl(parent);
		
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType configType = launchManager.getLaunchConfigurationType("com.veltera.plugins.HtmlAndroid.VelteraHtmlConfigurationType");
		ILaunchConfiguration launchConfig = null;
		try {
			// The first configuration with a matching name is used. A CoreException while listing
			// leaves launchConfig null, so the defaults apply.
			ILaunchConfiguration[] configs = launchManager.getLaunchConfigurations(configType);
			for (ILaunchConfiguration config : configs) {
				if (config.getName().equals(project.getName())) {
					launchConfig = config;
					break;
				}
			}
		} catch (CoreException exc) {
			// nothing to do
		}

		Map<String, String> data = new HashMap<String, String>();
		if (launchConfig == null) {
			data.put("___project_name", project.getName());
			data.put("___included_classes", "(All)");
			data.put("___included_html", "(All)");
			data.put("___excluded_classes", "(None)");
			data.put("___excluded_html", "(None)");
			data.put("___included_classpath", "(All)");
		} else {
			for (String attribute : VelteraHtmlLaunchConfigurationDelegate.ATTRIBUTES) {
				try {
					// An attribute absent from the configuration is stored as null, and one that
					// fails to read is left out of the map.
					data.put(attribute, launchConfig.getAttribute(attribute, (String) null));
				} catch (CoreException exc) {
				}
			}
		}
		control.initializeFrom(data);
		this.setControl(composite);
	}
	
	public Map<String, String> getAttributes() {
		Map<String, String> result = new HashMap<String, String>();
		// Each call fills a new map, so callers get a snapshot of the settings at that moment.
		control.performApply(result);
		return result;
	}
	
}
