/*
 * Lists the puzzles of one volume in a RecyclerView. onCreateView fixes which volume this page
 * shows, optionally switching the shared current volume from its arguments first. Each onResume
 * re-reads the volume's puzzles and refreshes every row. Tapping a row stores the volume and
 * puzzle as current and starts the puzzle screen, which reads those two ids when it opens.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A tab page listing the current volume's puzzles (a library volume, or the weekly bonus volume
 * on its tab); tapping one makes it the current puzzle and opens the puzzle screen, which plays it.
 */
public class GenPuzzlesListFragmentContainer extends GenericFragmentContainer {
    /**
     * Captured once when the view is created, so later changes to the manager's current volume do
     * not move this page.
     */
    private String volumeId;
    private List<GenVolumesManager.Puzzle> puzzles = Collections.emptyList();
    private final PuzzlesAdapter adapter = new PuzzlesAdapter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String selectedVolumeId = args != null ? args.getString(SELECTED_VOLUME_ID) : null;
        // With no argument, the page shows whatever volume is already current.
        if (selectedVolumeId != null) {
            GenVolumesManager.getSharedManager().setCurrentVolumeId(selectedVolumeId);
        }
        volumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();

        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.activity_puzzles_list, parent, false);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    /**
     * Progress and thumbnails are read again on every resume, as a puzzle may have been played.
     */
    @Override
    public void onResume() {
        super.onResume();
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        // Compares against the family's bonus volume to pick the title image for the weekly bonus
        // tab.
        boolean isBonus = family.getBonusVolumeId().equals(volumeId);
        setCustomActionBar(R.layout.activity_volumes_list_action_bar,
            isBonus ? R.drawable.title_weeklybonus : R.drawable.title_puzzles);

        GenVolumesManager.Volume volume = family.getVolumeWithId(volumeId);
        // An id the family no longer knows leaves the list empty rather than failing.
        puzzles = volume != null ? volume.getPuzzles() : Collections.emptyList();
        // A full refresh, since progress and thumbnails may have changed while the puzzle screen
        // was open.
        adapter.notifyDataSetChanged();
    }

    private void openPuzzle(String puzzleId) {
        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
        // Both ids are set before starting the activity, because the puzzle screen's onCreate
        // reads the current volume and puzzle to choose what it plays.
        volumesManager.setCurrentVolumeId(volumeId);
        volumesManager.setCurrentPuzzleId(puzzleId);

        Class<?> concreteClass = GenericApplication.getConcreteClass(GenPuzzleActivity.class);
        startActivity(new Intent(activity, concreteClass));
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private class PuzzlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_puzzles_list_item, parent, false);
            // A bare anonymous holder; each bind looks up its views by id on the row.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GenVolumesManager.Puzzle puzzle = puzzles.get(position);
            View row = holder.itemView;
            Bitmap thumbnail = puzzle.getSmallThumbnail();
            ImageView thumbnailImage = row.findViewById(R.id.thumbnailImage);
            // A puzzle without a small thumbnail shows the generic puzzles image instead.
            if (thumbnail != null) thumbnailImage.setImageBitmap(thumbnail);
            else thumbnailImage.setImageResource(R.drawable.thumbnail_puzzles);
            ((TextView) row.findViewById(R.id.titleLabel)).setText(puzzle.getName());
            ((TextView) row.findViewById(R.id.infoLabel)).setText(
                getString(R.string.GenPuzzleCellInfoFmt, puzzle.getSize(), puzzle.getDifficulty()));
            ((TextView) row.findViewById(R.id.progressLabel)).setText(
                String.format(Locale.ROOT, getString(R.string.GenPuzzleCellProgressFmt), Math.round(puzzle.getProgress() * 100)));
            // Rows are recycled, so selection and the click listener are set on every bind. For
            // example, a progress of 0.456 is shown as 46.
            row.setSelected(puzzle.getPuzzleId().equals(GenVolumesManager.getSharedManager().getCurrentPuzzleId()));
            row.setOnClickListener(v -> openPuzzle(puzzle.getPuzzleId()));
        }

        @Override
        public int getItemCount() {
            return puzzles.size();
        }
    }
}
