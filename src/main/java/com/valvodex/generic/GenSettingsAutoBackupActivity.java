/*
 * Lets the user choose the automatic cloud backup interval: off, daily, weekly or monthly.
 * onCreate marks the button whose value matches what GenCloudBackupManager holds. Each button
 * action clears all marks, checks its own button and writes its interval to the manager at once,
 * so leaving the screen needs no save step. When started for a result, the screen shows a custom
 * action bar and disables Done.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class GenSettingsAutoBackupActivity extends GenericDialog
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_auto_backup_view);   
		
		// A calling activity exists only when the screen was started for a result; in that case it
		// gets the manage-style action bar instead of the title image.
		if(this.getCallingActivity() != null)
		{
			setCustomActionBar(R.layout.activity_settings_backups_manage_action_bar);
		}
		else
		{
			setCustomTitleDrawable(R.drawable.title_backup);
		}
		// Marks are cleared before one is set, so exactly one button shows a checkmark.
		clearAllChecks();

		// Compares against the exact values the interval actions store; any other stored value,
		// including Long.MAX_VALUE from Off, falls through to marking Off.
		if(GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 86400L)
		{
			((Button)findViewById(R.id.intervalDailyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		}
		else
		if(GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 604800L)
		{
			((Button)findViewById(R.id.intervalWeeklyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		}
		else
		if(GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 2592000L)
		{
			((Button)findViewById(R.id.intervalMonthlyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		}
		else
		{
			((Button)findViewById(R.id.intervalOffButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		}
	}
	
	/**
	 * Sets every compound drawable on all four buttons to none, not just the right-hand checkmark.
	 */
	private void clearAllChecks()
	{
		((Button)findViewById(R.id.intervalOffButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		((Button)findViewById(R.id.intervalDailyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		((Button)findViewById(R.id.intervalWeeklyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		((Button)findViewById(R.id.intervalMonthlyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
	
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        
        // When started for a result, Done is blanked and disabled, so the menu offers no way to
        // close the screen.
        if(this.getCallingActivity() != null)
        {
        	menu.findItem(R.id.button_done).setTitle("");
        	menu.findItem(R.id.button_done).setEnabled(false);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if (item.getItemId() == R.id.button_done)
    	{
    		finish();
			overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);    		
    	}
    	return true;
    }
    
	/**
	 * Back sets no result, so a caller waiting for one receives RESULT_CANCELED.
	 */
	public void onBackPressed() 
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}
	
	public void onUpPressed(View v)
	{
		// Up returns RESULT_OK with an action-only intent; it carries no interval, because the
		// button actions already stored the choice.
		Intent result = new Intent("com.conecptispuzzles.RESULT_AUTO_BACKUP_ACTION", Uri.parse("content://result_uri"));
		setResult(Activity.RESULT_OK, result);
		finish();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}
	
	// interval button actions
	public void intervalOffButtonAction(View v)
	{
		clearAllChecks();
		((Button)findViewById(R.id.intervalOffButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		// Off stores Long.MAX_VALUE rather than a separate flag; onCreate shows it as Off because
		// it matches none of the three interval values.
		GenCloudBackupManager.getSharedManager().setAutoBackupInterval(Long.MAX_VALUE);
	}

	public void intervalDailyButtonAction(View v)
	{
		clearAllChecks();
		((Button)findViewById(R.id.intervalDailyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		GenCloudBackupManager.getSharedManager().setAutoBackupInterval(86400L);		
	}
	
	public void intervalWeeklyButtonAction(View v)
	{
		clearAllChecks();
		((Button)findViewById(R.id.intervalWeeklyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		GenCloudBackupManager.getSharedManager().setAutoBackupInterval(604800L);
	}
	
	public void intervalMonthlyButtonAction(View v)
	{
		clearAllChecks();
		((Button)findViewById(R.id.intervalMonthlyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		// Monthly writes 2592000L, the value onCreate compares against to restore this mark.
		GenCloudBackupManager.getSharedManager().setAutoBackupInterval(2592000L);
	}	
}
