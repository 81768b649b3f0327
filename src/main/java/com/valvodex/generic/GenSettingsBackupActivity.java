package com.valvodex.generic;

/**
 * Backup screen: back up now and the automatic backup setting.
 */
public class GenSettingsBackupActivity extends GenericDialog {
}
