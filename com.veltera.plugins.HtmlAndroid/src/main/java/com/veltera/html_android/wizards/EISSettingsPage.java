/*
 * Shows a check-box tree with one top-level item, "velteRa", whose children are the project's
 * library jar files. The saved property sets the initial check state, and performOk writes the
 * current state back and saves the project options. The names veltera.jar and ishttp.jar are
 * marked as fixed: they start checked, and handleSelection undoes any attempt to toggle them.
 * Parent and child check states are kept in step through PluginUtilities.checkItems and checkPath.
 * The stored value is either "(All)" or a ';'-joined list of leaf names.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.Bundle;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Stores the checked velteRa library jars in the project property "veltera.eis.classpath".
 */
public class EISSettingsPage extends PropertyPage {

  /**
   * Holds velteraTreeItem as its only top-level item, so loops over tree.getItems() touch only
   * that root.
   */
  private Tree tree;
  private TreeItem velteraTreeItem;

  public EISSettingsPage() {
    setTitle(Bundle.getString("eis_settings_lbl"));
  }

  @Override
  public Control createContents(Composite parent) {

    Composite baseComp = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns=2;
    baseComp.setLayout(layout);

    Label label = new Label(baseComp, SWT.NONE);
    label.setText(Bundle.getString("select_is_jars_lbl"));
    GridData gd=new GridData();
    gd.horizontalSpan=2;
    label.setLayoutData(gd);

    tree = new Tree(baseComp, SWT.CHECK | SWT.BORDER);
    gd = new GridData(GridData.FILL_BOTH);
    gd.verticalSpan=2;
    tree.setLayoutData(gd);

    velteraTreeItem = new TreeItem(tree, SWT.NONE);
    velteraTreeItem.setText("velteRa");
    velteraTreeItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/veltera16x16.png"));

    IProject project = (IProject) PluginUtilities.castOrAdapt(getElement(), IProject.class);

    // Build jar tree
    List<File> fl = PluginUtilities.getVelteraLibraryFiles(project, false, false);
    loadJarItems(velteraTreeItem, fl);

    String pclasspath = PluginUtilities.getPersistentProperty(project, 
            "Default", "veltera.eis.classpath");
    // With no saved property, the root is shown checked and grayed, which is the default state.
    // buildClasspathString treats a grayed root as "not all", so the default saves only the
    // checked leaves, for example "veltera.jar;ishttp.jar".
    if (pclasspath != null) {
      setIncludeClasspath(pclasspath);
    } else {
      velteraTreeItem.setChecked(true);
      velteraTreeItem.setGrayed(true);
    }

    Button selectAllButton = new Button(baseComp, SWT.PUSH);
    gd = new GridData();
    gd.widthHint = 100;
    gd.verticalAlignment = SWT.TOP;
    selectAllButton.setLayoutData(gd);
    selectAllButton.setText(IsresourceBundle.getString("select_all_lbl"));

    Button deselectAllButton = new Button(baseComp, SWT.PUSH);
    // Reuses the same GridData instance, so both buttons share the 100-pixel width hint and top
    // alignment.
    deselectAllButton.setLayoutData(gd);
    deselectAllButton.setText(IsresourceBundle.getString("deselect_all_lbl"));

    tree.addListener(SWT.Selection, event -> handleSelection(event));
    
    selectAllButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> setSelectedAll(true)));
    deselectAllButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
      setSelectedAll(false);
    	// After deselecting, the root is put back to checked and grayed, the same state that
    	// performDefaults sets.
    	velteraTreeItem.setChecked(true);
    	velteraTreeItem.setGrayed(true);
    }));
    
    return baseComp;
  }

  /**
   * "(All)" checks every item. Any other value is a ';'-separated list of jar names, e.g.
   * "veltera.jar;x.jar" checks only those two leaves. Empty tokens and unknown names have no
   * effect.
   */
  private void setIncludeClasspath(String pclasspath) {
    // "(All)" is the value that buildClasspathString writes when every top-level item is checked
    // and not grayed.
    if (pclasspath.equals("(All)")) {
      for (TreeItem ti : tree.getItems()) {
        ti.setChecked(true);
        PluginUtilities.checkItems(ti, true);
      }
    } else {
      for (TreeItem ti : tree.getItems()) {
        ti.setChecked(false);
        PluginUtilities.checkItems(ti, false);
      }
      // StringTokenizer skips empty tokens, so "a.jar;;b.jar" yields two names. The set also drops
      // any repeated names.
      Set<String> cpset = new HashSet<>();
      StringTokenizer st = new StringTokenizer(pclasspath, ";");
      while (st.hasMoreTokens()) {
        cpset.add(st.nextToken());
      }
      checkClasspathEntries(cpset, null);
    }
  }

  /**
   * Walks the tree depth-first, starting from the top-level items when pti is null. Only leaves
   * are compared with the set, by exact, case-sensitive text. Each matched leaf is checked, and
   * checkPath then updates its ancestors.
   */
  private void checkClasspathEntries(Set<String> set, TreeItem pti) {
    for (TreeItem ti : pti != null ? pti.getItems() : tree.getItems()) {
      if (ti.getItemCount() > 0) {
        checkClasspathEntries(set, ti);
      } else {
        if (set.contains(ti.getText())) {
          ti.setChecked(true);
          PluginUtilities.checkItems(ti, true);
          PluginUtilities.checkPath(ti.getParentItem(), true, false);
        }
      }
    }

  }

  /**
   * SWT has already toggled the box when this event arrives. For a fixed item, the code flips it
   * back with redraw suspended and cancels the event. Any other item passes its new state down to
   * its children and up its parent path.
   */
  void handleSelection (Event event) {
    if (event.detail == SWT.CHECK) {
      TreeItem item = (TreeItem)event.item;
      if (item.getData("$$FIXED$$") != null) {
        event.detail = SWT.NONE;
        event.type = SWT.None;
        event.doit = false;
        try {
          tree.setRedraw(false);
          item.setChecked(!item.getChecked());
        } finally {
          tree.setRedraw(true); /* make sure it runs */
        }
      } else {
        boolean checked = item.getChecked();
        PluginUtilities.checkItems(item, checked);
        PluginUtilities.checkPath(item.getParentItem(), checked, false);
      }
    }
  }

  private void loadJarItems(TreeItem treeItem, List<File> fl) {
    for (File f : fl) {
      TreeItem ti = new TreeItem(treeItem, SWT.NONE);
      ti.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/jar.gif"));
      String name = f.getName();
      ti.setText(name);
      // Fixed status depends only on the file name.
      if (isFixedItem(name, treeItem)) {
        ti.setChecked(true);
        ti.setData("$$FIXED$$", "true");
        ti.setForeground(ti.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
      }
    }
  }

  private boolean isFixedItem(String name, TreeItem treeItem) {
    return "veltera.jar".equals(name) || "ishttp.jar".equals(name);
  }

  /**
   * Only the root is visited here, and checkItems spreads the state to its descendants.
   */
  void setSelectedAll(boolean state) {
    for (TreeItem ti : tree.getItems()) {
      if (ti.getData("$$FIXED$$") == null) {
        ti.setChecked(state);
        PluginUtilities.checkItems(ti, state);
      }
    }
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean performOk() {
    IProject project = (IProject) PluginUtilities.castOrAdapt(getElement(), IProject.class);
    StringBuilder sb = new StringBuilder();
    buildClasspathString(sb, null);
    PluginUtilities.setPersistentProperty(project, "Default", "veltera.eis.classpath", sb.toString());
    // The property is set in memory first, then the project options are saved so the value
    // persists.
    PluginUtilities.saveProjectOptions(project);
    return super.performOk();
  }

  @Override
  protected void performDefaults() {
    setSelectedAll(false);
    velteraTreeItem.setChecked(true);
    velteraTreeItem.setGrayed(true);
    super.performDefaults();
  }

  /**
   * The first loop decides between "(All)" and a list. Recursive calls repeat that loop over the
   * same top-level items, so they reach the same answer. For example, with the root grayed and
   * leaves a.jar checked, b.jar unchecked and veltera.jar checked, the output is
   * "a.jar;veltera.jar", in tree order.
   */
  private void buildClasspathString(StringBuilder sb, TreeItem pti) {
    String cpOption = "(All)";
    for (TreeItem ti : tree.getItems()) {
      if (!ti.getChecked() || ti.getGrayed()) { // Some unselected
        cpOption = null;
        break;
      }
    }
    if (cpOption != null) {
      sb.append(cpOption);
    } else {
      for (TreeItem ti : pti != null ? pti.getItems() : tree.getItems()) {
        if (ti.getItemCount() > 0) {
          buildClasspathString(sb, ti);
        } else {
          if (ti.getChecked()) {
            // sb is shared across the recursion, so this separator check also works between
            // subtrees. The top-level call must therefore pass an empty builder.
            if (sb.length() > 0) {
              sb.append(";");
            }
            sb.append(ti.getText());
          }
        }
      }
    }
  }
}
