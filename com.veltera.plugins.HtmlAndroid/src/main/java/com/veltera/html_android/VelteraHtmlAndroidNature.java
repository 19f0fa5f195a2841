package com.veltera.html_android;

import com.veltera.plugins.editor.VelteraNatureExt;

/**
 * Nature dei progetti veltera HTML Android.
 * Estende la classe VelteraNatureExt.
 */
public class VelteraHtmlAndroidNature extends VelteraNatureExt
{
	/**
	 * Identifier of this nature, exposed as a constant for other classes.
	 */
	public static final String	ID	= "VelteraHtmlAndroidNature";	//$NON-NLS-1$
}
