package com.veltera.html_android.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
  Wizard page for selecting the main program of the project.

  The selection combo is loaded with the names, without extension, of the
  files found in the source folder of the specified project.

 */
public class MainProgramSelectionWizardPage extends WizardPage
	implements IWizardPage {

	private Combo mainProgramCmb;
    private IProject project;
    private String label;
	
	public MainProgramSelectionWizardPage(String title, String label,
			IStructuredSelection selection) {
		super("MainClassSelectionWizardPage", title, null);
        // The project stays null when the selection is empty or its first element is not a
        // resource, which leaves the combo empty.
        if( !selection.isEmpty() && selection.getFirstElement() instanceof IResource ) {
	        IResource resource = (IResource) selection.getFirstElement();
	        project = resource.getProject();
        }
        this.label = label;
	}

	public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        container.setLayout(layout);
        
        Label labelLbl = new Label(container, SWT.NONE);
        labelLbl.setText(label);
        mainProgramCmb = new Combo(container, SWT.BORDER | SWT.READ_ONLY );
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        mainProgramCmb.setLayoutData(gridData);
        
        // Loading waits until here because the combo must exist first; the constructor only
        // records the project.
        setProject(project);
        
        setControl(container);
	}

	/**
	 * Gets the class to run
	 */
	public String getMainProgram() {
		String ret = mainProgramCmb.getText();
		// An empty combo yields "" rather than a class name.
		if( ret.length() > 0 ) {
			return PluginUtilities.getVelteraClassName(ret);
		} else {
			return "";
		}
	}

	/**
	 * Sets the project to load programs from, then loads the
	 * program names to allow user selection.
	 */
	public void setProject( IProject project ) {
		// Must be called after createControl, since it uses the combo.
		this.project = project;
		
        if( this.project != null ) {
        	try {
				IContainer sourceFolder = PluginUtilities.getSourceFolder(this.project);
				mainProgramCmb.removeAll();
				loadMainProgramCmb(sourceFolder);
			} catch (CoreException e) {
				PluginUtilities.log(e);
			}
        }
        
        if( mainProgramCmb.getItemCount() > 0 ) {
	        mainProgramCmb.select(0);
        }
	}

	/**
	 * Adds the files of the container to the combo, descending
	 * recursively into sub-containers.
	 */
	private void loadMainProgramCmb( IContainer container )
		throws CoreException {
        IResource[] members = container.members();
		for( int i=0; i<members.length; i++ ) {
			switch( members[i].getType() ) {
				case IResource.FILE:
			        String elem = members[i].getName();
			        // Only the last extension is removed: "a.b.cbl" gives "a.b", a name without a
			        // dot is kept whole, and ".cbl" gives an empty entry.
			        int idx = elem.lastIndexOf('.');
			        if( idx >=0 ) {
			        	elem = elem.substring(0,idx);
			        }
				    mainProgramCmb.add( elem );
				    // The data key is the shown name, so when two files share a name the later
				    // one's resource replaces the earlier.
				    mainProgramCmb.setData( elem, members[i] );
					break;
				case IResource.FOLDER:
				case IResource.PROJECT:
					loadMainProgramCmb( (IContainer)members[i] );
			}
		}		
	}
}
