/*
 * Builds the wizard page where the user picks an Android SDK folder, a target platform, the
 * application name, version, package, output .apk path and two check options, and checks them on
 * every edit. createControl lays out the widgets in a three-column grid and fills them through
 * setProject, from the project's persistent properties in the "Default" scope or from plugin
 * preferences. Only after that does it attach the modify listeners, so the setText calls made
 * while loading don't validate on their own. validatePage scans the SDK's platforms folder and
 * rebuilds the target list through fillSdkTargetCmb and getDefaultSdkTargetIndex, storing each
 * item's API level string in the combo's data map under the item text. The public getters give the
 * rest of the wizard the entered values, trimmed except for the SDK path.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.Bundle;
import com.veltera.html_android.VelteraHtmlAndroidPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PackageName;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class HtmlToAndroidAppSettingsPage extends WizardPage implements IWizardPage {

    private Text sdkDirTxt;
    private Button sdkDirBrowseBtn;
    private Text appNameTxt;
    private Text appVersionTxt;
	private Text pkgNameTxt;
	private Text destFileTxt;
	private Combo sdkTargetCmb;
    private Button destFileBrowseBtn;
    private Button enableDebugBtn;
    private Button showTitleBarBtn;

    /**
     * Project of the first selected resource. It stays null for an empty selection or a
     * non-resource element, and then setProject loads nothing, so only the SDK preference and the
     * "1.0" version are prefilled.
     */
    private IProject project;

    public HtmlToAndroidAppSettingsPage(IStructuredSelection sel) {
        super("HtmlToAndroidAppSettingsPage", Bundle.getString("android_appl_lbl"), null); //$NON-NLS-1$ //$NON-NLS-2$
        
        if (!sel.isEmpty() && sel.getFirstElement() instanceof IResource) {
            project = ((IResource)sel.getFirstElement()).getProject();
        }
    }

    @Override
    public void createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Three columns hold label, field and browse button. Rows without a button give their
        // field horizontalSpan 2 so each row fills the grid, and the check boxes span all 3.
        layout.numColumns = 3;
        container.setLayout(layout);
        
        new Label(container, SWT.NONE).setText(Bundle.getString("android_sdk_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        sdkDirTxt = new Text(container, SWT.BORDER);
        sdkDirTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The plugin-wide SDK home preference is the first prefill; setProject replaces it when
        // the project stores its own path.
        String defaultSdkHome = VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore().getString(
                "veltera.exportandroid.android_sdk_home"); //$NON-NLS-1$
        if (defaultSdkHome != null) {
            sdkDirTxt.setText(defaultSdkHome);
        }
        
        sdkDirBrowseBtn = new Button(container, SWT.PUSH);
        sdkDirBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        sdkDirBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            String newDir = new DirectoryDialog(getShell()).open();
            if (newDir != null) {
                sdkDirTxt.setText(newDir);
            }
        }));

        new Label(container, SWT.NONE).setText(Bundle.getString("android_target_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        // READ_ONLY limits the combo to the items fillSdkTargetCmb adds. Each item's text is also
        // the key under which its API level string is stored with setData.
        sdkTargetCmb = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
        GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
        gd2.horizontalSpan = 2;
        sdkTargetCmb.setLayoutData(gd2);
        
        new Label(container, SWT.NONE).setText(Bundle.getString("appl_name_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        appNameTxt = new Text(container, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        appNameTxt.setLayoutData(gd);
        
        new Label(container, SWT.NONE).setText(Bundle.getString("appl_version_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        appVersionTxt = new Text(container, SWT.BORDER);
        GridData gdAppVersionLayout = new GridData(GridData.FILL_HORIZONTAL);
        gdAppVersionLayout.horizontalSpan = 2;
        appVersionTxt.setLayoutData(gdAppVersionLayout);
        appVersionTxt.setText("1.0");
        
        new Label(container, SWT.NONE).setText(Bundle.getString("pkg_name_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        pkgNameTxt = new Text(container, SWT.BORDER);
        GridData gdPkgNameLayout = new GridData(GridData.FILL_HORIZONTAL);
        gdPkgNameLayout.horizontalSpan = 2;
        pkgNameTxt.setLayoutData(gdPkgNameLayout);
        
        new Label(container, SWT.NONE).setText(Bundle.getString("dest_file_lbl") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        destFileTxt = new Text(container, SWT.BORDER);
        GridData gdDestFileLayout = new GridData(GridData.FILL_HORIZONTAL);
        // This field takes one column, unlike the other text fields, because the browse button
        // fills the third.
        destFileTxt.setLayoutData(gdDestFileLayout);
        
        destFileBrowseBtn = new Button(container, SWT.PUSH);
        destFileBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));

        showTitleBarBtn = new Button(container, SWT.CHECK);
        showTitleBarBtn.setText(Bundle.getString("show_title_bar_lbl"));
        GridData gdShowTitleBarLayout = new GridData();
        gdShowTitleBarLayout.horizontalSpan = 3;
        showTitleBarBtn.setLayoutData(gdShowTitleBarLayout);

        enableDebugBtn = new Button(container, SWT.CHECK);
        enableDebugBtn.setText(Bundle.getString("enable_wv_remote_debug_lbl"));
        GridData gdEnableDebugLayout = new GridData();
        gdEnableDebugLayout.horizontalSpan = 3;
        enableDebugBtn.setLayoutData(gdEnableDebugLayout);
        
        // Loading stored values here, before the modify listeners below exist, keeps each setText
        // from starting a validation. When a project is set, setProject ends with its own
        // validatePage(null).
        setProject(project);
        
        destFileBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // SWT.SAVE lets the user name a file that doesn't exist yet. The suggested name is the
            // project name plus ".apk", so project "Demo" gives "Demo.apk".
            FileDialog fileDlg = new FileDialog(getShell(), SWT.SAVE);
            fileDlg.setFilterExtensions(new String[] { "*.apk" }); //$NON-NLS-1$
            if (project != null) {
                fileDlg.setFileName(project.getName() + ".apk"); //$NON-NLS-1$
            }
            String newFile = fileDlg.open();
            if (newFile != null) {
                destFileTxt.setText(newFile);
            }
        }));

        // Every text edit revalidates the whole page. The event is passed on so validatePage can
        // tell an SDK folder change, which rebuilds the target list, from other edits.
        ModifyListener modListener = e -> validatePage(e);
        sdkDirTxt.addModifyListener(modListener);
        appNameTxt.addModifyListener(modListener);
        appVersionTxt.addModifyListener(modListener);
        pkgNameTxt.addModifyListener(modListener);
        destFileTxt.addModifyListener(modListener);
        
        // A target change only updates the remote-debugging check box; it does not revalidate the
        // page.
        sdkTargetCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setEnableDebuggingState()));
        
        setControl(container);
        // The null event makes this first run build the target list from the SDK folder and set
        // the page's complete state before any user edit.
        validatePage(null);
    }
    
	/**
	 * Looks up the API level stored for the selected item's text. A null level, as when no item
	 * matches, leaves the box enabled. Below 19 the box is also unchecked, so a restored "true"
	 * cannot stay selected. Example: "19" enables it, "18" disables and clears it.
	 */
	private void setEnableDebuggingState() {
		String apiDesc = sdkTargetCmb.getText();
		String apiLevel = (String)sdkTargetCmb.getData(apiDesc);
		// WebView remote debugging requires API level 19 or higher
		if (apiLevel == null || Integer.parseInt(apiLevel) >= 19) {
			enableDebugBtn.setEnabled(true);
		} else {
			enableDebugBtn.setEnabled(false);
			enableDebugBtn.setSelection(false);
		}
	}
    
    /**
     * Checks the fields in a fixed order and stops at the first failure, whose message
     * setPageInvalid shows. Only when all checks pass is the error cleared and the page marked
     * complete. The result tells the caller whether the page is valid.
     */
    private boolean validatePage(ModifyEvent e) {

        // The SDK path is not trimmed, so a path with surrounding spaces is tested as typed.
        if (getAndroidSdk().length() == 0) {
            return setPageInvalid(Bundle.getString("set_android_sdk_msg")); //$NON-NLS-1$
        } 
        
        final File sdkDirFile = new File(getAndroidSdk());
        if (!sdkDirFile.exists() || !sdkDirFile.isDirectory()) {
            return setPageInvalid(Bundle.getString("android_sdk_not_exist_msg")); //$NON-NLS-1$
        } 
        
        File platformsFolder = new File(sdkDirTxt.getText() + File.separator + "platforms"); //$NON-NLS-1$
        if (!platformsFolder.exists() || !platformsFolder.isDirectory()) {
            return setPageInvalid(Bundle.getString("platforms_folder_not_found_msg")); //$NON-NLS-1$
        } 
        // Only subfolders named like "android-34" count; other names and plain files are ignored.
        File[] sdkPlatforms = platformsFolder.listFiles(f -> f.isDirectory() && 
                f.getName().matches("android\\-\\d+")); //$NON-NLS-1$
        if (sdkPlatforms.length == 0) {
            return setPageInvalid(Bundle.getString("no_sdk_platforms_msg")); //$NON-NLS-1$
        }
        
        // refill the target list on the initial validation or when the SDK folder changes
        if (e == null || e.widget == sdkDirTxt) {
            // When no platform yields a usable target, fillSdkTargetCmb has already set the error,
            // so false is returned without a second message.
            if (!fillSdkTargetCmb(sdkPlatforms)) {
                return false;
            }
        } else if (sdkTargetCmb.getItemCount() == 0) {
            // Edits to other fields keep the list as it is, but an empty list still fails the
            // page.
            return setPageInvalid(Bundle.getString("no_sdk_platforms_msg")); //$NON-NLS-1$
        }

        if (getApplicationName().length() == 0) {
            return setPageInvalid(Bundle.getString("set_appl_name_msg")); //$NON-NLS-1$
        } 
        
        if (!getApplicationVersion().matches("\\d+\\.\\d+(\\.\\d+)?")) { //$NON-NLS-1$
            return setPageInvalid(Bundle.getString("invalid_version_format_msg")); //$NON-NLS-1$
        }
        
        String pkg = getPackageName();
		// Besides PackageName.check, the name must start with a lowercase letter and contain a
		// dot: "com.demo" passes, "Com.demo" and "demo" fail. Because of the || order, charAt(0)
		// is read only when check did not return INVALID.
		if (PackageName.check(pkg) == PackageName.INVALID
				|| !Character.isLowerCase(pkg.charAt(0))
				|| pkg.indexOf('.') < 0) {
			return setPageInvalid(Bundle.getString("invalid_pkg_name_msg")); //$NON-NLS-1$
		}

        if (getDestinationFile().length() == 0) {
            return setPageInvalid(Bundle.getString("set_dest_file_msg")); //$NON-NLS-1$
        } 
        
        setErrorMessage(null);
        setPageComplete(true);
        return true;
    }
    
    /**
     * Rebuilds the combo from scratch for the given platform folders, reading each folder's
     * source.properties for its description and API level. Returns false with the page error set
     * when no folder qualifies.
     */
    private boolean fillSdkTargetCmb(File[] sdkPlatforms) {
        sdkTargetCmb.removeAll();
        for (File f : sdkPlatforms) {
            Properties sourceProps = new Properties();
            FileInputStream fis = null;
            try {
                // A folder without a readable source.properties throws IOException, caught below,
                // so that platform is skipped and the loop goes on.
                fis = new FileInputStream(f.getAbsolutePath() + File.separator + "source.properties"); //$NON-NLS-1$
                sourceProps.load(fis);
                final String pkgDesc = sourceProps.getProperty("Pkg.Desc", "Unknown"); //$NON-NLS-1$ //$NON-NLS-2$
                final String apiLevel = sourceProps.getProperty("AndroidVersion.ApiLevel", "0"); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    // Only API level 24 or higher is listed. A missing level defaults to "0", and
                    // a non-numeric one throws NumberFormatException; both leave the platform out.
                    // Example: ApiLevel "34" adds Pkg.Desc followed by the api_level_lbl text and
                    // 34 in parentheses, with data "34".
                    if (Integer.parseInt(apiLevel) >= 24) {
	                    String item = pkgDesc + " (" + Bundle.getString("api_level_lbl") + " " + apiLevel + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                    sdkTargetCmb.add(item);
	                    // Keying by item text lets getAndroidSdkTarget and setEnableDebuggingState
	                    // map the combo text back to the bare level string. Two platforms with
	                    // identical text share one key.
	                    sdkTargetCmb.setData(item, apiLevel);
                    }
                } catch (NumberFormatException ignore) {}
            } catch (IOException ignore) {
            } finally {                    
                // The stream is closed whether or not loading succeeded; a close error is ignored.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {}
                }
            }
        }
        if (sdkTargetCmb.getItemCount() == 0) {
            return setPageInvalid(Bundle.getString("no_sdk_platforms_msg")); //$NON-NLS-1$
        }
        // Preselects the project's stored target or the plugin preference's, otherwise the first item.
        int index = getDefaultSdkTargetIndex();
        if (index >= 0) {
        	sdkTargetCmb.select(index);
        } else {
        	sdkTargetCmb.select(0);
        }
        // The new selection may fall on either side of level 19, so the debug check box state is
        // recomputed.
        setEnableDebuggingState();
        return true;
    }
    
    /**
     * The project's stored target, else the preference, is compared with the stored API level
     * string, for example "33", not with the item text. Returns -1 when nothing matches.
     */
    private int getDefaultSdkTargetIndex() {
        // The project property comes first; the preference is read only when it is null or there
        // is no project.
        String defaultTarget = project == null ? null : PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                "veltera.exportandroid.android_sdk_target"); //$NON-NLS-1$
        if (defaultTarget == null) {
            defaultTarget = VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore().getString(
                    "veltera.exportandroid.android_sdk_target"); //$NON-NLS-1$
        }
        if (defaultTarget != null) {
            for (int i = 0; i < sdkTargetCmb.getItemCount(); i++) {
            	Object sdkTarget = sdkTargetCmb.getData(sdkTargetCmb.getItem(i));
                if (defaultTarget.equals(sdkTarget)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns false so a validation step can end with a single return setPageInvalid(...).
     */
    private boolean setPageInvalid(String errMessage) {
    	setErrorMessage(errMessage);
        setPageComplete(false);
        return false;
    }
    
    public String getApplicationName() {
        // Trimmed, so " My App " is returned as "My App".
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
    
    public boolean isEnableDebugging() {
        return enableDebugBtn.getSelection();
    }
    
    public boolean isShowTitleBar() {
        return showTitleBarBtn.getSelection();
    }
    
    public String getAndroidSdk() {
        // Unlike the other getters, this returns the text untrimmed, matching how validatePage
        // tests it.
        return sdkDirTxt.getText();
    }
    
    public String getAndroidSdkTarget() {
        // Returns the stored API level string for the current item, such as "34", not the item
        // text; it is null when the text matches no item.
        return (String)sdkTargetCmb.getData(sdkTargetCmb.getText());
    }
    
    /**
     * Loads every field from the project's "Default"-scope properties, falling back to defaults,
     * then revalidates. A null project only updates the field and touches no widget. With a
     * non-null project it writes to the widgets, so createControl must have built them first.
     */
    public void setProject(IProject p) {
        this.project = p;
        if (this.project != null) {
            String sdkPath = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.android_sdk_home"); //$NON-NLS-1$
            // SDK path order: the project property, else the plugin preference.
            if (sdkPath != null) {
                sdkDirTxt.setText(sdkPath);
            } else {
                sdkPath = VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore().getString(
                        "veltera.exportandroid.android_sdk_home"); //$NON-NLS-1$
                if (sdkPath != null) {
                    sdkDirTxt.setText(sdkPath);
                }
            }
            
            String androidTarget = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.android_sdk_target"); //$NON-NLS-1$
            if (androidTarget != null) {
                sdkTargetCmb.setText(androidTarget);
            } else {
                // Without a stored project target, getDefaultSdkTargetIndex picks from the
                // preference, else the first item is selected.
                int index = getDefaultSdkTargetIndex();
                if (index >= 0) {
                	sdkTargetCmb.select(index);
                } else {
                	sdkTargetCmb.select(0);
                }
            }

            String appName = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.app_name"); //$NON-NLS-1$
            if (appName != null) {
                appNameTxt.setText(appName);
            } else { 
                appNameTxt.setText(this.project.getName());
            }
            
            String appVersion = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.app_version"); //$NON-NLS-1$
            if (appVersion != null) {
                appVersionTxt.setText(appVersion);
            } else {
                appVersionTxt.setText("1.0");
            }

            String pkgName = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.pkg_name"); //$NON-NLS-1$
            if (pkgName == null) {
				// The default package is derived from the project name: lowercased, spaces and
				// hyphens become underscores, and "com." is prefixed when no dot remains. "My
				// App-2" gives "com.my_app_2"; "org.demo" is kept.
				pkgName = this.project.getName().toLowerCase()
						.replace(' ', '_')
						.replace('-', '_');
				if (pkgName.indexOf('.') < 0) {
					pkgName = "com." + pkgName; //$NON-NLS-1$
				}
            }
            pkgNameTxt.setText(pkgName);

            String destFile = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.dest_file"); //$NON-NLS-1$
            if (destFile != null) {
                destFileTxt.setText(destFile);
            } else { 
                // Without a stored destination the field is emptied, so validation asks for one;
                // the browse dialog then suggests the project name.
                destFileTxt.setText(""); //$NON-NLS-1$
            }
            
            String showTitleBar = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.show_title_bar"); //$NON-NLS-1$
            // Only the exact string "true" checks the box; null or any other value leaves it
            // unchecked.
            showTitleBarBtn.setSelection("true".equals(showTitleBar)); //$NON-NLS-1$
            
            String enableDebugging = PluginUtilities.getPersistentProperty(project, "Default", //$NON-NLS-1$
                    "veltera.exportandroid.enable_debugging"); //$NON-NLS-1$
            enableDebugBtn.setSelection("true".equals(enableDebugging)); //$NON-NLS-1$
            // Applied after restoring the stored flag, so a target below API level 19 disables and
            // unchecks it.
            setEnableDebuggingState();
            
            // The null event rebuilds the target list from the SDK path just loaded.
            // fillSdkTargetCmb then selects again through getDefaultSdkTargetIndex, replacing the
            // selection made above.
            validatePage(null);
        }
    }
}
