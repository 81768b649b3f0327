/*
 * Shows one volume's thumbnail, title, tablet warning, description, contents and an action button
 * whose caption and click handler depend on the volume's state. Button taps go to a weakly held
 * listener, or to a no-op one if none is set. Observers on the shared notification center keep the
 * view current. The metadata-update observer lives from onCreateView to onDestroyView, while the
 * purchase and download observers live from onStart to onStop. Every handler reads the volume
 * field that onCreateView sets, so none of them may run before the view is created.
 */
package com.valvodex.generic;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class GenVolumeInfoFragment extends Fragment {
    public interface VolumeInfoFragmentListener {
        void onVolumeSelected(
            final String volumeId,
            final GenVolumeSelectAction action
        );
    }

    /**
     * No-op fallback that requireListener returns when no listener was set or the weakly held one
     * has been collected, so taps are dropped instead of failing on null.
     */
    private static final VolumeInfoFragmentListener EmptyListener = (String volumeId, GenVolumeSelectAction action) -> {};

    /**
     * Assigned in onCreateView and read by every click handler, observer and update method.
     */
    private GenVolumesManager.Volume volume;

    /**
     * The button is rebuilt right after the request, so a listener that clears the archived flag
     * synchronously moves the caption on from Unhide at once.
     */
    private final View.OnClickListener onUnhideClickListener = view -> {
        requireListener().onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Unarchive);
        updateDownloadButton(getView());
    };

    private final View.OnClickListener onDownloadClickListener = view ->
        requireListener().onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Download);

    /**
     * Unlike the other buttons, a pending tap bypasses the listener and asks the purchase manager
     * to refresh the product's state directly.
     */
    private final View.OnClickListener onPendingClickListener = view ->
        GenInAppPurchaseManager.getSharedManager().updateProductState(volume.getVolumeId());

    private final View.OnClickListener onPurchaseClickListener = view ->
        requireListener().onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Purchase);

    private final View.OnClickListener onOpenClickListener = view -> {
        final String volumeId = volume.getVolumeId();
        requireListener().onVolumeSelected(volumeId, GenVolumeSelectAction.Open);
    };

    /**
     * Fires for purchase and download results of any product; only this volume's id, and only
     * while a view exists, refreshes the button. The cast assumes userInfo holds a non-null String
     * under productId.
     */
    private final GenNotificationCenter.Observer onPurchaseUpdated = (notification) -> {
        String productId = (String) notification.getUserInfo().get("productId");
        if (productId.equals(volume.getVolumeId()) && getView() != null) {
            updateDownloadButton(getView());
        }
    };

    private final GenNotificationCenter.Observer onVolumesUpdated = (unused) -> {
    };

    /**
     * Shared by the begin, success and failure notifications. Only success refreshes text, button
     * and thumbnail, but all three re-evaluate the spinner, so it appears at begin and hides once
     * the manager stops downloading. Objects.equals tolerates a missing productId.
     */
    private final GenNotificationCenter.Observer onVolumeMetadataUpdate = (notification) -> {
        if (getView() == null) {
            return;
        }
        final boolean success = notification
            .getName()
            .equals("systemProductUpdateSuccess");
        if (Objects.equals(notification.getUserInfo().get("productId"), volume.getVolumeId())) {
            if (success) {
                updateInfo(getView());
                updateDownloadButton(getView());

                final ImageView imageView = getView().findViewById(R.id.thumbnailImage);
                final Bitmap thumbnailBmp = volume.getLargeThumbnail();

                if (thumbnailBmp != null) {
                    imageView.setImageBitmap(thumbnailBmp);
                } else {
                    imageView.setImageResource(R.drawable.thumbnail_puzzles);
                }
            }

            final ProgressBar spinner =
                getView().findViewById(R.id.refreshSpinner);
            if (isVolumeMetadataUpdating()) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.INVISIBLE);
            }
        }
    };

    public GenVolumeInfoFragment() { }

    private WeakReference<VolumeInfoFragmentListener> listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_volume_info, container, false);

        // getArguments() must be non-null here, which the container ensures by passing its own
        // arguments; with no selectedVolumeId the manager's current volume is shown.
        final String selectedVolumeId = this.getArguments().getString("selectedVolumeId");
        volume =
            selectedVolumeId != null
            ? GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId)
            : GenVolumesManager.getSharedManager().getCurrentVolume();

        ImageView imageView = view.findViewById(R.id.thumbnailImage);
        Bitmap thumbnailBmp = volume.getLargeThumbnail();

        if (thumbnailBmp != null) {
            imageView.setImageBitmap(thumbnailBmp);
        } else {
            imageView.setImageResource(R.drawable.thumbnail_puzzles);
        }

        // Only the state at creation time is set here; later changes arrive through
        // onVolumeMetadataUpdate.
        ProgressBar spinner = view.findViewById(R.id.refreshSpinner);
        if (isVolumeMetadataUpdating()) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.INVISIBLE);
        }

        final TextView titleLabel = view.findViewById(R.id.titleLabel);
        titleLabel.setText(volume.getName());

        final TextView tabletWarningLabel = view.findViewById(R.id.tabletWarningLabel);
        tabletWarningLabel.setVisibility(volume.getTabletOnly() ? View.VISIBLE : View.GONE);

        updateDownloadButton(view);

        updateInfo(view);

        // Removed in onDestroyView, so these observers track the view's lifetime, while the
        // purchase observers follow onStart and onStop.
        GenNotificationCenter.getSharedCenter()
            .addObserver("systemProductUpdateBegin",
                null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter()
            .addObserver("systemProductUpdateSuccess",
                null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter()
            .addObserver("systemProductUpdateFailure",
                null, onVolumeMetadataUpdate);
        return view;
    }

    @Override
    public void onDestroyView() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
        super.onDestroyView();
    }

    /**
     * Picks one state in priority order: archived, missing, pending, purchased or free, otherwise
     * for sale. For example, a missing tablet-only volume on a device of another type starts with
     * enabled false and stays disabled, while an archived one is forced enabled.
     */
    private void updateDownloadButton(View view) {
        // Tablet-only volumes are usable only on device type 1
        boolean isDeviceSupported = true;
        if (volume.getTabletOnly() && GenAppUtils.getDeviceType() != 1) {
            isDeviceSupported = false;
        }
        boolean enabled = isDeviceSupported;

        View.OnClickListener onClickListener = null;
        String caption = null;

        // Unhiding is allowed whatever the device type, so this branch overrides the device check.
        if (volume.getIsArchived()) {
            caption = getString(R.string.GenButtonTitleUnhide);
            onClickListener = onUnhideClickListener;
            enabled = true;
        } else if (volume.getIsMissing()) {
            caption = getString(R.string.GenButtonTitleDownload);
            onClickListener = onDownloadClickListener;

            // Download, pending and purchase also need non-empty puzzles info, which is the loaded
            // metadata; the &= keeps the device check.
            enabled &= volume.getPuzzlesInfo() != null
                && volume.getPuzzlesInfo().length() > 0;
        } else if (volume.getIsPending()) {
            caption = getString(R.string.GenButtonTitlePending);
            onClickListener = onPendingClickListener;

            enabled &= volume.getPuzzlesInfo() != null
                && volume.getPuzzlesInfo().length() > 0;
        } else if (volume.getIsPurchased() || volume.getIsFree()) {
            caption = getString(R.string.GenButtonTitleOpen);
            // Open keeps only the device check.
            onClickListener = onOpenClickListener;
        } else {
            caption =
                volume.getIsPending()
                ? getString(R.string.GenButtonTitlePending)
                : volume.getPrice();
            onClickListener = onPurchaseClickListener;

            enabled &= volume.getPuzzlesInfo() != null
                && volume.getPuzzlesInfo().length() > 0;
        }

        final AppCompatButton button = view.findViewById(R.id.buyButton);
        button.setText(caption);
        button.setEnabled(enabled);
        button.setSelected(volume.getIsMissing());
        // A disabled button is not given the new listener, so any listener set by an earlier call
        // stays attached.
        if (button.isEnabled()) {
            button.setOnClickListener(onClickListener);
        }
    }

    /**
     * Three outcomes: with puzzles info the content label is shown; without it but while metadata
     * is downloading, the no-content label is shown; otherwise both are hidden.
     */
    private void updateInfo(View view) {
        final TextView descLabel = view.findViewById(R.id.volumeDescriptionTextView);
        descLabel.setText(volume.getInfo());

        final TextView contentLabel = view.findViewById(R.id.volumeContentTextView);
        final TextView noContentLabel = view.findViewById(R.id.volumeNoContentTextView);

        final String info = volume.getPuzzlesInfo();
        if (info != null && info.length() > 0) {
            contentLabel.setText(info);
            contentLabel.setVisibility(View.VISIBLE);
            noContentLabel.setVisibility(View.GONE);
        } else if (GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volume.getVolumeId())){
            contentLabel.setVisibility(View.GONE);
            noContentLabel.setVisibility(View.VISIBLE);
        } else {
            contentLabel.setVisibility(View.GONE);
            noContentLabel.setVisibility(View.GONE);
        }
    }

    /**
     * A weak reference keeps the fragment from holding its listener alive, so the host must call
     * this again whenever it is recreated.
     */
    public void setListener(VolumeInfoFragmentListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    protected VolumeInfoFragmentListener requireListener() {
        return listener != null && listener.get() != null
            ? listener.get()
            : EmptyListener;
    }

    @Override
    public void onStart() {
        // Each observer added here is removed in onStop.
        GenNotificationCenter.getSharedCenter().addObserver(
            "systemCatalogUpdated",
            null,
            onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().addObserver(
            "systemProductPurchaseSuccess",
            null,
            onPurchaseUpdated);
        GenNotificationCenter.getSharedCenter().addObserver(
            "systemProductDownloadSuccess",
            null,
            onPurchaseUpdated);
        GenNotificationCenter.getSharedCenter().addObserver(
            "systemProductDownloadFailure",
            null,
            onPurchaseUpdated);
        super.onStart();
    }

    @Override
    public void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().removeObserver(onPurchaseUpdated);
        super.onStop();
    }

    private boolean isVolumeMetadataUpdating() {
        return GenInAppPurchaseManager.getSharedManager()
            .isDownloadingProductMetadata(volume.getVolumeId());
    }
}
