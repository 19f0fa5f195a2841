/*
 * Edits the list of Android permissions that the exported app will request. createControl pairs a
 * read-only combo of available permissions with a multi-select list seeded with defaults.
 * setProject then replaces that list with the one saved on the project, if there is one. Add
 * inserts the combo's choice in order and refuses duplicates, and Remove drops every selected
 * entry. getUsesPermissions hands the final list to the wizard.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.Bundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;

public class HtmlToAndroidUsesPermissionsPage extends WizardPage implements IWizardPage {
	
	private Combo usesPermCmb;
	private List usesPermList;
	private Button addBtn;
	private Button removeBtn;
	
	private IProject project;

	/**
	 * The project is taken from the first selected element if it is a resource; otherwise it stays
	 * null and the defaults remain shown.
	 */
	public HtmlToAndroidUsesPermissionsPage(IStructuredSelection selection) {
		super("HtmlToAndroidUsesPermissionsPage", Bundle.getString("uses_perm_lbl"), null);
		if (!selection.isEmpty() && 
				selection.getFirstElement() instanceof IResource) {
			project = ((IResource)selection.getFirstElement()).getProject();
		}
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		
		Group group = new Group(container, SWT.NONE);
		group.setText(Bundle.getString("uses_perm_lbl"));
		layout = new GridLayout();
		layout.numColumns = 2;
		group.setLayout(layout);
		final GridData gdGrp = new GridData(GridData.FILL_BOTH);
		group.setLayoutData(gdGrp);
		
		usesPermCmb = new Combo(group, SWT.BORDER | SWT.READ_ONLY);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		usesPermCmb.setLayoutData(gd);
		addBtn = new Button(group, SWT.PUSH);
		addBtn.setText(Bundle.getString("add_lbl"));
		addBtn.setEnabled(false);
		usesPermList = new List(group, SWT.MULTI | SWT.BORDER);
		GridData gdList = new GridData(GridData.FILL_BOTH);
		usesPermList.setLayoutData(gdList);
		removeBtn = new Button(group, SWT.PUSH);
		removeBtn.setText(Bundle.getString("remove_lbl"));
		GridData gdBtn = new GridData();
		gdBtn.verticalAlignment = SWT.TOP;
		removeBtn.setLayoutData(gdBtn);
		removeBtn.setEnabled(false);
		
		// Seeds the defaults first; setProject below may overwrite them, so it must run after the
		// list exists.
		usesPermCmb.setItems(HtmlToAndroidExportWizard.ANDROID_USES_PERMISSIONS);
		usesPermList.setItems(HtmlToAndroidExportWizard.DEFAULT_USES_PERMISSIONS);
		
		setProject(project);
		
		SelectionListener usesPermCmbListener = SelectionListener.widgetSelectedAdapter(e -> {
			// Add stays disabled until a permission is picked in the combo.
			addBtn.setEnabled(usesPermCmb.getSelectionIndex() >= 0);
		});
		usesPermCmb.addSelectionListener(usesPermCmbListener);
		SelectionListener usesPermListListener = SelectionListener.widgetSelectedAdapter(e -> {
			removeBtn.setEnabled(usesPermList.getSelectionCount() > 0);
		});
		usesPermList.addSelectionListener(usesPermListListener);
		SelectionListener addBtnListener = SelectionListener.widgetSelectedAdapter(e -> {
			if (usesPermCmb.getSelectionIndex() >= 0) {
				String s = usesPermCmb.getText();
				// insert in sorted position, at the end if no greater item exists
				int index = usesPermList.getItemCount();
				for (int i = 0; i < usesPermList.getItemCount(); i++) {
					int res = usesPermList.getItem(i).compareTo(s);
					// An equal item met before any greater one is logged as already added, and the
					// list is left unchanged.
					if (res == 0) {
						PluginUtilities.logError("'"+s+"' "+Bundle.getString("already_added_msg"));
						return;
					} else if (res > 0) {
						index = i;
						break;
					}
				}
				usesPermList.add(s, index);
				// Clearing the combo and disabling Add forces a fresh choice for the next insert.
				usesPermCmb.clearSelection();
				addBtn.setEnabled(false);
			}
		});
		addBtn.addSelectionListener(addBtnListener);
		SelectionListener removeBtnListener = SelectionListener.widgetSelectedAdapter(e -> {
			if (usesPermList.getSelectionCount() > 0) {
				// Removes every selected entry at once; nothing is left selected, so Remove is
				// disabled.
				usesPermList.remove(usesPermList.getSelectionIndices());
				removeBtn.setEnabled(false);
			}
		});
		removeBtn.addSelectionListener(removeBtnListener);
		
		setControl(container);
	}
	
	public String[] getUsesPermissions() {
		// Returns the entries in their on-screen order.
		return usesPermList.getItems();
	}
	
	/**
	 * A stored value is split on semicolons, so "A;B" gives [A, B]. A blank stored value empties
	 * the list, and no stored value restores the defaults. A null project leaves the list as it
	 * is. createControl must have run first.
	 */
	public void setProject(IProject project) {
		this.project = project;
		if (project != null) {
			String perms = PluginUtilities.getPersistentProperty(project, "Default", "veltera.exportandroid.uses_permissions");
			if (perms != null) {
				perms = perms.trim();
				if (perms.length() > 0) {
					usesPermList.setItems(perms.split("\\;"));
				} else {
					usesPermList.setItems(new String[]{});
				}
			} else {
				usesPermList.setItems(HtmlToAndroidExportWizard.DEFAULT_USES_PERMISSIONS);
			}
		}
	}
}
