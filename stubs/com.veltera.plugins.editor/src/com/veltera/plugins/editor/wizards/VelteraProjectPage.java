// Stands in for the velteRa editor plug-in (com.veltera.plugins.editor), which is not available.
package com.veltera.plugins.editor.wizards;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the new velteRa project wizard holding project settings as text fields: either the
 * folder names (source, output and, for HTML projects, html and resources) or the classpath and
 * the velteRa installation folder.
 */
public class VelteraProjectPage extends WizardPage {

	private final boolean folders;
	private boolean htmlProject;
	private final Map<String, String> settings = new LinkedHashMap<>();

	/**
	 * @param folders true for the folder names, false for the classpath and installation folder
	 */
	VelteraProjectPage(String pageName, String title, String description, boolean folders) {
		super(pageName, title, null);
		setDescription(description);
		this.folders = folders;
	}

	/** Sets whether the project is an HTML project; call it before the page control is created. */
	public void setHtmlProject(boolean htmlProject) {
		this.htmlProject = htmlProject;
	}

	/** Returns the fields as {setting key, label, default value}. */
	private String[][] fields() {
		if (!folders) {
			return new String[][] { { "veltera.classpath", "Classpath:", "" },
					{ "veltera.install_dir", "velteRa installation folder:", System.getProperty("veltera.home", "") } };
		}
		String[][] base = { { "veltera.source_folder", "Source folder:", "source" },
				{ "veltera.output_folder", "Output folder:", "bin" } };
		if (!htmlProject) {
			return base;
		}
		return new String[][] { base[0], base[1], { "veltera.html_folder", "HTML folder:", "html" },
				{ "veltera.resources_folder", "Resources folder:", "resources" } };
	}

	/** Returns the setting values by key, the defaults until the user edits them. */
	Map<String, String> getSettings() {
		if (settings.isEmpty()) {
			for (String[] field : fields()) {
				settings.put(field[0], field[2]);
			}
		}
		return settings;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		for (String[] field : fields()) {
			new Label(composite, SWT.NONE).setText(field[1]);
			Text text = new Text(composite, SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setText(getSettings().get(field[0]));
			text.addModifyListener(e -> {
				settings.put(field[0], text.getText().trim());
				setPageComplete(!folders || !settings.containsValue(""));
			});
		}
		setControl(composite);
	}
}
