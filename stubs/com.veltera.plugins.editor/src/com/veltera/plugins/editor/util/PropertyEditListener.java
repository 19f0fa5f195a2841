// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.util;

import java.util.function.Consumer;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

/**
 * Mouse listeners that start the in-place editing of a property cell.
 */
public class PropertyEditListener {

	/** Returns a listener that passes every mouse-down event to edit. */
	public static MouseListener mouseEdit(Consumer<MouseEvent> edit) {
		return MouseListener.mouseDownAdapter(edit);
	}
}
