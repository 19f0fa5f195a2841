/*
 * Stages a project's web content in a temporary webapp directory, serves it from a separate JVM
 * running JettyLauncher, and opens the page in a workbench browser. launch collects the entries
 * through getWebAppEntries, prunes the reused staging directory with pruneUnusedResources, writes
 * the META-INF and WEB-INF files, copies each entry and then picks ports before calling
 * startJettyServer and openURL. startJettyServer builds the java command line, registers the
 * process with the launch and, in debug mode, adds either an external debugger process or a debug
 * target. A failure during staging or startup is logged, and the launch is then terminated and
 * removed through terminateLaunch.
 */
package com.veltera.html_android.launch;

import com.veltera.html_android.VelteraHtmlAndroidPlugin;
import com.veltera.html_android.util.ExportUtilities;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.launch.VelteraLaunchConfigurationDelegate;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

/**
 * This class implements the velteRa launch configuration delegate
 * to start a simple web server.
 */
public class VelteraHtmlLaunchConfigurationDelegate extends LaunchConfigurationDelegate
{
    /**
     * Identifier of the launch configuration type; the launch shortcut looks the type up by this
     * value.
     */
    public static final String ID = "com.veltera.plugins.HtmlAndroid.VelteraHtmlConfigurationType";
    /**
     * Holds the workspace project name, which launch resolves to an IProject before doing anything
     * else.
     */
    public static final String PROJECT_NAME_ATTR = "projectname";
    /**
     * Filter keys read by getWebAppEntries; a missing include attribute defaults to "(All)" and a
     * missing exclude attribute to "(None)".
     */
    public static final String INCLUDED_CLASSES_ATTR    = "___included_classes";
    public static final String EXCLUDED_CLASSES_ATTR    = "___excluded_classes";
    public static final String INCLUDED_HTML_ATTR       = "___included_html";
    public static final String EXCLUDED_HTML_ATTR       = "___excluded_html";
    public static final String INCLUDED_RES_ATTR        = "___included_res";
    public static final String EXCLUDED_RES_ATTR        = "___excluded_res";
    /**
     * Path of a properties file relative to the resources folder; when absent, the whole resources
     * folder is passed to ExportUtilities instead.
     */
    public static final String CONF_FILE_ATTR           = "___conf_file";
    public static final String INCLUDED_CLASSPATH_ATTR  = "___included_classpath";
    
    /**
     * Whitespace-separated extra JVM arguments that startJettyServer inserts before the main class
     * name.
     */
    public static final String SYSTEM_PROP_ATTR 		= "___system_props";
    
    /**
     * Lists every filter, configuration-file and system-property key; PROJECT_NAME_ATTR is not
     * among them.
     */
    public static final String[] ATTRIBUTES = new String[] {
        INCLUDED_CLASSES_ATTR,
        INCLUDED_CLASSPATH_ATTR,
        INCLUDED_HTML_ATTR,
        INCLUDED_RES_ATTR,
        EXCLUDED_CLASSES_ATTR,
        EXCLUDED_HTML_ATTR,
        EXCLUDED_RES_ATTR,
        CONF_FILE_ATTR,
        SYSTEM_PROP_ATTR,
    };
    
    
    /**
     * Suffix for browser ids, incremented on each openURL run on the UI thread so repeated
     * launches do not share an id.
     */
    private static int webBrowserId = 1;
    
    /*=================================================================================
     * METHOD: launch
     *=================================================================================*/
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException
    {
        String projectName  = configuration.getAttribute(PROJECT_NAME_ATTR, (String)null);
        IProject project    = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        // Case is ignored, so a mode of "debug" or "DEBUG" both choose a debug port below.
        boolean debug       = mode.equalsIgnoreCase("debug");
        
        // check project state
        if(project == null  ||  !project.exists() || !project.isOpen())
        {
            // terminateLaunch also removes the launch from the launch manager, so a missing or
            // closed project leaves no launch entry behind.
            terminateLaunch(launch);
            return;
        }
        try
        {
        	// get the web app entries
            Map<String,String> entries 	= getWebAppEntries(configuration, project);
            
            // The staging directory is fixed per project, e.g. project "demo" gives
            // <tmpdir>/velteRa_testHTML/demo. It is reused across launches, so stale files are
            // pruned rather than the whole tree being recreated.
            File webappDir = new File(System.getProperty("java.io.tmpdir")+"/velteRa_testHTML/"+ projectName);
                      
            // if the webappdir exist, delete all files which are not used anymore
            if(webappDir.exists()){
            	// Keys of entries are target paths relative to the webapp root, such as
            	// "WEB-INF/classes/a.class"; the fixed files and folders written below are added
            	// so that pruning keeps them.
            	Set<String> allowedSet = new LinkedHashSet<>(entries.keySet());
            	allowedSet.add("META-INF"); allowedSet.add("META-INF/MANIFEST.MF");
            	allowedSet.add("WEB-INF"); allowedSet.add("WEB-INF/web.xml");
            	// These directory names carry no trailing slash; pruneUnusedResources accepts a
            	// name with or without one.
            	allowedSet.add("WEB-INF/lib"); allowedSet.add("WEB-INF/classes");
            	// Each top-level child starts with an empty prefix, so names build up as relative
            	// paths such as "WEB-INF/web.xml" while recursing.
            	for(File file : webappDir.listFiles()) pruneUnusedResources(file, "", allowedSet);
            } else webappDir.mkdirs();
                        
            // create webapp structure
            File metaInf = mkdir(webappDir.getAbsolutePath() + "/META-INF");
            
            // The OSGi bundle of this plugin supplies the template MANIFEST.MF and default web.xml
            // read below.
            Bundle bundle = Platform.getBundle(VelteraHtmlAndroidPlugin.ID);
            
            // If the bundle has no such entry, createSystemFile writes nothing and the launch
            // continues.
            createSystemFile(metaInf.getAbsolutePath()+ "/MANIFEST.MF", bundle, "/resources/html/MANIFEST.MF");
            
            File webinf = mkdir(webappDir.getAbsolutePath() + "/WEB-INF");
            
            // Both folders are created even when no entry lands in them; they are on the allowed
            // list, so pruning never removes them.
            mkdir(webinf.getAbsolutePath() + "/classes");
            mkdir(webinf.getAbsolutePath() + "/lib");
            
            // A user web.xml is used only when the project property is set, names an existing
            // regular file and that file is named exactly "web.xml"; for example "/x/my-web.xml"
            // falls back to the plugin's default.
            File webXmlFile = null;
            // get the setting: webxml_file
            String webXmlFilePath = PluginUtilities.getPersistentProperty(project, "Default" , "webxml_file");
            // if the file exist, create the system file web.xml with this file
            if((webXmlFilePath != null) && (webXmlFile = new File(webXmlFilePath)).exists() && webXmlFile.isFile() && webXmlFile.getName().equals("web.xml"))
            	createSystemFile(webinf.getAbsolutePath() + "/web.xml", webXmlFile);
            else // otherwise create the system file web.xml with the default one from the plugin
           		createSystemFile(webinf.getAbsolutePath() + "/web.xml", bundle, "/resources/html/jee/web.xml");
            
            // copy web app entries
            Bundle libPlugin = Platform.getBundle("com.veltera.plugins.libraries");
            // Entries are copied in insertion order; mkdir creates only the last path level and
            // copyFile does not create parents, so each parent directory must already exist or
            // appear as an earlier key, or the IOException ends the launch.
            for(String key : entries.keySet())
            {	
            	// Values are source paths on disk; a source that is a directory only produces an
            	// empty target directory here, its files arriving as their own entries.
            	String sourcePath = entries.get(key);
            	String newFileName = webappDir.getAbsolutePath() + "/" + key; 
            	
            	// check if the current entry is a directory then create the dir
            	if((new File(sourcePath)).isDirectory())
            		mkdir(newFileName);
            	else // otherwise copy the file 
            		copyFile(sourcePath, newFileName);
            }
            
            // copy veltera.properties
            IContainer resources = PluginUtilities.getResourcesFolder(project);
            // Without a resources folder, no veltera.properties is written at all.
            if (resources == null || !resources.exists()) {
            } else {
                // A configured file is resolved inside the resources folder; without one, the
                // folder itself is handed to ExportUtilities.
                String confFile = configuration.getAttribute(CONF_FILE_ATTR, (String)null);
                byte[] content = null;
                // Key/value pairs passed along with the source to ExportUtilities, which returns
                // the bytes written as veltera.properties.
                String[][] forcedOptions = {{"veltera.exception.message", "2"}};
                if(confFile != null)
                	content = ExportUtilities.getVelteraPropertiesFileContents(resources.getFile(new Path(confFile)), forcedOptions);
                else
                	content = ExportUtilities.getVelteraPropertiesFileContents(resources, forcedOptions);
                // WEB-INF/classes was created above, and the write truncates any copy left by an
                // earlier launch.
                copyFile(content, webappDir.getAbsolutePath() + "/WEB-INF/classes/veltera.properties");
            }
            
            // Registered with the IDE's own JVM, so any deletion happens when the workbench exits,
            // not when the Jetty process ends.
            webappDir.deleteOnExit();
            
            // start Jetty server
            // Configure jetty port and debug port
            int debugPort = 0;
            // Get default HTTP port from preferences
            int port = VelteraEditorPlugin.getIntFromStore("veltera.jetty.port");
            // debugPort stays 0 in run mode, which startJettyServer reads as no debugging; in
            // debug mode the debug port is picked first and passed as excluded when the HTTP port
            // is chosen, so the two cannot be the same.
            if (debug) {
                // Choose a free port for debug and HTTP 
                debugPort = PluginUtilities.getFreePort(null, 0);
                // Be sure that HTTP port is free and > debugPort
                port = PluginUtilities.getFreePort(new int[]{debugPort}, port);
            } else {
                // HTTP port must be free
                port = PluginUtilities.getFreePort(null, port);
            }
            // The webapp is served under the context path "/testHTML", which must match the URL
            // opened below.
            startJettyServer(launch, project, port, debugPort,
                    configuration.getAttribute(SYSTEM_PROP_ATTR, ""),
                    webappDir.getAbsolutePath(), "/testHTML");
            // A fixed one-second pause gives Jetty time to start before the browser requests the
            // page; an interrupt only shortens the wait.
            try { Thread.sleep(1000);} catch (InterruptedException e) {}
        	
            openURL("http://127.0.0.1:" + port + "/testHTML");
        }
        catch(Exception e)
        {
            // Any staging or startup failure lands here, is logged with its message and ends the
            // launch.
            PluginUtilities.log(e.getMessage(), e);
            terminateLaunch(launch);
        }
    }

    /**
     * Browser creation must run on the UI thread, so it is queued with asyncExec and launch
     * returns without waiting for the browser.
     */
    private static void openURL(final String url)
    {
        Display.getDefault().asyncExec(new Runnable() {
            public void run()
            {
                IWorkbenchBrowserSupport wbs = PlatformUI.getWorkbench().getBrowserSupport();
                if(wbs != null)
                {
                    try
                    {
                        // The id takes the form "<plugin id>.webBrowser_1", then "_2" and so on,
                        // and the page opens as an editor titled and tooltipped with the URL.
                        wbs.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR, VelteraHtmlAndroidPlugin.ID + ".webBrowser_" + webBrowserId++, url, url).openURL(new URL(url));
                    }
                    catch (PartInitException e)
                    {
                        // Browser errors are only printed; the Jetty process keeps running.
                        e.printStackTrace();
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /*=================================================================================
     * METHOD: startJettyServer
     *=================================================================================*/
    @SuppressWarnings("unused")
    private void startJettyServer(final ILaunch launch, IProject project, int port, int debug_port, String sysProps, String webappDir, String contextPath) throws Exception
    {
        // Command line shape: java -cp <plugin>/bin<sep><jetty jars> [debug properties] [user
        // arguments] com.veltera.html_android.launch.JettyLauncher <port> <webappDir>
        // <contextPath>, the order JettyLauncher reads its arguments in.
        List<String> cmdlist = new ArrayList<>();
        // The same java command also starts the external debugger below.
        String javaCmd = PluginUtilities.getJavaCmd(project);
        cmdlist.add(javaCmd);
        
        String plugInDir = PluginUtilities.getPluginInstallLocation(VelteraHtmlAndroidPlugin.ID);
        cmdlist.add("-cp");
        StringBuilder sb = new StringBuilder();
        sb.append(plugInDir+"/bin");
        
        // Every file in libs/jetty is appended, each prefixed by the platform path separator, ":"
        // on Unix and ";" on Windows.
        File jettyLauncherLibsDir = new File(plugInDir + "/libs/jetty");
        File[] files = jettyLauncherLibsDir.listFiles();
        
        for(File f: files)
        {
        	sb.append(File.pathSeparator).append(f.getAbsolutePath());
        }
        cmdlist.add(sb.toString());
        
        // A debug_port of 0 means run mode. Any positive value adds the velteRa remote-debug
        // properties for that port.
        if (debug_port > 0) {
            
            // With a debug port of 5005, for example, the last property becomes
            // -Discobol.debug.port=5005.
            cmdlist.add("-Discobol.rundebug=2");
            cmdlist.add("-Discobol.redirect_streams=false");
            cmdlist.add("-Discobol.debug.port=" + Integer.toString(debug_port));
        }
    
        
        // StringTokenizer splits on whitespace only, so a quoted value containing spaces becomes
        // several separate arguments.
        StringTokenizer sysPropsTk = new StringTokenizer(sysProps);
        while (sysPropsTk.hasMoreTokens()) {
            cmdlist.add(sysPropsTk.nextToken());
        }
        
        
        
        
        
        // add main
        cmdlist.add("com.veltera.html_android.launch.JettyLauncher");
        
        // The three positional arguments for JettyLauncher follow the main class: port, webapp
        // directory, context path.
        cmdlist.add(String.valueOf(port));
        
        // add entries to launch
        cmdlist.add(webappDir);
        cmdlist.add(contextPath);
        
        //-------------------Step up the process-----------
        String projectLocation = project.getLocation().toString();
        // The process runs in the project directory with the environment from getEnv, and
        // contextPath serves as its label in the debug views.
        IProcess process = DebugPlugin.newProcess(launch,
            DebugPlugin.exec(cmdlist.toArray(new String[cmdlist.size()]), new File(projectLocation), getEnv(project)), contextPath);
        launch.addProcess(process);
        if (debug_port > 0) {
            if (VelteraEditorPlugin.getBooleanFromStore("veltera.useextdebug")) {
                String[] externalDbg = new String[] {
                        javaCmd, "-cp", PluginUtilities.getVelteraLibraryPath(project),
                        "com.veltera.debugger.GraphDebugger", "-r", "127.0.0.1",
                        Integer.toString(debug_port)};
                // A null working directory makes the debugger inherit the IDE's current directory.
                final Process extProcess = DebugPlugin.exec(externalDbg, null);
                launch.addProcess(DebugPlugin.newProcess(launch, extProcess,
                        IsresourceBundle.getString("external_debugger_lbl")));
                // A watcher thread ends the whole launch, Jetty included, once the external
                // debugger exits; an interrupt or a termination error is ignored.
                new Thread(new Runnable() {
                    public void run() 
                    {
                        try
                        {
                            extProcess.waitFor();               
                        }
                        catch (InterruptedException e)
                        {
                        }
                        try {
                            launch.terminate();
                        } catch (DebugException e) {
                        }
                    }
                }).start();
            } else {
                // The debug target connects to "localhost" on the same debug port passed to the
                // Jetty process.
                VelteraDebugTarget target = new VelteraDebugTarget(project
                        .getName(), project, process, "localhost", debug_port, 0, -1, launch);
                launch.addDebugTarget(target);
            }
        }
        
    }
    
 
    /**
     * Reads the source into memory, then delegates to the byte-array overload, so both copy paths
     * write the target the same way.
     */
    private void copyFile(String file, String newFile) throws IOException
    {
    	File f = new File(file);
    	FileInputStream inStream = new FileInputStream(f);
    	byte[] content = new byte[inStream.available()];
        inStream.read(content);
        inStream.close();
        
        copyFile(content, newFile);
    }
    
    /**
     * FileOutputStream creates or truncates newFile, so restaging overwrites rather than appends.
     */
    private void copyFile(byte[] content, String newFile) throws IOException{
    	FileOutputStream outStream = new FileOutputStream(newFile);
        outStream.write(content);
        outStream.close();
    }
    
    /**
     * Copies an entry of the given bundle to disk; a missing entry is skipped silently and leaves
     * any earlier copy of the target as it was.
     */
    private void createSystemFile(String newFileName, Bundle bundle, String sourceFileName) throws IOException
	{
		File newFile = new File(newFileName);
        URL url = bundle.getEntry(sourceFileName);
        if(url != null)
        {
        	InputStream is = url.openStream();
            byte[] data = is.readAllBytes();
            is.close();
            
            FileOutputStream fos = new FileOutputStream(newFile);
            fos.write(data);
            fos.close();
        }
	}
    
    /**
     * Copies a file from disk; a nonexistent source writes nothing.
     */
    private void createSystemFile(String newFileName, File sourceFile) throws IOException
	{
		if(sourceFile.exists()){
			File newFile = new File(newFileName);
			InputStream is = new FileInputStream(sourceFile);
	        byte[] data = new byte[is.available()];
	        is.read(data);
	        is.close();
	        
	        FileOutputStream fos = new FileOutputStream(newFile);
	        fos.write(data);
	        fos.close();
		}
	}
    
    /**
     * Creates only the last path element; if the parent is missing, mkdir fails quietly and the
     * returned File names a directory that does not exist.
     */
    private File mkdir(String name)
    {
    	File f = new File(name);
    	if(!f.exists()) f.mkdir();
    	return f;
    }
    
    /*=================================================================================
     * METHOD: getWebAppEntries
     *=================================================================================*/
    @SuppressWarnings("resource")
	private Map<String,String> getWebAppEntries(ILaunchConfiguration configuration, IProject project) 
            throws CoreException
    {
        // Collected in four stages: compiled classes under "WEB-INF/classes/", class path entries,
        // then the html folder and the resources folder, both at the web root.
        Map<String,String> entries = new LinkedHashMap<String,String>(); // Preserve order
        
        // add classes from output path
        Object outputLocation = PluginUtilities.getOutputFolder(project, PluginUtilities.getCurrentSettingMode(project), false);
        // The output location is either a workspace container or, otherwise, a file system path
        // given as a String.
        if(outputLocation != null)
        {
            String includedClasses = configuration.getAttribute(INCLUDED_CLASSES_ATTR, "(All)");
            String excludedClasses = configuration.getAttribute(EXCLUDED_CLASSES_ATTR, "(None)");
            
            if(outputLocation instanceof IContainer)
                ExportUtilities.addZipEntries((IContainer)outputLocation,
                                              includedClasses, excludedClasses,
                                              "WEB-INF/classes/", entries);
            else
                ExportUtilities.addZipEntries(new File((String)outputLocation),
                                              includedClasses, excludedClasses,
                                              "WEB-INF/classes/", entries);
        }
        
        // add classpath
        String includedClasspath = configuration.getAttribute(INCLUDED_CLASSPATH_ATTR, "(All)");
        // The literal "(All)" uses the project class path split by the platform separator; any
        // other value is a ";"-joined list, the form the launch shortcut writes.
        if(includedClasspath.equals("(All)"))
            addClasspathEntries(PluginUtilities.getProjectClasspath(project), File.pathSeparator, entries);
        else
            addClasspathEntries(includedClasspath, ";", entries);
        
        // add content from html folder
        IContainer htmlFolder = PluginUtilities.getHtmlFolder(project);
        // A project without an html folder simply contributes no html entries.
        if(htmlFolder != null)
            ExportUtilities.addZipEntries(htmlFolder,
                                          configuration.getAttribute(INCLUDED_HTML_ATTR, "(All)"),
                                          configuration.getAttribute(EXCLUDED_HTML_ATTR, "(None)"),
                                          "", entries);
        
        // add content from resources folder
        IFolder resourcesFolder = PluginUtilities.getResourcesFolder(project);
        // Resources share the empty root prefix with the html content.
        if(resourcesFolder != null)
            ExportUtilities.addZipEntries(resourcesFolder,
                                          configuration.getAttribute(INCLUDED_RES_ATTR, "(All)"),
                                          configuration.getAttribute(EXCLUDED_RES_ATTR, "(None)"),
                                          "", entries);
        return entries;
    }
    
    /*=================================================================================
     * METHOD: addClasspathEntries
     *=================================================================================*/
    private void addClasspathEntries(String cp, String separator, Map<String,String> entries)
    {
        // Directories contribute each immediate child under "WEB-INF/classes/"; any other existing
        // element, such as a jar, goes under "WEB-INF/lib/"; nonexistent elements are skipped.
        if(cp != null)
        {
            // Consecutive separators yield no empty tokens, so "a;;b" gives exactly two elements.
            StringTokenizer st = new StringTokenizer(cp, separator);
            while(st.hasMoreTokens())
            {
                File classpathEl = new File(st.nextToken());
                if(classpathEl.exists())
                    if(classpathEl.isDirectory())
                    {
                        File[] files = classpathEl.listFiles();
                        for (File file : files) 
                        {
                        	ExportUtilities.addZipEntries(file, "WEB-INF/classes/", entries);
						}
                    }
                    else
                    	ExportUtilities.addZipEntries(classpathEl, "WEB-INF/lib/", entries);
            }
        }
    }
    
    /*=================================================================================
     * METHOD: terminateLaunch
     *=================================================================================*/
    private static void terminateLaunch(ILaunch launch)
    {
        // A termination failure is logged, and the launch is still removed afterwards.
        try
        {
            launch.terminate();
        }
        catch(DebugException e)
        {
            PluginUtilities.log(e);
        }
        DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
    }
    
    /*=================================================================================
     * METHOD: pruneUnusedResources
     *=================================================================================*/
    private void pruneUnusedResources(File res, String prefix, Set<String> allowedSet)
    {
        // if resource is not allowed, delete it; directory entry keys end with "/". A directory
        // is emptied the same way first, as File.delete leaves a non-empty one in place.
        String resName = prefix + res.getName();
        // Example: "WEB-INF" is allowed, so it is kept and its children are checked with prefix
        // "WEB-INF/"; "WEB-INF/classes/old.class" is not in the set, so it is deleted.
        if(!allowedSet.contains(resName) && !allowedSet.contains(resName + "/"))
        {
            if(res.isDirectory())
                for (File file : res.listFiles()) pruneUnusedResources(file, resName + "/", allowedSet);
            // If any child survives, the directory is not empty and this delete leaves it in
            // place.
            res.delete();
        }
        else
        	// resource is be allowed, recurse into it if it is a directory.
        	if(res.isDirectory())
        	{
        		// An allowed directory may still hold stale children, so it is walked with its
        		// name plus "/" as prefix.
        		File[] files = res.listFiles();
        		for (File file : files) 
        		{
        			pruneUnusedResources(file, resName + "/", allowedSet);
				}
        	}
    }
    
    /**
     * Builds "KEY=VALUE" strings from the IDE's environment plus native path entries added by
     * VelteraLaunchConfigurationDelegate; on Windows the map compares keys ignoring case, so a put
     * under "PATH" replaces the value of an existing "Path" instead of adding a second variable.
     */
    private static String[]  getEnv(IProject project) throws CoreException {
        final boolean isWin = Platform.getOS().equals(Platform.OS_WIN32);
        Map<String,String> el = new TreeMap<String,String>(new Comparator<String> () {
            public int compare(String s1, String s2) {
                if (isWin) {
                    return s1.compareToIgnoreCase(s2);
                }
                return s1.compareTo(s2);
            }
        });
        el.putAll(System.getenv());
        VelteraLaunchConfigurationDelegate.addVelteraNativePathEntries(el, project);
        // Entries come out in key order, for example "HOME=/u" before "PATH=/bin".
        String[] entries = new String[el.size()];
        int i = 0;
        for (String key : el.keySet()) {
            entries[i++] = key + '=' + el.get(key);
        }
        return entries;
    }
}
