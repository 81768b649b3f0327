/*
 * Exposes a plain View and a text view from a layout rooted in a LinearLayout. inflate builds the
 * layout and hands its root to bind, which finds both children by ID and passes them to the
 * private constructor. getRoot returns the same root that was bound.
 */
package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
public final class ActivityHelpMoreSectionItemBinding implements ViewBinding {
    /**
     * The root of this binding.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.helpMoreSectionLine}, non-null value.
     */
    @NonNull
    public final View helpMoreSectionLine;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.helpMoreSectionTextView}, non-null value.
     */
    @NonNull
    public final TextView helpMoreSectionTextView;

    /**
     * Called only from bind after both lookups succeed; the line field is typed as plain View, so
     * callers get only View methods on it.
     */
    private ActivityHelpMoreSectionItemBinding(@NonNull LinearLayout rootView,
            @NonNull View helpMoreSectionLine, @NonNull TextView helpMoreSectionTextView) {
        this.rootView = rootView;
        this.helpMoreSectionLine = helpMoreSectionLine;
        this.helpMoreSectionTextView = helpMoreSectionTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHelpMoreSectionItemBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root comes back detached and without container layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHelpMoreSectionItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout root itself, so bind always
        // receives the root and never parent; attaching, if requested, happens next.
        View root = inflater.inflate(R.layout.activity_help_more_section_item, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityHelpMoreSectionItemBinding bind(@NonNull View rootView) {
        int id;
        // The line is looked up first, then the text; because id follows the current lookup, a
        // missing line view is the one reported even when the text view is missing too.
        missingId: {
            id = R.id.helpMoreSectionLine;
            View helpMoreSectionLine = ViewBindings.findChildViewById(rootView, id);
            if (helpMoreSectionLine == null) {
                break missingId;
            }

            id = R.id.helpMoreSectionTextView;
            TextView helpMoreSectionTextView = ViewBindings.findChildViewById(rootView, id);
            if (helpMoreSectionTextView == null) {
                break missingId;
            }

            // Needs a LinearLayout root; any other root type fails this cast with
            // ClassCastException.
            return new ActivityHelpMoreSectionItemBinding((LinearLayout) rootView,
                    helpMoreSectionLine, helpMoreSectionTextView);
        }
        // The failing ID is converted to its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
