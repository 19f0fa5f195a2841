/*
 * First export page, which collects the Android SDK folder, the target platform, the application
 * name and version, the package name and the destination .apk path. Defaults come from the first
 * selected project and from the plugin preference store. Every text edit reruns validatePage,
 * which stops at the first failing check and sets the error message and page-complete state from
 * it. The target combo is rebuilt from the SDK's platforms folder whenever the SDK path changes.
 * The SDK folder and the chosen target index are written back to preferences so the next run
 * starts from them.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.VelteraHtmlAndroidPlugin;
import com.veltera.plugins.editor.util.PackageName;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class HtmlToAndroidPage1 extends WizardPage implements IWizardPage {
	
	/**
	 * createControl casts the first element to IProject to fill in defaults, so it needs a
	 * non-empty selection whose first element is a project.
	 */
	private IStructuredSelection selection;

	private Text sdkDirTxt;
	private Button sdkDirBrowseBtn;
	private Text appNameTxt;
	private Text appVersionTxt;
	private Text pkgNameTxt;
	private Text destFileTxt;
	/**
	 * Read-only list of installed platforms; setData maps each item's label to its API level
	 * string, which getAndroidSdkTarget returns.
	 */
	private Combo sdkTargetCmb;
	private Button destFileBrowseBtn;

	public HtmlToAndroidPage1(IStructuredSelection selection) {
		super("HtmlToAndroidPage1", "Android Application", null);
		this.selection = selection;
	}

	@Override
	public void createControl(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		main.setLayout(layout);

		// Default values get retrieved from selection
		IProject project = (IProject) selection.getFirstElement();

		// Android SDK
		new Label(main, SWT.NONE).setText("Android SDK:");
		sdkDirTxt = new Text(main, SWT.BORDER);
		sdkDirTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Restores the SDK folder saved by the last run that passed the SDK checks.
		String lastValue = VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore()
				.getString("veltera.exportandroid.android_sdk_home");
		if (lastValue != null) {
			sdkDirTxt.setText(lastValue);
		}
		sdkDirBrowseBtn = new Button(main, SWT.PUSH);
		sdkDirBrowseBtn.setText("Browse...");
		sdkDirBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				String value = dialog.open();
				if (value != null) {
					sdkDirTxt.setText(value);
				}
			}
		});

		// Android target
		new Label(main, SWT.NONE).setText("Android Target:");
		sdkTargetCmb = new Combo(main, SWT.BORDER | SWT.READ_ONLY);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		sdkTargetCmb.setLayoutData(gridData);
		sdkTargetCmb.setText(project.getName());

		new Label(main, SWT.NONE).setText("Application Name:");
		appNameTxt = new Text(main, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		appNameTxt.setLayoutData(gridData);
		appNameTxt.setText(project.getName());

		new Label(main, SWT.NONE).setText("Application Version:");
		appVersionTxt = new Text(main, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		appVersionTxt.setLayoutData(gridData);
		appVersionTxt.setText("1.0");

		new Label(main, SWT.NONE).setText("Package Name:");
		pkgNameTxt = new Text(main, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		pkgNameTxt.setLayoutData(gridData);
		// Example: project "My-App Demo" gives "my_app_demo", which has no dot and becomes
		// "com.my_app_demo"; "org.Example" keeps its dot and becomes "org.example".
		String pkgName = project.getName().toLowerCase().replace(' ', '_').replace('-', '_');
		// If the project name does not contain a package name we suggest to use
		// the generic one 'com'
		if (pkgName.indexOf('.') < 0) {
			pkgName = "com." + pkgName;
		}
		pkgNameTxt.setText(pkgName);

		new Label(main, SWT.NONE).setText("Destination File:");
		destFileTxt = new Text(main, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		destFileTxt.setLayoutData(data);
		destFileBrowseBtn = new Button(main, SWT.PUSH);
		destFileBrowseBtn.setText("Browse...");
		destFileBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFilterExtensions(new String[] { "*.apk" });
				dialog.setFileName(project.getName() + ".apk");
				String value = dialog.open();
				if (value != null) {
					destFileTxt.setText(value);
				}
			}
		});

		// One listener serves all five text fields and passes the event on, so validatePage can
		// tell whether the SDK field was the one that changed.
		ModifyListener listener = new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				validatePage(e);
			}
		};
		
		sdkDirTxt.addModifyListener(listener);
		appNameTxt.addModifyListener(listener);
		appVersionTxt.addModifyListener(listener);
		pkgNameTxt.addModifyListener(listener);
		destFileTxt.addModifyListener(listener);
		
		// Stores the index, not the label, so fillSdkTargetCmb reselects by position; if the
		// platform list changes, the index may point to a different platform or fall back to the
		// first.
		sdkTargetCmb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore()
				.setValue("veltera.exportandroid.android_sdk_target", sdkTargetCmb.getSelectionIndex());
			}});

		setControl(main);
		
		// The first run, with a null event, fills the target combo and shows the first error
		// before the user types anything.
		validatePage(null);
	}

	/**
	 * Checks run in a fixed order and return at the first failure, so only one message shows at a
	 * time; the method returns true only when every check passes.
	 */
	private boolean validatePage(final ModifyEvent e) {

		if (getAndroidSdk().length() == 0) {
			return setPageInvalid("Set Android SDK");
		}

		File file = new File(getAndroidSdk());
		if (!file.exists() || !file.isDirectory()) {
			return setPageInvalid("Android SDK directory does not exist");
		}
		
		// If an Android SDK dir has been set, it must be a valid one
		file = new File(sdkDirTxt.getText() + File.separator + "platforms");
		// The folder must also contain a "platforms" subfolder to count as an SDK.
		if (!file.exists() || !file.isDirectory()) {
			return setPageInvalid("'platforms' folder not found in Android SDK directory");
		}
		// Only subfolders whose whole name is "android-" followed by digits count; for example
		// "android-19" is accepted, while "android-19-ext" and plain files are ignored.
		File[] platformDirs = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() && f.getName().matches("android\\-\\d+");
			}
		});
		// There must be at least one target defined
		if (platformDirs.length == 0) {
			return setPageInvalid("No SDK targets available, please run the Android SDK Manager and install at least one SDK Platform");
		}
		// The combo is rebuilt only on the first run or when the SDK path changed, so editing the
		// other fields keeps the user's current target choice.
		if (e == null || e.widget == sdkDirTxt) {
			fillSdkTargetCmb(platformDirs);
		}
		// Save last valid Android-SDK directory
		VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore()
				.setValue("veltera.exportandroid.android_sdk_home", sdkDirTxt.getText());

		if (getApplicationName().length() == 0) {
			return setPageInvalid("Set Application name");
		}

		if (!getApplicationVersion().matches("\\d+\\.\\d+(\\.\\d+)?")) {
			return setPageInvalid("Invalid Version format");
		}

		String packageName;
		// Besides PackageName.check, the name must start with a lowercase letter and contain a
		// dot; "demo" fails the dot rule and "Com.demo" fails the lowercase rule, whatever check
		// returns.
		if (PackageName.check(packageName = getPackageName()) == PackageName.INVALID
				|| !Character.isLowerCase(packageName.charAt(0))
				|| packageName.indexOf('.') < 0) {
			return setPageInvalid("Invalid Package name");
		}

		if (getDestinationFile().length() == 0) {
			return setPageInvalid("Set Destination File");
		}

		// Reached only after every check has passed.
		setErrorMessage(null);
		setPageComplete(true);

		return true;
	}

	private void fillSdkTargetCmb(File[] platformDirs) {
		// Old entries are cleared so the targets of two different SDK folders never mix.
		sdkTargetCmb.removeAll();

		Properties properties;
		FileInputStream stream;
		for (File targetDir : platformDirs) {
			properties = new Properties();
			stream = null;
			try {
				// A platform folder whose source.properties is missing or unreadable throws
				// IOException and is skipped without any message.
				stream = new FileInputStream(targetDir.getAbsolutePath() + File.separator + "source.properties");
				properties.load(stream);
				String sdkName = properties.getProperty("Pkg.Desc", "Unknown");
				String apiLevel = properties.getProperty("AndroidVersion.ApiLevel", "0");
				// If both keys are missing, the label becomes "Unknown (API Level 0)".
				String sdkTarget = sdkName + " (API Level " + apiLevel + ")";
				sdkTargetCmb.add(sdkTarget);
				// The label is the data key. Two platforms with the same label share one key, and
				// the level added later wins.
				sdkTargetCmb.setData(sdkTarget, apiLevel);
			} catch (IOException e) {
				// Do nothing
			} finally {
				// Closing in finally frees the stream whether or not loading succeeded.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// Do nothing
					}
				}
			}
		}

		int selectedTarget;
		try {
			// An unset or non-numeric preference falls back to index 0.
			selectedTarget = Integer.parseInt(VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore()
					.getString("veltera.exportandroid.android_sdk_target"));
		} catch (Exception e) {
			selectedTarget = 0;
		}
		// A stored index past the end of the list, such as 5 when there are three targets, falls
		// back to the first target.
		if (selectedTarget < sdkTargetCmb.getItemCount()) {
			sdkTargetCmb.select(selectedTarget);
		} else {
			sdkTargetCmb.select(0);
		}
	}

	/**
	 * Returns false so each check can return this call's result directly.
	 */
	private boolean setPageInvalid(String message) {
		setErrorMessage(message);
		setPageComplete(false);
		return false;
	}

	public String getApplicationName() {
		// Application name, version, package name and destination are trimmed before use.
		return appNameTxt.getText().trim();
	}

	public String getPackageName() {
		return pkgNameTxt.getText().trim();
	}

	public String getApplicationVersion() {
		return appVersionTxt.getText().trim();
	}

	public String getDestinationFile() {
		return destFileTxt.getText().trim();
	}

	public String getAndroidSdk() {
		// Unlike the other getters, this returns the SDK path as typed, and validatePage checks it
		// in that form.
		return sdkDirTxt.getText();
	}
	
	public String getAndroidSdkTarget() {
		// Returns the API level stored for the displayed label, or null when the text has no
		// stored data, for example when the combo is empty.
		return (String)sdkTargetCmb.getData(sdkTargetCmb.getText());
	}
	
}
