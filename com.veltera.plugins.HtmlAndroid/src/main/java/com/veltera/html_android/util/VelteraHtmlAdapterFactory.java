package com.veltera.html_android.util;

import com.veltera.html_android.launch.VelteraHtmlLaunchShortcut;
import com.veltera.plugins.editor.util.VelteraAdaptable;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.ILaunchShortcut;

/**
 * Supplies a new launch shortcut only when an VelteraAdaptable is asked for ILaunchShortcut; every
 * other request gets null.
 */
public class VelteraHtmlAdapterFactory implements IAdapterFactory {

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == ILaunchShortcut.class && 
				adaptableObject instanceof VelteraAdaptable) {
			return new VelteraHtmlLaunchShortcut();
		}
		return null;
	}

	public Class[] getAdapterList() {
		return new Class[] { ILaunchShortcut.class };
	}
}
