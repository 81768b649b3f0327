/*
 * Hosts a GenVolumesListFragment for one data source and acts as its listener, turning row actions
 * into changes on the shared manager's family and then updating the fragment's table.
 * dataSourceType, read from the arguments in onCreateView, picks the action-bar title. It also
 * decides whether shop or library sort keys and filters apply, and where Open and the custom
 * action navigate. Between onStart and onStop it observes volume-update and download-failure
 * notifications. The sort and filter dialogs write the chosen key or filter map to the family
 * before reloading the list.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A tab page holding a volumes list (library, archives, shop or wishlist by dataSourceType), and
 * the list's listener: it opens, archives, restarts, refreshes and wishes volumes and runs the
 * sort and filter choices.
 */
public class GenVolumesListFragmentContainer extends GenericFragmentContainer
    implements GenVolumesListFragment.VolumesListFragmentListener {

    /**
     * Keys and titles are parallel arrays: key i is offered under title i, so the two must change
     * together.
     */
    private static final String[] LIBRARY_SORT_KEYS = {
        GenVolumesManager.SORT_PUBLISH_KEY, GenVolumesManager.SORT_PURCHASE_KEY, GenVolumesManager.SORT_CHANGE_KEY,
        GenVolumesManager.SORT_NAME_KEY, GenVolumesManager.SORT_SIZE_KEY, GenVolumesManager.SORT_DIFFICULTY_KEY};
    private static final int[] LIBRARY_SORT_TITLES = {
        R.string.GenSortTitlePublish, R.string.GenSortTitlePurchase, R.string.GenSortTitleChange,
        R.string.GenSortTitleName, R.string.GenSortTitleSize, R.string.GenSortTitleDifficulty};
    /**
     * The shop set drops the purchase and change keys and adds price, in the same parallel order
     * as SHOP_SORT_TITLES.
     */
    private static final String[] SHOP_SORT_KEYS = {
        GenVolumesManager.SORT_PUBLISH_KEY, GenVolumesManager.SORT_PRICE_KEY,
        GenVolumesManager.SORT_NAME_KEY, GenVolumesManager.SORT_SIZE_KEY, GenVolumesManager.SORT_DIFFICULTY_KEY};
    private static final int[] SHOP_SORT_TITLES = {
        R.string.GenSortTitlePublish, R.string.GenSortTitlePrice,
        R.string.GenSortTitleName, R.string.GenSortTitleSize, R.string.GenSortTitleDifficulty};

    /**
     * 0 when there are no arguments; onResume uses values 1 to 4 to pick titles[dataSourceType -
     * 1].
     */
    private int dataSourceType;
    private GenVolumesListFragment fragment;

    /**
     * The action bar is refreshed either way, but the table reloads only once the fragment has a
     * view.
     */
    private final GenNotificationCenter.Observer onVolumesUpdated = info -> {
        refreshCustomActionBar();
        if (fragment.getView() != null) fragment.reloadVolumesTable();
    };

    // A refresh (Synchronize) that fails is told in an alert.
    private final GenNotificationCenter.Observer onVolumeDownloadFailure = info -> new AlertDialog.Builder(requireActivity())
        .setTitle(R.string.GenErrorAlertTitle)
        .setMessage((String) info.getUserInfo().get("error"))
        .setPositiveButton(R.string.GenButtonTitleOk, null)
        .show();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_volumes_list, parent, false);
        Bundle args = getArguments();
        // The same arguments go to a new fragment, so it reads the same DATA_SOURCE_TYPE.
        dataSourceType = args != null ? args.getInt(GenVolumesListFragment.DATA_SOURCE_TYPE) : 0;

        // As in GenVolumeInfoFragmentContainer, an existing fragment is reused and gets its
        // listener again, because the weak reference doesn't survive recreation.
        fragment = (GenVolumesListFragment) getSupportFragmentManager().findFragmentByTag("volumesListFragment");
        if (fragment == null) {
            fragment = new GenVolumesListFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_main, fragment, "volumesListFragment")
                .commit();
        }
        // Set in both branches, covering a reused fragment as well as a new one.
        fragment.setListener(this);
        return view;
    }

    /**
     * The action bar is set on every resume, so the now-solving button follows a puzzle played
     * in the meantime.
     */
    @Override
    public void onResume() {
        super.onResume();
        int[] titles = {R.drawable.title_library, R.drawable.title_shop, R.drawable.title_archives, R.drawable.title_wishlist};
        // Values outside 1 to 4 pass 0 as the drawable; for example, type 3 takes titles[2], the
        // archives title.
        setCustomActionBar(R.layout.activity_volumes_list_action_bar,
            dataSourceType >= 1 && dataSourceType <= 4 ? titles[dataSourceType - 1] : 0);

        int moreVolumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        TextView backBadgeLabel = getActionBar().getCustomView().findViewById(R.id.backBadge);
        // Locale.ROOT gives the same digits on any device locale; a count of 0 hides the badge but
        // keeps its space, since INVISIBLE is used rather than GONE.
        backBadgeLabel.setText(String.format(Locale.ROOT, "%d", moreVolumesCount));
        backBadgeLabel.setVisibility(moreVolumesCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onStart() {
        // Added here and removed in onStop, so reloads and failure alerts happen only while the
        // page is started; the two pairs must stay balanced.
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
        super.onStart();
    }

    @Override
    public void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
        super.onStop();
    }

    /**
     * The wishlist counts as shop: it shares the shop's sort keys and filters, and Open goes to
     * the shop info page.
     */
    private boolean isShop() {
        return dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_SHOP
            || dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_WISHLIST;
    }

    @Override
    public void onVolumeSelected(@Nullable String volumeId, @NonNull GenVolumeSelectAction action) {
        // A null id is ignored; Open and Synchronize use only the id, while the other actions
        // change the looked-up volume.
        if (volumeId == null) return;
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        switch (action) {
            case Open:
                Bundle args = new Bundle();
                args.putString(SELECTED_VOLUME_ID, volumeId);
                // Library and archives push the volume's puzzles (as showVolumePuzzles in
                // GenVolumeInfoFragmentContainer does on phones), the shop its info page.
                activity.navigateTo(isShop() ? R.id.navigation_shop_info : R.id.navigation_library_puzzles, args);
                break;
            case Archive:
                // The model flag is set first, then the fragment moves the row.
                volume.setArchived(true);
                fragment.archiveVolume(volumeId);
                break;
            case Unarchive:
                volume.setArchived(false);
                fragment.unarchiveVolume(volumeId);
                break;
            case Reset:
                // Every puzzle is cleared, and progress is recomputed before the reload so the
                // table shows the cleared state.
                for (GenVolumesManager.Puzzle puzzle : volume.getPuzzles()) {
                    puzzle.clear();
                }
                volume.calculateProgress();
                fragment.reloadVolumesTable();
                break;
            case Synchronize:
                // A failed download comes back as systemProductDownloadFailure and is shown by
                // onVolumeDownloadFailure.
                GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, requireActivity());
                break;
            case ToggleWish:
                // Flips the flag and adds the row to, or removes it from, the wishlist through the
                // fragment.
                boolean wish = !volume.getIsWish();
                volume.setWish(wish);
                if (wish) fragment.wishVolume(volumeId);
                else fragment.unwishVolume(volumeId);
                break;
            // Purchase and Download reach here and do nothing.
            default:
                break;
        }
    }

    @Override
    public void onCustomActionSelected() {
        // From shop or wishlist this opens the wishlist; from library or archives it opens the
        // archives.
        activity.navigateTo(isShop() ? R.id.navigation_shop_wishlist : R.id.navigation_library_archives);
    }

    @Override
    public void onSortSelected() {
        final GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        final String[] keys = isShop() ? SHOP_SORT_KEYS : LIBRARY_SORT_KEYS;
        final int[] titleIds = isShop() ? SHOP_SORT_TITLES : LIBRARY_SORT_TITLES;
        String current = isShop() ? family.getShopSortKey() : family.getLibrarySortKey();
        String[] titles = new String[keys.length];
        // Stays -1 when the current key matches none of the offered keys, so the dialog opens with
        // nothing preselected.
        int checked = -1;
        for (int i = 0; i < keys.length; i++) {
            titles[i] = getString(titleIds[i]);
            if (keys[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(requireActivity())
            .setTitle(R.string.GenButtonTitleSort)
            .setSingleChoiceItems(titles, checked, (dialog, which) -> {
                // A choice applies at once and closes the dialog; Cancel leaves the key unchanged.
                if (isShop()) family.setShopSortKey(keys[which]);
                else family.setLibrarySortKey(keys[which]);
                dialog.dismiss();
                fragment.reloadVolumesTable();
            })
            .setNegativeButton(R.string.GenButtonTitleCancel, null)
            .show();
    }

    /**
     * Offers every value of every filter category of the list; the checked ones become the active
     * filters, none checked shows all volumes.
     */
    @Override
    public void onFilterSelected() {
        final GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        // The TreeMap copy orders categories by name, and values are sorted with nulls dropped;
        // for example, {size: [M, L], author: [X]} yields the items author/X, size/L, size/M.
        Map<String, Set<String>> all = new TreeMap<>(isShop() ? family.getShopAllFilters() : family.getLibraryAllFilters());
        Map<String, Set<String>> active = isShop() ? family.getShopActiveFilters() : family.getLibraryActiveFilters();
        final List<String[]> items = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : all.entrySet()) {
            for (String value : entry.getValue().stream().filter(Objects::nonNull).sorted().collect(Collectors.toList())) {
                items.add(new String[]{entry.getKey(), value});
            }
        }
        String[] titles = new String[items.size()];
        final boolean[] checked = new boolean[items.size()];
        // Difficulty values are indices into this array: the value "2" is shown as
        // difficulties[2], and an empty value is shown as it is.
        String[] difficulties = getResources().getStringArray(R.array.difficulties);
        for (int i = 0; i < items.size(); i++) {
            String[] item = items.get(i);
            String value = item[0].equals(GenVolumesManager.FILTER_DIFFICULTY_CATEGORY) && item[1].length() > 0
                    ? difficulties[Integer.parseInt(item[1])] : item[1];
            titles[i] = getString(R.string.GenFilterItemFmt, item[0], value);
            // An item starts checked when its category is active and holds that value.
            checked[i] = active.containsKey(item[0]) && active.get(item[0]).contains(item[1]);
        }
        new AlertDialog.Builder(requireActivity())
            .setTitle(R.string.GenButtonTitleFilter)
            .setMultiChoiceItems(titles, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
            .setPositiveButton(R.string.GenButtonTitleOk, (dialog, which) -> {
                // Builds a new map from the checked items only: a category with nothing checked is
                // left out, and nothing checked at all gives an empty map.
                Map<String, Set<String>> filters = new HashMap<>();
                for (int i = 0; i < items.size(); i++) {
                    if (checked[i]) filters.computeIfAbsent(items.get(i)[0], k -> new HashSet<>()).add(items.get(i)[1]);
                }
                if (isShop()) family.setShopActiveFilters(filters);
                else family.setLibraryActiveFilters(filters);
                fragment.reloadVolumesTable();
            })
            .setNegativeButton(R.string.GenButtonTitleCancel, null)
            .show();
    }

    /**
     * An emptied archives or wishlist page is left for the list it came from.
     */
    @Override
    public void onEmptyList() {
        // Only archives and wishlist pages go back, and only while resumed and when there is a
        // page to return to.
        if ((dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE
                || dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_WISHLIST)
                && isResumed() && canNavigateBack()) {
            activity.navigateBack();
        }
    }
}
