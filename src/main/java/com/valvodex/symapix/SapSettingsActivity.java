/*
 * Builds the settings list for this game: five on/off entries, each wrapped in a SettingsObject,
 * followed by the base class's backup and restore items. The first three values come from the
 * shared preferences file, and the last two come from base-class getters.
 */
package com.valvodex.symapix;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenericApplication;

import java.util.ArrayList;

public class SapSettingsActivity extends GenSettingsActivity
{
    /**
     * Key of the auto-solve setting. It is both the preference key and the entry id, so changing
     * it reads a different saved value.
     */
    protected static final String AUTO_SOLVE = "Settings-AutoSolve";
    protected static final String AUTO_COMPLETE = "Settings-AutoComplete";
    
    @Override
    protected void loadSettings(ArrayList<SettingsObject> settings)
    {
        // This is the same preferences file that the application class edits at start-up and on
        // first run.
        SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        
        SettingsObject settingsObject = new SettingsObject();
        settingsObject.id = AUTO_SOLVE;
        settingsObject.name = getString(R.string.SapSettingsNameAutoSolveStartingPoints);
        settingsObject.description = getString(R.string.SapSettingsDescriptionAutoSolveStartingPoints);
        // A key that was never saved reads as false, so each of these settings starts off.
        settingsObject.value = prefs.getBoolean(settingsObject.id, false);
        settings.add(settingsObject);
        
        settingsObject = new SettingsObject();
        settingsObject.id = AUTO_COMPLETE;
        settingsObject.name = getString(R.string.SapSettingsNameAutoCompleteSymmetricalWalls);
        settingsObject.description = getString(R.string.SapSettingsDescriptionAutoCompleteSymmetricalWalls);
        settingsObject.value = prefs.getBoolean(settingsObject.id, false);
        settings.add(settingsObject);
        
        settingsObject = new SettingsObject();
        // The show-errors key is written inline rather than as a constant, but it is still the
        // preference key that is read below.
        settingsObject.id = "Settings-ShowErrors";
        settingsObject.name = getString(R.string.AllSettingsNameShowErrors);
        settingsObject.description = getString(R.string.AllSettingsDescriptionShowErrors);
        settingsObject.value = prefs.getBoolean(settingsObject.id, false);
        settings.add(settingsObject);
        
        settingsObject = new SettingsObject();
        settingsObject.id = "Settings-PrecisionCursor";
        settingsObject.name = getString(R.string.AllSettingsNameUsePrecisionCursor);
        settingsObject.description = getString(R.string.AllSettingsDescriptionUsePrecisionCursor);
        // This value is read through the base class rather than from prefs, unlike the three
        // entries above.
        settingsObject.value = getShowPrecisionCursor();
        settings.add(settingsObject);
        
        settingsObject = new SettingsObject();
        settingsObject.id = "Settings-ShowTime";
        settingsObject.name = getString(R.string.AllSettingsNameShowTime);
        settingsObject.description = getString(R.string.AllSettingsDescriptionShowTime);
        settingsObject.value = getShowTime();
        settings.add(settingsObject);
        
        // Appended last, so the five game entries always come before the backup and restore
        // entries in the list.
        addSupportedBackupAndRestoreItems(settings);
    }
}
