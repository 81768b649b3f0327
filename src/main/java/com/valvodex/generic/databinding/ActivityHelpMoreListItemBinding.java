/*
 * Exposes one image view and one text view from a layout rooted in a RelativeLayout. inflate
 * builds the layout and passes its root to bind, which finds the two children by ID and creates
 * the binding through the private constructor. getRoot returns that same root, and a missing child
 * stops construction with an exception.
 */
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
public final class ActivityHelpMoreListItemBinding implements ViewBinding {
    /**
     * The root of this binding.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.moreHelpItemImageView}, non-null value.
     */
    @NonNull
    public final ImageView moreHelpItemImageView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.moreHelpItemTextView}, non-null value.
     */
    @NonNull
    public final TextView moreHelpItemTextView;

    /**
     * bind is the only caller, and it calls this only once both children are found, so neither
     * field is ever null.
     */
    private ActivityHelpMoreListItemBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageView moreHelpItemImageView, @NonNull TextView moreHelpItemTextView) {
        this.rootView = rootView;
        this.moreHelpItemImageView = moreHelpItemImageView;
        this.moreHelpItemTextView = moreHelpItemTextView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHelpMoreListItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the root is not attached and gets no container layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHelpMoreListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the call returns the inflated root rather than parent, while
        // parent, if given, still supplies layout parameters.
        View root = inflater.inflate(R.layout.activity_help_more_list_item, parent, false);
        // A true attachToParent requires a non-null parent, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityHelpMoreListItemBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so a break leaves it holding the first missing ID; if the
        // image view is absent, the text view is never searched for.
        missingId: {
            id = R.id.moreHelpItemImageView;
            ImageView moreHelpItemImageView = ViewBindings.findChildViewById(rootView, id);
            if (moreHelpItemImageView == null) {
                break missingId;
            }

            id = R.id.moreHelpItemTextView;
            TextView moreHelpItemTextView = ViewBindings.findChildViewById(rootView, id);
            if (moreHelpItemTextView == null) {
                break missingId;
            }

            // The cast throws ClassCastException unless the bound root is a RelativeLayout.
            return new ActivityHelpMoreListItemBinding((RelativeLayout) rootView,
                    moreHelpItemImageView, moreHelpItemTextView);
        }
        // The resource name of the failing ID goes into the message of the thrown
        // NullPointerException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
