/*
 * Collects a list view, a web view, three buttons and a table row from a layout rooted in a
 * RelativeLayout and keeps typed, final references to all six. The inflate overloads build the
 * layout and pass its root to bind. bind checks the children one at a time in a fixed order and
 * calls the private constructor only when every one exists. If any child is absent, no binding is
 * built and a NullPointerException naming that ID is thrown instead.
 */
package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvodex.generic.R;

/**
 * A view binding is a class that contains direct references to all
 * views in one layout file that have an ID.
 */
public final class ActivityHelpViewBinding implements ViewBinding {
    /**
     * The root of this binding.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.helpMoreListView}, non-null value.
     */
    @NonNull
    public final ListView helpMoreListView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.helpWebView}, non-null value.
     */
    @NonNull
    public final WebView helpWebView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.howToButton}, non-null value.
     */
    @NonNull
    public final Button howToButton;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.moreButton}, non-null value.
     */
    @NonNull
    public final Button moreButton;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.tableRow1}, non-null value.
     */
    @NonNull
    public final TableRow tableRow1;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.techniquesButton}, non-null value.
     */
    @NonNull
    public final Button techniquesButton;

    /**
     * The constructor is private and bind is its only caller, passing six non-null views, so every
     * field is set once and stays non-null.
     */
    private ActivityHelpViewBinding(@NonNull RelativeLayout rootView,
            @NonNull ListView helpMoreListView, @NonNull WebView helpWebView,
            @NonNull Button howToButton, @NonNull Button moreButton, @NonNull TableRow tableRow1,
            @NonNull Button techniquesButton) {
        this.rootView = rootView;
        this.helpMoreListView = helpMoreListView;
        this.helpWebView = helpWebView;
        this.howToButton = howToButton;
        this.moreButton = moreButton;
        this.tableRow1 = tableRow1;
        this.techniquesButton = techniquesButton;
    }

    /**
     * Returns the root that bind received; the six fields are views found beneath it.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHelpViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent, so nothing is attached and the root gets no container layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHelpViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the returned view the layout root itself; parent, when given,
        // only supplies layout parameters.
        View root = inflater.inflate(R.layout.activity_help_view, parent, false);
        // Requires a non-null parent whenever attachToParent is true, because addView is called on
        // it.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after addView, so a missing ID throws with the root already attached to
        // parent.
        return bind(root);
    }

    @NonNull
    public static ActivityHelpViewBinding bind(@NonNull View rootView) {
        int id;
        // id is assigned before each of the six lookups, and the first null result breaks out with
        // id still naming that view. For example, if howToButton is missing, the list view and web
        // view have already been found, id equals R.id.howToButton, and the moreButton, tableRow1
        // and techniquesButton lookups are skipped.
        missingId: {
            id = R.id.helpMoreListView;
            ListView helpMoreListView = ViewBindings.findChildViewById(rootView, id);
            if (helpMoreListView == null) {
                break missingId;
            }

            id = R.id.helpWebView;
            WebView helpWebView = ViewBindings.findChildViewById(rootView, id);
            if (helpWebView == null) {
                break missingId;
            }

            id = R.id.howToButton;
            Button howToButton = ViewBindings.findChildViewById(rootView, id);
            if (howToButton == null) {
                break missingId;
            }

            id = R.id.moreButton;
            Button moreButton = ViewBindings.findChildViewById(rootView, id);
            if (moreButton == null) {
                break missingId;
            }

            id = R.id.tableRow1;
            TableRow tableRow1 = ViewBindings.findChildViewById(rootView, id);
            if (tableRow1 == null) {
                break missingId;
            }

            id = R.id.techniquesButton;
            Button techniquesButton = ViewBindings.findChildViewById(rootView, id);
            if (techniquesButton == null) {
                break missingId;
            }

            // Reached only when all six views exist; the cast needs a RelativeLayout root and
            // throws ClassCastException otherwise.
            return new ActivityHelpViewBinding((RelativeLayout) rootView, helpMoreListView,
                    helpWebView, howToButton, moreButton, tableRow1, techniquesButton);
        }
        // getResourceName turns the failing integer ID into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
