/*
 * Runs the Ant target "release" from the build.xml in a given project directory as a standalone
 * program, with the SDK directory and signing key settings passed in as Ant user properties. A
 * console logger at info level reports build output. A second listener prints the marker line
 * "$monitor target" to stdout after each finished target.
 */
package com.veltera.html_android.wizards;

import java.io.File;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntExecutor {

	/**
	 * args must hold at least six values, in this order: project directory, SDK directory, key
	 * store, store password, key alias and alias password. With fewer, this throws
	 * ArrayIndexOutOfBoundsException before any build starts.
	 */
	public static void main(String[] args) {
		String projectDir = args[0];
		String sdkDir = args[1];
		String keyStore = args[2];
		String keyStorePassword = args[3];
		String keyAlias = args[4];
		String keyAliasPassword = args[5];
		DefaultLogger consoleLogger = new DefaultLogger();
		consoleLogger.setErrorPrintStream(System.err);
		consoleLogger.setOutputPrintStream(System.out);
		consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
		Project p = new Project();
		File buildFile = new File(projectDir + File.separator + "build.xml");
		// Ant user properties take precedence over properties of the same name defined inside
		// build.xml.
		p.setUserProperty("ant.file", buildFile.getAbsolutePath());
		p.setUserProperty("sdk.dir", sdkDir);
		p.setUserProperty("build.compiler", "modern");
		p.setUserProperty("key.store", keyStore);
		p.setUserProperty("key.store.password", keyStorePassword);
		p.setUserProperty("key.alias", keyAlias);
		p.setUserProperty("key.alias.password", keyAliasPassword);
		
		p.addBuildListener(consoleLogger);
		p.addBuildListener(new BuildListener() {

			public void taskStarted(BuildEvent event) {
			}
			public void taskFinished(BuildEvent event) {}
			public void targetStarted(BuildEvent event) {}
			public void targetFinished(BuildEvent event) {
				// One marker line is printed for every target that finishes, including
				// dependencies that "release" pulls in.
				System.out.println("$monitor target");		
			}
			public void messageLogged(BuildEvent event) {
			}
			public void buildStarted(BuildEvent event) {
			}
			public void buildFinished(BuildEvent event) {
			}
		});
	     // A BuildException from parsing or from the release target is reported to listeners as
	     // the build result and ends the JVM with exit code 1. Other exceptions propagate.
	     try {
	          p.fireBuildStarted();
	          p.init();
	          ProjectHelper helper = ProjectHelper.getProjectHelper();
	          // Ant tasks such as import look up the project helper under this reference name.
	          p.addReference("ant.projectHelper", helper);
	          helper.parse(p, buildFile);
	          p.executeTarget("release");
	          p.fireBuildFinished(null);
	        } catch (BuildException e) {
	          p.fireBuildFinished(e);
	          System.exit(1);
	        }   
	        	
	}
}
