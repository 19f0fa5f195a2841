/*
 * Exports the HTML content of a velteRa project as a signed Android APK. The wizard shows six
 * pages, and performFinish copies their values into fields before it schedules a background Job
 * that runs exportApk. While the job runs, performFinish saves the same choices as workspace
 * preferences and as project properties, so the next export starts from them. exportApk builds an
 * Android project in a temporary folder from the plugin's template, generated sources, a zip of
 * web content and the project's jars. It then runs the Ant build in a separate Java process,
 * copies the produced APK to the destination and deletes the temporary folder.
 */
package com.veltera.html_android.wizards;

import com.veltera.html_android.Bundle;
import com.veltera.html_android.VelteraHtmlAndroidPlugin;
import com.veltera.html_android.util.ExportUtilities;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.wizards.VelteraProjectSelectionWizardPage;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The wizard framework calls init, then addPages, then performFinish. performFinish reads every
 * page field, so it relies on addPages having created all six pages first.
 */
public class HtmlToAndroidExportWizard extends Wizard implements
      IExportWizard {

   /**
    * Separates the generated uses-permission lines that replace the manifest placeholder, so each
    * permission gets its own line.
    */
   private final String EOL = PluginUtilities.getLineDelimiter();

   /**
    * Handed to every page constructor in addPages so that the pages can preselect a project.
    */
   private IStructuredSelection selection;
   
   /**
    * Used only to find the active shell that owns the progress dialog of the export job.
    */
   private IWorkbench workbench;
   
   private VelteraProjectSelectionWizardPage projectSelectionPage;

   private HtmlToAndroidAppSettingsPage appSettingsPage;

   private HtmlToAndroidUsesPermissionsPage usesPermPage;

   private HtmlToAndroidLauncherIconPage launcherIconPage;
   
   private WebContentsSelectionWizardPage webContentsPage;
   
   private HtmlToAndroidKeystorePage keystorePage;
   
   /**
    * Values from the web contents page. The keys that begin with three underscores hold the
    * include and exclude lists for classes, HTML and resources, the configuration file name and
    * the classpath choice. writeHtmlZipFile, writeCobolJarFile and writeClasspathEntries read
    * them, and performFinish saves them.
    */
   private Map<String, String> attributes;
   
   /**
    * Only when this is true does performFinish fill the four keystore fields below and pass them
    * to the Ant process. Otherwise exportApk passes the bundled default keystore arguments.
    */
   private boolean useKeystore;
   private String keystoreLocation;
   private String keystorePassword;
   private String aliasName;
   private String aliasPassword;
   
   private String appName;
   private String appVersion;
   private String androidSdk,androidSdkTarget;
   private String packageName;
   
   private String destinationFile;
   private String[] usesPermissions;
   /**
    * Five images in the order ldpi, mdpi, hdpi, xhdpi and xxhdpi, which matches the index
    * writeFile picks by drawable folder name. The array stays null unless the launcher icon page
    * uses custom images.
    */
   private ImageData[] customImages;
   private boolean enableDebugging;
   private boolean showTitleBar;

   private IProject srcProject;

   /**
    * Called by the workbench before addPages. It only stores the two values that addPages and
    * performFinish use later.
    */
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      this.workbench = workbench;
      this.selection = selection;
   }

   /**
    * Takes a snapshot of all page values into fields first, so the job thread works on those
    * fields and never reads the pages. The method returns true at once and so closes the wizard
    * without waiting for the build. A failed build shows up only as the job's ERROR status.
    */
   public boolean performFinish() {

      srcProject = projectSelectionPage.getParentProject();
      androidSdk = appSettingsPage.getAndroidSdk();
      androidSdkTarget = appSettingsPage.getAndroidSdkTarget();
      destinationFile = appSettingsPage.getDestinationFile();
      enableDebugging = appSettingsPage.isEnableDebugging();
      showTitleBar = appSettingsPage.isShowTitleBar();
      appName = appSettingsPage.getApplicationName();
      appVersion = appSettingsPage.getApplicationVersion();
      packageName = appSettingsPage.getPackageName();

      attributes = webContentsPage.getAttributes();

      usesPermissions = usesPermPage.getUsesPermissions();
      
      // The SWT images are converted to ImageData here, and writeFile later saves that data
      // through ImageLoader while the job runs.
      if (launcherIconPage.usesCustomImages()) {
         Image[] customImages = launcherIconPage.getCustomImages();
         this.customImages = new ImageData[customImages.length];
         for (int i = 0; i < customImages.length; i++) {
            this.customImages[i] = customImages[i].getImageData();
         }
      }
      
      // The passwords are read only for this run. They are handed to the Ant process and are never
      // stored below.
      useKeystore = keystorePage.useKeystore();
      if (useKeystore) {
         keystoreLocation = keystorePage.getKeystoreLocation();
         keystorePassword = keystorePage.getKeystorePassword();
         aliasName = keystorePage.getAlias();
         aliasPassword = keystorePage.getAliasPassword();
      }
      
      // The job runs exportApk on a worker thread, and its monitor drives the progress dialog and
      // watches for cancel.
      Job job = new Job("Export apk...") {
         @Override
         protected IStatus run(IProgressMonitor monitor) {
            // exportApk returns false when an exception escapes it or the Ant build fails. The job
            // then reports an ERROR status with the bundled failure message.
            if (exportApk(monitor)) {
               return Status.OK_STATUS;
            } else {
               return new Status(IStatus.ERROR, "com.veltera.plugins.HtmlAndroid",
                     Bundle.getString("export_failed_msg"));
            }
         }
      };
      // The dialog is attached to the job before schedule, so progress is visible from the first
      // subtask on.
      PlatformUI.getWorkbench().getProgressService()
            .showInDialog(
                  workbench.getActiveWorkbenchWindow().getShell(), job);
      job.schedule();

      // store last selected values
      VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore()
         .setValue("veltera.exportandroid.android_sdk_home", androidSdk);
      // These two values go to the plugin preference store, so they serve as workspace defaults
      // for any project. They are also saved per project below.
      VelteraHtmlAndroidPlugin.getDefault().getPreferenceStore()
         .setValue("veltera.exportandroid.android_sdk_target", androidSdkTarget);

      // Each value is written as a persistent property under the "Default" key. Nothing is saved
      // to disk until saveProjectOptions runs at the end of this method.
      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.android_sdk_home", androidSdk);
      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.android_sdk_target", androidSdkTarget);

      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.app_name", appName);
      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.app_version", appVersion);
      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.pkg_name", packageName);
      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.dest_file", destinationFile);
      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.enable_debugging", ""+enableDebugging);
      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.show_title_bar", ""+showTitleBar);
      // Joins the permission names with ";", for example {"INTERNET", "CAMERA"} becomes
      // "INTERNET;CAMERA". An empty array stores the empty string rather than removing the
      // property.
      StringBuilder builder = new StringBuilder();
      if (usesPermissions.length > 0) {
         builder.append(usesPermissions[0]);
         for (int i = 1; i < usesPermissions.length; i++) {
            builder.append(";").append(usesPermissions[i]);            
         }
      }
      PluginUtilities.setPersistentProperty(srcProject, "Default",
            "veltera.exportandroid.uses_permissions", builder.toString());
      
      // An icon path is stored only while custom images are chosen. Removing the property
      // otherwise keeps an old path from being loaded next time.
      if (launcherIconPage.usesCustomImages()) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.launcher_icon",
               launcherIconPage.getCustomImageFile());
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.launcher_icon");
      }
      
      // Only the keystore location and the alias survive between exports. Both password properties
      // are removed in either branch.
      if (useKeystore) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.enabled", "true");
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.location", keystoreLocation);
         // The passwords are not kept in the project settings file: they are typed for each export.
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.pwd");
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.alias", aliasName);
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.alias.pwd");
      } else {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.enabled", "false");
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.location");
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.pwd");
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.alias");
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.ks.alias.pwd");
      }

      // Each attribute is mirrored into a project property when it is present and removed when it
      // is absent. This way a selection the user cleared does not come back on the next export.
      String value = attributes.get("___included_classes");
      if (value != null) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.included_classes", value);
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.included_classes");
      }
      value = attributes.get("___excluded_classes");
      if (value != null) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.excluded_classes", value);
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.excluded_classes");
      }
      value = attributes.get("___included_html");
      if (value != null) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.included_html", value);
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.included_html");
      }
      value = attributes.get("___excluded_html");
      if (value != null) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.excluded_html", value);
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.excluded_html");
      }
      value = attributes.get("___included_res");
      if (value != null) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.included_res", value);
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.included_res");
      }
      value = attributes.get("___excluded_res");
      if (value != null) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.excluded_res", value);
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.excluded_res");
      }

      value = attributes.get("___conf_file");
      if (value != null) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.conf_file", value);
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",         
               "veltera.exportandroid.conf_file");
      }
      
      value = attributes.get("___included_classpath");
      if (value != null) {
         PluginUtilities.setPersistentProperty(srcProject, "Default",
               "veltera.exportandroid.included_classpath", value);
      } else {
         PluginUtilities.removePersistentProperty(srcProject, "Default",
               "veltera.exportandroid.included_classpath");
      }
      
      // Writes all the property changes above to disk in one step. It runs while the job may still
      // be building.
      PluginUtilities.saveProjectOptions(srcProject);

      return true;
   }

   /**
    * Returns true after a successful build, and also after a cancel, because a cancel does not hit
    * the rc != 0 return. It returns false when Ant exits with a nonzero code or when any exception
    * escapes the body. The finally block always deletes the temporary folder.
    */
   private boolean exportApk(IProgressMonitor monitor) {
      // A folder per project name under java.io.tmpdir. It is deleted at the end of every run, so
      // each export starts from an empty tree.
      File dir = new File(System.getProperty("java.io.tmpdir") + "/velteRa_Android/"
            + srcProject.getName());
      dir.mkdirs();
      
      // Builds the text for ${uses_permissions}. For example, "CAMERA" becomes a uses-permission
      // element whose name is android.permission.CAMERA. The check on builder.length puts EOL only
      // between entries, so there is none before the first or after the last.
      StringBuilder builder = new StringBuilder();
      for (String perm : usesPermissions) {
         if (builder.length() > 0) {
            builder.append(EOL);
         }
         builder.append("       <uses-permission android:name=\"android.permission.");
         builder.append(perm);
         builder.append("\" />");
      }

      PrintStream ps = null;
      // Sets a total of 25 work units. One unit is added at process start, and one more each time
      // the Ant process prints the "$monitor target" line.
      monitor.beginTask("Exporting apk...", 25);
      try {
         // Everything in this method and both reader threads writes to the plugin console through
         // this stream. It is closed in the finally block.
         ps = new PrintStream(VelteraEditorPlugin.getDefault().getConsole().newOutputStream());

         PluginUtilities.showView("org.eclipse.ui.console.ConsoleView");
         ps.println("Create temporary folder...");
         monitor.subTask("Create temporary folder...");

         String pluginFolder = PluginUtilities
            .getPluginInstallLocation("com.veltera.plugins.HtmlAndroid");
         File androidFolder = new File(
               pluginFolder + File.separator + "resources" + File.separator + "android");
         File templateFolder = new File(
               androidFolder.toString() + File.separator + "project_template");

         // The keys are bare file names. writeFiles looks up replacements by name alone, so every
         // template file called strings.xml, AndroidManifest.xml or project.properties gets these
         // substitutions, in whatever folder it sits.
         Map<String, String[][]> replacements = new HashMap<>();
         replacements.put("strings.xml", new String[][] {
            {"${android_app_name}", appName}
         });
         replacements.put("AndroidManifest.xml", new String[][] {
            {"${android_sdk_target}", androidSdkTarget},
            {"${app_version}", appVersion},
            {"${package_name}", packageName},
            {"${uses_permissions}", builder.toString()}
         });
         replacements.put("project.properties", new String[][] {
            {"${android_sdk_target}", androidSdkTarget},
         });

         // Only the top level of the template is listed here. writeFiles walks into subfolders and
         // mirrors the tree under the temporary folder.
         File[] files = templateFolder.listFiles();
         for (File file : files) {
            writeFiles(file, "", dir.getAbsolutePath(), replacements);
         }

         // Turns the dotted package name into folders, for example "com.acme.app" becomes
         // src/com/acme/app. MainActivity.java then sits where the Android build expects its
         // package.
         File packageFolder = new File(dir.getAbsolutePath() + File.separator + "src"
               + File.separator + packageName.replace('.', File.separatorChar));
         packageFolder.mkdirs();

         File mainFile = new File(packageFolder.toString() + File.separator + "MainActivity.java");
         // Generates the launcher activity line by line. Its lines depend on showTitleBar and
         // enableDebugging, so it cannot come from the static template.
         PrintWriter pw = new PrintWriter(new FileWriter(mainFile));
         pw.println("package "+packageName+";");
         pw.println();
         pw.println("import android.os.Build;");         
         pw.println("import android.os.Bundle;");
         pw.println("import android.webkit.GeolocationPermissions;");
         pw.println("import android.webkit.WebChromeClient;");
         pw.println("import android.webkit.WebView;");
         pw.println("import android.webkit.WebViewClient;");
         // The Window imports are written only when the code that uses them, the no-title setup in
         // onCreate, is also written.
         if (!showTitleBar) {
            pw.println("import android.view.Window;");
            pw.println("import android.view.WindowManager;");
         }
         pw.println("import android.webkit.WebView;");
         pw.println();
         pw.println("import com.veltera.veltera4android.VelteRaMainActivity;");
         pw.println();
         pw.println("public class MainActivity extends VelteRaMainActivity {");         
         pw.println();
         pw.println("public class GeoWebChromeClient extends WebChromeClient {");
         pw.println("@Override");
         pw.println("public void onGeolocationPermissionsShowPrompt(String origin,");
         pw.println("GeolocationPermissions.Callback callback) {");
         pw.println("callback.invoke(origin, true, false);");
         pw.println("}");
         pw.println("}");
         if (enableDebugging) {
            // Enables remote debugging of the WebView on KitKat and later
            pw.println("   static {");
            pw.println("      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {");
            pw.println("         WebView.setWebContentsDebuggingEnabled(true);");
            pw.println("      }");
            pw.println("   }");
            pw.println();
         }
         pw.println("   @Override");
         pw.println("   protected void onCreate(Bundle savedInstanceState) {");
         pw.println("      super.onCreate(savedInstanceState);");
         // Hiding the title needs requestWindowFeature. It is written before setContentView below,
         // because the feature must be requested before content is set.
         if (!showTitleBar) {
            pw.println("      requestWindowFeature(Window.FEATURE_NO_TITLE);");
            pw.println("      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);");
         }
         pw.println("      setContentView(R.layout.activity_main);");
         pw.println("      final WebView webView = (WebView) findViewById(R.id.webView1);");
         pw.println("      webView.setWebChromeClient(new android.webkit.WebChromeClient() {");
         pw.println("          public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback){");
         pw.println("              callback.invoke(origin, true, false);");
         pw.println("          }");
         pw.println("      });");
         pw.println("      webView.getSettings().setJavaScriptEnabled(true);");
         pw.println("      webView.getSettings().setGeolocationEnabled(true);");
         // R.raw.html refers to the html.zip that writeHtmlZipFile puts under res/raw. The zip
         // must exist for the generated R class to have that resource.
         pw.println("      init (webView, R.raw.html);");
         pw.println("   }");
         pw.println("}");
         pw.close();

         String tempTarget = dir.getAbsolutePath();
         writeHtmlZipFile(attributes, srcProject, tempTarget);
         // Created before writeCobolJarFile, which opens libs/cobol.jar directly and would fail if
         // the folder were missing.
         File libsFolder = new File(tempTarget + File.separator + "libs");
         libsFolder.mkdirs();
         writeCobolJarFile(attributes, srcProject, tempTarget);
         writeClasspathEntries(attributes, srcProject, tempTarget);

         // The command runs the AntExecutor class in a new JVM. Its arguments are the project
         // folder, the Android SDK path, then the keystore file, keystore password, alias and
         // alias password.
         ArrayList<String> commands = new ArrayList<String>();
         String javaCmd = getJavaCmd();
         commands.add(javaCmd);
         commands.add("-cp");
         String toolsFolder = PluginUtilities.getPluginInstallLocation("org.apache.ant")
               + "/lib/";
         // File.pathSeparator is ':' on linux and ';' on windows.
         String classpath = toolsFolder
               + "ant.jar" + File.pathSeparator
               + toolsFolder + "ant-launcher.jar" + File.pathSeparator
               + new File(javaCmd).getParentFile().getParent() + "/lib/tools.jar"
               + File.pathSeparator + PluginUtilities
               .getPluginInstallLocation("com.veltera.plugins.HtmlAndroid") + "/bin";
         commands.add(classpath);
         commands.add("com.veltera.html_android.wizards.AntExecutor");
         commands.add(tempTarget);
         commands.add(androidSdk);
         if (useKeystore) {
            commands.add(keystoreLocation);
            commands.add(keystorePassword);
            commands.add(aliasName);
            commands.add(aliasPassword);
         } else {
            // Without a user keystore, the build is signed with the keystore bundled in the plugin
            // resources under the alias "client".
            String defaultKeystore = pluginFolder + File.separator + "resources" + File.separator +"clientkeystore.jks";
            commands.add(defaultKeystore);
            commands.add("<keystore-password>");
            commands.add("client");
            commands.add("<keystore-password>");
         }

         final PrintStream outConsole = ps;
         final IProgressMonitor pm = monitor;
         // A one-element array lets the destroyer lambda report a cancel back to this method,
         // since a captured local cannot be reassigned.
         final boolean[] isCanceled = new boolean[1];
         monitor.worked(1);
         // DebugPlugin.exec starts the process with the given arguments and a null working
         // directory.
         final Process process = DebugPlugin.exec(commands
               .toArray(new String[commands.size()]), null);
         // Drains stdout. The "$monitor target" marker advances progress and is not printed, while
         // any other line becomes the subtask text and goes to the console.
         Thread outReader = new Thread(() -> {
            try {
               BufferedReader in = new BufferedReader(
                     new InputStreamReader(process.getInputStream()));
               String read = in.readLine();
               while (read != null) {
                  if ("$monitor target".equals(read)) {
                     pm.worked(1);
                  } else {
                     pm.subTask(read);
                     outConsole.println(read);
                  }
                  read = in.readLine();
               }
               in.close();
            } catch (IOException e) {
            }
         });
         outReader.start();

         // Drains stderr to the console on its own thread. Reading both streams keeps the child
         // from blocking on a full pipe.
         Thread errReader = new Thread(() -> {
            try {
               BufferedReader in = new BufferedReader(
                     new InputStreamReader(process.getErrorStream()));
               String read = in.readLine();
               while (read != null) {
                  outConsole.println(read);
                  read = in.readLine();
               }
               in.close();
            } catch (IOException e) {
            }

         });
         errReader.start();

         // Checks for cancel every 100 ms. On cancel it kills the Ant process, which makes waitFor
         // return, and sets the flag. An interrupt after normal exit ends the loop through the
         // catch.
         Thread processDestroyer = new Thread(() -> {
            try {
               while (true) {
                  Thread.sleep(100);
                  if (pm.isCanceled()) {
                     process.destroy();
                     isCanceled[0] = true;
                     return;
                  }
               }

            } catch (InterruptedException ie) {
            }
         });
         processDestroyer.start();
         int rc = process.waitFor();
         processDestroyer.interrupt();
         // The readers finish the child's last lines before the console stream is closed below.
         outReader.join();
         errReader.join();

         // Three cases. With a cancel, ok is false and nothing is copied, but the method still
         // returns true. With no cancel and a nonzero rc, it returns false. With no cancel and rc
         // 0, the APK is copied.
         boolean ok = !isCanceled[0] && rc == 0;
         if (!isCanceled[0] && rc != 0) {
            return false;
         }
         if (ok) {
            // The Ant build leaves its output at bin/veryantApp-release.apk. When that file is
            // missing, only "Export finished" is printed and nothing is copied.
            String apkFileName = tempTarget + File.separator + "bin" + File.separator
                  + "veryantApp-release.apk";
            File apkFile = new File(apkFileName);
            boolean apkFileExists = apkFile.exists();
            if (apkFileExists) {
               ps.println("Copy apk file...");
               monitor.subTask("Copy apk file...");
               // A two-argument writeFile with a file not named ic_launcher.png takes the plain
               // channel-copy branch.
               writeFile(apkFile, new File(destinationFile));
            }
            ps.println("Export finished"+(apkFileExists?", created file '" + destinationFile+"'":""));
         }

      } catch (Exception e) {
         // Only the message is logged. The helpers that write html.zip and cobol.jar turn any
         // failure into a message that names the file they could not write.
         PluginUtilities.log(e.getMessage());
         return false;
      } finally {
         // Runs on every path, including the early return false, so the temporary project never
         // outlives the export.
         ps.println("Delete temporary folder...");
         monitor.subTask("Delete temporary folder...");
         try {
            delete(dir);
         } catch (IOException e) {
            e.printStackTrace();
         }
         ps.println("Finish.");
         ps.close();
         monitor.done();
      }
      return true;
   }
   
   /**
    * Closes the given resources in order and skips null ones, so callers can pass streams that
    * were never opened. An IOException from close is dropped.
    */
   private void closeResources(Closeable...resources) {
      try {
         for (Closeable resource : resources) {
            if (resource != null) {
               resource.close();
            }
         }
      } catch (IOException e) {
      }
   }

   /**
    * Writes res/raw/html.zip. HTML folder entries come first, then resource folder entries, then a
    * generated veltera.properties. A missing HTML or resources folder leaves out that part, and
    * without the resources folder no veltera.properties is written.
    */
   private void writeHtmlZipFile(Map<String, String> attributes, IProject srcProject,
         String folder) throws Exception {

      File resFolder = new File(
            folder + File.separator + "res" + File.separator + "raw");
      if (!resFolder.exists()) {
         resFolder.mkdirs();
      }

      String targetFile = resFolder.getAbsolutePath() + "/html.zip";
      ZipOutputStream zipOutputStream = null;
      try {
         zipOutputStream = new ZipOutputStream(new FileOutputStream(targetFile));
         // Maps each entry name to the path of its file. The LinkedHashMap keeps the order in
         // which addZipEntries adds them, and directory entries are skipped when writing.
         Map<String, String> zipEntries = new LinkedHashMap<>();
         IContainer container = PluginUtilities.getHtmlFolder(srcProject);
         if (container != null) {
            String included_names = attributes.get("___included_html");
            String excluded_names = attributes.get("___excluded_html");
            String dirPrefix = "";
            ExportUtilities.addZipEntries(container, included_names, excluded_names,
                  dirPrefix, zipEntries);
            for (String name : zipEntries.keySet()) {
               File file = new File(zipEntries.get(name));
               if (!file.isDirectory()) {
                  writeZipEntry(zipOutputStream, name, file);
               }
            }
         }
         // A fresh map, so HTML entries are not written a second time. A name repeated across the
         // two folders would be a duplicate zip entry, which ZipOutputStream rejects.
         zipEntries = new LinkedHashMap<>();
         container = PluginUtilities.getResourcesFolder(srcProject);
         if (container != null) {
            String included_names = attributes.get("___included_res");
            String excluded_names = attributes.get("___excluded_res");
            // The chosen configuration file is skipped as an entry just like veltera.properties.
            // Its contents feed the generated veltera.properties instead.
            String confFileName = attributes.get("___conf_file");
            String dirPrefix = "";
            ExportUtilities.addZipEntries(container, included_names, excluded_names,
                  dirPrefix, zipEntries);
            for (String name : zipEntries.keySet()) {
               // exclude also veltera.properties from zip because we want to create it from scratch
               // with all configuration values found
               if ("veltera.properties".equals(name) || name.equals(confFileName))
                  continue;
               File file = new File(zipEntries.get(name));
               if (!file.isDirectory()) {
                  writeZipEntry(zipOutputStream, name, file);
               }
            }
            // generate veltera.properties file
            byte[] velteraPropertiesFileContents;
            // Passed to getVelteraPropertiesFileContents along with either the chosen
            // configuration file or the resources container.
            String[][] overrideable = {
                  { "veltera.exception.message", "2" },
               };
            
            // The configuration file name is resolved against the resources container, the same
            // folder whose entry of that name was skipped above.
            if (confFileName != null) {
               velteraPropertiesFileContents = ExportUtilities.getVelteraPropertiesFileContents(
                     container.getFile(new Path(confFileName)), overrideable);
            } else {
               velteraPropertiesFileContents = ExportUtilities.getVelteraPropertiesFileContents(
                     container, overrideable);
            }
            // Written after the loop. Because the copied veltera.properties was skipped, this is
            // the only entry with that name.
            writeZipEntry(zipOutputStream, "veltera.properties", velteraPropertiesFileContents);
         }
      } catch (Exception e) {
         // The cause is replaced by a fixed message, which exportApk logs before it returns false.
         throw new Exception("Cannot write 'html.zip' file");
      } finally {
         closeResources(zipOutputStream);
      }
   }

   /**
    * Packs the project's compiled output into libs/cobol.jar, using the class include and exclude
    * lists. getOutputFolder may return either a workspace IContainer or a String file system path,
    * and each goes to the matching addZipEntries overload.
    */
   private void writeCobolJarFile(Map<String, String> attributes, IProject srcProject,
         String folder) throws Exception {

      String targetFile = folder + "/libs/cobol.jar";
      JarOutputStream jarOutputStream = null;
      try {
         jarOutputStream = new JarOutputStream(new FileOutputStream(targetFile));

         Map<String, String> fileEntries = new LinkedHashMap<>();
         Object object = PluginUtilities.getOutputFolder(srcProject,
               PluginUtilities.getCurrentSettingMode(srcProject), false);
         String included_names = attributes.get("___included_classes");
         String excluded_names = attributes.get("___excluded_classes");
         String dirPrefix = "";
         if (object instanceof IContainer) {
            IContainer container = (IContainer) object;
            ExportUtilities.addZipEntries(container, included_names, excluded_names,
                  dirPrefix, fileEntries);
         } else {
            File outputFolder = new File((String) object);
            ExportUtilities.addZipEntries(outputFolder, included_names, excluded_names,
                  dirPrefix, fileEntries);
         }
         for (String name : fileEntries.keySet()) {
            File file = new File(fileEntries.get(name));
            if (!file.isDirectory()) {
               ExportUtilities.writeJarEntry(jarOutputStream, name, file);
            }
         }
      } catch (Exception e) {
         throw new Exception("Cannot write 'cobol.jar' file");
      } finally {
         closeResources(jarOutputStream);
      }
   }

   /**
    * "(All)" takes the whole project classpath split by File.pathSeparator. Any other value is the
    * user's list split by ";". A null value adds nothing, since addClasspathEntries ignores null.
    */
   private void writeClasspathEntries(Map<String, String> attributes, IProject srcProject,
         String folder) throws Exception {
      String includedClasspath = attributes.get("___included_classpath");
      Map<String, String> jarEntries = new HashMap<>();
      if ("(All)".equals(includedClasspath)) {
         addClasspathEntries(PluginUtilities.getProjectClasspath(srcProject),
               File.pathSeparator, jarEntries);
      } else {
         addClasspathEntries(includedClasspath, ";", jarEntries);
      }

      // Each collected value is copied into libs under its bare file name. Two jars with the same
      // name from different folders therefore end up as one file, the one copied last.
      for (String key : jarEntries.keySet()) {
         File file = new File(jarEntries.get(key));
         writeFile(file, new File(folder + "/libs/" + file.getName()));
      }
   }

   /**
    * A file that no longer exists is skipped without an entry. Otherwise its bytes are read into
    * one array and written as a single entry.
    */
   private void writeZipEntry(ZipOutputStream out, String name, File file)
         throws IOException {
      FileInputStream in = null;
      try {
         if (file.exists()) {
            in = new FileInputStream(file);
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            writeZipEntry(out, name, bytes);
         }
      } finally {
         closeResources(in);
      }
   }

   /**
    * Each call adds exactly one entry, and ZipOutputStream throws on a repeated name. Callers keep
    * names unique.
    */
   private void writeZipEntry(ZipOutputStream out, String name, byte[] bytes) throws IOException {
      ZipEntry entry = new ZipEntry(name);
      out.putNextEntry(entry);
      out.write(bytes);
      out.closeEntry();
   }

   /**
    * Mirrors the template tree under targetFolder. For a template file res/values/strings.xml, the
    * calls see currFolder "", then "/res", then "/res/values", and create each folder before its
    * children. The replacement rows are chosen by the file's bare name, and null means a plain
    * copy.
    */
   private void writeFiles(File inputFile, String currFolder, String targetFolder,
         Map<String, String[][]> replacements) throws Exception {
      File outputFile = new File(targetFolder + File.separator
            + (currFolder.length() > 0 ? currFolder + File.separator : "") + inputFile.getName());
      if (inputFile.isDirectory()) {
         outputFile.mkdirs();
         String nextFolder = currFolder + File.separator + inputFile.getName();
         File[] files = inputFile.listFiles();
         for (File file : files) {
            writeFiles(file, nextFolder, targetFolder, replacements);
         }
      } else {
         writeFile(inputFile, outputFile, replacements.get(inputFile.getName()));
      }
   }

   /**
    * Plain copy with no replacements. The ic_launcher.png branch of the three-argument form still
    * applies to it.
    */
   private void writeFile(File in, File out) throws Exception {
      writeFile(in, out, null);
   }
   
   /**
    * Picks one of three branches. With replacements, text is rewritten line by line and println
    * ends each line with the platform separator. A custom ic_launcher.png is re-encoded from
    * customImages. Anything else is copied byte for byte.
    */
   private void writeFile(File in, File out, String[][] replacements) throws Exception {
      if (replacements != null) {
         PrintWriter pw = new PrintWriter(new FileOutputStream(out));
         BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(in)));
         String line = input.readLine();
         while (line != null) {
            // The rows run in order, and String.replace swaps every occurrence on the line. A line
            // holding ${android_sdk_target} twice gets both replaced.
            for (int i = 0; i < replacements.length; i++) {
               line = line.replace(replacements[i][0], replacements[i][1]);
            }
            pw.println(line);
            line = input.readLine();
         }
         closeResources(input, pw);
      } else if (in.getName().equals("ic_launcher.png")
            && customImages != null) {
         // The density folder name picks the image, for example drawable-hdpi takes index 2. The
         // indexes follow the order of the five-element customImages array.
         String parentFolder = in.getParentFile().getName();
         ImageData data = null;
         if ("drawable-ldpi".equals(parentFolder)) {
            data = customImages[0];
         } else if ("drawable-mdpi".equals(parentFolder)) {
            data = customImages[1];
         } else if ("drawable-hdpi".equals(parentFolder)) {
            data = customImages[2];
         } else if ("drawable-xhdpi".equals(parentFolder)) {
            data = customImages[3];
         } else if ("drawable-xxhdpi".equals(parentFolder)) {
            data = customImages[4];
         }
         ImageLoader loader = new ImageLoader();
         loader.data = new ImageData[] { data };
         loader.save(out.getAbsolutePath(), SWT.IMAGE_PNG);
      } else {
         FileInputStream fiStream = new FileInputStream(in);
         FileChannel fic = fiStream.getChannel();
         FileOutputStream foStream = new FileOutputStream(out);
         // One transferFrom call from position 0 for the whole input size copies the file through
         // the channels.
         foStream.getChannel().transferFrom(fic, 0, fic.size());
         closeResources(fiStream, foStream);
      }
   }

   /**
    * Creates the six pages in the order they are shown, and chains setPreviousPage so Back follows
    * the same order. The project listener reads the page fields when it fires, not when it is
    * registered, and pushes the chosen project to the other five pages.
    */
   public void addPages() {
      projectSelectionPage = new VelteraProjectSelectionWizardPage(
            "VelteraHtmlProjectSelectionPage", "Select velteRa Project",
            "velteRa EIS projects", selection, true);
      projectSelectionPage.setWizard(this);
      addPage(projectSelectionPage);
      projectSelectionPage.setListener(event -> {
         IProject selectedProject = projectSelectionPage
               .getParentProject();
         appSettingsPage.setProject(selectedProject);
         webContentsPage.setProject(selectedProject);
         keystorePage.setProject(selectedProject);
         launcherIconPage.setProject(selectedProject);
         usesPermPage.setProject(selectedProject);
      });
            
      appSettingsPage = new HtmlToAndroidAppSettingsPage(selection);
      appSettingsPage.setWizard(this);
      addPage(appSettingsPage);
      appSettingsPage.setPreviousPage(projectSelectionPage);

      usesPermPage = new HtmlToAndroidUsesPermissionsPage(selection);
      usesPermPage.setWizard(this);
      addPage(usesPermPage);
      usesPermPage.setPreviousPage(appSettingsPage);
      
      launcherIconPage = new HtmlToAndroidLauncherIconPage(selection);
      launcherIconPage.setWizard(this);
      addPage(launcherIconPage);
      launcherIconPage.setPreviousPage(usesPermPage);
      
      webContentsPage = new WebContentsSelectionWizardPage(
            "ProjectSelectionPage", "Select Web Contents", false, true, false, selection);
      // Puts the shared web contents page into its Android mode, so its selections match this
      // export.
      webContentsPage.setAndroid(true);
      webContentsPage.setWizard(this);
      addPage(webContentsPage);
      webContentsPage.setPreviousPage(launcherIconPage);
      
      keystorePage = new HtmlToAndroidKeystorePage(selection);
      keystorePage.setWizard(this);
      addPage(keystorePage);
      keystorePage.setPreviousPage(webContentsPage);
   }
   
   /**
    * StringTokenizer skips empty tokens, so "a.jar;;b.jar" gives two tokens. A path is used only
    * if it exists, is a regular file and ends with ".jar". Matches go into jarEntries with the
    * "lib/" prefix.
    */
   private void addClasspathEntries(String classpath, String separator,
         Map<String, String> jarEntries) {
      if (classpath != null) {
         StringTokenizer st = new StringTokenizer(classpath,
               separator);
         while (st.hasMoreTokens()) {
            File file = new File(st.nextToken());
            if (file.exists() && file.isFile() && file.getName().endsWith(".jar")) {
               ExportUtilities.addZipEntries(file, "lib/", jarEntries);
            }
         }
      }
   }
   
   /**
    * Deletes depth-first, children before their folder, because File.delete does not remove a
    * folder that is not empty. The boolean results of delete are not checked.
    */
   private void delete(File file) throws IOException {
      if (file.isDirectory()) {
         File[] files = file.listFiles();
         for (int i = 0; i < files.length; i++) {
            delete(files[i]);
         }
      }
      file.delete();
   }

   /**
    * Uses the java launcher next to the configured javac, for example /opt/jdk/bin/javac gives
    * /opt/jdk/bin/java. A javac path with no parent falls back to java.home/bin/java, and if
    * java.home is unset, to a bare "java" found on PATH.
    */
   private static String getJavaCmd() {
      String javac = VelteraEditorPlugin.getDefault()
          .getJavacCompiler();
      String parent = new File(javac).getParent();
      String cmd;
      if (parent != null) {
         cmd = parent + "/java";
      } else {
         String java_home = System.getProperty("java.home", null);
         if (java_home != null) {
            cmd = java_home + "/bin/java";
         } else {
            cmd = "java";
         }
      } 
      return cmd;
   }
   
   /**
    * Names are kept without the "android.permission." prefix. exportApk adds that prefix to each
    * chosen name when it writes the manifest.
    */
   final static String[] DEFAULT_USES_PERMISSIONS = {
         "WRITE_EXTERNAL_STORAGE",
   };
   
   /**
    * Bare permission names in alphabetical order, in the same unprefixed form as
    * DEFAULT_USES_PERMISSIONS.
    */
   final static String[] ANDROID_USES_PERMISSIONS = {
         "ACCESS_CHECKIN_PROPERTIES",
         "ACCESS_COARSE_LOCATION",
         "ACCESS_FINE_LOCATION",
         "ACCESS_LOCATION_EXTRA_COMMANDS",
         "ACCESS_NETWORK_STATE",
         "ACCESS_NOTIFICATION_POLICY",
         "ACCESS_WIFI_STATE",
         "ACCOUNT_MANAGER",
         "ADD_VOICEMAIL",
         "BATTERY_STATS",
         "BIND_ACCESSIBILITY_SERVICE",
         "BIND_APPWIDGET",
         "BIND_CARRIER_MESSAGING_SERVICE",
         "BIND_CARRIER_SERVICES",
         "BIND_CHOOSER_TARGET_SERVICE",
         "BIND_DEVICE_ADMIN",
         "BIND_DREAM_SERVICE",
         "BIND_INCALL_SERVICE",
         "BIND_INPUT_METHOD",
         "BIND_MIDI_DEVICE_SERVICE",
         "BIND_NFC_SERVICE",
         "BIND_NOTIFICATION_LISTENER_SERVICE",
         "BIND_PRINT_SERVICE",
         "BIND_REMOTEVIEWS",
         "BIND_TELECOM_CONNECTION_SERVICE",
         "BIND_TEXT_SERVICE",
         "BIND_TV_INPUT",
         "BIND_VOICE_INTERACTION",
         "BIND_VPN_SERVICE",
         "BIND_WALLPAPER",
         "BLUETOOTH",
         "BLUETOOTH_ADMIN",
         "BLUETOOTH_PRIVILEGED",
         "BODY_SENSORS",
         "BROADCAST_PACKAGE_REMOVED",
         "BROADCAST_SMS",
         "BROADCAST_STICKY",
         "BROADCAST_WAP_PUSH",
         "CALL_PHONE",
         "CALL_PRIVILEGED",
         "CAMERA",
         "CAPTURE_AUDIO_OUTPUT",
         "CAPTURE_SECURE_VIDEO_OUTPUT",
         "CAPTURE_VIDEO_OUTPUT",
         "CHANGE_COMPONENT_ENABLED_STATE",
         "CHANGE_CONFIGURATION",
         "CHANGE_NETWORK_STATE",
         "CHANGE_WIFI_MULTICAST_STATE",
         "CHANGE_WIFI_STATE",
         "CLEAR_APP_CACHE",
         "CONTROL_LOCATION_UPDATES",
         "DELETE_CACHE_FILES",
         "DELETE_PACKAGES",
         "DIAGNOSTIC",
         "DISABLE_KEYGUARD",
         "DUMP",
         "EXPAND_STATUS_BAR",
         "FACTORY_TEST",
         "FLASHLIGHT",
         "GET_ACCOUNTS",
         "GET_ACCOUNTS_PRIVILEGED",
         "GET_PACKAGE_SIZE",
         "GET_TASKS",
         "GLOBAL_SEARCH",
         "INSTALL_LOCATION_PROVIDER",
         "INSTALL_PACKAGES",
         "INSTALL_SHORTCUT",
         "INTERNET",
         "KILL_BACKGROUND_PROCESSES",
         "LOCATION_HARDWARE",
         "MANAGE_DOCUMENTS",
         "MASTER_CLEAR",
         "MEDIA_CONTENT_CONTROL",
         "MODIFY_AUDIO_SETTINGS",
         "MODIFY_PHONE_STATE",
         "MOUNT_FORMAT_FILESYSTEMS",
         "MOUNT_UNMOUNT_FILESYSTEMS",
         "NFC",
         "PACKAGE_USAGE_STATS",
         "PERSISTENT_ACTIVITY",
         "PROCESS_OUTGOING_CALLS",
         "READ_CALENDAR",
         "READ_CALL_LOG",
         "READ_CONTACTS",
         "READ_EXTERNAL_STORAGE",
         "READ_FRAME_BUFFER",
         "READ_INPUT_STATE",
         "READ_LOGS",
         "READ_PHONE_STATE",
         "READ_SMS",
         "READ_SYNC_SETTINGS",
         "READ_SYNC_STATS",
         "READ_VOICEMAIL",
         "REBOOT",
         "RECEIVE_BOOT_COMPLETED",
         "RECEIVE_MMS",
         "RECEIVE_SMS",
         "RECEIVE_WAP_PUSH",
         "RECORD_AUDIO",
         "REORDER_TASKS",
         "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
         "REQUEST_INSTALL_PACKAGES",
         "RESTART_PACKAGES",
         "SEND_RESPOND_VIA_MESSAGE",
         "SEND_SMS",
         "SET_ALARM",
         "SET_ALWAYS_FINISH",
         "SET_ANIMATION_SCALE",
         "SET_DEBUG_APP",
         "SET_PREFERRED_APPLICATIONS",
         "SET_PROCESS_LIMIT",
         "SET_TIME",
         "SET_TIME_ZONE",
         "SET_WALLPAPER",
         "SET_WALLPAPER_HINTS",
         "SIGNAL_PERSISTENT_PROCESSES",
         "STATUS_BAR",
         "SYSTEM_ALERT_WINDOW",
         "TRANSMIT_IR",
         "UNINSTALL_SHORTCUT",
         "UPDATE_DEVICE_STATS",
         "USE_FINGERPRINT",
         "USE_SIP",
         "VIBRATE",
         "WAKE_LOCK",
         "WRITE_APN_SETTINGS",
         "WRITE_CALENDAR",
         "WRITE_CALL_LOG",
         "WRITE_CONTACTS",
         "WRITE_EXTERNAL_STORAGE",
         "WRITE_GSERVICES",
         "WRITE_SECURE_SETTINGS",
         "WRITE_SETTINGS",
         "WRITE_SYNC_SETTINGS",
         "WRITE_VOICEMAIL",
   };
   
}
