// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.dialogs;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Lets the user pick files and folders of the file-system tree under a root folder; the result
 * holds the chosen {@link File} objects.
 */
public class ResourceSelectionDialog extends ElementTreeSelectionDialog {

	/**
	 * @param root          the folder whose content is shown
	 * @param resourceTypes IResource.FOLDER to show folders only; any other value shows files too
	 * @param multi         whether several elements may be chosen
	 */
	public ResourceSelectionDialog(Shell parent, File root, int resourceTypes, boolean multi, String title,
			String message) {
		super(parent, new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((File) element).getName();
			}

			@Override
			public Image getImage(Object element) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(
						((File) element).isDirectory() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
			}
		}, new FileTreeContentProvider(resourceTypes != IResource.FOLDER));
		setInput(root);
		setAllowMultiple(multi);
		setTitle(title);
		setMessage(message);
	}

	/** Children of a folder: subfolders first, then files, each sorted by name. */
	private static class FileTreeContentProvider implements ITreeContentProvider {

		private final boolean showFiles;

		FileTreeContentProvider(boolean showFiles) {
			this.showFiles = showFiles;
		}

		@Override
		public Object[] getElements(Object input) {
			return getChildren(input);
		}

		@Override
		public Object[] getChildren(Object parent) {
			File[] children = ((File) parent).listFiles(f -> showFiles || f.isDirectory());
			if (children == null) {
				return new Object[0];
			}
			Arrays.sort(children, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
			return children;
		}

		@Override
		public Object getParent(Object element) {
			return ((File) element).getParentFile();
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}
}
