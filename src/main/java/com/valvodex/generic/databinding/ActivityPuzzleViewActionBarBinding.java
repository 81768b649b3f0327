/*
 * Keeps typed, final references to a badge text, an image button and a LinearLayout in a layout
 * rooted in a RelativeLayout. inflate builds the layout and passes its root to bind. bind looks up
 * the three views by ID in order and calls the private constructor only when all are present.
 * Otherwise it throws a NullPointerException naming the first missing ID.
 */
package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
public final class ActivityPuzzleViewActionBarBinding implements ViewBinding {
    /**
     * The root of this binding.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.backBadge}, non-null value.
     */
    @NonNull
    public final TextView backBadge;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.backButton}, non-null value.
     */
    @NonNull
    public final ImageButton backButton;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.backButtonWrap}, non-null value.
     */
    @NonNull
    public final LinearLayout backButtonWrap;

    /**
     * Only bind calls this, and only after all three lookups succeed, so every field is non-null.
     */
    private ActivityPuzzleViewActionBarBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView backBadge, @NonNull ImageButton backButton,
            @NonNull LinearLayout backButtonWrap) {
        this.rootView = rootView;
        this.backBadge = backBadge;
        this.backButton = backButton;
        this.backButtonWrap = backButtonWrap;
    }

    /**
     * Returns the same root object that bind received.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPuzzleViewActionBarBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root is returned detached and without container layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPuzzleViewActionBarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the returned view the layout root; parent only provides layout
        // parameters.
        View root = inflater.inflate(R.layout.activity_puzzle_view_action_bar, parent, false);
        // parent must be non-null when attachToParent is true, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding follows attaching, so a missing ID throws with the root already added to parent.
        return bind(root);
    }

    @NonNull
    public static ActivityPuzzleViewActionBarBinding bind(@NonNull View rootView) {
        int id;
        // id tracks the lookup in progress. If backButton is missing, backBadge has already been
        // found, id equals R.id.backButton, and backButtonWrap is never searched for.
        missingId: {
            id = R.id.backBadge;
            TextView backBadge = ViewBindings.findChildViewById(rootView, id);
            if (backBadge == null) {
                break missingId;
            }

            id = R.id.backButton;
            ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.backButtonWrap;
            LinearLayout backButtonWrap = ViewBindings.findChildViewById(rootView, id);
            if (backButtonWrap == null) {
                break missingId;
            }

            // The cast needs a RelativeLayout root and throws ClassCastException otherwise.
            return new ActivityPuzzleViewActionBarBinding((RelativeLayout) rootView, backBadge,
                    backButton, backButtonWrap);
        }
        // The failing ID is turned into its resource name so the message names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
