/*
 * Gives the launch configuration dialog a single WebContentsTab for every mode; the mode argument
 * is not consulted.
 */
package com.veltera.html_android.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class VelteraHtmlLaunchConfigurationTabGroups extends AbstractLaunchConfigurationTabGroup
{
    public void createTabs(ILaunchConfigurationDialog dialog, String mode)
    {
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[1];
        tabs[0] = new WebContentsTab(); 
        // fTabs is the base class field that holds the group's tabs.
        this.fTabs = tabs;
    }
}
