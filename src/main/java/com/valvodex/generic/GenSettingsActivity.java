/*
 * Shows a settings screen of boolean preferences and, where supported, backup and restore entries.
 * loadSettings builds the rows from the "Cocos2dxPrefsFile" preferences. SettingsArrayAdapter
 * displays them and writes switch changes into the shared SettingsObject instances. The Done menu
 * item saves every row and returns the list to the caller as a result extra. Static getters read
 * single settings with the defaults loadSettings uses. Without backup support, a footer button
 * syncs purchases and shows a wait dialog until a catalog notification arrives or the screen
 * pauses.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GenSettingsActivity extends GenericDialog
{	
	/**
	 * Name of the preferences file that the getters, loadSettings and saveSettings all use; the
	 * Settings- keys below are its boolean keys.
	 */
	public static final String FILE_ID						= "Cocos2dxPrefsFile";
	public static final String SHOW_TIME					= "Settings-ShowTime";
	public static final String SHOW_ERRORS					= "Settings-ShowErrors";
	public static final String SHOW_PRECISION_CURSOR		= "Settings-PrecisionCursor";	
	public static final String SHOW_TABLET_VOLUMES			= "Settings-ShowTabletOnlyVolumes";
	/**
	 * The backup and restore ids mark action rows: getView gives them their own layout and a click
	 * handler instead of a switch.
	 */
	public static final String PUZZLE_BACKUP			    = "Settings-Backup";
	public static final String PUZZLE_RESTORE			    = "Settings-Restore";
	
	/**
	 * Public static holding the class of the activity that was current when this screen was
	 * created; it is saved across recreation and nulled in onDestroy.
	 */
	public static Class<?> classCaller = null;

	/**
	 * Adapter over the list built by loadSettings: data keeps display order, and dataMap indexes
	 * the same objects by id so getItem(String) can find one.
	 */
	protected class SettingsArrayAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		private ArrayList<SettingsObject> data;
		private HashMap<String, SettingsObject> dataMap;
		
		public SettingsArrayAdapter(Context ctx)
		{
			data = new ArrayList<SettingsObject>();
			
			loadSettings(data);
			dataMap = new HashMap<String, SettingsObject>();
			
			for (SettingsObject object : data)
			{
				dataMap.put(object.id.intern(), object);
			}
	
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return data.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return data.get(position);
		}
		
		/**
		 * Returns null for an id that loadSettings did not add, such as the tablet-volumes row on
		 * a device that is not a phone.
		 */
		public Object getItem(String identifier)
		{
			return dataMap.get(identifier);
		}

		@Override
		public long getItemId(int position) 
		{
			// The row id is the hash of the setting's id, so it follows the object rather than its
			// position, which is what hasStableIds reports.
			return ((SettingsObject)getItem(position)).id.hashCode();
		}
		
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final SettingsObject object = (SettingsObject)getItem(position);
			final View vi;
			TextView tv;
			final CompoundButton switcher;
			
			// Rows are always inflated fresh and convertView is ignored, so the listener wiring
			// below starts from a new view each time.
			if (PUZZLE_BACKUP.equals(object.id) || PUZZLE_RESTORE.equals(object.id))
				vi = inflater.inflate(R.layout.activity_settings_list_item_backup_and_restore, parent, false);
			else
				vi = inflater.inflate(R.layout.activity_settings_list_item, parent, false);

			tv = vi.findViewById(R.id.headerLabel);
			tv.setText(object.name);
			

			tv = vi.findViewById(R.id.descriptionLabel);
			tv.setText(object.description);
			
			if(GenSettingsActivity.PUZZLE_BACKUP.equals(object.id))
			{
				vi.setOnClickListener(onPuzzleBackup);
			}
			else if(GenSettingsActivity.PUZZLE_RESTORE.equals(object.id))
			{
				vi.setOnClickListener(onPuzzleRestore);
			}
			else
			{
				vi.setOnClickListener(null);
				
				switcher = vi.findViewById(R.id.enabledSwitch);
				switcher.setEnabled(true);
				// tag guards the listener against the programmatic setChecked below
				switcher.setTag(false);
				switcher.setChecked(object.value);
				switcher.setTag(true);
				
				switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						// A user toggle updates the shared SettingsObject in place; the value
						// reaches preferences only when Done calls saveSettings, and
						// onSettingsObjectChanged runs at once as a hook.
						if ((Boolean)buttonView.getTag())
						{
							object.value = isChecked;					
							onSettingsObjectChanged(object);
						}
					}
				});	
					
			}
			
			return vi;
		}
	}

	/**
	 * Serialized by hand as three UTF strings and a boolean, written in the same order readObject
	 * reads them, so both must change together; a null id, name or description makes writeUTF
	 * throw.
	 */
	public static class SettingsObject implements Serializable 
	{
		private static final long serialVersionUID = 2710464036548460172L;
		
		public String id;
		public String name;
		public String description;
		public boolean value;
		
		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.writeUTF(this.id);
			out.writeUTF(this.name);
			out.writeUTF(this.description);
			out.writeBoolean(this.value);	
		}
		
	    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
   	    	this.id = in.readUTF();
	    	this.name = in.readUTF();
	    	this.description = in.readUTF();
	    	this.value = in.readBoolean();
	    }

	}
	
    /**
     * onDestroy nulls the static classCaller, so a recreated activity gets it back from this
     * bundle in onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
    	super.onSaveInstanceState(savedInstanceState);

    	savedInstanceState.putSerializable("classCaller", classCaller);
    }
	
	
	protected SettingsArrayAdapter settingsAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		Activity currentActivity = GenericApplication.getCurrentActivity();
		
		// A saved bundle takes precedence over the current activity; with neither, classCaller
		// keeps whatever the static already holds.
		if (savedInstanceState != null)
		{
			classCaller = (Class<?>) savedInstanceState.getSerializable("classCaller");
		}
		else if (currentActivity != null)
		{
			classCaller = currentActivity.getClass();
		}
		setContentView(R.layout.activity_settings_list);
		setCustomTitleDrawable(R.drawable.title_settings);

		
		// Building the adapter calls loadSettings, so a subclass overriding loadSettings or
		// addSupportedBackupAndRestoreItems changes the rows shown here.
		this.settingsAdapter = new SettingsArrayAdapter(this);
		ListView listview = findViewById(R.id.listview);
		listview.setAdapter(this.settingsAdapter);	
		listview.setDividerHeight(0);
		listview.setDivider(null);
		
		// Without backup support the footer offers purchase sync; with support, loadSettings has
		// added backup and restore rows instead.
		if (!GenericApplication.getIsBackupAndRestoreSupported())
		{
			View v = getLayoutInflater().inflate(R.layout.activity_settings_list_footer, null);
			listview.addFooterView(v);
			Button button = v.findViewById(R.id.syncButton);
			button.setOnClickListener(onSyncPurchases);
		}
	}	
	
	@Override
	protected void onDestroy() 
	{
		classCaller = null;
		super.onDestroy();
	}
	
	protected void onPause() 
	{
		// Removing both observers and the wait dialog here means a sync that finishes after the
		// screen leaves the foreground shows nothing, and nothing re-adds the observers on resume.
		GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);
		
		hideWaitDialog();
		
		super.onPause();
	}

    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Only the Done item saves and closes; any other item is consumed by returning true and
    	// does nothing.
    	if (item.getItemId() == R.id.button_done)
    	{
    		ArrayList<SettingsObject> settings = new ArrayList<GenSettingsActivity.SettingsObject>();
    		
    		// Rows are collected from the adapter, so the saved list is exactly what was shown,
    		// backup and restore rows included.
    		for (int i = 0; i < settingsAdapter.getCount(); i++)
    		{
    			settings.add((SettingsObject)settingsAdapter.getItem(i));
    		}
    		
    		saveSettings(settings);
    		
			// The list travels as a Serializable extra, so each SettingsObject goes through its
			// own writeObject and readObject.
			Intent result = new Intent("com.conecptispuzzles.RESULT_SETTINGS", Uri.parse("content://result_uri"));
			result.putExtra("settings", settings);
			
			setResult(Activity.RESULT_OK, result);
			
			finish();
			// Called after finish so the slide-down animation replaces the default closing
			// transition.
			overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);   			
    	}
    	
    	return true;
    }
	
	@Override
	public void onBackPressed() 
	{
		// Back leaves without saving: switch changes exist only in the adapter's objects and are
		// dropped.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
	}
	
	// static helpers	
	public static boolean getShowTime()
	{
		// Defaults to true when the key was never saved; loadSettings reads its row through this
		// getter, so the switch and callers agree.
		return GenericApplication.getAppContext().getSharedPreferences(FILE_ID, Context.MODE_PRIVATE).getBoolean(SHOW_TIME, true);
	}
	
	public static boolean getShowTabletVolumes()
	{
		return GenericApplication.getAppContext().getSharedPreferences(FILE_ID, Context.MODE_PRIVATE).getBoolean(SHOW_TABLET_VOLUMES, true);
	}
	
	public static boolean getShowErrors()
	{
		// Defaults to false, the same default loadSettings uses for the errors row.
		return GenericApplication.getAppContext().getSharedPreferences(FILE_ID, Context.MODE_PRIVATE).getBoolean(SHOW_ERRORS, false);		
	}

	public static boolean getShowPrecisionCursor()
	{
		// No row in loadSettings edits this key, so saveSettings does not write it.
		return GenericApplication.getAppContext().getSharedPreferences(FILE_ID, Context.MODE_PRIVATE).getBoolean(SHOW_PRECISION_CURSOR, true);
	}
	
	/**
	 * Builds rows in display order: errors, time, the tablet-volumes row only on phones, then
	 * whatever addSupportedBackupAndRestoreItems adds; switch values come from the stored
	 * preferences.
	 */
	protected void loadSettings(ArrayList<SettingsObject> data)
	{		 
		SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, Context.MODE_PRIVATE);
		
		SettingsObject object = new SettingsObject();
		object.id = SHOW_ERRORS;
		object.name = this.getString(R.string.AllSettingsNameShowErrors);
		object.description = this.getString(R.string.AllSettingsDescriptionShowErrors);
		object.value = settings.getBoolean(object.id, false);		
		data.add(object);

		object = new SettingsObject();
		object.id = SHOW_TIME;
		object.name = this.getString(R.string.AllSettingsNameShowTime);
		object.description = this.getString(R.string.AllSettingsDescriptionShowTime);	
		object.value = getShowTime();
		data.add(object);

		if (GenAppUtils.isDevicePhone())
		{
			object = new SettingsObject();
			object.id = SHOW_TABLET_VOLUMES;
			object.name = this.getString(R.string.AllSettingsNameShowTabletVolumes);
			object.description = this.getString(R.string.AllSettingsDescriptionShowTabletVolumes);	
			object.value = getShowTabletVolumes();
			data.add(object);
		}
		
		addSupportedBackupAndRestoreItems(data);
	}
	
	protected void addSupportedBackupAndRestoreItems(ArrayList<SettingsObject> data)
	{
		// These rows leave value at false and get no switch in getView, yet saveSettings still
		// writes their keys as false.
		if(GenericApplication.getIsBackupAndRestoreSupported())
		{
			SettingsObject object = new SettingsObject();
			object.id = PUZZLE_BACKUP;
			object.name = this.getString(R.string.AllSettingsNameBackup);
			object.description = this.getString(R.string.AllSettingsDescriptionBackup);
			data.add(object);
			
			object = new SettingsObject();
			object.id = PUZZLE_RESTORE;
			object.name = this.getString(R.string.AllSettingsNameRestore);
			object.description = this.getString(R.string.AllSettingsDescriptionRestore);
			data.add(object);
		}
	}
	
	protected void saveSettings(ArrayList<SettingsObject> data)
	{
		SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		for (SettingsObject object : data)
		{
			// Writes every row, including untouched ones; apply persists in the background, but
			// the in-memory preferences change at once, so a getter called right after already
			// sees the new value.
			editor.putBoolean(object.id.intern(), object.value);
		}

		// save
		editor.apply();
	}	
	
	/**
	 * Empty hook run on each user toggle, before anything is saved; subclasses may override it.
	 */
	protected void onSettingsObjectChanged(SettingsObject object)
	{
		
	}
	
	View.OnClickListener onPuzzleBackup = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// While a puzzle activity is open, backup is refused with an information alert whose
			// OK button only dismisses it.
			if(GenPuzzleActivity.currentPuzzleActivity != null)
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(GenSettingsActivity.this);
				ad.setTitle(R.string.GenInfoAlertTitle)
				  .setMessage(R.string.GenBackupRestoreDisabledMessage)
				  .setCancelable(false)
				  .setPositiveButton(R.string.GenButtonTitleOk, 
						  	new DialogInterface.OnClickListener() 
							{
											
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
				               	}
				            }
							);
				ad.create().show();
			}
			else
			{
				// Otherwise the backup screen slides in from the left over this one, which stays
				// on the back stack.
				startActivity(new Intent(getApplicationContext(), GenSettingsBackupActivity.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
			}
		}
	};
	
	View.OnClickListener onPuzzleRestore = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Same guard as backup: a non-null current puzzle activity blocks restore.
			if(GenPuzzleActivity.currentPuzzleActivity != null)
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(GenSettingsActivity.this);
				ad.setTitle(R.string.GenInfoAlertTitle)
				  .setMessage(R.string.GenBackupRestoreDisabledMessage)
				  .setCancelable(false)
				  .setPositiveButton(R.string.GenButtonTitleOk, 
						  	new DialogInterface.OnClickListener() 
							{
											
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
				               	}
				            }
							);
				ad.create().show();
			}
			else
			{
			    startActivity(new Intent(getApplicationContext(), GenSettingsRestoreActivity.class));
			    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
			}
		}
	};	
	
	private GenNotificationCenter.Observer onUpdateSuccess = new GenNotificationCenter.Observer() {
		
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) 
		{		
			// Both observers are removed whichever fires first, so one sync gets a single response
			// and a later notification does nothing here.
			GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
			GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);					
			hideWaitDialog();
		}
	};	
	
	private GenNotificationCenter.Observer onUpdateFailure = new GenNotificationCenter.Observer() {
		
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) 
		{
			GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
			GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);					
			hideWaitDialog();
	
			// A failure whose user info holds a "cancelled" key stays silent; any other shows the
			// "error" string from the same map.
			if (notification.getUserInfo().get("cancelled") == null)
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(GenSettingsActivity.this);
				dlg.setTitle(R.string.GenErrorAlertTitle)
				   .setMessage((String)notification.getUserInfo().get("error"))
				   .setCancelable(false)
				   .setPositiveButton(R.string.GenButtonTitleOk, null);
				dlg.create().show();		
			}
		}
	};
	
	View.OnClickListener onSyncPurchases = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(GenSettingsActivity.this);
			dlg.setTitle(R.string.GenSyncMyPurchasesAlertTitle)
			   .setMessage(R.string.GenSyncMyPurchasesAlertMessage)
			   .setCancelable(false)
			   .setNegativeButton(R.string.GenButtonTitleCancel, null)
			   .setPositiveButton(R.string.GenButtonTitleOk,
    				new DialogInterface.OnClickListener() 
	    	       {
	    					
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) 
	    	        	{
	    					// Observers are registered before synchronizeCatalog starts, so a
	    					// notification posted during that call is still caught;
	    					// "systemVolumesUpdated" signals success and
	    					// "systemCatalogUpdateFailure" signals failure.
	    					showWaitDialog(R.string.GenActivityMessagePleaseWait);
					
	    					GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onUpdateSuccess);
	    					GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onUpdateFailure);
		
	    					GenInAppPurchaseManager.getSharedManager().synchronizeCatalog();
	    	        	}
	    	     	}
        	);
			dlg.create().show();
		}
	};
}
