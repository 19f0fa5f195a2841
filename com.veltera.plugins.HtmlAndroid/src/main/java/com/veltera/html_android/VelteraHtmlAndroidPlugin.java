package com.veltera.html_android;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class VelteraHtmlAndroidPlugin extends AbstractUIPlugin
{
	public static final String ID = "com.veltera.plugins.HtmlAndroid";
	
	public static final String PROJECT_EIS_CLASSPATH_KEY = "veltera.eis.classpath";

    private static VelteraHtmlAndroidPlugin instance = null;

    public VelteraHtmlAndroidPlugin()
    {
        instance = this;
    }

    /**
     * Returns the instance that the platform started; creates one only when none was made.
     */
    public static VelteraHtmlAndroidPlugin getDefault()
    {
        if(instance == null)
            instance = new VelteraHtmlAndroidPlugin();
        return instance;
    }
}
