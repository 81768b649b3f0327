/*
 * Lists the cloud backups by date and restores the one the user confirms. onCreate fetches the
 * backup names once into backups and builds a parallel list of formatted dates for the adapter. A
 * row click maps its position back into both lists and asks for confirmation before calling
 * restore. Load and restore results both go through showResult, whose OK callback, after a
 * success, leaves the settings screens.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvodex.generic.databinding.ActivityManageAccountsFragmentBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Restore screen: pick a backup and restore it. The list's header names the cloud drive's account.
 */
public class GenSettingsRestoreActivity extends GenericDialog
{
	/**
	 * Starts empty, so a failed fetch leaves an empty list rather than null; entry i matches dates
	 * entry i.
	 */
	private List<String> backups = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_restore_view);
		setCustomTitleDrawable(R.drawable.title_backup);

		ListView listview = (ListView)findViewById(R.id.backupsListView);
		ActivityManageAccountsFragmentBinding header = ActivityManageAccountsFragmentBinding.inflate(getLayoutInflater(), listview, false);
		header.restoreGoogleAccountLabel.setText(getString(R.string.GenManageAccountsLabelFmt, GenCloudDrive.getAccountName()));
		header.manageAccountsButton.setOnClickListener(v -> GenCloudDrive.manageAccounts(this));
		// The header is added as not selectable, so item clicks come only from backup rows.
		listview.addHeaderView(header.getRoot(), null, false);

		ArrayList<String> dates = new ArrayList<String>();
		try
		{
			// If an IOException is thrown here, the error alert shows and the list keeps whatever
			// dates were added before the failure.
			backups = GenCloudBackupManager.getSharedManager().getBackups();
			for (String name : backups)
				dates.add(GenAppUtils.getDefaultDateFormatter().format(GenCloudBackupManager.getBackupDate(name)));
		}
		catch (IOException e)
		{
			showResult(R.string.GenErrorAlertTitle, getString(R.string.GenRestoreFailureMessageFmt, e.getMessage()), null);
		}
		listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dates));
		listview.setOnItemClickListener((parent, view, position, id) -> {
			// Positions count the header row, so the header count is subtracted: with one header,
			// position 1 is backups[0] and dates[0].
			final String name = backups.get(position - listview.getHeaderViewsCount());
			new AlertDialog.Builder(this)
				.setTitle(R.string.GenWarningAlertTitle)
				.setMessage(getString(R.string.GenRestoreConfirmMessageFmt, dates.get(position - listview.getHeaderViewsCount())))
				.setCancelable(false)
				.setNegativeButton(R.string.GenButtonTitleCancel, null)
				.setPositiveButton(R.string.GenButtonTitleRestore, (dialog, which) -> restore(name))
				.create().show();
		});
	}

	private void restore(String name)
	{
		try
		{
			GenCloudBackupManager.getSharedManager().restore(name);
			showResult(R.string.GenInfoAlertTitle, getString(R.string.GenRestoreSuccessMessage), (dialog, which) -> {
				// The settings screen below holds the settings from before the restore: return to
				// the screen that opened it, dropping both.
				if (GenSettingsActivity.classCaller != null)
					startActivity(new Intent(this, GenSettingsActivity.classCaller).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				else
					finish();
				// Runs in both branches, so leaving always slides down.
				overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
			});
		}
		catch (IOException e)
		{
			Log.ex(e);
			showResult(R.string.GenErrorAlertTitle, getString(R.string.GenRestoreFailureMessageFmt, e.getMessage()), null);
		}
	}

	/**
	 * A null onOk makes OK only dismiss the alert; being non-cancelable, OK is the only way out.
	 */
	private void showResult(int title, String message, DialogInterface.OnClickListener onOk)
	{
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.GenButtonTitleOk, onOk)
			.create().show();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Called after super so this slide replaces the default closing animation.
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}
}
