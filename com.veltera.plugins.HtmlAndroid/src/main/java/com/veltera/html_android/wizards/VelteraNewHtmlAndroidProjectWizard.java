/*
 * Specialises the generic project wizard for HTML Android projects. After the superclass builds
 * its pages, both project pages are marked as HTML and the main page is retitled. After the
 * inherited system files exist, an exception-message entry is appended to the project's
 * veltera.properties. The project's nature list is then replaced with three veltera natures.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.Bundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.wizards.VelteraNewProjectWizard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Il Wizard crea un nuovo progetto HTML android.
 *
 */
public class VelteraNewHtmlAndroidProjectWizard extends VelteraNewProjectWizard {

	public VelteraNewHtmlAndroidProjectWizard()
	{
		
	}

	public void addPages()
	{
		// Must run first, because the page fields changed below are set up by the superclass.
		super.addPages();
		
		projectPage1.setHtmlProject(true);
		projectPage2.setHtmlProject(true);
		mainPage.setTitle(Bundle.getString("new_project_title"));
		mainPage.setDescription(Bundle.getString("new_project_desc"));
	}
	
	protected void addSystemFiles()
	{
		// Must run first, so that the resources folder and its properties file can already exist.
		super.addSystemFiles();
		
		try
		{
			IContainer resourcesFolder = PluginUtilities.getResourcesFolder(newProject);
			if( resourcesFolder!=null && resourcesFolder.exists() )
			{
				IFile i_propsFile = resourcesFolder.getFile(new Path("veltera.properties"));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = i_propsFile.getContents();
				byte[] bb = new byte[is.available()];
				is.read(bb);
				baos.write(bb);
				is.close();
				StringBuilder sb = new StringBuilder();
				// A delimiter goes before the new entry only when the file has content. An empty
				// file ends up as just the entry followed by a delimiter.
				if( bb.length>0 )
					sb.append(PluginUtilities.getLineDelimiter());
				sb.append("veltera.exception.message=2");
				sb.append(PluginUtilities.getLineDelimiter());
				// The appended text is encoded with the file's own charset, so it matches the
				// existing bytes.
				String charset = PluginUtilities.getCharset(i_propsFile);
				baos.write(sb.toString().getBytes(charset));
				baos.close();
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				PluginUtilities.modifyFile(i_propsFile,bais,false,false);
				bais.close();
			}
		}
		catch(Exception e)
		{
		}
	}

	protected void addNatures(IProject project) throws CoreException 
	{
		// set the veltera natures
        IProjectDescription description = project.getDescription(); 
        // This replaces the whole nature list rather than adding to it, so any nature set earlier
        // is dropped.
        description.setNatureIds(new String[] {
        		"com.veltera.plugins.editor.VelteraEditor.VelteraNature",
        		"com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt",
        		"com.veltera.plugins.HtmlAndroid.VelteraHtmlAndroidNature"
        });
        // The edited description only takes effect once it is set back on the project.
        project.setDescription(description, null);
	}
}
