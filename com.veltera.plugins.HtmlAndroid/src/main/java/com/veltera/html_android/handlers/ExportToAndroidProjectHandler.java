/*
 * Opens the HTML-to-Android export wizard from a command. It takes the active workbench window and
 * the current selection from the event, hands them to the wizard, and shows the wizard in a dialog
 * of fixed size.
 */
package com.veltera.html_android.handlers;

import com.veltera.html_android.wizards.HtmlToAndroidExportWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExportToAndroidProjectHandler extends AbstractHandler {
	/**
	 * The constructor.
	 */
	public ExportToAndroidProjectHandler() {
	}

	/**
	 * Converts the specified "Html" project to an "Android" one.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		HtmlToAndroidExportWizard wizard = new HtmlToAndroidExportWizard();
		// A selection that is not structured, such as a text selection, is passed to init as null.
		wizard.init(window.getWorkbench(), selection instanceof IStructuredSelection ? (IStructuredSelection) selection : null);
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.setHelpAvailable(false);
		dialog.setPageSize(770, 450);
		// WizardDialog blocks here until the user finishes or cancels the wizard.
		dialog.open();
		return null;
	}

}
