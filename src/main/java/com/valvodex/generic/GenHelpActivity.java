package com.valvodex.generic;

/**
 * The help screen.
 */
public class GenHelpActivity extends GenericDialog {
    public static Class<?> classCaller = null;
}
