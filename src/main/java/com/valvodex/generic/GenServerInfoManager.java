/*
 * Downloads a property-list dictionary from the server's serverinfo.aspx page, copies every entry
 * into the private "info" preferences as a string, and derives a server clock from the stored
 * "Time offset". The shared instance starts the first download when it is created.
 * performTimedActions downloads again only while no download has parsed, and the infoConnection
 * field keeps two requests from overlapping.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.Date;
import java.util.Map;

public class GenServerInfoManager
{	
	private static final String CONNECTION_ID = "server info";
	
	private static final String configName = "info";
	private static final String TIME_OFFSET = "Time offset";
	
	private GenURLConnection infoConnection;	
	
	private static GenServerInfoManager sharedManager = null;
	
	private boolean isLoaded;
		
	/**
	 * Lazily builds the single instance on the first call, and that call also starts a download
	 * through init.
	 */
	public static GenServerInfoManager getSharedManager()
	{
		if (sharedManager == null)
		{
			sharedManager = new GenServerInfoManager();
			sharedManager.init();
		}
		
		return sharedManager;
	}
	
	private GenServerInfoManager()
	{
		infoConnection  = null;
		isLoaded = false;
	}
	
	private void init()
	{
		isLoaded = false;
		performTimedActions();
	}
	
	public void performTimedActions()
	{
		Log.i("Server Info Manager: performTimedActions");
		
		if ( !isLoaded )
			downloadInfo();
	}
 
	public void downloadInfo()
	{		
		// A non-null connection means a request is still pending, so this call returns without
		// starting another; the callback nulls the field on success and on failure, so a later
		// call can retry.
		if (infoConnection != null)
		{
			return;
		}
		
		final String url = GenAppUtils.getFullServerURL("serverinfo.aspx");
		Log.i("Server Info Manager: download info from URL: %s", url);
		
		infoConnection = new GenURLConnection(CONNECTION_ID, (identifier, success, data) ->
		{
			if(!success)
			{
				Log.w("Server Info Manager: download error (URL:%s)", url);
				infoConnection = null;
				return;
			}

			Log.i("Server Info Manager: download success");
			buildInfoDictionary(data);
			infoConnection = null;
		});
		
		infoConnection.execute(url);		
	}
	
	protected void buildInfoDictionary(byte[] bytes)
	{
		try
		{
		    // The root must be a dictionary; any other root type throws a ClassCastException that
		    // is caught below, leaving isLoaded false so the next performTimedActions downloads
		    // again.
		    NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(bytes);
		    
		    SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
		    for (Map.Entry<String, NSObject> entry : rootDict.entrySet())
		    {
		    	Log.d("Server Info Manager data ->");
		    	Log.d("   %s: %s", entry.getKey(), entry.getValue().toString());		    	
				// Values are stored through toString, so readers such as getTimeOffset have to
				// parse them back.
				editor.putString(entry.getKey(), entry.getValue().toString());				
		    }
		    
			// save
			editor.commit();
		 	
			// Observers are notified only after the commit, so they read the new values; isLoaded
			// is set last and stays false if anything above throws.
			GenNotificationCenter.getSharedCenter().postNotification("systemServerInfoUpdated", this, null);
			
			isLoaded = true;		
		}
		catch (Exception ex)
		{
			return;
		}
	}
	
	public long getTimeOffset()
	{			 
		SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
		// A missing key falls back to "0"; a stored value that is not a decimal long makes
		// parseLong throw NumberFormatException.
		String value = settings.getString(TIME_OFFSET, "0");
		return Long.parseLong(value);
	}
	
	public Date getServerDate()
	{
		// The offset is added in milliseconds: a stored "1500" gives a date 1.5 seconds ahead of
		// the device clock.
		return new Date(new Date().getTime() + getTimeOffset());
	}
	
	public boolean isLoaded()
	{
		return isLoaded;
	}
}
