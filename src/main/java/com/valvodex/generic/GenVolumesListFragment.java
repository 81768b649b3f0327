/*
 * Shows one family's volumes as a swipeable list in one of four modes chosen by the data source
 * type argument, and reports every user action to a host listener as a GenVolumeSelectAction.
 * setArguments picks the mode, loads the volume list and chooses the first selection. onCreateView
 * builds the header, list and pull-to-refresh, and registers notification observers that
 * onDestroyView removes. onResume reloads the list, applies the check-state argument and restores
 * the scroll position that onPause saved in SharedPreferences. The adapter diffs snapshots of each
 * row's visible state but binds rows straight from the shared data list. Metadata downloads are
 * requested for the visible rows whenever scrolling stops or the network becomes reachable.
 */
package com.valvodex.generic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvodex.generic.GenVolumesManager.Volume;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Nearly every method reads the data field, including the header update that runs inside
 * onCreateView. So setArguments must be called with a non-null bundle before the view is created,
 * or data is still null.
 */
@SuppressLint("RestrictedApi")
@SuppressWarnings({"unused", "SameParameterValue"})
public class GenVolumesListFragment extends Fragment {

    // Loaded from the NEED_CHECK_STATE argument on every resume. When true, selection changes are
    // reported to the listener and bound rows show their selected state.
    private boolean                  checkState;        /// Check the selected volume
    // One of the GenVolumesManager data source constants. It also names the SharedPreferences file
    // that holds the scroll position, so each mode restores its own position.
    private int                      dataSourceType;
    // Replaced as a whole by reloadVolumesDataSource, never edited in place. Adapter positions
    // index straight into this list, so every reload must be followed by an adapter update before
    // positions are used again.
    private List<Volume>             data;
    private SwipeMenuRecyclerView    recyclerView;
    private VolumeArrayAdapter       volumesAdapter;
    // The weak reference does not keep the listener reachable. Once it is collected,
    // requireListener falls back to EmptyListener and callbacks are silently dropped.
    private WeakReference<VolumesListFragmentListener> listener;    /// Fragment listener
    // Holds an id chosen in setArguments or by a tap. It can be null after the selection is
    // cleared, or empty when setArguments found no volumes.
    private String       selectedVolumeId; /// Currently selected volume
    // Written by VolumeScrollListener. While it is true, metadata downloads are postponed, and the
    // scroll listener runs them once the list is idle.
    private boolean isScrolling;

    public static final String DATA_SOURCE_TYPE = "dataSourceType"; /// Key of volumes data source argument.
    // Read only in onResume, so changing this argument takes effect at the next resume.
    public static final String NEED_CHECK_STATE = "needCheckState"; /// Key of check state of volume.
    // Requests metadata only when the network is reachable, a view exists and the list is idle. If
    // the list is still scrolling, the scroll listener's idle callback covers the request instead.
    private final GenNotificationCenter.Observer onNetworkChanged = notification -> {
        if (GenNetworkManager.getSharedManager().isReachable() &&
                getView() != null &&
                !isScrolling)
            updateVisibleVolumeCellsMetadata();

    };
    // Registered for the begin, success and failure product-update notifications. Each one redraws
    // only the affected row, which shows or hides its spinner through
    // isVolumeCellMetadataUpdating.
    private final GenNotificationCenter.Observer onVolumeMetadataUpdate = notification -> {
        if (getView() == null)
            return;

        // The userInfo map must carry a String under "productId". An id that is not in the current
        // list gives a negative index in reloadVolumeCell, so nothing is redrawn.
        String productId = (String) notification.getUserInfo().get("productId");
        reloadVolumeCell(productId);
    };

    /**
     * Specify the volumes menu type by setting DATA_SOURCE_TYPE argument before creating.
     */
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        // A null bundle leaves the earlier mode, list and selection as they were.
        if (bundle != null) {
            dataSourceType = bundle.getInt(DATA_SOURCE_TYPE);
            // The list must be loaded first, because the selection fallbacks below test whether it
            // contains the current volume or is empty.
            reloadVolumesDataSource();
            Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
            // Selection order: an explicit "selectedVolumeId" argument wins, then the manager's
            // current volume if it is in this list, then the first row, and finally an empty
            // string. For example, with no argument and a current volume only in the archive, a
            // library list starts on its first row.
            if (bundle.containsKey("selectedVolumeId"))
                selectedVolumeId = bundle.getString("selectedVolumeId");
            else if (currentVolume != null && data.contains(currentVolume))
                selectedVolumeId = currentVolume.getVolumeId();
            else if (!data.isEmpty())
                selectedVolumeId = data.get(0).getVolumeId();
            else
                selectedVolumeId = "";
        }
    }

    @Override
    @CallSuper
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_volumes_list, parent, false);

        // Data source types: 1 = library, 2 = shop, 3 = archives, 4 = wishlist
        if (dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY || dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_SHOP) {
            // Tints all three header buttons with the family color.
            int familyColor = ResourcesCompat.getColor(getResources(), R.color.family_color, null);

            // init sort button
            ImageButton sortButton = rootView.findViewById(R.id.sortButton);
            sortButton.setColorFilter(familyColor, PorterDuff.Mode.SRC_IN);
            // The listener is looked up at click time, so a listener set after the view is created
            // still receives the click.
            sortButton.setOnClickListener((v) -> requireListener().onSortSelected());

            // init filter button
            ImageButton filterButton = rootView.findViewById(R.id.filterButton);
            filterButton.setColorFilter(familyColor, PorterDuff.Mode.SRC_IN);
            filterButton.setOnClickListener((v) -> requireListener().onFilterSelected());

            // init custom button
            ImageButton customButton = rootView.findViewById(R.id.customButton);
            // The custom button opens archives from the library and the wishlist from the shop.
            // reloadVolumesHeader shows it only when that other list is non-empty.
            customButton.setImageResource(dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY
                    ? R.drawable.icon_archive
                    : R.drawable.icon_wishlist);
            customButton.setColorFilter(familyColor, PorterDuff.Mode.SRC_IN);
            customButton.setOnClickListener((v) -> requireListener().onCustomActionSelected());
        }

        // Archive and wishlist modes hide the header controls and the counter, and shrink the
        // header to 20 density-independent units. For example, on a device with density 2.0 that
        // is 40 pixels.
        if (dataSourceType != GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY && dataSourceType != GenVolumesManager.VOLUMES_DATASOURCE_SHOP) {
            rootView.findViewById(R.id.sortButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.filterButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.customButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.counterLabel).setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = rootView.findViewById(R.id.header).getLayoutParams();
            layoutParams.height = (int)(20f * GenAppUtils.getDeviceDensity());
            rootView.findViewById(R.id.header).setLayoutParams(layoutParams);
        }

        // init list
        volumesAdapter = new VolumeArrayAdapter(rootView.getContext());
        recyclerView = rootView.findViewById(R.id.listview);
        // Adds the divider drawable below every row. See VolumeDividerDecoration.
        recyclerView.addItemDecoration(new VolumeDividerDecoration(rootView.getContext(), R.drawable.volume_listitem_divider));
        recyclerView.setAdapter(volumesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // VolumeViewHolder copies these interpolators from this recycler view when each holder is
        // built, so they must be set before the first layout creates holders.
        recyclerView.setOpenInterpolator(new LinearInterpolator());
        recyclerView.setCloseInterpolator(new LinearInterpolator());
        recyclerView.setOnSwipeListener(new VolumeSwipeListener());
        // The scroll listener keeps isScrolling current and triggers metadata updates when
        // scrolling stops.
        recyclerView.addOnScrollListener(new VolumeScrollListener());
        // Skips change animations so that rows rebound by notifyItemChanged are redrawn in place.
        recyclerView.setItemAnimator(new VolumeItemAnimator());

        // init header
        reloadVolumesHeader(rootView);

        final boolean pullToRefreshEnabled = dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY || dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_SHOP;
        SwipeRefreshLayout pullToRefresh = rootView.findViewById(R.id.swiper);
        pullToRefresh.setEnabled(pullToRefreshEnabled);
        // A pull starts a catalog sync unless one is already running, and hides the spinner at
        // once. Progress then shows per row through the product-update notifications.
        pullToRefresh.setOnRefreshListener(() -> {
            // Start the IAP manager to update the volume information.
            if (!GenInAppPurchaseManager.getSharedManager().isWorking())
                GenInAppPurchaseManager.getSharedManager().synchronizeCatalog();
            pullToRefresh.setRefreshing(false);
        });

        // Add observers
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateBegin", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemReachabilityChanged", null, onNetworkChanged);

        return rootView;
    }

    // Removes the observers before the view is torn down, so later notifications cannot reach a
    // fragment without a view.
    @CallSuper
    @Override
    public void onDestroyView() {
        // Remove observers
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().removeObserver(onNetworkChanged);

        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
    }


    // ---- Listener management ----------------------------------------------------------------------------------------------------------------

    public interface VolumesListFragmentListener {
        /**
         * productId is null when a selection is cleared, for example by removeSelectedVolume or by
         * advanceSelectedVolume on a one-row list.
         */
        void onVolumeSelected(@Nullable String productId, @NonNull GenVolumeSelectAction navigationAction);
        void onCustomActionSelected();
        void onFilterSelected();
        void onSortSelected();
        void onEmptyList();
    }

    // Replaces any earlier listener. Passing null yields a reference whose get() is null, so
    // requireListener falls back to EmptyListener.
    public void setListener(VolumesListFragmentListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    // Never returns null. Callers can invoke callbacks directly whether or not a live listener is
    // attached.
    protected VolumesListFragmentListener requireListener() {
        if (listener == null || listener.get() == null)
            return EmptyListener;
        return listener.get();
    }

    // A shared no-op listener used whenever no live listener exists.
    private static final VolumesListFragmentListener EmptyListener = new VolumesListFragmentListener() {
        @Override public void onVolumeSelected(@Nullable String productId, @NonNull GenVolumeSelectAction navigationAction) { }
        @Override public void onCustomActionSelected() { }
        @Override public void onFilterSelected() { }
        @Override public void onSortSelected() { }
        @Override public void onEmptyList() { }
    };



    // ---- Refreshing the volumes list ----------------------------------------------------------------------------------------------------------------

    @CallSuper
    @Override
    public void onStart() {
        // Recomputes the current volume's progress on each start, so completed counts are current
        // before the list is reloaded in onResume.
        final Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
        if (currentVolume != null) currentVolume.calculateProgress();

        super.onStart();
    }

    @CallSuper
    @Override
    public void onPause() {
        // Saves the first visible adapter position and the pixel top of the first child view.
        // onResume restores both with scrollToPositionWithOffset.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisibleIndex = layoutManager.findFirstVisibleItemPosition();
        View v = recyclerView.getChildAt(0);
        // With no child views, for example an empty list, the offset is stored as 0.
        int lastVisibleTop = (v == null) ? 0 : v.getTop();

        Context app = GenericApplication.getAppContext();
        // The file name is String.valueOf(dataSourceType), so each mode keeps separate
        // lastVisibleIndex and lastVisibleTop values.
        SharedPreferences preferences = app.getSharedPreferences(String.valueOf(dataSourceType), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lastVisibleIndex", lastVisibleIndex);
        editor.putInt("lastVisibleTop", lastVisibleTop);
        // apply() writes the values asynchronously, without blocking the pause.
        editor.apply();

        super.onPause();
    }

    @CallSuper
    @Override
    public void onResume() {
        // Order matters here: the list is reloaded first, then checkState is read, and then
        // refreshSelectedVolume validates the selection against the new list and reports it only
        // if checkState allows.
        super.onResume();
        reloadVolumesTable();
        checkState = getArguments() != null && getArguments().getBoolean(NEED_CHECK_STATE, false);
        refreshSelectedVolume();

        Context app = GenericApplication.getAppContext();
        SharedPreferences preferences = app.getSharedPreferences(String.valueOf(dataSourceType), Context.MODE_PRIVATE);
        int lastVisibleIndex = preferences.getInt("lastVisibleIndex", 0);
        int lastVisibleTop = preferences.getInt("lastVisibleTop", 0);

        if (recyclerView != null) {
            // The saved position is restored only if it still exists. For example, if index 12 was
            // saved but the list now has 5 rows, the list scrolls to the top instead.
            if (volumesAdapter.getItemCount() > lastVisibleIndex)
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(lastVisibleIndex, lastVisibleTop);
            else
                recyclerView.scrollToPosition(0);
        }
    }

    // In library and shop modes, if the active filters hide every volume while the family has
    // some, the filters are cleared and the list is fetched again. For example, a filter matching
    // none of 8 volumes is reset, and all 8 are shown.
    private void reloadVolumesDataSource() {
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        switch (dataSourceType) {
            case GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY:
                data = family.getLibraryVolumes();
                if (data.size() == 0 && family.getVolumes().size() > 0) {
                    family.setLibraryActiveFilters(Collections.emptyMap());
                    data = family.getLibraryVolumes();
                }
                break;
            case GenVolumesManager.VOLUMES_DATASOURCE_SHOP:
                data = family.getShopVolumes();
                if (data.size() == 0 && family.getVolumes().size() > 0) {
                    family.setShopActiveFilters(Collections.emptyMap());
                    data = family.getShopVolumes();
                }
                break;
            case GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE:
                data = family.getArchivedVolumes();
                break;
            case GenVolumesManager.VOLUMES_DATASOURCE_WISHLIST:
                data = family.getWishlistVolumes();
                break;
            default:
                // An unknown mode shows an empty, immutable list.
                data = Collections.emptyList();
        }
    }

    /**
     * Reload the table after volumes datasource is changed.
     */
    public void reloadVolumesTable() {
        // The list must be reloaded before the adapter diff, because the diff snapshots the new
        // data against the previous snapshot.
        reloadVolumesDataSource();
        volumesAdapter.updateOnDatasetChanged();

        reloadVolumesHeader();
        if (data.size() == 0) {
            // An empty list is reported 150 milliseconds later on the main thread. The listener is
            // looked up when the delayed task runs.
            new Handler(Looper.getMainLooper()).postDelayed(() -> requireListener().onEmptyList(), 150);
        }

        if (!isScrolling)
            updateVisibleVolumeCellsMetadata();
    }

    /**
     * Reloads the data of specified volume row.
     */
    public void reloadVolumeCell(String productId) {
        // Redraws one row from the current data. The adapter's diff snapshot is not updated here;
        // only the next updateOnDatasetChanged rebuilds it.
        if (getView() == null) return;

        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        Volume volume = family.getVolumeWithId(productId);
        int index = data.indexOf(volume);
        if (index >= 0)
            volumesAdapter.notifyItemChanged(index);
    }

    /**
     * Update the header of volume list.
     */
    public void reloadVolumesHeader() {
        // Does nothing while the fragment has no view.
        View rootView = getView();
        if (rootView != null) reloadVolumesHeader(rootView);
    }

    private void reloadVolumesHeader(View rootView) {
        if (rootView == null) return;

        // set counter string
        TextView counterLabel = rootView.findViewById(R.id.counterLabel);
        // Singular wording only for exactly one volume. For example, 1 gives "1 " followed by the
        // one-volume string, while 0 or 3 use the plural string. Locale.ROOT keeps the digits in
        // ASCII.
        counterLabel.setText(
                String.format(Locale.ROOT, "%d %s",
                        data.size(),
                        (data.size() == 1)
                                ? getString(R.string.GenLibraryHeaderLabel1Volume)
                                : getString(R.string.GenLibraryHeaderLabelXVolumes)
                )
        );

        // set filter icon
        boolean filterActive = false;
        // Archive and wishlist modes keep the empty defaults, so the filter shows as off and the
        // custom button as invisible.
        Map<String, Set<String>> activeFilters = Collections.emptyMap();
        int customListCount = 0;
        switch (dataSourceType) {
            case GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY:
                activeFilters = GenVolumesManager.getSharedManager().getFamily().getLibraryActiveFilters();
                // In the library the custom button leads to archives and in the shop to the
                // wishlist, so its visibility follows the size of that list.
                customListCount = GenVolumesManager.getSharedManager().getFamily().getArchivedVolumes().size();
                break;
            case GenVolumesManager.VOLUMES_DATASOURCE_SHOP:
                activeFilters = GenVolumesManager.getSharedManager().getFamily().getShopActiveFilters();
                customListCount = GenVolumesManager.getSharedManager().getFamily().getWishlistVolumes().size();
                break;
        }
        // Filtering counts as active only if some filter key has at least one value. A map such as
        // {genre: []} still shows the filter as off.
        for (Set<String> values : activeFilters.values()) {
            if (values.size() > 0) {
                filterActive = true;
                break;
            }
        }
        ((ImageView)rootView.findViewById(R.id.filterButton)).setImageResource(
                filterActive
                        ? R.drawable.icon_filter_on
                        : R.drawable.icon_filter_off
        );
        rootView.findViewById(R.id.filter_badge).setVisibility(
                filterActive
                        ? View.VISIBLE
                        : View.INVISIBLE
        );

        // set custom button visibility
        rootView.findViewById(R.id.customButton).setVisibility(
                customListCount > 0
                        ? View.VISIBLE
                        : View.INVISIBLE
        );
    }

    /**
     * Move the selected volume after it is archived.
     */
    public void archiveVolume(String productId) {
        // Only a library list reacts. The selection moves on before the reload, because
        // advanceSelectedVolume finds the archived volume's index in the old list, which still
        // contains it.
        if (dataSourceType != GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY) return;

        // Update the checked volume
        if (productId.equals(selectedVolumeId)) {
            advanceSelectedVolume();
        }

        reloadVolumesTable();
    }

    /**
     * Move the selected volume after it is unarchived.
     */
    public void unarchiveVolume(String productId) {
        // The archive counterpart of archiveVolume: the selection advances using the old list, and
        // then the reload drops the unarchived row.
        if (dataSourceType != GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE) return;

        // Update the checked volume
        if (productId.equals(selectedVolumeId)) {
            advanceSelectedVolume();
        }

        reloadVolumesTable();
    }

    /**
     * Set the wish list state, to ensure the volume cell only refresh once.
     */
    public void wishVolume(String productId) {
        // Only the row and the header are refreshed; the list is not reloaded, so a row that was
        // just unwished stays visible in wishlist mode. The header is refreshed because the custom
        // button's visibility depends on the wishlist size.
        if (dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_SHOP || dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_WISHLIST) {
            reloadVolumeCell(productId);
            reloadVolumesHeader();
        }
    }

    /**
     * Set the wish list state, to ensure the volume cell only refresh once.
     */
    public void unwishVolume(String productId) {
        if (dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_SHOP || dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_WISHLIST) {
            reloadVolumeCell(productId);
            reloadVolumesHeader();
        }
    }



    // ---- Select volumes ----------------------------------------------------------------------------------------------------------------

    private void refreshSelectedVolume() {
        // Keeps the selection if its volume is still in the list, otherwise moves it to the first
        // row, or to null when the list is empty. For example, a selected id that is now filtered
        // out of a 4-row list becomes the id of row 0.
        String oldSelectedVolumeId = this.selectedVolumeId;
        int selectedIndex = -1;
        if (this.selectedVolumeId != null) {
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
            Volume volume = family.getVolumeWithId(this.selectedVolumeId);
            selectedIndex = data.indexOf(volume);
        }

        if (data.size() > 0) {
            if (selectedIndex < 0) selectedIndex = 0;
            this.selectedVolumeId = data.get(selectedIndex).getVolumeId();
        } else {
            this.selectedVolumeId = null;
        }

        // The listener hears only real changes, and only in check-state mode.
        if (checkState && !Objects.equals(oldSelectedVolumeId, this.selectedVolumeId)) {
            requireListener().onVolumeSelected(this.selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    // Selects the next row, or the previous one when the selected row is last. With 5 rows, index
    // 4 goes to 3 and index 1 goes to 2. With 1 row, index 0 goes to -1, and the selection becomes
    // null. An id not in the list gives -1, so the next index is 0.
    private void advanceSelectedVolume() {
        if (selectedVolumeId != null) {
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
            Volume volume = family.getVolumeWithId(selectedVolumeId);
            int index = data.indexOf(volume);
            index = (index == data.size() - 1) ? data.size() - 2 : index + 1;
            selectedVolumeId = (index < 0) ? null : data.get(index).getVolumeId();
        }

        // Unlike refreshSelectedVolume, this reports in check-state mode even when the id did not
        // change.
        if (checkState) {
            requireListener().onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    /**
     * Remove the selected volume after it is removed from datasource.
     */
    public void removeSelectedVolume() {
        // The old id is kept, so its row can be redrawn without the selected state once the field
        // is cleared.
        String productId = selectedVolumeId;
        selectedVolumeId = null;

        // Outside check-state mode, the selection is cleared silently with no redraw.
        if (checkState) {
            reloadVolumeCell(productId);
            requireListener().onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    public String getSelectedVolumeId() {
        return selectedVolumeId;
    }



    // ---- Update volumes metadata ----------------------------------------------------------------------------------------------------------------

    /**
     * Check if the metadata of volume cell status is updating.
     */
    private boolean isVolumeCellMetadataUpdating(String productId) {
        // This is asked per row, both when building diff snapshots and when binding the spinner.
        return GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(productId);
    }

    /**
     * Update the metadata of visible volume cells.
     */
    private void updateVisibleVolumeCellsMetadata() {
        // Only if the network is available, we do the metadata update.
        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable())
            return;

        if (getView() == null) return;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return;

        // Clamps the visible range. An empty list makes the first position -1, which becomes 0,
        // while the last position becomes -1, so the loop adds nothing.
        int firstVisibleItem = Math.max(layoutManager.findFirstVisibleItemPosition(), 0);
        int lastVisibleItem = Math.min(layoutManager.findLastVisibleItemPosition(), data.size() - 1);

        ArrayList<String> productIdOrderList = new ArrayList<>(data.size());
        for (int index = firstVisibleItem; index <= lastVisibleItem; ++index) {
            Volume vol = data.get(index);
            productIdOrderList.add(vol.getVolumeId());
        }

        // Ids are sent in top-to-bottom visible order.
        GenInAppPurchaseManager.getSharedManager().downloadProductsWithOrder(productIdOrderList);
    }



    // ---- Handle the context menu ----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position was stored by the adapter when it built the menu for the row, and it
        // indexes the current data list.
        int contextItemPosition = volumesAdapter.getContextItemPosition();
        final Volume volume = data.get(contextItemPosition);
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.menubutton_archive) {
            archiveVolumeAction(volume.getVolumeId());
        } else if (menuItemId == R.id.menubutton_unarchive) {
            unarchiveVolumeAction(volume.getVolumeId());
        }  else if (menuItemId == R.id.menubutton_restart) {
            restartVolumeAction(volume.getVolumeId());
        } else if (menuItemId == R.id.menubutton_refresh) {
            refreshVolumeAction(volume.getVolumeId());
        }
        // Returns true for every item, including ids not handled above, so no other handler
        // receives the selection.
        return true;
    }

    // Only asks the listener to archive; any change to this list comes later through archiveVolume
    // and reloadVolumesTable.
    void archiveVolumeAction(String productId) {
        requireListener().onVolumeSelected(productId, GenVolumeSelectAction.Archive);
    }

    void unarchiveVolumeAction(String productId) {
        requireListener().onVolumeSelected(productId, GenVolumeSelectAction.Unarchive);
    }

    private void toggleWishVolumeAction(String productId) {
        requireListener().onVolumeSelected(productId, GenVolumeSelectAction.ToggleWish);
    }

    // The dialog cannot be cancelled, so only its two buttons dismiss it. Only the positive button
    // sends Reset to the listener.
    void restartVolumeAction(String productId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenVolumeInfoRestartAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleRestart, (dialog, id) -> requireListener().onVolumeSelected(productId, GenVolumeSelectAction.Reset));
        builder.create().show();
    }

    // The same confirmation flow as restartVolumeAction, except that the positive button sends
    // Synchronize.
    void refreshVolumeAction(String productId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenVolumeInfoRefreshAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleRefresh, (dialog, id) -> requireListener().onVolumeSelected(productId, GenVolumeSelectAction.Synchronize));
        builder.create().show();
    }



    // ---- List View Adapter ----------------------------------------------------------------------------------------------------------------

    ///
    /// The custom adapter of volume list view
    ///
    private class VolumeArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnCreateContextMenuListener {

        /**
         * The row count, ids and binding read the fragment's data directly. dataItems is only the
         * snapshot that updateOnDatasetChanged diffs against.
         */
        private LayoutInflater inflater;
        /**
         * Captured from the parent in onCreateViewHolder, and used to turn clicked or menu views
         * into adapter positions.
         */
        private RecyclerView   recyclerView;
        private List<VolumeAdapterObject> dataItems;
        private int contextItemPosition;

        public VolumeArrayAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Stable ids come from getItemId, which hashes each volume id.
            this.setHasStableIds(true);
            dataItems = new ArrayList<>();
        }

        /**
         * The diff must be computed before dataItems is cleared. The callback holds this same list
         * object as its old list, and calculateDiff reads it synchronously.
         */
        public void updateOnDatasetChanged() {
            List<VolumeAdapterObject> newDataItems = data.stream()
                    .map(VolumeAdapterObject::new)
                    .collect(Collectors.toList());
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new VolumeAdapterDiffCallback(dataItems, newDataItems));
            dataItems.clear();
            dataItems.addAll(newDataItems);
            // Notifies the recycler view only after both data and dataItems hold the new state, so
            // rebinds read the new list.
            diffResult.dispatchUpdatesTo(this);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Initialize recycler view
            recyclerView = (RecyclerView) parent;
            // Initialize adapter view
            View view = inflater.inflate(R.layout.activity_volumes_list_swipe_item, recyclerView, false);
            RecyclerView.ViewHolder vh = new VolumeViewHolder(view);
            // Taps select the row, and the context menu is built by this adapter.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            // Setting a context menu listener makes the view long-clickable, so this call must
            // come after it. The menu then opens only through openContextMenu from the row's
            // buttons.
            view.setLongClickable(false);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binds from the live data list, not from the dataItems snapshot.
            Volume volume = data.get(position);
            VolumeViewHolder volumeHolder = (VolumeViewHolder) holder;
            volumeHolder.bind(volume);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            Volume volume = data.get(position);
            return volume.getVolumeId().hashCode();
        }

        /**
         * Tap a volume cell to select it and notify the listener.
         */
        @Override
        public void onClick(View v) {
            Log.e("Volume list fragment onItemClick");
            // NO_POSITION, which is negative, means the view is no longer bound to an item, so the
            // tap is ignored.
            int position = recyclerView.getChildAdapterPosition(v);
            if (position < 0) return;

            Volume volume = data.get(position);

            // The tapped volume also becomes the manager's current volume, which setArguments may
            // later use as the default selection.
            GenVolumesManager.getSharedManager().setCurrentVolumeId(volume.getVolumeId());

            String oldSelectedVolumeId = selectedVolumeId;
            selectedVolumeId = volume.getVolumeId();

            // Refresh the cell
            reloadVolumeCell(oldSelectedVolumeId);
            reloadVolumeCell(selectedVolumeId);

            requireListener().onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Stored so that onContextItemSelected acts on the same row after the menu closes.
            contextItemPosition = recyclerView.getChildAdapterPosition(v);
            Volume volume = data.get(contextItemPosition);
            if (volume != null) {
                MenuInflater menuInflater = requireActivity().getMenuInflater();
                menuInflater.inflate(R.menu.volume_list_item_menu, menu);

                // The row root is a SwipeMenuLayout. While the row is swiped open, archive and
                // unarchive are removed from the menu. For example, a started, unarchived,
                // unswiped row keeps restart and archive, while unarchive is removed.
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) v;
                if (!volume.getIsStarted() || volume.getIsArchived())
                    menu.removeItem(R.id.menubutton_restart);   // Can only restart a volume after we have started it.
                if (swipeMenuLayout.isScrolled() || volume.getIsArchived())
                    menu.removeItem(R.id.menubutton_archive);   // Can only archive a volume if it's not already archived.
                if (swipeMenuLayout.isScrolled() || !volume.getIsArchived())
                    menu.removeItem(R.id.menubutton_unarchive); // Can only unarchive a volume if it's currently archived.
            }
        }

        public int getContextItemPosition() {
            return contextItemPosition;
        }

    }

    // A snapshot of everything that changes a row's look, including the selection and
    // metadata-download state at the moment it is built. Two snapshots of the same volume differ
    // whenever any of these fields differ.
    public class VolumeAdapterObject {
        String id;
        boolean hasThumbnail;
        boolean isUpdating;
        int  completedCount;
        boolean isSelected;
        boolean isArchived;
        boolean isNew;
        boolean isWished;

        public VolumeAdapterObject(Volume volume) {
            this.id = volume.getVolumeId();
            this.hasThumbnail = volume.hasSmallThumbnail();
            this.isUpdating = isVolumeCellMetadataUpdating(volume.getVolumeId());
            this.completedCount = volume.getCompleted();
            // Changing selectedVolumeId changes this flag, so the next diff marks both the old and
            // the new selected rows as changed.
            this.isSelected = volume.getVolumeId().equals(selectedVolumeId);
            this.isArchived = volume.getIsArchived();
            // Also true when the whole family is new, matching the bind logic, which hides the
            // ribbon in that case.
            this.isNew = volume.getIsNew() || GenVolumesManager.getSharedManager().getFamily().isNew();
            this.isWished = volume.getIsWish();
        }

        public String getId() {
            return id;
        }

        /**
         * Compares every snapshot field. areContentsTheSame relies on this to decide whether a row
         * needs rebinding.
         */
        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VolumeAdapterObject that = (VolumeAdapterObject) o;
            return hasThumbnail == that.hasThumbnail
                    && isUpdating == that.isUpdating
                    && completedCount == that.completedCount
                    && isSelected == that.isSelected
                    && isArchived == that.isArchived
                    && isWished == that.isWished
                    && isNew == that.isNew
                    && id.equals(that.id);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, so equal snapshots share a hash.
            return Objects.hash(id, hasThumbnail, isUpdating, completedCount, isSelected, isArchived, isWished, isNew);
        }
    }

    // Rows are matched by volume id and compared by snapshot equality. For example, the same id
    // with completedCount going from 3 to 4 counts as a changed item and is rebound in place; a
    // new id is an insertion.
    public class VolumeAdapterDiffCallback extends DiffUtil.Callback {

        private final List<VolumeAdapterObject> oldList;
        private final List<VolumeAdapterObject> newList;

        public VolumeAdapterDiffCallback(List<VolumeAdapterObject> oldDataItems, List<VolumeAdapterObject> newDataItems) {
            oldList = oldDataItems;
            newList = newDataItems;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return Objects.equals(oldList.get(oldItemPosition).getId(), newList.get(newItemPosition).getId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return Objects.equals(oldList.get(oldItemPosition), newList.get(newItemPosition));
        }
    }

    ///
    /// The view holder for the custom list cell
    ///
    private class VolumeViewHolder extends RecyclerView.ViewHolder {

        // Attach to containerView
        private final TextView titleLabel;
        private final TextView priceLabel;
        private final TextView countLabel;
        private final ImageView thumbnailImage;
        private final ImageView overlayImage;
        private final ProgressBar spinnerBar;
        private final ImageButton rightButton;
        private final ImageView ribbonImage;
        private final ImageView hiddenImage;

        // Attach to swipe view
        private final View moreButton;
        private final View archiveButton;
        private final View unarchiveButton;

        public VolumeViewHolder(View itemView) {
            // Views are looked up once per holder and reused on every bind.
            super(itemView);
            SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) itemView;

            // Init views in the container view
            titleLabel = itemView.findViewById(R.id.titleLabel);
            countLabel = itemView.findViewById(R.id.countLabel);
            priceLabel = itemView.findViewById(R.id.priceLabel);
            thumbnailImage = itemView.findViewById(R.id.thumbnailImage);
            overlayImage = itemView.findViewById(R.id.thumbnailOverlayImage);
            spinnerBar = itemView.findViewById(R.id.refreshSpinner);
            rightButton = itemView.findViewById(R.id.rightButton);
            ribbonImage = itemView.findViewById(R.id.ribbonImage);
            hiddenImage = itemView.findViewById(R.id.hiddenImage);

            // Init swipe view
            swipeMenuLayout.setSwipeEnable(dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY || dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE);
            swipeMenuLayout.setSwipeDirection(SwipeMenuLayout.DIRECTION_LEFT);
            // recyclerView here is the fragment's list, whose interpolators onCreateView set.
            swipeMenuLayout.setOpenInterpolator(recyclerView.getOpenInterpolator());
            swipeMenuLayout.setCloseInterpolator(recyclerView.getCloseInterpolator());
            moreButton = itemView.findViewById(R.id.moreButton);
            archiveButton = itemView.findViewById(R.id.archiveButton);
            unarchiveButton = itemView.findViewById(R.id.unarchiveButton);
            // Family color at 60 percent opacity.
            moreButton.setBackgroundColor(GenGraphicUtils.opacityColorRes(R.color.family_color, 0.6f));
        }

        /**
         * Holders are recycled, so each branch below sets every view it touches. Leaving one out
         * would show state from a previously bound volume.
         */
        public void bind(Volume volume) {
            // title
            titleLabel.setText(volume.getName());

            // price label
            priceLabel.setText(volume.getPrice());

            // thumbnail image
            if (volume.getSmallThumbnail() != null)
                thumbnailImage.setImageBitmap(volume.getSmallThumbnail());
            else
                thumbnailImage.setImageResource(R.drawable.thumbnail_library);

            // small updating spinner
            if (isVolumeCellMetadataUpdating(volume.getVolumeId()))
                spinnerBar.setVisibility(View.VISIBLE);
            else
                spinnerBar.setVisibility(View.INVISIBLE);

            // overlay image
            if (volume.getIsFree())
                overlayImage.setImageResource(R.drawable.overlay_free);
            else if (volume.getTabletOnly())
                overlayImage.setImageResource(R.drawable.overlay_tab);
            else
                overlayImage.setImageBitmap(null);

            int familyColor = ResourcesCompat.getColor(getResources(), R.color.family_color, null);
            // Library and archive rows hide the price and show the menu button and solved-puzzle
            // progress.
            if (dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY || dataSourceType == GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE) {
                priceLabel.setVisibility(View.INVISIBLE);
                ribbonImage.setVisibility(View.INVISIBLE);
                hiddenImage.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setImageResource(R.drawable.icon_volumemenu);
                rightButton.setColorFilter(familyColor, PorterDuff.Mode.SRC_IN);
                // Opens the row's context menu, which VolumeArrayAdapter.onCreateContextMenu fills
                // for this row.
                rightButton.setOnClickListener((v) -> {
                    // Use full menu here.
                    requireActivity().openContextMenu(itemView);
                });
                // The format receives the completed count and then the total, for example 7 and
                // 10.
                countLabel.setText(
                        String.format(
                                Locale.ROOT,
                                getString(R.string.GenVolumeCellLabelXPuzzlesSolvedFmt),
                                volume.getCompleted(),
                                volume.getPuzzlesCount()
                        )
                );
                // The completed color is used only when every puzzle is solved and at least one
                // exists, so 0 of 0 keeps the default color.
                if (volume.getPuzzlesCount() == volume.getCompleted() && volume.getCompleted() != 0)
                    countLabel.setTextColor(0xff00a000);
                else
                    countLabel.setTextColor(0xff555555);

                // Facilities to call the full menu
                archiveButton.setVisibility(volume.getIsArchived() ? View.GONE : View.VISIBLE);
                unarchiveButton.setVisibility(volume.getIsArchived() ? View.VISIBLE : View.GONE);
                moreButton.setOnClickListener((v) -> {
                    // Use full menu here.
                    requireActivity().openContextMenu(itemView);
                });
                // These lambdas capture the volume bound now. Rebinding the holder replaces them,
                // so a recycled row never acts on its old volume.
                archiveButton.setOnClickListener((v) -> {
                    archiveVolumeAction(volume.getVolumeId());
                });
                unarchiveButton.setOnClickListener((v) -> {
                    unarchiveVolumeAction(volume.getVolumeId());
                });
            } else {
                // Shop and wishlist rows show the price, the wish toggle and the total puzzle
                // count.
                priceLabel.setVisibility(View.VISIBLE);
                // The new-volume ribbon appears only when this volume is new and the family as a
                // whole is not.
                ribbonImage.setVisibility(volume.getIsNew() && !GenVolumesManager.getSharedManager().getFamily().isNew() ? View.VISIBLE : View.INVISIBLE);
                hiddenImage.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                // The icon reflects the wish flag at bind time. wishVolume and unwishVolume rebind
                // the row after the flag changes.
                rightButton.setImageResource(volume.getIsWish() ? R.drawable.icon_wishlist_on : R.drawable.icon_wishlist_off);
                rightButton.setColorFilter(familyColor, PorterDuff.Mode.SRC_IN);
                rightButton.setOnClickListener((v) -> {
                    toggleWishVolumeAction(volume.getVolumeId());
                });
                // The format receives only the total puzzle count.
                countLabel.setText(
                        String.format(
                                Locale.ROOT,
                                getString(R.string.GenVolumeCellLabelXPuzzlesFmt),
                                volume.getPuzzlesCount()
                        )
                );
                countLabel.setTextColor(0xff555555);
            }

            // Set selected state.
            if (checkState) {
                boolean selected = volume.getVolumeId().equals(selectedVolumeId);
                itemView.setSelected(selected);
            }
        }

    }

    // Swaps a row's background while it is swiped. A row that starts closed gets a solid fill, and
    // one that starts open gets the list-item drawable back. At the end, an open row keeps the
    // solid fill and a closed row gets the drawable. A row with no bound holder is skipped.
    private class VolumeSwipeListener implements SwipeMenuRecyclerView.OnSwipeListener {
        @Override
        public void onSwipeStart(int position) {
            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
            if (vh == null) return;

            SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) vh.itemView;
            if (!swipeMenuLayout.isOpen())
                swipeMenuLayout.getContentView().setBackgroundColor(0xffffffff); // Use opaque white to mask up the background.
            else
                swipeMenuLayout.getContentView().setBackgroundResource(R.drawable.volume_listitem_background);
        }

        @Override
        public void onSwipeEnd(int position) {
            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
            if (vh == null) return;

            SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) vh.itemView;
            if (swipeMenuLayout.isOpen())
                swipeMenuLayout.getContentView().setBackgroundColor(0xffffffff); // Use opaque white to mask up the background.
            else
                swipeMenuLayout.getContentView().setBackgroundResource(R.drawable.volume_listitem_background);
        }
    }

    // onScrollStateChanged keeps isScrolling true while dragging or settling, and requests
    // metadata once the state returns to idle.
    private class VolumeScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Do nothing.
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Only update when scrolling stopped.
            isScrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
            if (!isScrolling)
                /// This updates the metadata of visible items.
                updateVisibleVolumeCellsMetadata();
        }
    }

    // Both animateChange overloads report the two holders as finished at once and return false, so
    // no change animation is ever scheduled and rebound rows swap in immediately.
    private static class VolumeItemAnimator extends DefaultItemAnimator {
        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
            // avoid UI blink!
            dispatchAnimationFinished(oldHolder);
            dispatchAnimationFinished(newHolder);
            return false;
        }

        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
            // avoid UI blink!
            dispatchAnimationFinished(oldHolder);
            dispatchAnimationFinished(newHolder);
            return false;
        }
    }

    // Reserves room below each row equal to the divider's intrinsic height, and draws the divider
    // there across the list width inside its padding.
    private static class VolumeDividerDecoration extends RecyclerView.ItemDecoration {

        private final Drawable divider;

        public VolumeDividerDecoration(Context context) {
            // Loads the theme's list divider. The typed array is recycled in finally, even if
            // reading the drawable throws.
            final TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            try {
                divider = styledAttributes.getDrawable(0);
            } finally {
                styledAttributes.recycle();
            }
        }

        /**
         * onCreateView uses this constructor with a drawable resource.
         */
        public VolumeDividerDecoration(Context context, int dividerResId) {
            divider = ResourcesCompat.getDrawable(context.getResources(), dividerResId, null);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom edge gets space, so each divider sits under its row.
            outRect.bottom = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts just below the child's bottom margin. For example, a bottom
                // of 200, a margin of 0 and a divider height of 2 draw it from 200 to 202.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

}
