/*
 * Builds the starting layout of a workbench perspective in one pass. It registers view, new-wizard
 * and perspective shortcuts, then splits the editor area into left, right and bottom folders and
 * fills them with views. Finally it adds three action sets. Each folder is carved from whatever
 * editor area remains after the previous split, so the order of the createFolder calls shapes the
 * final sizes.
 */
package com.veltera.html_android;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * Personalizza la perspective veltera html.
 * Definisce le scorciatoie per viste, wizard e perspective, le cartelle
 * left, right e bottom con le relative viste e gli action set.
 * Cambia le dimensioni delle cartelle. right=0.74f bottom=0.75f left=0.2f
 */
public class VelteraHtmlAndroidPerspective implements IPerspectiveFactory 
{	
	public static final String ID = "VelteraHTMLPerspective"; //$NON-NLS-1$
	
	public void createInitialLayout(IPageLayout layout) 
	{
		String editorArea = layout.getEditorArea();
		
		/* Editor views shortcut */
		layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		layout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);
		layout.addShowViewShortcut(IDebugUIConstants.ID_DEBUG_VIEW); 
		layout.addShowViewShortcut(IDebugUIConstants.ID_BREAKPOINT_VIEW); 
		layout.addShowViewShortcut(IDebugUIConstants.ID_VARIABLE_VIEW);
		layout.addShowViewShortcut("org.eclipse.pde.runtime.LogView");

		/* New wizard shortcut */
		layout.addNewWizardShortcut("VelteraNewWizard");
		layout.addNewWizardShortcut("VelteraHTMLNewWizard");
		layout.addNewWizardShortcut("com.android.ide.eclipse.adt.project.NewProjectWizard");
		layout.addNewWizardShortcut("VelteraNewProgramWizard");
		layout.addNewWizardShortcut("VelteraNewClassWizard");
		layout.addNewWizardShortcut("VelteraNewCopyfileWizard");
		layout.addNewWizardShortcut("VelteraNewLinkedFilesWizard");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
		layout.addNewWizardShortcut("org.eclipse.ui.editors.wizards.UntitledTextFileWizard");
		
		// The ratio is the share given to the top or left part of the split. The left folder
		// therefore gets 20% of the width. In the right split, 0.74 stays with the editor and the
		// folder gets 26% of the remaining 80%, about 21% of the window.
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.2f, editorArea); 
		IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.74f, editorArea); //$NON-NLS-1$
		// Platform.getBundle returns null when the screen painter bundle is not present, so the
		// plain navigator view is used as the fallback.
		if( Platform.getBundle("com.veltera.plugins.screenpainter.VelteraScreenPainter")!=null )
			left.addView("com.veltera.plugins.screenpainter.views.VelteraFileView");
		else
			left.addView("com.veltera.plugins.editor.views.VelteraNavigator");
	    right.addView(IPageLayout.ID_OUTLINE);

	    // The editor keeps the top 75% of the height left between the side folders, and the bottom
	    // folder gets 25%.
	    IFolderLayout bottom  = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.75f, editorArea); //$NON-NLS-1$
	    bottom.addView(IPageLayout.ID_PROBLEM_VIEW); 
		bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
        bottom.addView(NewSearchUI.SEARCH_VIEW_ID);
       	bottom.addView("org.eclipse.ui.views.BookmarkView");
       	bottom.addView("org.eclipse.ui.views.TaskList");
       	bottom.addView("org.eclipse.team.ui.GenericHistoryView");
       	bottom.addView("org.eclipse.pde.runtime.LogView");
		
       	layout.addPerspectiveShortcut("org.eclipse.debug.ui.DebugPerspective");
       	
    	// Any exception from this action set is caught and dropped, so the two action sets after
    	// it are still added.
    	try { layout.addActionSet("org.eclipse.ui.edit.text.actionSet.presentation"); } catch (Exception e){}
		
		layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet"); // the breakpoint action set of the debug UI
		layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
	}
}
