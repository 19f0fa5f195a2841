/*
 * Builds an SWT panel with a two-level tree of inclusion and exclusion patterns for classes and
 * html plus a project classpath entry, with Edit and Reset buttons beside it and, for run
 * configurations only, a system properties text field. Each value lives only in its tree item's
 * text: setters add a fixed label, getters cut that label off by length, and the default checks
 * compare the rest with "(All)" or "(None)". initializeFrom copies values from a string map into
 * the items, and performApply writes them back under the same keys. Edit, Reset and typing in the
 * properties field all notify the registered listener through fireModifyEvent. createControl must
 * run before any setter, getter or setProject call, because it creates the items and buttons they
 * use.
 */
package com.veltera.html_android.gui;

import com.veltera.html_android.launch.InclusionAndExclusionPatternsDialog;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
* Control used in run configurations and wizards for specifying the web-related options.
*/
public class WebContentsControl {

/**
 * Holds two top-level folder items, each with child items for the values; Edit and Reset are only
 * enabled through this tree's selection listener.
 */
private Tree tree;
private Button editBtn, resetBtn;

/**
 * Getters and default checks strip these labels by length alone, so a label must never change
 * between a setter and the matching getter.
 */
private static final String INCL_CLASSES_PFX = "Included: ";
private static final String INCL_HTML_PFX = "Included: ";
private static final String EXCL_CLASSES_PFX = "Excluded: ";
private static final String EXCL_HTML_PFX = "Excluded: ";
private static final String INCL_CP_PFX = "Project classpath: ";

/**
 * Child items whose text is the stored value; they stay null until createControl runs.
 */
private TreeItem inclClassesItem, exclClassesItem, inclHtmlItem, exclHtmlItem,
               inclClasspathItem;

/**
 * Created only for RUN_CONFIGURATION and null otherwise, which is why the system property
 * accessors check the type first.
 */
private Text systemPropTxt;

/**
 * Decides whether the system properties field is built, read and written.
 */
public static enum Type {
 RUN_CONFIGURATION, EXPORT_WIZARD
};

private ControlModifyListener listener;
private IProject project;
private Type type;

/**
 * Only stores its arguments; no widget exists until createControl is called.
 */
public WebContentsControl(IProject project, Type type) {
  this.project = project;
  this.type = type;
}

/**
 * Lays out a two-column group: the tree spans two rows in the first column, and Edit and Reset
 * stack at the top of the second. Returns the outer container, which the caller places.
 */
public Composite createControl(final Composite parent) {
  Composite container = new Composite(parent, SWT.NONE);
  container.setLayout(new GridLayout());
  Group webGroup = new Group(container, SWT.NONE);
  GridLayout layout = new GridLayout();
  layout.numColumns = 2;
  webGroup.setLayout(layout);
  GridData gridData = new GridData(GridData.FILL_BOTH);
  webGroup.setLayoutData(gridData);
  tree = new Tree(webGroup, SWT.BORDER);
  gridData = new GridData(GridData.FILL_BOTH);
  gridData.widthHint = 200;
  gridData.heightHint = 300;
  gridData.verticalSpan = 2;
  tree.setLayoutData(gridData);
  // Folder items have no parent item, so the selection listener keeps Edit disabled while one is
  // selected.
  TreeItem item = new TreeItem(tree, SWT.NONE);
  item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
  item.setText("classes");
  inclClassesItem = new TreeItem(item, SWT.NONE);
  inclClassesItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/include.gif"));
  // Each child gets its default text at creation, so getters never meet text shorter than its
  // label.
  setIncludeClassesDefault();
  exclClassesItem = new TreeItem(item, SWT.NONE);
  exclClassesItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/exclude.gif"));
  setExcludeClassesDefault();
  inclClasspathItem = new TreeItem(item, SWT.NONE);
  inclClasspathItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/classpath.gif"));
  setIncludeClasspathDefault();
  item = new TreeItem(tree, SWT.NONE);
  item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
  item.setText("html");
  inclHtmlItem = new TreeItem(item, SWT.NONE);
  inclHtmlItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/include.gif"));
  setIncludeHtmlDefault();
  exclHtmlItem = new TreeItem(item, SWT.NONE);
  exclHtmlItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/exclude.gif"));
  setExcludeHtmlDefault();
  
  GridData editGridData = new GridData();
  editGridData.verticalAlignment = SWT.TOP;
  editBtn = new Button(webGroup, SWT.PUSH);
  editBtn.setText("Edit");
  editBtn.setLayoutData(editGridData);
  editBtn.addSelectionListener(new SelectionAdapter() {
    public void widgetSelected(SelectionEvent e) {
      // Edit is only enabled while a child item is selected, so the selection array is never empty
      // here.
      TreeItem item = tree.getSelection()[0];
      if (item == inclClasspathItem) {
        // The dialog returns the chosen paths joined with ";" or null when nothing was chosen;
        // null leaves the value unchanged and sends no event.
        ClasspathSelectionDialog dialog = new ClasspathSelectionDialog(parent.getShell(), project);
        String res = dialog.openDialog();
        if (res != null) {
          setIncludeClasspath(res);
          fireModifyEvent();
        }
      } else {
        int type;
        String inclusion;
        String exclusion;
        // Either classes item opens the same dialog with both class patterns; any other child is
        // an html item.
        if (item == inclClassesItem || item == exclClassesItem) { 
          type = InclusionAndExclusionPatternsDialog.CLASSES;
          inclusion = getIncludeClasses();
          exclusion = getExcludeClasses();
        } else {
          type = InclusionAndExclusionPatternsDialog.HTML;
          inclusion = getIncludeHtml();
          exclusion = getExcludeHtml();
        } 
        InclusionAndExclusionPatternsDialog dialog = new InclusionAndExclusionPatternsDialog(parent.getShell(), project, 
                                                                                             inclusion, exclusion, type);
        dialog.open();
        // A null inclusion pattern means nothing was returned, and every value stays as it was; an
        // empty pattern resets that value to its default instead of storing an empty string.
        if (dialog.getInclusionPattern() != null) {
          if (item == inclClassesItem || item == exclClassesItem) {
            if (dialog.getInclusionPattern().length() > 0) {
              setIncludeClasses(dialog.getInclusionPattern());
            } else {
              setIncludeClassesDefault();
            }
            if (dialog.getExclusionPattern().length() > 0) {
              setExcludeClasses(dialog.getExclusionPattern());
            } else {
              setExcludeClassesDefault();
            }
          } else {
            if (dialog.getInclusionPattern().length() > 0) {
              setIncludeHtml(dialog.getInclusionPattern());
            } else {
              setIncludeHtmlDefault();
            }
            if (dialog.getExclusionPattern().length() > 0) {
              setExcludeHtml(dialog.getExclusionPattern());
            } else {
              setExcludeHtmlDefault();
            }
          }
        }
        // Runs whether or not the dialog returned patterns.
        fireModifyEvent();
      }
    }
  });
  editBtn.setEnabled(false);
  
  resetBtn = new Button(webGroup, SWT.PUSH);
  resetBtn.setText("Reset");
  GridData resetGridData = new GridData();
  resetGridData.verticalAlignment = SWT.TOP;
  resetBtn.setLayoutData(resetGridData);
  resetBtn.addSelectionListener(new SelectionAdapter() {
    public void widgetSelected(SelectionEvent e) {
      // Reset is only enabled for a selected child whose value differs from its default, so a
      // matching branch always exists here.
      TreeItem item = tree.getSelection()[0];
      if (item == inclClassesItem) {
        setIncludeClassesDefault();
      } else if (item == inclHtmlItem) {
        setIncludeHtmlDefault();
      } else if (item == inclClasspathItem) {
        setIncludeClasspathDefault();
      } else if (item == exclClassesItem) {
        setExcludeClassesDefault();
      } else if (item == exclHtmlItem) {
        setExcludeHtmlDefault();
      }
      fireModifyEvent();
    }
  });
  resetBtn.setEnabled(false);
  tree.addSelectionListener(new SelectionAdapter() {
    public void widgetSelected(SelectionEvent e) {
      // Recomputes both buttons on each selection change; setters do not trigger this listener.
      TreeItem item = tree.getSelectionCount() > 0 ? tree.getSelection()[0] : null;
      editBtn.setEnabled(item != null && item.getParentItem() != null);
      // For example, with inclHtmlItem selected and its text "Included: *.html", the value is not
      // "(All)", so Reset is enabled.
      resetBtn.setEnabled(
        item == inclClassesItem && !isIncludeClassesDefault() || 
        item == inclHtmlItem && !isIncludeHtmlDefault() || 
        item == inclClasspathItem && !isIncludeClasspathDefault() ||
        item == exclClassesItem && !isExcludeClassesDefault() || 
        item == exclHtmlItem && !isExcludeHtmlDefault());
    }
  });
  
  // Only run configurations get the system properties field; every text change, keystrokes
  // included, fires an event.
  if (type == Type.RUN_CONFIGURATION) {
    Group sysPropGroup = new Group(container, SWT.NONE);
    sysPropGroup.setText("System properties");
    sysPropGroup.setLayout(new GridLayout());
    systemPropTxt = new Text(sysPropGroup, SWT.BORDER);
    sysPropGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    systemPropTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    systemPropTxt.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent modifyevent) {
        fireModifyEvent();
      }
    });
  }
  return container;
}

/**
 * Setters only change the item text and send no event; an empty value gives "Included: ", which
 * the getter returns as "".
 */
public void setIncludeClasses(String patterns) {
  inclClassesItem.setText(INCL_CLASSES_PFX + patterns);
}

public void setIncludeHtml(String patterns) {
  inclHtmlItem.setText(INCL_HTML_PFX + patterns);
}

public void setIncludeClasspath(String path) {
  inclClasspathItem.setText(INCL_CP_PFX + path);
}

public void setExcludeClasses(String patterns) {
  exclClassesItem.setText(EXCL_CLASSES_PFX + patterns);
}

public void setExcludeHtml(String patterns) {
  exclHtmlItem.setText(EXCL_HTML_PFX + patterns);
}

public String getIncludeClasses() {
  return inclClassesItem.getText().substring(INCL_CLASSES_PFX.length());
}

public String getExcludeClasses() {
  return exclClassesItem.getText().substring(EXCL_CLASSES_PFX.length());
}

public String getIncludeClasspath() {
  return inclClasspathItem.getText().substring(INCL_CP_PFX.length());
}

public String getIncludeHtml() {
  return inclHtmlItem.getText().substring(INCL_HTML_PFX.length());
}

public String getExcludeHtml() {
  return exclHtmlItem.getText().substring(EXCL_HTML_PFX.length());
}

/**
 * Any value equal to "(All)", including one loaded by initializeFrom, counts as the default.
 */
public boolean isIncludeClassesDefault() {
  String text = inclClassesItem.getText().substring(INCL_CLASSES_PFX.length());
  return text.equals("(All)");
}

public boolean isIncludeHtmlDefault() {
  String text = inclHtmlItem.getText().substring(INCL_HTML_PFX.length());
  return text.equals("(All)");
}

public boolean isIncludeClasspathDefault() {
  String text = inclClasspathItem.getText().substring(INCL_CP_PFX.length());
  return text.equals("(All)");
}


/**
 * Exclusion items use "(None)" rather than "(All)" as their default.
 */
public boolean isExcludeClassesDefault() {
  String text = exclClassesItem.getText().substring(EXCL_CLASSES_PFX.length());
  return text.equals("(None)");
}

public boolean isExcludeHtmlDefault() {
  String text = exclHtmlItem.getText().substring(EXCL_HTML_PFX.length());
  return text.equals("(None)");
}

public void setIncludeClassesDefault() {
  inclClassesItem.setText(INCL_CLASSES_PFX + "(All)");
}

public void setIncludeHtmlDefault() {
  inclHtmlItem.setText(INCL_HTML_PFX + "(All)");
}

public void setIncludeClasspathDefault() {
  inclClasspathItem.setText(INCL_CP_PFX + "(All)");
}

public void setExcludeClassesDefault() {
  exclClassesItem.setText(EXCL_CLASSES_PFX + "(None)");
}

public void setExcludeHtmlDefault() {
  exclHtmlItem.setText(EXCL_HTML_PFX + "(None)");
}

/**
 * A null value clears the field; for the export wizard there is no field and the call does
 * nothing.
 */
public void setSystemProperties(String props) {
  if (type == Type.RUN_CONFIGURATION) {
    systemPropTxt.setText(props != null ? props : "");
  }
}

/**
 * Returns "" when no field exists, so callers never need to check the type.
 */
public String getSystemProperties() {
  return type == Type.RUN_CONFIGURATION ? systemPropTxt.getText() : "";
}
  
/**
 * A missing key keeps that item's current text, while the system properties are always set, with a
 * missing key clearing the field.
 */
public void initializeFrom(Map<String, String> configuration) {
  String s = configuration.get("___included_classes");
  if (s != null) {
    setIncludeClasses(s);
  }
  s = configuration.get("___excluded_classes");
  if (s != null) {
    setExcludeClasses(s);    
  }
  s = configuration.get("___included_html");
  if (s != null) {
    setIncludeHtml(s);
  }
  s = configuration.get("___excluded_html");
  if (s != null) {
    setExcludeHtml(s);
  }
  s = configuration.get("___included_classpath");
  if (s != null) {
    setIncludeClasspath(s);
  }
  setSystemProperties(configuration.get("___system_props"));
}

/**
 * Writes all five values as shown, default placeholders such as "(All)" included; system
 * properties are stored only for run configurations.
 */
public void performApply(Map<String, String> configuration) {
  configuration.put("___included_classes", getIncludeClasses());
  configuration.put("___excluded_classes", getExcludeClasses());
  configuration.put("___included_html", getIncludeHtml());
  configuration.put("___excluded_html", getExcludeHtml());
  configuration.put("___included_classpath", getIncludeClasspath());
  if (type == Type.RUN_CONFIGURATION) {
    configuration.put("___system_props", getSystemProperties());
  }
}

public ControlModifyListener getListener() {
  
 /**
  *  Gets the panel listener
  */
  return listener;
}

public void setListener(ControlModifyListener listener) {
  
 /**
  * Sets the panel listener
  */
  this.listener = listener;
}

/*
 * Forwards change notifications to the listener.
 */
private void fireModifyEvent() {
  // With no listener set the event is dropped; only one listener is held at a time.
  if (listener != null) {
    listener.controlModified();
  }
}

/**
 * Edit dialogs read this field when opened, so they use the new project from then on. All five
 * values return to their defaults without firing an event, and Reset is disabled because no value
 * now differs from its default.
 */
public void setProject(IProject project) {
  this.project = project;
  setIncludeClassesDefault();
  setIncludeHtmlDefault();
  setIncludeClasspathDefault();
  setExcludeClassesDefault(); 
  setExcludeHtmlDefault();
  resetBtn.setEnabled(false);
}

/**
 * Selection dialog whose root is the project and whose leaves are the entries of the project's
 * stored classpath property; several entries can be chosen at once.
 */
private static class ClasspathSelectionDialog extends ElementTreeSelectionDialog {
  
  public ClasspathSelectionDialog(Shell parent, final IProject input) {
    super(parent, 
        new ILabelProvider() {
          public void removeListener(ILabelProviderListener listener) {}
          public boolean isLabelProperty(Object element, String property) {return false;}
          public void dispose() {}
          public void addListener(ILabelProviderListener listener) {}
          public String getText(Object element) {
            return element.toString();
          }
          // A path that is missing on disk is not a directory, so it gets the jar image.
          public Image getImage(Object element) {
            File f = new File(element.toString());
            return VelteraEditorPlugin.getDefault().getImageProvider().getImage(f.isDirectory() ? "/folder.gif" : "/jar.gif");
          }
        }, 
        new ITreeContentProvider() {
          String classpath;
          String[] paths;
          {
            // Runs once when the dialog is built, so the path list is a snapshot of the stored
            // property. On a system whose path separator is ":", "a.jar:lib" gives ["a.jar",
            // "lib"]; a missing property gives an empty list.
            classpath = PluginUtilities.getPersistentProperty(input, "Default", 
                                                              "veltera.classpath");
            if (classpath != null) {
              StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
              paths = new String[st.countTokens()];
              int pos = 0;
              while (st.hasMoreTokens()) {
                paths[pos++] = st.nextToken();
              }
            } else {
              paths = new String[0];
            }
          }
          
          public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
          // Only the project has children, so every path is a leaf.
          public boolean hasChildren(Object element) {
            return element instanceof IProject;
          }
          public void dispose() {}
          public Object getParent(Object element) {
            if (element instanceof String) {
              return input;
            }
            return null;
          }
          // The input is the project, so the paths themselves are the tree's roots.
          public Object[] getElements(Object element) {
            return getChildren(element);
          }
          public Object[] getChildren(Object element) {
            if (element instanceof IProject) {
              return paths;
            }
            return null;
          }
        });
    setInput(input);
    setAllowMultiple(true);
    setTitle("Select paths");
    setMessage("Select paths");
    setHelpAvailable(false);
  }
  
  /**
   * open() blocks until the dialog closes. Choices are joined with ";" whatever the platform
   * separator, so ["a.jar", "lib"] gives "a.jar;lib"; null comes back when nothing was chosen.
   */
  String openDialog() {
    open();
    Object[] res = getResult();
    if (res != null && res.length > 0) {
      StringBuilder sb = new StringBuilder();
      for (Object o: res) {
        if (sb.length() > 0) {
          sb.append(";");
        }
        sb.append(o);
      }
      return sb.toString();
    }
    return null;
  }
}

}
