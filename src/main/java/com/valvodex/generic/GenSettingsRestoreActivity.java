package com.valvodex.generic;

/**
 * Restore screen: pick a backup and restore it.
 */
public class GenSettingsRestoreActivity extends GenericDialog {
}
