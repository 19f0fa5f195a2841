package com.veltera.html_android.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.PropertyEditListener;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class IndexHtmlWizardPage extends WizardPage implements IWizardPage {

    private Combo mainProgramCmb;
    private IProject project;
    private Table paramsTable;
    private TableEditor paramsTableEditor;
    private Button addParamBtn;
    private Button removeParamBtn;
    private Button removeAllParamsBtn;
    private Button inputParamsBtn;

    public IndexHtmlWizardPage(String name, IStructuredSelection selection) {
        super("IndexHtmlWizardPage", name, null);
        if (!selection.isEmpty() && selection.getFirstElement() instanceof IResource) {
            project = ((IResource)selection.getFirstElement()).getProject();
        }
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        Label label = new Label(composite, SWT.NONE);
        label.setText("Since no 'Html' folder has been set for this project, "
        		+ "a default 'index.html' file will be generated.");
        GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.heightHint = 30;
		label.setLayoutData(gd);
        
        label = new Label(composite, SWT.NONE);
        label.setText("WebDirect Main Program:");
        mainProgramCmb = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        mainProgramCmb.setLayoutData(gd);

        Group paramsGrp = new Group(composite, SWT.NONE);
        paramsGrp.setText("Parameter list");
        layout = new GridLayout();
        layout.numColumns = 2;
        paramsGrp.setLayout(layout);
		gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        paramsGrp.setLayoutData(gd);

		inputParamsBtn = new Button(paramsGrp, SWT.CHECK);
		inputParamsBtn.setText("Generate <form> tag to edit parameters");
        gd = new GridData();
		gd.horizontalSpan = 2;
        inputParamsBtn.setLayoutData(gd);
        paramsTable = new Table(paramsGrp, SWT.BORDER | SWT.MULTI 
                | SWT.FULL_SELECTION);
        paramsTable.setLinesVisible(true);
        paramsTable.setHeaderVisible(true);
        paramsTableEditor = new TableEditor(paramsTable);
        paramsTableEditor.grabHorizontal = true;

        TableColumn nameColumn = new TableColumn(paramsTable, SWT.NONE);
        nameColumn.setWidth(200);
        nameColumn.setText("Name");

        TableColumn valueColumn = new TableColumn(paramsTable, SWT.NONE);
        valueColumn.setWidth(300);
        valueColumn.setText("Value");

        gd = new GridData(GridData.FILL_BOTH);
        paramsTable.setLayoutData(gd);

        Composite btnsComposite = new Composite(paramsGrp, SWT.NONE);
        btnsComposite.setLayout(new GridLayout());
        btnsComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.TOP;

        addParamBtn = new Button(btnsComposite, SWT.PUSH);
        addParamBtn.setText("Add parameter");
        addParamBtn.setLayoutData(gd);

        removeParamBtn = new Button(btnsComposite, SWT.PUSH);
        removeParamBtn.setText("Remove parameter");
        removeParamBtn.setLayoutData(gd);

        removeAllParamsBtn = new Button(btnsComposite, SWT.PUSH);
        removeAllParamsBtn.setText("Remove all parameters");
        removeAllParamsBtn.setLayoutData(gd);

        paramsTable.addMouseListener(PropertyEditListener.mouseEdit(e -> handleParamsTableEdit(e)));
    
        addParamBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String newParam = null;
                boolean found = true;
                int max = 1;
                while (found) {
                    newParam = "PARAM" + max;
                    found = false;
                    for (int i = 0; i < paramsTable.getItemCount() && !found; i++) {
                        TableItem ti = paramsTable.getItem(i);
                        found |= ti.getText(0).equalsIgnoreCase(newParam);
                    }
                    max++;
                }
                TableItem ti = new TableItem(paramsTable, SWT.NONE);
                ti.setText(new String[] {newParam, ""});
            }
        });

        removeParamBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TableItem[] sels = paramsTable.getSelection();
                for (TableItem ti : sels) {
                    ti.dispose();
                }
            }
        });

        removeAllParamsBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                paramsTable.removeAll();
            }
        });

        setProject(project);
        setControl(composite);
    }

//Used to handle table editing
    private int[] getItemForLocation(int x, int y) {
        TableItem[] items = paramsTable.getItems();
        int colCount = paramsTable.getColumnCount();
        for (int i = 0; i < items.length; i++) {
            for (int c = 0; c < colCount; c++) {
                if (items[i].getBounds(c).contains(x, y)) {
                    return new int[] {i, c};
                }
            }
        }
        return null;
    }

    private void handleParamsTableEdit(MouseEvent me) {
        final int pos[] = getItemForLocation(me.x, me.y);
        if (pos == null) {
            return;
        }
        final TableItem ti = paramsTable.getItem(pos[0]);
        final Text edit = new Text(paramsTable, SWT.NONE);
        paramsTableEditor.setEditor(edit, ti, pos[1]);
        edit.setText(ti.getText(pos[1]));
        edit.selectAll();
        @SuppressWarnings("unused")
        TableItemListener til = new TableItemListener(edit, ti, pos[1]);
        edit.setFocus();
    }

    class TableItemListener implements Listener {
        Text control;
        TableItem item;
        int colIdx;

        TableItemListener(Text control, TableItem item, int colIdx) {
            this.control = control;
            this.item = item;
            this.colIdx = colIdx;
            control.addListener(SWT.FocusOut, this);
            control.addListener(SWT.Traverse, this);
        }

        @Override
        public void handleEvent(Event e) {
            switch (e.type) {
                case SWT.FocusOut:
                    handleValueChanged();
                    control.dispose();
                    break;
                case SWT.Traverse:
                    switch (e.detail) {
                        case SWT.TRAVERSE_RETURN:
                            handleValueChanged();
                            // fall through
                        case SWT.TRAVERSE_ESCAPE:
                            control.dispose();
                            e.doit = false;
                    }
                    break;
            }
        }

        void handleValueChanged() {
            String value = control.getText();
            String errorMessage = null;
            if (colIdx == 0) {
                boolean found = false;
                for (int i = 0; i < paramsTable.getItemCount() && !found; i++) {
                    TableItem ti = paramsTable.getItem(i);
                    found |= (ti != item)
                        && value.equalsIgnoreCase(ti.getText(0));
                }
                if (found) {
                    errorMessage = "Duplicated name";
                }
            }
            if (errorMessage != null) {
                PluginUtilities.logError(errorMessage);
                return;
            }

            item.setText(colIdx, value);
        }
    }

    public void setProject(IProject project) {
        this.project = project;
        String propValue;
        if (this.project != null) {
            try {
                mainProgramCmb.removeAll();
                loadMainProgramCmb(PluginUtilities.getSourceFolder(this.project));
            } catch (CoreException e) {
                PluginUtilities.log(e);
            }
            propValue = PluginUtilities.getPersistentProperty(project,
                    "Default", 
                    "veltera.exportwar.wd2_main_program");
            if (propValue != null) {
                for (int i = 0; i < mainProgramCmb.getItemCount(); i++) {
                    if (mainProgramCmb.getItem(i).equals(propValue)) {
                        mainProgramCmb.select(i);
                        break;
                    }
                }
            }
            // Generate form fields
            propValue = PluginUtilities.getPersistentProperty(project,
                    "Default", 
                    "veltera.exportwar.generate_form");
            inputParamsBtn.setSelection("true".equals(propValue));
            // Saved parameters
            propValue = PluginUtilities.getPersistentProperty(project,
                    "Default", 
                    "veltera.exportwar.wd2_main_program_params");
            if (propValue != null) {
                paramsTable.removeAll();
                String[] values = propValue.split("\\u0001");
                for (String pair : values) {
                    new TableItem(paramsTable, SWT.NONE).setText(pair.split("\\u0002"));
                }
            }
        }
        if (mainProgramCmb.getItemCount() > 0 && mainProgramCmb.getSelectionIndex() < 0) {
            mainProgramCmb.select(0);
        }
    }

    private void loadMainProgramCmb(IContainer folder) throws CoreException {
        IResource[] files = folder.members();
        for (int i = 0; i < files.length; i++) {
            switch (files[i].getType()) {
                case IResource.FILE :
                    String filename = files[i].getName();
                    int dot = filename.lastIndexOf('.');
                    if (dot >= 0) {
                        filename = filename.substring(0, dot);
                    }
                    mainProgramCmb.add(filename);
                    mainProgramCmb.setData(filename, files[i]);
                    break;
                case IResource.FOLDER :
                case IResource.PROJECT :
                    loadMainProgramCmb((IContainer)files[i]);
                    break;
            }
        }
    }

    public String getMainProgram() {
        return mainProgramCmb.getText();
    }

    public String getMainClass() {
        String mainProgram = getMainProgram();
        if (mainProgram.length() > 0) {
            return PluginUtilities.getVelteraClassName(mainProgram);
        }
        return "";
    }

    public String[][] getParameters() {
        int cols = paramsTable.getColumnCount();
        String[][] pl = new String[paramsTable.getItemCount()][cols];
        for (int r = 0; r < pl.length; r++) {
            TableItem ti = paramsTable.getItem(r);
            for (int c = 0; c < cols; c++) {
                pl[r][c] = ti.getText(c);
            }
        }
        return pl;
    }

    public boolean inputParameters() {
        return inputParamsBtn.getSelection();
    }
}
