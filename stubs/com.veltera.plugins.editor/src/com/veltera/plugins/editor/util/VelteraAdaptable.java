// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.util;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Marks the editor objects that other velteRa plug-ins adapt through their adapter factories.
 */
public interface VelteraAdaptable extends IAdaptable {
}
