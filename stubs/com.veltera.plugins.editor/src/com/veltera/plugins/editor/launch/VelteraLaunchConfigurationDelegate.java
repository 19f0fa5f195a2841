// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;

/**
 * Launch helpers of velteRa programs.
 */
public class VelteraLaunchConfigurationDelegate {

	/**
	 * Prepends the native folder of the project's velteRa installation, when it exists, to the
	 * library search path in env: LD_LIBRARY_PATH, or PATH on Windows.
	 */
	public static void addVelteraNativePathEntries(Map<String, String> env, IProject project) {
		String installation = PluginUtilities.getVelteraInstallationDirectory(project);
		File nativeDir = installation != null ? new File(installation, "native") : null;
		if (nativeDir == null || !nativeDir.isDirectory()) {
			return;
		}
		String variable = Platform.OS_WIN32.equals(Platform.getOS()) ? "PATH" : "LD_LIBRARY_PATH";
		String value = env.get(variable);
		env.put(variable, value == null || value.isEmpty() ? nativeDir.getAbsolutePath()
				: nativeDir.getAbsolutePath() + File.pathSeparator + value);
	}
}
