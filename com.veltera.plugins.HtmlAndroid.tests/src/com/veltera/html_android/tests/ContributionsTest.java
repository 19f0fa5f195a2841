/*
 * Checks that the plugin's workbench contributions are registered and resolve to its classes: the
 * project nature, a launch type for run and debug, the export and new-project wizards, the
 * perspective label, the property page, the launch shortcut, the adapter, the tab groups and the
 * export command. Where a class can be created, creating it proves that the class loads as well as
 * that it is registered.
 */
package com.veltera.html_android.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.html_android.VelteraHtmlAndroidPerspective;
import com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationDelegate;
import com.veltera.html_android.wizards.HtmlToAndroidExportWizard;
import com.veltera.html_android.wizards.ProjectAsWarFileExportWizard;
import com.veltera.html_android.wizards.VelteraNewHtmlAndroidProjectWizard;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.Test;

public class ContributionsTest {

	/**
	 * Scans every configuration element of the extension point for a class attribute exactly equal
	 * to the given name, so a moved or renamed class fails the check.
	 */
	private static boolean contributed(String point, String className) {
		return Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor(point))
				.anyMatch(e -> className.equals(e.getAttribute("class")));
	}

	@Test
	public void everyContributionIsRegistered() throws Exception {
		assertNotNull(ResourcesPlugin.getWorkspace()
				.getNatureDescriptor("com.veltera.plugins.HtmlAndroid.VelteraHtmlAndroidNature"));
		// The launch type is looked up through the delegate's ID constant, so the registered ID
		// and the code must agree.
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(VelteraHtmlLaunchConfigurationDelegate.ID);
		assertTrue(type.supportsMode("run") && type.supportsMode("debug"));
		// The first delegate for debug mode must be the plugin's own delegate class.
		assertTrue(type.getDelegates(Set.of("debug"))[0].getDelegate() instanceof VelteraHtmlLaunchConfigurationDelegate);
		IWorkbench wb = PlatformUI.getWorkbench();
		// createWizard instantiates the class, so a registration pointing at a missing or broken
		// class fails here.
		assertTrue(wb.getExportWizardRegistry().findWizard("com.veltera.plugins.HtmlAndroid.ProjectAsWarFileExportWizard")
				.createWizard() instanceof ProjectAsWarFileExportWizard);
		assertTrue(wb.getExportWizardRegistry().findWizard("com.veltera.plugins.HtmlAndroid.HtmlToAndroidExportWizard")
				.createWizard() instanceof HtmlToAndroidExportWizard);
		assertTrue(wb.getNewWizardRegistry().findWizard("VelteraHTMLNewWizard").createWizard()
				instanceof VelteraNewHtmlAndroidProjectWizard);
		assertEquals("velteRa HTML", wb.getPerspectiveRegistry().findPerspectiveWithId(VelteraHtmlAndroidPerspective.ID).getLabel());
		assertTrue(contributed("org.eclipse.ui.propertyPages", "com.veltera.html_android.wizards.EISSettingsPage"));
		assertTrue(contributed("org.eclipse.debug.ui.launchShortcuts", "com.veltera.html_android.launch.VelteraHtmlLaunchShortcut"));
		// The project handle "any" need not exist; the check asks whether an adapter to
		// ILaunchable is registered for projects at all.
		assertTrue(Platform.getAdapterManager().hasAdapter(ResourcesPlugin.getWorkspace().getRoot().getProject("any"),
				"org.eclipse.debug.ui.actions.ILaunchable"));
		assertTrue(contributed("org.eclipse.debug.ui.launchConfigurationTabGroups",
				"com.veltera.html_android.launch.VelteraHtmlLaunchConfigurationTabGroups"));
		Command command = wb.getService(ICommandService.class).getCommand("com.veltera.plugins.HtmlAndroid.exportToAndroid");
		// isDefined shows the command is declared, and isHandled shows that a handler is also
		// active for it.
		assertTrue(command.isDefined() && command.isHandled());
	}
}
