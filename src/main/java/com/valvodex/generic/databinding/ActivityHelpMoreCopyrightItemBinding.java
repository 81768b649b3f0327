package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
public final class ActivityHelpMoreCopyrightItemBinding implements ViewBinding {
    /**
     * The root of this binding.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.helpMoreCopyRightTextView}, non-null value.
     */
    @NonNull
    public final TextView helpMoreCopyRightTextView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.helpMoreLogoImageView}, non-null value.
     */
    @NonNull
    public final ImageView helpMoreLogoImageView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.helpMoreNameTextView}, non-null value.
     */
    @NonNull
    public final TextView helpMoreNameTextView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.helpMoreVersionTextView}, non-null value.
     */
    @NonNull
    public final TextView helpMoreVersionTextView;

    /**
     * Only bind calls this, and only after every lookup has succeeded, so each field is set once
     * to a non-null view.
     */
    private ActivityHelpMoreCopyrightItemBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView helpMoreCopyRightTextView, @NonNull ImageView helpMoreLogoImageView,
            @NonNull TextView helpMoreNameTextView, @NonNull TextView helpMoreVersionTextView) {
        this.rootView = rootView;
        this.helpMoreCopyRightTextView = helpMoreCopyRightTextView;
        this.helpMoreLogoImageView = helpMoreLogoImageView;
        this.helpMoreNameTextView = helpMoreNameTextView;
        this.helpMoreVersionTextView = helpMoreVersionTextView;
    }

    /**
     * Returns the exact view that bind received, not a new lookup, so it is the view to attach or
     * display.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHelpMoreCopyrightItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root is returned detached and gets no layout parameters generated
        // by a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHelpMoreCopyrightItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so LayoutInflater returns the inflated root rather
        // than the parent, which is what bind needs; a non-null parent still gives the root
        // matching layout parameters, and attaching is done by hand just below.
        View root = inflater.inflate(R.layout.activity_help_more_copyright_item, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching, so a missing ID throws after the root has already been added
        // to parent.
        return bind(root);
    }

    @NonNull
    public static ActivityHelpMoreCopyrightItemBinding bind(@NonNull View rootView) {
        int id;
        // Each step writes the ID it is about to search for into id before the lookup, so a break
        // leaves id naming the first missing view. For example, if the logo image is absent, id
        // holds R.id.helpMoreLogoImageView and the name and version lookups never run.
        missingId: {
            id = R.id.helpMoreCopyRightTextView;
            TextView helpMoreCopyRightTextView = ViewBindings.findChildViewById(rootView, id);
            if (helpMoreCopyRightTextView == null) {
                break missingId;
            }

            id = R.id.helpMoreLogoImageView;
            ImageView helpMoreLogoImageView = ViewBindings.findChildViewById(rootView, id);
            if (helpMoreLogoImageView == null) {
                break missingId;
            }

            id = R.id.helpMoreNameTextView;
            TextView helpMoreNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (helpMoreNameTextView == null) {
                break missingId;
            }

            id = R.id.helpMoreVersionTextView;
            TextView helpMoreVersionTextView = ViewBindings.findChildViewById(rootView, id);
            if (helpMoreVersionTextView == null) {
                break missingId;
            }

            // Reached only when all four lookups succeed; the cast needs the root to be a
            // RelativeLayout and throws ClassCastException otherwise.
            return new ActivityHelpMoreCopyrightItemBinding((RelativeLayout) rootView,
                    helpMoreCopyRightTextView, helpMoreLogoImageView, helpMoreNameTextView,
                    helpMoreVersionTextView);
        }
        // The failing integer ID becomes its resource name, so the exception message names the
        // missing view instead of a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
