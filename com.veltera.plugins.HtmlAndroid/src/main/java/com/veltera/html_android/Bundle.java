/*
 * Loads the resource bundle named "bundle" once, at class initialization, and returns its strings
 * by key.
 */
package com.veltera.html_android;

import java.util.ResourceBundle;

public class Bundle {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("bundle");
    
    public static String getString(String name) {
        return bundle.getString(name);
    }

    public static ResourceBundle getBundle() {
        return bundle;
    }
}
