/*
 * Collects optional signing keystore settings for a wizard: a checkbox decides whether the
 * keystore and alias fields are enabled and required. Every text edit and every checkbox toggle
 * runs the same validation, which sets the page's error message and completion state. The getters
 * read straight from the widgets, so they work only after createControl has built them.
 */
package com.veltera.html_android.wizards;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class HtmlToAndroidPage3 extends WizardPage implements IWizardPage {

	private Button useKeystoreBtn;
	private Button keystoreBrowseBtn;
	private Text keystoreTxt;
	private Text keystorePwdTxt;
	private Text aliasTxt;
	private Text aliasPwdTxt;
	private Group keystoreGrp;
	private Group aliasGrp;
	private Label keystoreLbl;
	private Label keystorePwdLbl;
	private Label aliasLbl;
	private Label aliasPwdLbl;

	public HtmlToAndroidPage3() {
		// Registers the page name, the title "Keystore" and no image.
		super("HtmlToAndroidPage3","Keystore",null);
	}

	@Override
	public void createControl(Composite parent) {

		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout());

		useKeystoreBtn = new Button(root,SWT.CHECK);
		useKeystoreBtn.setText("Use Keystore");

		keystoreGrp = new Group(root,SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		keystoreGrp.setLayout(gridLayout);
		keystoreGrp.setText("Keystore");
		GridData gridData = new GridData (GridData.FILL_HORIZONTAL);
		keystoreGrp.setLayoutData(gridData);
		keystoreLbl = new Label(keystoreGrp,SWT.NONE);
		keystoreLbl.setText("Location:");
		keystoreTxt = new Text(keystoreGrp,SWT.BORDER);
		keystoreTxt.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));
		keystoreBrowseBtn = new Button(keystoreGrp, SWT.PUSH);
		keystoreBrowseBtn.setText("Browse...");
		// The dialog lists only .jks files. A cancelled dialog returns null and leaves the field
		// unchanged, while a chosen path goes through setText, which fires the modify listener and
		// so revalidates.
		keystoreBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setFilterExtensions(new String [] {"*.jks"});
				String file = fd.open();
				if (file != null) {
					keystoreTxt.setText(file);
				}
			}
		});
		keystorePwdLbl = new Label(keystoreGrp,SWT.NONE);
		keystorePwdLbl.setText("Password:");
		keystorePwdTxt = new Text(keystoreGrp,SWT.PASSWORD | SWT.BORDER);
		// Spanning two columns lets the password field fill the row, since the three-column grid's
		// location row also holds the Browse button.
		GridData gridData2 = new GridData (GridData.FILL_HORIZONTAL);
		gridData2.horizontalSpan = 2;
		keystorePwdTxt.setLayoutData(gridData2);

		aliasGrp = new Group(root,SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		aliasGrp.setLayout(gridLayout2);
		aliasGrp.setText("Alias");
		GridData gridData3 = new GridData (GridData.FILL_HORIZONTAL);
		aliasGrp.setLayoutData(gridData3);
		aliasLbl = new Label(aliasGrp,SWT.NONE);
		aliasLbl.setText("Name:");
		aliasTxt = new Text(aliasGrp,SWT.BORDER);
		aliasTxt.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));
		aliasPwdLbl = new Label(aliasGrp,SWT.NONE);
		aliasPwdLbl.setText("Password:");
		aliasPwdTxt = new Text(aliasGrp,SWT.PASSWORD | SWT.BORDER);
		aliasPwdTxt.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));
		
		// One listener is shared by all four text fields, so any edit re-runs the full validation.
		ModifyListener modLis = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		};
		keystoreTxt.addModifyListener(modLis);
		keystorePwdTxt.addModifyListener(modLis);
		aliasTxt.addModifyListener(modLis);
		aliasPwdTxt.addModifyListener(modLis);
		
		useKeystoreBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validatePage();
			}
		});
		
		// Runs once at creation so the fields start disabled while the checkbox is unchecked.
		validatePage();

		setControl(root);

	}

	/**
	 * Enables or disables every keystore widget to match the checkbox, then checks the fields in a
	 * fixed order when it is checked. The first failure sets its message, marks the page
	 * incomplete and returns. For example, with an existing file as location but an empty keystore
	 * password, the result is "Set Keystore Password" and the alias fields are not looked at.
	 */
	private void validatePage() {
		boolean enable = useKeystoreBtn.getSelection();
		keystoreGrp.setEnabled(enable);
		keystoreLbl.setEnabled(enable);
		keystoreTxt.setEnabled(enable);
		keystorePwdLbl.setEnabled(enable);
		keystorePwdTxt.setEnabled(enable);
		aliasGrp.setEnabled(enable);
		aliasLbl.setEnabled(enable);
		aliasTxt.setEnabled(enable);
		aliasPwdLbl.setEnabled(enable);
		aliasPwdTxt.setEnabled(enable);
		if (enable) {
			if (keystoreTxt.getText().length() == 0) {
				setErrorMessage("Set Keystore Location");
				setPageComplete(false);
				return;
			} else {
				File file = new File(keystoreTxt.getText());
				// Needing both exists and isFile means a directory path is also rejected.
				if (!file.exists() || !file.isFile()) {
					setErrorMessage("Keystore Location has an invalid value");
					setPageComplete(false);
					return;
				}
			}
			if (keystorePwdTxt.getText().length() == 0) {
				setErrorMessage("Set Keystore Password");
				setPageComplete(false);
				return;
			}
			if (aliasTxt.getText().length() == 0) {
				setErrorMessage("Set Alias");
				setPageComplete(false);
				return;
			}
			if (aliasPwdTxt.getText().length() == 0) {
				setErrorMessage("Set Alias Password");
				setPageComplete(false);
				return;
			}
		}
		// Reached when the checkbox is off or every check passes, which clears any earlier error.
		setErrorMessage(null);
		setPageComplete(true);
	}

	/**
	 * Returns the field text even when the checkbox is off, so callers should check useKeystore
	 * first.
	 */
	public String getKeystoreLocation() {
		return keystoreTxt.getText();
	}
	
	public String getKeystorePassword() {
		return keystorePwdTxt.getText();
	}

	public String getAlias() {
		return aliasTxt.getText();
	}

	public String getAliasPassword() {
		return aliasPwdTxt.getText();
	}

	public boolean useKeystore() {
		return useKeystoreBtn.getSelection();
	}
}
