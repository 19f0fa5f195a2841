/*
 * Builds the wizard page for optional signing with a keystore: a check box turns on two groups,
 * one for the keystore file and its password, the other for the key alias and its password. Every
 * text edit and every toggle of the box runs validatePage. It first enables or disables the
 * groups' labels and fields to match the box, and then, only when the box is checked, requires
 * each field in turn. setProject fills the fields from the project's persistent properties before
 * the first validation in createControl, and the getters hand the raw text to the rest of the
 * wizard.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.Bundle;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class HtmlToAndroidKeystorePage extends WizardPage implements IWizardPage {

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

    /**
     * Project of the first selected resource. It is null for an empty or non-resource selection,
     * in which case nothing is restored and the box starts unchecked.
     */
    private IProject project;

    public HtmlToAndroidKeystorePage(IStructuredSelection sel) {
        super("HtmlToAndroidKeystorePage", Bundle.getString("keystore_lbl"), null); //$NON-NLS-1$ //$NON-NLS-2$
        
        if (!sel.isEmpty() && sel.getFirstElement() instanceof IResource) {
            project = ((IResource)sel.getFirstElement()).getProject();
        }
    }

    @Override
    public void createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        // A single column stacks the check box and both groups. Each group has its own grid: three
        // columns for the keystore (label, field, browse button) and two for the alias.
        container.setLayout(new GridLayout());
        
        useKeystoreBtn = new Button(container, SWT.CHECK);
        useKeystoreBtn.setText(Bundle.getString("use_keystore_lbl"));
        
        keystoreGrp = new Group(container, SWT.NONE);
        GridLayout layout = new GridLayout();
	    layout.numColumns = 3;
	    keystoreGrp.setLayout(layout);
        keystoreGrp.setText(Bundle.getString("keystore_lbl"));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        keystoreGrp.setLayoutData(gd);
        
        keystoreLbl = new Label(keystoreGrp, SWT.NONE);
        keystoreLbl.setText(Bundle.getString("location_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        keystoreTxt = new Text(keystoreGrp, SWT.BORDER);
        keystoreTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        keystoreBrowseBtn = new Button(keystoreGrp, SWT.PUSH);
        keystoreBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        keystoreBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // SWT.OPEN with a "*.jks" filter picks an existing file. The chosen path replaces the
            // field text, which fires the modify listener and revalidates.
            FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
            dlg.setFilterExtensions(new String[] { "*.jks" }); //$NON-NLS-1$
            String keystore = dlg.open();
            if (keystore != null) {
                keystoreTxt.setText(keystore);
            }
        }));
        
        keystorePwdLbl = new Label(keystoreGrp, SWT.NONE);
        keystorePwdLbl.setText(Bundle.getString("pwd_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        // SWT.PASSWORD masks the typed characters, but getKeystorePassword still returns the plain
        // text.
        keystorePwdTxt = new Text(keystoreGrp, SWT.PASSWORD | SWT.BORDER);
        GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
        gd2.horizontalSpan = 2;
        keystorePwdTxt.setLayoutData(gd2);
        
        aliasGrp = new Group(container, SWT.NONE);

        layout = new GridLayout();
        layout.numColumns = 2;
        aliasGrp.setLayout(layout);

        aliasGrp.setText(Bundle.getString("alias_lbl"));
        GridData gdAliasGrp = new GridData(GridData.FILL_HORIZONTAL);
        aliasGrp.setLayoutData(gdAliasGrp);
        
        aliasLbl = new Label(aliasGrp, SWT.NONE);
        aliasLbl.setText(Bundle.getString("name_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        aliasTxt = new Text(aliasGrp, SWT.BORDER);
        aliasTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        aliasPwdLbl = new Label(aliasGrp, SWT.NONE);
        aliasPwdLbl.setText(Bundle.getString("pwd_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        aliasPwdTxt = new Text(aliasGrp, SWT.PASSWORD | SWT.BORDER);
        aliasPwdTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // Listeners are attached before setProject, so each setText made while restoring
        // revalidates. The later validatePage call settles the state once every field is set.
        ModifyListener modListener = e -> validatePage();
        keystoreTxt.addModifyListener(modListener);
        keystorePwdTxt.addModifyListener(modListener);
        aliasTxt.addModifyListener(modListener);
        aliasPwdTxt.addModifyListener(modListener);
        
        // Toggling the box revalidates, because validatePage is where the fields are enabled or
        // disabled.
        useKeystoreBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> validatePage()));
        
        setProject(project);
        
        validatePage();
        setControl(container);
    }
    
    /**
     * Enablement follows the box on every call, keeping widgets and checks in step. With the box
     * unchecked, no field is examined and the page is complete even with empty fields. With it
     * checked, the first failing rule shows its message and marks the page incomplete. The rules
     * run in this order: location set, location an existing regular file, then keystore password,
     * alias and alias password set. Example: a valid file with an empty alias stops at the alias
     * message.
     */
    private void validatePage() {
        boolean enabled = useKeystoreBtn.getSelection();
        keystoreGrp.setEnabled(enabled);
        keystoreLbl.setEnabled(enabled);
        keystoreTxt.setEnabled(enabled);
        keystorePwdLbl.setEnabled(enabled);
        keystorePwdTxt.setEnabled(enabled);
        aliasGrp.setEnabled(enabled);
        aliasLbl.setEnabled(enabled);
        aliasTxt.setEnabled(enabled);
        aliasPwdLbl.setEnabled(enabled);
        aliasPwdTxt.setEnabled(enabled);
        if (enabled) {
            // Lengths are taken from the untrimmed text, so a single space counts as filled.
            if (keystoreTxt.getText().length() == 0) {
                setErrorMessage(Bundle.getString("set_keystore_loc_msg")); //$NON-NLS-1$
                setPageComplete(false);
                return;
            }
            final File keystoreFile = new File(keystoreTxt.getText());
            // isFile also rejects an existing directory path.
            if (!keystoreFile.exists() || !keystoreFile.isFile()) {
                setErrorMessage(Bundle.getString("invalid_keystore_loc_msg")); //$NON-NLS-1$
                setPageComplete(false);
                return;
            }
            if (keystorePwdTxt.getText().length() == 0) {
                setErrorMessage(Bundle.getString("set_keystore_pwd_msg")); //$NON-NLS-1$
                setPageComplete(false);
                return;
            }
            if (aliasTxt.getText().length() == 0) {
                setErrorMessage(Bundle.getString("set_alias_msg")); //$NON-NLS-1$
                setPageComplete(false);
                return;
            }
            if (aliasPwdTxt.getText().length() == 0) {
                setErrorMessage(Bundle.getString("set_alias_pwd_msg")); //$NON-NLS-1$
                setPageComplete(false);
                return;
            }
        }
        // Reached when the box is unchecked or every check has passed.
        setErrorMessage(null);
        setPageComplete(true);
    }
    
    /**
     * Returns the text as typed, even when the box is unchecked, so a caller needs useKeystore to
     * know whether it applies.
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

    /**
     * Restores keystore settings from the project's persistent properties in the "Default" scope.
     * Fields are loaded only when the stored enabled flag is exactly "true". Otherwise all four
     * are cleared, so earlier values are not shown. A null project changes nothing. The export
     * stores no passwords, so they are filled only from settings that an older export left.
     */
    public void setProject(IProject p) {
        this.project = p;
        if (this.project != null) {
            String useKeystore = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.ks.enabled"); //$NON-NLS-1$
            // Only the exact string "true" checks the box; a missing property leaves it unchecked.
            useKeystoreBtn.setSelection("true".equals(useKeystore)); //$NON-NLS-1$
            if (useKeystoreBtn.getSelection()) {
                String keystoreLoc = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                        "veltera.exportandroid.ks.location"); //$NON-NLS-1$
                // A missing property clears its field instead of keeping text entered earlier.
                if (keystoreLoc != null) {
                    keystoreTxt.setText(keystoreLoc);
                } else {
                    keystoreTxt.setText(""); //$NON-NLS-1$
                }
                String keystorePwd = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                        "veltera.exportandroid.ks.pwd"); //$NON-NLS-1$
                if (keystorePwd != null) {
                    keystorePwdTxt.setText(keystorePwd);
                } else {
                    keystorePwdTxt.setText(""); //$NON-NLS-1$
                }
                String alias = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                        "veltera.exportandroid.ks.alias"); //$NON-NLS-1$
                if (alias != null) {
                    aliasTxt.setText(alias);
                } else {
                    aliasTxt.setText(""); //$NON-NLS-1$
                }
                String aliasPwd = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                        "veltera.exportandroid.ks.alias.pwd"); //$NON-NLS-1$
                if (aliasPwd != null) {
                    aliasPwdTxt.setText(aliasPwd);
                } else {
                    aliasPwdTxt.setText(""); //$NON-NLS-1$
                }
            } else {
                keystoreTxt.setText("");
                keystorePwdTxt.setText("");
                aliasTxt.setText("");
                aliasPwdTxt.setText("");
            }
            
            // A single validation after all fields are set updates enablement and the error
            // message for the restored state.
            validatePage();
        }
    }
}
