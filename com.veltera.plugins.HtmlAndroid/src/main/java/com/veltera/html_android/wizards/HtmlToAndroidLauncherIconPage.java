/*
 * Lets the user choose between the bundled launcher icon and an image file of their own,
 * previewing either at five Android densities. createControl builds the radio buttons, the path
 * field and one preview column per density, loads the bundled per-density icons from the plug-in,
 * then applies any choice saved on the project through setProject. Every change of choice or path
 * runs validatePage. validatePage frees the previous scaled copies, rescales the chosen file into
 * one image per density, and sets the page's error message and completeness. The wizard reads the
 * outcome through usesCustomImages, getCustomImageFile and getCustomImages.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.Bundle;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Questa classe permette di selezionare l'icona che dovrà essere utilizzata per il launcher dell'applicazione Android.
 */
public class HtmlToAndroidLauncherIconPage extends 
WizardPage implements IWizardPage {
	
	/**
	 * Density folder suffixes, in the same order as the preview labels, the bundled images and the
	 * scaled sizes built in validatePage.
	 */
	private static final String[] DPIS = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"};
	private static final int DPI_COUNT = DPIS.length;
	
	private Button defaultIconBtn;
	private Button customIconBtn;
	private Button browseBtn;
	private Text customIconTxt;
	private Label[] dpiLbl;
	/**
	 * Bundled icons, created in createControl and freed only in dispose.
	 */
	private Image[] defaultImages;
	/**
	 * Scaled copies of the custom file, where index i matches DPIS[i]; on each validation the old
	 * ones are freed and the array is replaced.
	 */
	private Image[] customImages;
	
	private IProject project;
	
	/**
	 * Takes the project of the first selected element when it is a resource; otherwise project
	 * stays null and no saved choice is applied.
	 */
	public HtmlToAndroidLauncherIconPage(IStructuredSelection selection) {
		super("HtmlToAndroidLauncherIconPage", Bundle.getString("launcher_icon_lbl"), null);
		if (!selection.isEmpty() && 
				selection.getFirstElement() instanceof IResource) {
			project = ((IResource)selection.getFirstElement()).getProject();
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		container.setLayout(layout);
		
		defaultIconBtn = new Button(container, SWT.RADIO);
		defaultIconBtn.setText(Bundle.getString("dflt_launcher_icon_lbl"));
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		defaultIconBtn.setLayoutData(gd);
		customIconBtn = new Button(container, SWT.RADIO);
		customIconBtn.setText(Bundle.getString("custom_launcher_icon_lbl"));
		customIconTxt = new Text(container, SWT.BORDER);
		GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		customIconTxt.setLayoutData(gdText);
		customIconTxt.setEnabled(false);
		browseBtn = new Button(container, SWT.PUSH);
		browseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		browseBtn.setEnabled(false);
		
		Group group = new Group(container, SWT.NONE);
		group.setText(Bundle.getString("preview_lbl"));
		GridData groupData = new GridData(GridData.FILL_BOTH);
		groupData.horizontalSpan = 3;
		group.setLayoutData(groupData);
		GridLayout groupLayout = new GridLayout();
		// One preview column per density.
		groupLayout.numColumns = DPI_COUNT;
		group.setLayout(groupLayout);
		Group[] dpiGroup = new Group[DPI_COUNT];
		dpiLbl = new Label[DPI_COUNT];
		defaultImages = new Image[DPI_COUNT];
		customImages = new Image[DPI_COUNT];
		// Default is the starting choice, which setProject below may override.
		defaultIconBtn.setSelection(true);
		org.osgi.framework.Bundle b = Platform.getBundle("com.veltera.plugins.HtmlAndroid");
		String baseImg = "resources/android/project_template/res/drawable-";
		String baseImgEnd = "/ic_launcher.png";
		// Each density loads its bundled icon from a plug-in path built from prefix, suffix and
		// file name, e.g. index 2 gives .../drawable-hdpi/ic_launcher.png, and shows it in its own
		// titled group.
		for (int i = 0; i < dpiLbl.length; i++) {
			defaultImages[i] = ImageDescriptor.createFromURL(
					b.getEntry(baseImg + DPIS[i] + baseImgEnd)).createImage();
			dpiGroup[i] = new Group(group, SWT.NONE);
			gd = new GridData();
			gd.verticalAlignment = SWT.TOP;
			dpiGroup[i].setLayoutData(gd);
			dpiGroup[i].setText(DPIS[i]);
			dpiGroup[i].setLayout(new FillLayout());
			dpiLbl[i] = new Label(dpiGroup[i], SWT.NONE);
			dpiLbl[i].setImage(defaultImages[i]);
		}
		
		// Must run after the widgets and default images exist, because setProject writes to them.
		setProject(project);
		
		// Only the default button gets this listener; the two radio buttons share a parent, so
		// choosing the custom one deselects the default and that also fires here.
		SelectionListener typeSelListener = SelectionListener.widgetSelectedAdapter(e -> {
			if (defaultIconBtn.getSelection()) {
				customIconTxt.setEnabled(false);
				browseBtn.setEnabled(false);
				for (int i = 0; i < dpiLbl.length; i++) {
					dpiLbl[i].setImage(defaultImages[i]);
				}
			} else {
				customIconTxt.setEnabled(true);
				browseBtn.setEnabled(true);
			}
			validatePage();
		});
		defaultIconBtn.addSelectionListener(typeSelListener);
		// Every edit to the path, typed or set in code, revalidates and rebuilds the preview.
		ModifyListener textModListener = e -> validatePage();
		customIconTxt.addModifyListener(textModListener);
		SelectionListener browseBtnListener = SelectionListener.widgetSelectedAdapter(e -> {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
				fileDialog.setFilterExtensions(new String[]{"*.png;*.gif;*.bmp;*.jpg;*.jpeg", "*.*"});
				String firstFile = fileDialog.open();
				if (firstFile != null) {
					// Choosing the path already shown leaves the preview as it is.
					if (!firstFile.equals(customIconTxt.getText())) {
						customIconTxt.setText(firstFile);
						validatePage();
					}
				}
		});
		browseBtn.addSelectionListener(browseBtnListener);
		
		setControl(container);
	}
	
	@Override
	public void dispose() {
		for (int i = 0; i < DPI_COUNT; i++) {
			if (defaultImages[i] != null) {
				defaultImages[i].dispose();
			}
		}
		disposeCustomImages();
		super.dispose();
	}
	
	private void disposeCustomImages() {
		for (int i = 0; i < DPI_COUNT; i++) {
			if (customImages[i] != null) {
				customImages[i].dispose();
			}
		}
	}
	
	/**
	 * Valida la pagina corrente
	 * @return {@code true} se la pagina &egrave; completa, {@code false} altrimenti
	 */
	private boolean validatePage() {
		// Old scaled copies are freed on every call, even when the default icon is chosen, before
		// any new ones are made.
		disposeCustomImages();
		if (customIconBtn.getSelection()) {
			for (int i = 0; i < DPI_COUNT; i++) {
				// Clears the preview first so that no label keeps showing a freed image if
				// validation stops below.
				dpiLbl[i].setImage(null);
			}
			String file = customIconTxt.getText();
			if (file.length() == 0) {
				return setPageInvalid(Bundle.getString("set_custom_image_msg"));
			}
			File imgFile = new File(file);
			// Fails both when the path is missing and when it names a directory.
			if (!imgFile.exists() || !imgFile.isFile()) {
				return setPageInvalid("'"+file+"' "+Bundle.getString("not_exist_msg"));
			} else {
				try {
					Image img = ImageDescriptor.createFromURL(imgFile.toURI().toURL()).createImage();
					// Sizes follow the DPIS order: 36 for ldpi, 48 mdpi, 72 hdpi, 96 xhdpi and 144
					// xxhdpi, which is 48 scaled by 0.75, 1, 1.5, 2 and 3.
					customImages = new Image[] {
						getScaledImage(img, 36, 36),
						getScaledImage(img, 48, 48),
						getScaledImage(img, 72, 72),
						getScaledImage(img, 96, 96),
						getScaledImage(img, 144, 144)
					};
					// The full-size source is only needed for scaling, so it is freed once the
					// five copies exist.
					img.dispose();
					for (int i = 0; i < DPI_COUNT; i++) {
						dpiLbl[i].setImage(customImages[i]);
					}
				} catch (MalformedURLException e) {}
			}
		}
		// Reached for the default choice and for a readable custom file.
		setErrorMessage(null);
		setPageComplete(true);
		return true;
	}
	
	/**
	 * Draws the whole source stretched into a new w by h image with antialiasing and high
	 * interpolation; the aspect ratio is not kept, and the caller must dispose the result.
	 */
	private Image getScaledImage(Image src, int w, int h) {
		Image image = new Image(Display.getDefault(), w, h);
		GC gc = new GC(image);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(src,
				0, 0, src.getBounds().width, src.getBounds().height, 
				0, 0, w, h);
		gc.dispose();
		return image ;
	}
	
	/**
	 * Always returns false, so callers can return its result as validatePage's verdict.
	 */
	private boolean setPageInvalid(String errorMsg) {
		this.setErrorMessage(errorMsg);
		this.setPageComplete(false);
		return false; 
	}
	
	/**
	 * Restituisce le immagini scalate per ogni risoluzione
	 * @return le immagini scalate dell'immagine personalizzata
	 */
	public Image[] getCustomImages() {
		return customImages;
	}
	
	/**
	 * Restituisce il path dell'eventuale file immagine personalizzare
	 * @return il path dell'eventuale file immagine personalizzare
	 */
	public String getCustomImageFile() {
		// Returns the field text even when the default icon is selected.
		return customIconTxt.getText();
	}
	
	/**
	 * Restituisce se si sta utilizzando un'immagine personalizzare
	 * @return {@code true} se si sta utilizzando un'immagine personalizzare, {@code false} altrimenti
	 */
	public boolean usesCustomImages() {
		return customIconBtn.getSelection();
	}
	
	/**
	 * Applies the choice saved on the project: a stored path selects the custom option and fills
	 * the field, otherwise the default icon is restored and the field is cleared. A null project
	 * changes no widget. createControl must have run first.
	 */
	public void setProject(IProject project) {
		this.project = project;
		if (project != null) {
			String launcherIcon = PluginUtilities.getPersistentProperty(project, "Default", "veltera.exportandroid.launcher_icon");
			if (launcherIcon != null) {
				defaultIconBtn.setSelection(false);
				customIconBtn.setSelection(true);
				customIconTxt.setEnabled(true);
				browseBtn.setEnabled(true);
				// Setting the text fires the modify listener, which validates this path.
				customIconTxt.setText(launcherIcon);
			} else {
				for (int i = 0; i < dpiLbl.length; i++) {
					dpiLbl[i].setImage(defaultImages[i]);
				}
				defaultIconBtn.setSelection(true);
				customIconBtn.setSelection(false);
				customIconTxt.setEnabled(false);
				browseBtn.setEnabled(false);
				customIconTxt.setText("");
			}
			validatePage();
		}
	}
}
