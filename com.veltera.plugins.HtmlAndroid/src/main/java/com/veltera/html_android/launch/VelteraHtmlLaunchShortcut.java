/*
 * Creates and saves a new launch configuration for the project selected in a view, fills in its
 * filter and class path attributes, and launches it in the requested mode. The class path
 * attribute joins velteRa library jars, filtered by a per-project setting, with the existing
 * entries of the project class path, separated by ";", the form getWebAppEntries splits. The
 * build-before-launch preference is read reflectively; launching from an editor does nothing.
 */
package com.veltera.html_android.launch;

import com.veltera.html_android.VelteraHtmlAndroidPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class VelteraHtmlLaunchShortcut implements ILaunchShortcut
{
    /*=================================================================================
     * METHOD: launch
     *=================================================================================*/
    public void launch(ISelection selection, String mode)
    {
        // The selection must be structured with a project as its first element; any other element
        // fails the cast.
        IProject project = (IProject)((IStructuredSelection)selection).getFirstElement();
        ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType launchConfigurationType = lm.getLaunchConfigurationType(VelteraHtmlLaunchConfigurationDelegate.ID);
        
        ILaunchConfiguration config = null;
        try
        {
            // A null container keeps the configuration local to the workspace; a new configuration
            // named after the project is created on every shortcut launch.
            ILaunchConfigurationWorkingCopy wc = launchConfigurationType.newInstance(null, project.getName());
            
            wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.PROJECT_NAME_ATTR, project.getName());
            wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_CLASSES_ATTR, "(All)");
            
            // Jar files found by PluginUtilities for the project; the setting read next decides
            // which of them reach the class path.
            List<File> eis = PluginUtilities.getVelteraLibraryFiles(project, false, false);
            String eisCp = PluginUtilities.getPersistentProperty(project,
                    "Default",
                    VelteraHtmlAndroidPlugin.PROJECT_EIS_CLASSPATH_KEY);
            Set<String> allowed = new HashSet<String>();
            // "(All)" leaves allowed empty, so every library jar is kept. A null setting allows
            // only veltera.jar and ishttp.jar. Any other value is a ";"-separated list of file
            // names.
            if (!"(All)".equals(eisCp)) {
                if (eisCp != null) {
                    StringTokenizer st = new StringTokenizer(eisCp, ";");
                    while (st.hasMoreTokens()) {
                        allowed.add(st.nextToken());
                    }
                } else {
                    // DEFAULT: veltera.jar, ishttp.jar
                    allowed.add("veltera.jar");
                    allowed.add("ishttp.jar");
                }
            }
            StringBuilder cp = new StringBuilder();
            for (File file : eis) {
                // Example: with the default set, ".../veltera.jar" is kept and ".../other.jar"
                // skipped; with "(All)" the set is empty and both are kept.
                if (!allowed.isEmpty() && !allowed.contains(file.getName())) {
                    continue;
                }
                if (cp.length() > 0) {
                    cp.append(";");
                }
                cp.append(file.getAbsolutePath());
            }
            // Entries of the project class path are appended only if they exist on disk, re-joined
            // with ";" instead of the platform separator.
            String projectClasspath = PluginUtilities.getProjectClasspath(project);
            if (projectClasspath != null) {
                StringTokenizer st = new StringTokenizer(projectClasspath,
                        File.pathSeparator);
                while (st.hasMoreTokens()) {
                    String entry = st.nextToken();
                    if (new File(entry).exists()) {
                        if (cp.length() > 0) {
                            cp.append(";");
                        }
                        cp.append(entry);
                    }
                }
            }
            wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_CLASSPATH_ATTR, cp.toString());
            wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_HTML_ATTR, "(All)");
            wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_CLASSES_ATTR, "(None)");
            wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_HTML_ATTR, "(None)");
            wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.INCLUDED_RES_ATTR, "(All)");
            wc.setAttribute(VelteraHtmlLaunchConfigurationDelegate.EXCLUDED_RES_ATTR, "(None)");
            
            // The saved configuration, not the working copy, is the one launched below.
            config = wc.doSave();
            boolean buildForLaunch = false;
            // The preference lives in an internal debug UI class reached by reflection; any
            // failure leaves buildForLaunch false and the launch goes ahead without a build.
            try {
                Class<?> duiClass = Class.forName("org.eclipse.debug.internal.ui.DebugUIPlugin");
                Method m = duiClass.getMethod("getDefault");
                AbstractUIPlugin debugUIPlugin = (AbstractUIPlugin)m.invoke(null);
                IPreferenceStore store = debugUIPlugin.getPreferenceStore();
                buildForLaunch = store.getBoolean(IDebugUIConstants.PREF_BUILD_BEFORE_LAUNCH);
            } catch (Exception ex) {
            }
            // The last argument registers the launch with the launch manager, where the delegate's
            // terminateLaunch can later remove it.
            config.launch(mode, null, buildForLaunch, true);
        }
        catch (CoreException e)
        {
            // A CoreException abandons the launch; it is logged.
            PluginUtilities.log(e);
            return;
        }
    }

    /*=================================================================================
     * METHOD: launch
     *=================================================================================*/
    public void launch(IEditorPart editor, String mode)
    {
        // Launching from an editor is not supported and has no effect.
        return;
    }
}
