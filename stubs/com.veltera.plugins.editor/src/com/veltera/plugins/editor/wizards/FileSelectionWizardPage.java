// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page to enter a file name, typed or chosen with a file dialog.
 */
public class FileSelectionWizardPage extends WizardPage {

	private final String label;
	private final String dialogTitle;
	private final String[] filterExtensions;
	private final boolean save;
	private String fileName = "";
	private Text fileTxt;

	/**
	 * @param save whether the file dialog is a save dialog rather than an open dialog
	 */
	public FileSelectionWizardPage(String pageName, String title, String label, String dialogTitle,
			String[] filterExtensions, boolean save) {
		super(pageName, title, null);
		this.label = label;
		this.dialogTitle = dialogTitle;
		this.filterExtensions = filterExtensions;
		this.save = save;
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		new Label(composite, SWT.NONE).setText(label);
		fileTxt = new Text(composite, SWT.BORDER);
		fileTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileTxt.setText(fileName);
		fileTxt.addModifyListener(e -> {
			fileName = fileTxt.getText();
			setPageComplete(!getFileName().isEmpty());
		});
		Button browseBtn = new Button(composite, SWT.PUSH);
		browseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		browseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			FileDialog dialog = new FileDialog(getShell(), save ? SWT.SAVE : SWT.OPEN);
			dialog.setText(dialogTitle);
			dialog.setFilterExtensions(filterExtensions);
			dialog.setFileName(getFileName());
			String chosen = dialog.open();
			if (chosen != null) {
				fileTxt.setText(chosen);
			}
		}));
		setControl(composite);
	}

	/** Returns the file name, trimmed. */
	public String getFileName() {
		return fileName.trim();
	}

	/** Sets the file name; null means empty. */
	public void setFileName(String name) {
		fileName = name != null ? name : "";
		if (fileTxt != null) {
			fileTxt.setText(fileName);
		}
		setPageComplete(!getFileName().isEmpty());
	}
}
