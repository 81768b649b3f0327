/*
 * Adds a mark-mode toggle to the puzzle screen's options menu and keeps the Java flag
 * markModeButtonOn in step with the native mark mode. Pressing the button flips the flag and then,
 * on the OpenGL thread, toggles native mode only if it disagrees. A puzzle change with update flag
 * 3 forces the flag off and syncs native mode the same way. The icon follows the flag, and once
 * the puzzle is solved it shows off, dimmed and disabled.
 */
package com.valvodex.symapix;

import android.view.Menu;
import android.view.MenuItem;

import com.valvodex.generic.GenPuzzleActivity;

public class SapPuzzleActivity extends GenPuzzleActivity
{
	/**
	 * Wanted mark-mode state, written on the UI thread and read by the GL-thread runnables, which
	 * compare it to native state instead of toggling blindly.
	 */
	private boolean markModeButtonOn;
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// find the menu items
		MenuItem barbuttonMarkMode = menu.findItem(R.id.barbutton_mark_mode);
		
		// update icons
		barbuttonMarkMode.setIcon(isPuzzleSolved || !markModeButtonOn ? R.drawable.barbutton_mark_off : R.drawable.barbutton_mark_on);
	
		// update buttons state
		barbuttonMarkMode.setEnabled(!isPuzzleSolved);
	
		// update alphas
		barbuttonMarkMode.getIcon().setAlpha(isPuzzleSolved ? 130 : 255);  
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rv = true;
		switch (item.getItemId())
		{
			case R.id.barbutton_mark_mode:
				markModeButtonOn = !markModeButtonOn;
				item.setIcon(markModeButtonOn ? R.drawable.barbutton_mark_on : R.drawable.barbutton_mark_off);
				// run this code in the openGL thread
				runOnGLThread(new Runnable() {
		            @Override
		            public void run() {
		                // Toggling only on a mismatch means a second queued runnable for the same
		                // state does nothing, so native mode cannot be flipped past the wanted
		                // value.
		                if (nativeIsMarkMode() != markModeButtonOn)
		                    nativeToggleMarkMode();
		            }
				});
				break;
			default:
				rv = super.onOptionsItemSelected(item);
		}
		
		return rv;
	}
	
	@Override
	protected void onNativePuzzleChangedExt(int updatesFlag)
	{
		// update mark mode status
		if (updatesFlag == 3)
		{
			// Reset before queuing the runnable, so the GL thread reads false and turns native
			// mark mode off if it is on.
			markModeButtonOn = false;
			// run this code in the openGL thread
			runOnGLThread(new Runnable() {
	            @Override
	            public void run() {
	                if (nativeIsMarkMode() != markModeButtonOn)
	                    nativeToggleMarkMode();
	            }
			});
		}
	}
	
	// native
	private static native boolean nativeIsMarkMode();
	private static native void nativeToggleMarkMode();
}
