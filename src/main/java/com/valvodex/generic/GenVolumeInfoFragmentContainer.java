/*
 * Hosts the volume info fragment, makes the selected volume the manager's current one and serves
 * as the fragment's listener, turning each action into navigation, a purchase, a download or
 * unhiding. Purchases and downloads open a wait dialog. Observers registered from onStart to
 * onStop close it when the notification center reports results for the current volume, with an
 * error alert on a download failure that was not cancelled. The action bar badge shows how many
 * more volumes exist.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.common.collect.Lists;

import java.util.Locale;

public class GenVolumeInfoFragmentContainer extends GenericFragmentContainer
    implements GenVolumeInfoFragment.VolumeInfoFragmentListener {

    /**
     * Acts only on the current volume. A missing cancelled value parses as false, so success is
     * true. A pending volume closes the dialog, a success with no dialog opens one, and a
     * cancellation while the dialog is open closes it.
     */
    private final GenNotificationCenter.Observer onVolumePurchaseSuccess = info -> {
        String productId = (String)info.getUserInfo().get("productId");

        if (productId.equals(GenVolumesManager.getSharedManager().getCurrentVolumeId())) {
            final boolean success = !Boolean
                .parseBoolean((String)info.getUserInfo().get("cancelled"));
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager()
                .getFamily()
                .getVolumeWithId(productId);
            if (volume.getIsPending()) {
                hideWaitDialog();
            } else if (!isShowingWaitDialog() && success) {
                showWaitDialog(R.string.GenActivityMessagePleaseWait);
            } else if (isShowingWaitDialog() && !success) {
                hideWaitDialog();
            }
        }
    };

    private final GenNotificationCenter.Observer onVolumeDownloadSuccess = info -> {
        final String productId = (String)info.getUserInfo().get("productId");
        final String volumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
        if (isShowingWaitDialog() && productId.equals(volumeId)) {
            hideWaitDialog();
        }
    };

    private final GenNotificationCenter.Observer onVolumeDownloadFailure = info -> {
        final String productId = (String)info.getUserInfo().get("productId");
        final String volumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
        if (isShowingWaitDialog() && productId.equals(volumeId)) {
            // The alert appears only when userInfo has no cancelled key at all, and it shows the
            // error value as its message; a cancelled download just closes the dialog.
            if (info.getUserInfo().get("cancelled") == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.GenErrorAlertTitle)
                    .setMessage((String)info.getUserInfo().get("error"))
                    .setCancelable(false)
                    .setPositiveButton(R.string.GenButtonTitleOk, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            hideWaitDialog();
        }
    };

    private final GenNotificationCenter.Observer onVolumesUpdated =
        info -> refreshCustomActionBar();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_volume_info, parent, false);

        setCustomActionBar(R.layout.activity_volumes_list_action_bar, R.drawable.title_info);

        int moreVolumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        TextView backBadgeLabel = getActionBar().getCustomView().findViewById(R.id.backBadge);
        // Locale.ROOT keeps the count in ASCII digits under any device locale; at zero the badge
        // is invisible but still takes its layout space.
        backBadgeLabel.setText(String.format(Locale.ROOT, "%d", moreVolumesCount));
        backBadgeLabel.setVisibility(moreVolumesCount > 0 ? View.VISIBLE : View.INVISIBLE);

        Bundle args = getArguments();
        final String selectedVolumeId = args != null ? args.getString("selectedVolumeId") : null;
        // Done before the fragment is created, so the fragment and the observers that compare
        // against getCurrentVolumeId work on the same volume.
        if (selectedVolumeId != null) {
            GenVolumesManager.getSharedManager().setCurrentVolumeId(selectedVolumeId);
        }

        GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
        if (currentVolume != null && currentVolume.getIsPending()) {
            GenInAppPurchaseManager.getSharedManager()
                .updateProductState(selectedVolumeId);
        }

        // A fragment found by tag, as after re-creation, has lost its listener reference, so the
        // listener is set again in both branches.
        if (view.findViewById(R.id.fragment_main) != null) {
            GenVolumeInfoFragment fragment = (GenVolumeInfoFragment) getSupportFragmentManager()
                .findFragmentByTag("volumeInfoFragment");
            if (fragment == null) {
                fragment = new GenVolumeInfoFragment();
                fragment.setListener(this);
                // The same arguments are passed so the fragment shows the selected volume.
                fragment.setArguments(getArguments());
                getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_main, fragment, "volumeInfoFragment")
                    .commit();
            } else {
                fragment.setListener(this);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        // Paired one-for-one with the removals in onStop.
        GenNotificationCenter.getSharedCenter().addObserver(
            "systemProductPurchaseSuccess",
            null,
            onVolumePurchaseSuccess
        );
        GenNotificationCenter.getSharedCenter().addObserver(
            "systemProductDownloadSuccess",
            null,
            onVolumeDownloadSuccess
        );
        GenNotificationCenter.getSharedCenter().addObserver(
            "systemProductDownloadFailure",
            null,
            onVolumeDownloadFailure
        );
        GenNotificationCenter.getSharedCenter().addObserver(
            "systemVolumesUpdated",
            null,
            onVolumesUpdated
        );
        super.onStart();
    }

    @Override
    public void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        super.onStop();
    }

    @Override
    public void onVolumeSelected(final String volumeId, final GenVolumeSelectAction action) {
        // Actions without a case return without effect.
        switch (action) {
            case Open:
                showVolumePuzzles(volumeId);
                break;
            case Synchronize:
                synchronizeVolume(volumeId);
                break;
            case Purchase:
                purchaseVolume(volumeId);
                break;
            case Download:
                downloadVolume(volumeId);
                break;
            case Unarchive:
                unhideVolume(volumeId);
                break;
        }
    }

    private void showVolumePuzzles(final String volumeId) {
        Bundle args = new Bundle();
        args.putString("selectedVolumeId", volumeId);
        // Phones switch to the library tab and push the puzzles destination with the slide
        // animation; other devices only switch tabs with the arguments.
        if (GenAppUtils.isDevicePhone()) {
            activity.navigateToTab(
                R.id.navigation_library,
                args,
                Lists.newArrayList(
                    Pair.create(R.id.navigation_library_puzzles, GenTabbarActivity.slideNavOptions)
                )
            );
        } else {
            activity.navigateToTab(R.id.navigation_library, args);
        }
    }

    private void synchronizeVolume(final String volumeId) {
    }

    private void downloadVolume(String volumeId) {
        // While the wait dialog is showing, a second request is ignored; the download observers
        // close the dialog.
        if (isShowingWaitDialog()) {
            return;
        }
        showWaitDialog(R.string.GenActivityMessageDownloading);
        GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(
            volumeId,
            requireActivity()
        );
    }

    private void unhideVolume(String volumeId) {
        // The archived flag is cleared synchronously, so the fragment's button rebuild, which runs
        // right after this call, already sees it.
        GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId).setArchived(false);
    }

    private void purchaseVolume(String volumeId) {
        // Same guard as downloads; onVolumePurchaseSuccess handles the outcome of the purchase.
        if (isShowingWaitDialog()) {
            return;
        }
        showWaitDialog(R.string.GenActivityMessagePleaseWait);
        GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, requireActivity());
    }
}
