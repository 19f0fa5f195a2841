package com.veltera.html_android.launch;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.dialogs.ResourceSelectionDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Allows to choose the inclusion and the exclusion patterns.
 * 
 */
public class InclusionAndExclusionPatternsDialog extends Dialog {

	/**
	 * Chooses which folder the patterns are relative to: the project's output folder for CLASSES,
	 * its resources folder for RESOURCES, the project's HTML Android folder otherwise.
	 */
	public static final int CLASSES = 1;
	public static final int HTML = 2;
	public static final int RESOURCES = 3;
	
	// The kind of content (CLASSES, HTML or RESOURCES) and the project
	// used to find the folder the patterns are relative to
	private int contentType;
	private IProject project;

	// Specifies the 'patterns'
	// These are updated when the OK button is pressed
	private String inclusionPattern;
	private String exclusionPattern;

	// The two trees containing the two patterns
	private Tree inclusionPatternTree;
	private Tree exclusionPatternTree;

	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 *            The parent shell.
	 * @param project
	 *            The project whose folders contain the patterns.
	 * @param inclusionPattern
	 *            The string containing all inclusion patterns.
	 * @param exclusionPattern
	 *            The string containing all exclusion patterns.
	 * @param contentType
	 *            CLASSES, HTML or RESOURCES.
	 */
	public InclusionAndExclusionPatternsDialog(Shell parentShell, IProject project, String inclusionPattern,
			String exclusionPattern, int contentType) {
		super(parentShell);
		this.project = project;
		this.inclusionPattern = inclusionPattern;
		this.exclusionPattern = exclusionPattern;
		this.contentType = contentType;
	}

	/**
	 * Sets the title of the dialog.
	 * 
	 * @param newShell
	 *            The shell to set the title on.
	 */
	@Override
	public void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Inclusion and Exclusion Patterns");
	}

	/**
	 * Creates the dialog area.
	 * 
	 * @param parent
	 *            The parent shell's composite.
	 * @return The widget hierarchy's root.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		inclusionPatternTree = createTree(composite, "Inclusion patterns:", VelteraEditorPlugin.getDefault()
				.getImageProvider().getImage("/include.gif"), inclusionPattern);
		exclusionPatternTree = createTree(composite, "Exclusion patterns:", VelteraEditorPlugin.getDefault()
				.getImageProvider().getImage("/exclude.gif"), exclusionPattern);

		// Both fields are cleared once the trees hold the patterns, so the getters return null
		// after a cancel and only okPressed sets them again.
		inclusionPattern = null;
		exclusionPattern = null;

		return composite;
	}

	/**
	 * Records the inclusion and exclusion patterns.
	 */
	public void okPressed() {
		// Tree items are joined with ';' in display order, e.g. items "a/B.class" and "c/D.class"
		// give "a/B.class;c/D.class". An empty tree gives "".
		StringBuilder patterns = new StringBuilder();
		for (TreeItem item : inclusionPatternTree.getItems()) {
			if (patterns.length() > 0) {
				patterns.append(";");
			}
			patterns.append(item.getText());
		}
		inclusionPattern = patterns.toString();
		patterns = new StringBuilder();
		for (TreeItem item : exclusionPatternTree.getItems()) {
			if (patterns.length() > 0) {
				patterns.append(";");
			}
			patterns.append(item.getText());
		}
		exclusionPattern = patterns.toString();
		super.okPressed();
	}

	/**
	 * Gets the inclusion pattern
	 * 
	 * @return The inclusion pattern
	 */
	public String getInclusionPattern() {
		return inclusionPattern;
	}

	/**
	 * Gets the exclusion pattern
	 * 
	 * @return The exclusion pattern
	 */
	public String getExclusionPattern() {
		return exclusionPattern;
	}

	/**
	 * Creates a tree hierarchy part.
	 * 
	 * @param parent
	 *            The parent composite.
	 * @param text
	 *            The label's text.
	 * @param image
	 *            The image to display to identify the tree's content.
	 * @param content
	 *            The actual tree content.
	 * @return The tree.
	 */
	private Tree createTree(Composite parent, String text, final Image image, String content) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		label.setLayoutData(data);

		final Tree tree = new Tree(parent, SWT.MULTI | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 630;
		data.heightHint = 150;
		data.verticalSpan = 2;
		tree.setLayoutData(data);

		final Button addButton = new Button(parent, SWT.PUSH);
		addButton.setText("Add");
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String parentFolder = getParentFolder();
				// Without a resolvable folder there is nothing to make paths relative to, so Add
				// does nothing.
				if (parentFolder == null) {
					return;
				}

				File parentFolderFile = new File(parentFolder);
				ResourceSelectionDialog dialog = new ResourceSelectionDialog(getShell(), parentFolderFile,
						IResource.NONE, true, "Select Resources", "Select Resources");
				dialog.setHelpAvailable(false);
				dialog.open();
				Object[] resources = dialog.getResult();
				// A null result means nothing was chosen.
				if (resources != null) {
					String defaultFolder = parentFolderFile.getAbsolutePath();
					for (Object resource : resources) {
						String path;
						if (resource instanceof IResource) {
							path = ((IResource) resource).getLocation().toFile().getAbsolutePath();
							path = path.replace('\\', '/');
							// The chosen resource must lie under the folder. The folder path and
							// its separator are cut off, e.g. folder /w/out and file
							// /w/out/a/B.class give "a/B.class". Backslashes become '/' first, so
							// stored patterns look the same on every platform.
							path = path.substring(defaultFolder.length() + 1);
						} else {
							path = ((File) resource).getAbsolutePath();
							path = path.replace('\\', '/');
							path = path.substring(defaultFolder.length() + 1);
						}
						// A path already in the tree is not added twice.
						boolean alreadyExists = false;
						for (TreeItem item : tree.getItems()) {
							if (item.getText().equals(path)) {
								alreadyExists = true;
								break;
							}
						}
						if (!alreadyExists) {
							TreeItem item = new TreeItem(tree, SWT.NONE);
							item.setImage(image);
							item.setText(path);
						}
					}
				}
			}
		});

		final Button removeButton = new Button(parent, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Removes every selected item at once, since the tree allows multiple selection.
				for (TreeItem item : tree.getSelection()) {
					item.dispose();
				}
			}
		});

		data = new GridData();
		data.widthHint = 70;
		data.verticalAlignment = SWT.TOP;
		addButton.setLayoutData(data);
		// Each button gets its own GridData, with the same width and alignment.
		data = new GridData();
		data.widthHint = 70;
		data.verticalAlignment = SWT.TOP;
		removeButton.setLayoutData(data);

		// If the folder cannot be resolved, the tree starts empty, and OK would then record an
		// empty pattern.
		String parentFolder = getParentFolder();
		if (parentFolder != null) {
			// Only patterns that still exist in the folder are shown
			for (String pattern : content.split("\\;")) {
				// Patterns are checked relative to the same folder that Add strips from new paths.
				File file = new File(parentFolder + File.separator + pattern);
				if (pattern.length() > 0 && file.exists()) {
					TreeItem item = new TreeItem(tree, SWT.NONE);
					item.setImage(image);
					item.setText(pattern);
				}
			}
		}
		return tree;
	}

	/**
	 * Returns the folder the patterns are relative to, or null when it cannot be resolved; lookup
	 * errors are only printed.
	 */
	private String getParentFolder() {
		String ret = null;
		if (contentType == CLASSES) {
			try {
				ret = PluginUtilities.getOutputFolder(project, PluginUtilities.getCurrentSettingMode(project));
			} catch (CoreException exc) {
				exc.printStackTrace();
			}
		} else {
			try {
				IContainer container = contentType == RESOURCES ? PluginUtilities.getResourcesFolder(project)
						: PluginUtilities.getHtmlAndroidFolder(project);
				if (container != null) {
					ret = container.getLocation().toString();
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

}
