package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.valvodex.engine.EngineView;
import com.valvodex.generic.databinding.ActivityPuzzleActionsBinding;

/**
 * The puzzle screen, whose board the native puzzle engine draws. It opens the current puzzle of
 * the current volume as the playing one and hosts the engine's view; the options menu opens the
 * puzzle actions panel.
 */
public class GenPuzzleActivity extends GenericActivity {
    static {
        // the native puzzle engine
        System.loadLibrary("puzzleengine");
    }

    // This screen while it is open, else null
    public static GenPuzzleActivity currentPuzzleActivity = null;
    /**
     * Subclasses read this. It changes only on the UI thread: on restart and on each engine
     * change.
     */
    protected boolean isPuzzleSolved = false;

    private EngineView engineView;
    private ActivityPuzzleActionsBinding actions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared in onDestroy only while it still points here. A newer screen's reference
        // survives an older screen's destroy.
        currentPuzzleActivity = this;

        // The current puzzle becomes the playing one, which also starts watching its save; the
        // volume goes first, since a watch keeps the volume it was started with
        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
        volumesManager.setPlayingVolumeId(volumesManager.getCurrentVolumeId());
        volumesManager.setPlayingPuzzleId(volumesManager.getCurrentPuzzleId());
        // Read after the playing puzzle id is set, so the path is the one just chosen.
        final String puzzlePath = volumesManager.getPuzzlePersistPath(volumesManager.getPlayingPuzzleId());
        GenVolumesManager.Puzzle puzzle = volumesManager.getPlayingPuzzle();
        isPuzzleSolved = puzzle != null && puzzle.getIsSolved();

        setCustomActionBar(R.layout.activity_puzzle_view_action_bar);

        // The engine's view above the actions panel, which the options menu shows and hides
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        engineView = new EngineView(this);
        // Zero height with weight 1 gives the engine view all height the actions panel leaves
        // free.
        content.addView(engineView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Attached at inflate time, so the panel sits below the engine view.
        actions = ActivityPuzzleActionsBinding.inflate(getLayoutInflater(), content, true);
        actions.getRoot().setVisibility(View.GONE);
        setContentView(content);

        actions.actionbuttonSettings.setOnClickListener(v -> startFromActions(GenSettingsActivity.class));
        actions.actionbuttonHelp.setOnClickListener(v -> startFromActions(GenHelpActivity.class));
        actions.actionbuttonInfo.setOnClickListener(v -> {
            hideActions();
            GenVolumesManager.Puzzle playing = GenVolumesManager.getSharedManager().getPlayingPuzzle();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.GenInfoAlertTitle)
                    .setMessage(getString(R.string.GenPuzzleInfoMessageFmt, playing.getName(), playing.getSize(), playing.getDifficulty()))
                    .setPositiveButton(R.string.GenButtonTitleOk, null)
                    .show();
        });
        actions.actionbuttonRestart.setOnClickListener(v -> {
            hideActions();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.GenWarningAlertTitle)
                    .setMessage(R.string.GenPuzzleRestartAlertMessage)
                    .setNegativeButton(R.string.GenButtonTitleCancel, null)
                    .setPositiveButton(R.string.GenButtonTitleRestart, (dialog, which) -> {
                        // The save is cleared and the menu refreshed before the engine restart is
                        // queued.
                        GenVolumesManager.getSharedManager().getPlayingPuzzle().clear();
                        isPuzzleSolved = false;
                        invalidateOptionsMenu();
                        // Engine calls go through the GL thread and are never made from the UI
                        // thread directly.
                        runOnGLThread(GenPuzzleActivity::nativeRestartPuzzle);
                    })
                    .show();
        });
        actions.actionbuttonCheck.setOnClickListener(v -> {
            hideActions();
            runOnGLThread(GenPuzzleActivity::nativeCheckPuzzle);
        });
        actions.actionbuttonShow.setOnClickListener(v -> {
            hideActions();
            runOnGLThread(GenPuzzleActivity::nativeShowPuzzle);
        });

        // Opening is queued like every other engine call, on the engine's GL thread.
        runOnGLThread(() -> nativeOpenPuzzle(puzzlePath));
    }

    @Override
    protected void onDestroy() {
        // Another instance may already have replaced the reference. Only this screen's own entry
        // is cleared.
        if (currentPuzzleActivity == this) {
            currentPuzzleActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_puzzle_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.barbutton_actions) {
            // The menu button toggles the panel. Play time is refreshed only when the panel opens.
            if (actions.getRoot().getVisibility() == View.VISIBLE) {
                hideActions();
            } else {
                // play time from the playing puzzle's save
                int time = GenVolumesManager.getSharedManager().getPlayingPuzzle().getTime();
                // formatElapsedTime takes seconds, so 3725 shows as 1:02:05.
                actions.actionPlayTime.setText(DateUtils.formatElapsedTime(time));
                actions.getRoot().setVisibility(View.VISIBLE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideActions() {
        actions.getRoot().setVisibility(View.GONE);
    }

    private void startFromActions(Class<?> klass) {
        hideActions();
        startActivity(new Intent(this, GenericApplication.getConcreteClass(klass)));
        // Slides the new screen in from above, with no exit animation for this one.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    // Runs the runnable on the engine's GL thread
    public void runOnGLThread(Runnable runnable) {
        // Usable only after onCreate has created engineView.
        engineView.queueEvent(runnable);
    }

    // Called by the engine when the puzzle changes: the solved state is read again from the save
    public void onNativePuzzleChanged(final int updatesFlag) {
        // The work runs on the UI thread whatever thread the engine calls from.
        runOnUiThread(() -> {
            GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getPlayingPuzzle();
            if (puzzle != null) {
                // The save is refreshed before the solved state is read from it.
                puzzle.updateSave();
            }
            isPuzzleSolved = puzzle != null && puzzle.getIsSolved();
            invalidateOptionsMenu();
            onNativePuzzleChangedExt(updatesFlag);
        });
    }

    /**
     * Hook for subclasses. It runs on the UI thread after the solved state and menu are updated.
     */
    protected void onNativePuzzleChangedExt(int updatesFlag) {
    }

    // native
    private static native void nativeOpenPuzzle(String puzzlePath);
    private static native void nativeRestartPuzzle();
    private static native void nativeCheckPuzzle();
    private static native void nativeShowPuzzle();
}
