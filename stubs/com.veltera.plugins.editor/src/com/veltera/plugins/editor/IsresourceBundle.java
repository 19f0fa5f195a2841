// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Labels shared by the velteRa plug-ins, read from isresource.properties.
 */
public class IsresourceBundle {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("isresource", Locale.getDefault(),
			IsresourceBundle.class.getClassLoader());

	/** Returns the label stored under key. */
	public static String getString(String key) {
		return BUNDLE.getString(key);
	}
}
