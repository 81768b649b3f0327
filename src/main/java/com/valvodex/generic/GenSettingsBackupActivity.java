/*
 * Backup settings screen that offers an immediate backup and opens the automatic backup screen.
 * The immediate backup runs on the calling thread and reports success or the exception message in
 * an alert. After the automatic backup screen returns, the button title is rebuilt from the backup
 * manager's current interval.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

/**
 * Backup screen: back up now and the automatic backup setting.
 */
public class GenSettingsBackupActivity extends GenericDialog
{
	/**
	 * Passed to launchActivityForResult, but onLauncherResult refreshes the button for any request
	 * code.
	 */
	private static final int REQUEST_AUTO_BACKUP = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_backup_view);
		setCustomTitleDrawable(R.drawable.title_backup);
		updateAutoBackupButton();
	}

	/**
	 * Shows the automatic backup interval the way GenSettingsAutoBackupActivity checks it.
	 */
	private void updateAutoBackupButton()
	{
		long interval = GenCloudBackupManager.getSharedManager().getAutoBackupInterval();
		int name = R.string.GenAutoBackupIntervalOff;
		// Only these three exact interval values get a named label. Any other value, including
		// zero, is shown as off.
		if (interval == 86400L) name = R.string.GenAutoBackupIntervalDaily;
		else if (interval == 604800L) name = R.string.GenAutoBackupIntervalWeekly;
		else if (interval == 2592000L) name = R.string.GenAutoBackupIntervalMonthly;
		((Button)findViewById(R.id.autoBackupButton)).setText(getString(R.string.GenAutoBackupButtonTitleFmt, getString(name)));
	}

	public void backupNowButtonAction(View v)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		try
		{
			// The alert is built only after backup returns or throws.
			GenCloudBackupManager.getSharedManager().backup();
			ad.setTitle(R.string.GenInfoAlertTitle).setMessage(R.string.GenBackupSuccessMessage);
		}
		catch (IOException e)
		{
			Log.ex(e);
			// The failure alert embeds the exception's own message into the format string.
			ad.setTitle(R.string.GenErrorAlertTitle).setMessage(getString(R.string.GenBackupFailureMessageFmt, e.getMessage()));
		}
		// Not cancelable, so the alert closes only through OK.
		ad.setCancelable(false).setPositiveButton(R.string.GenButtonTitleOk, null);
		ad.create().show();
	}

	public void autoBackupButtonAction(View v)
	{
		launchActivityForResult(new Intent(this, GenericApplication.getConcreteClass(GenSettingsAutoBackupActivity.class)), REQUEST_AUTO_BACKUP);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
	}

	@Override
	protected boolean onLauncherResult(int requestCode, int resultCode, Intent data)
	{
		// The button is refreshed before the superclass handles the result, whatever the result
		// code.
		updateAutoBackupButton();
		return super.onLauncherResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Applied after finishing so the screen slides out to the right.
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}
}
