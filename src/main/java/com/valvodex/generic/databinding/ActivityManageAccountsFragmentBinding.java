/*
 * Exposes a button and a text label from a layout rooted in a FrameLayout, plus foregroundView,
 * which is the root itself rather than a looked-up child. bind takes foregroundView straight from
 * the root and then finds the button and the label by ID. Only those two lookups can trigger the
 * missing-view exception. inflate builds the layout and passes its root to bind.
 */
package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvodex.generic.R;

/**
 * A view binding is a class that contains direct references to all
 * views in one layout file that have an ID.
 */
public final class ActivityManageAccountsFragmentBinding implements ViewBinding {
    /**
     * The root of this binding.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.foregroundView}, non-null value.
     */
    @NonNull
    public final FrameLayout foregroundView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.manageAccountsButton}, non-null value.
     */
    @NonNull
    public final Button manageAccountsButton;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.restoreGoogleAccountLabel}, non-null value.
     */
    @NonNull
    public final TextView restoreGoogleAccountLabel;

    /**
     * bind is the only caller and passes the same object as rootView and foregroundView, so both
     * fields point to one FrameLayout.
     */
    private ActivityManageAccountsFragmentBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout foregroundView, @NonNull Button manageAccountsButton,
            @NonNull TextView restoreGoogleAccountLabel) {
        this.rootView = rootView;
        this.foregroundView = foregroundView;
        this.manageAccountsButton = manageAccountsButton;
        this.restoreGoogleAccountLabel = restoreGoogleAccountLabel;
    }

    /**
     * Returns the same FrameLayout that foregroundView holds.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityManageAccountsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root is returned detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityManageAccountsFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes the result the layout root, which bind casts to FrameLayout;
        // parent only supplies layout parameters.
        View root = inflater.inflate(R.layout.activity_manage_accounts_fragment, parent, false);
        // parent must not be null when attachToParent is true, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The FrameLayout cast runs before any lookup, so a root of another type fails with
     * ClassCastException even if both children exist.
     */
    @NonNull
    public static ActivityManageAccountsFragmentBinding bind(@NonNull View rootView) {
        // The root view itself is the foreground view
        FrameLayout foregroundView = (FrameLayout) rootView;

        int id;
        // id is set before each of the two lookups; if manageAccountsButton is missing, id stays
        // R.id.manageAccountsButton and the label is never searched for.
        missingId: {
            id = R.id.manageAccountsButton;
            Button manageAccountsButton = ViewBindings.findChildViewById(rootView, id);
            if (manageAccountsButton == null) {
                break missingId;
            }

            id = R.id.restoreGoogleAccountLabel;
            TextView restoreGoogleAccountLabel = ViewBindings.findChildViewById(rootView, id);
            if (restoreGoogleAccountLabel == null) {
                break missingId;
            }

            // This is a second cast of the same root, and it cannot fail here because the earlier
            // cast already succeeded.
            return new ActivityManageAccountsFragmentBinding((FrameLayout) rootView, foregroundView,
                    manageAccountsButton, restoreGoogleAccountLabel);
        }
        // The failing ID is converted to its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
