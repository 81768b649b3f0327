/*
 * Holds typed, final references to fifteen views in a layout rooted in a RelativeLayout: a
 * play-time text, six image buttons, four LinearLayouts, an inner RelativeLayout, two
 * FrameLayouts, and the root itself exposed as view. inflate builds the layout and passes its root
 * to bind. bind checks fourteen IDs in a fixed order and takes view from the root without a
 * lookup. It calls the private constructor only when every ID resolves, so a binding either has
 * all fields non-null or is never created.
 */
package com.valvodex.generic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
public final class ActivityPuzzleActionsBinding implements ViewBinding {
    /**
     * The root of this binding.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.action_play_time}, non-null value.
     */
    @NonNull
    public final TextView actionPlayTime;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_check}, non-null value.
     */
    @NonNull
    public final ImageButton actionbuttonCheck;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_check_layout}, non-null value.
     */
    @NonNull
    public final LinearLayout actionbuttonCheckLayout;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_help}, non-null value.
     */
    @NonNull
    public final ImageButton actionbuttonHelp;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_info}, non-null value.
     */
    @NonNull
    public final ImageButton actionbuttonInfo;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_restart}, non-null value.
     */
    @NonNull
    public final ImageButton actionbuttonRestart;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_restart_layout}, non-null value.
     */
    @NonNull
    public final LinearLayout actionbuttonRestartLayout;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_settings}, non-null value.
     */
    @NonNull
    public final ImageButton actionbuttonSettings;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_settings_layout}, non-null value.
     */
    @NonNull
    public final LinearLayout actionbuttonSettingsLayout;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_show}, non-null value.
     */
    @NonNull
    public final ImageButton actionbuttonShow;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.actionbutton_show_layout}, non-null value.
     */
    @NonNull
    public final LinearLayout actionbuttonShowLayout;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.content}, non-null value.
     */
    @NonNull
    public final RelativeLayout content;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.delimiter_mid}, non-null value.
     */
    @NonNull
    public final FrameLayout delimiterMid;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.delimiter_top}, non-null value.
     */
    @NonNull
    public final FrameLayout delimiterTop;

    /**
     * ID reference for {@code com.valvodex.generic.R.id.view}, non-null value.
     */
    @NonNull
    public final RelativeLayout view;

    /**
     * Only bind calls this, and it passes the same RelativeLayout as rootView and view, so
     * getRoot() and the view field refer to one object.
     */
    private ActivityPuzzleActionsBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView actionPlayTime, @NonNull ImageButton actionbuttonCheck,
            @NonNull LinearLayout actionbuttonCheckLayout, @NonNull ImageButton actionbuttonHelp,
            @NonNull ImageButton actionbuttonInfo, @NonNull ImageButton actionbuttonRestart,
            @NonNull LinearLayout actionbuttonRestartLayout,
            @NonNull ImageButton actionbuttonSettings,
            @NonNull LinearLayout actionbuttonSettingsLayout,
            @NonNull ImageButton actionbuttonShow, @NonNull LinearLayout actionbuttonShowLayout,
            @NonNull RelativeLayout content, @NonNull FrameLayout delimiterMid,
            @NonNull FrameLayout delimiterTop, @NonNull RelativeLayout view) {
        this.rootView = rootView;
        this.actionPlayTime = actionPlayTime;
        this.actionbuttonCheck = actionbuttonCheck;
        this.actionbuttonCheckLayout = actionbuttonCheckLayout;
        this.actionbuttonHelp = actionbuttonHelp;
        this.actionbuttonInfo = actionbuttonInfo;
        this.actionbuttonRestart = actionbuttonRestart;
        this.actionbuttonRestartLayout = actionbuttonRestartLayout;
        this.actionbuttonSettings = actionbuttonSettings;
        this.actionbuttonSettingsLayout = actionbuttonSettingsLayout;
        this.actionbuttonShow = actionbuttonShow;
        this.actionbuttonShowLayout = actionbuttonShowLayout;
        this.content = content;
        this.delimiterMid = delimiterMid;
        this.delimiterTop = delimiterTop;
        this.view = view;
    }

    /**
     * Returns the root passed to bind, which is the same object as the view field.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPuzzleActionsBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means nothing is attached and the root gets no container layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPuzzleActionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes inflate return the layout root itself, which bind needs;
        // parent, if given, only shapes its layout parameters.
        View root = inflater.inflate(R.layout.activity_puzzle_actions, parent, false);
        // A true attachToParent requires a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching, so a missing ID throws after the root is already in parent.
        return bind(root);
    }

    @NonNull
    public static ActivityPuzzleActionsBinding bind(@NonNull View rootView) {
        int id;
        // id is written before every lookup, so a break leaves it naming the first missing view
        // and every later lookup is skipped. Lookups follow the field order. For example, if
        // actionbuttonHelp is absent, the play-time text, the check button and its layout have
        // been found, id equals R.id.actionbutton_help, and the info, restart, settings, show,
        // content and delimiter lookups never run.
        missingId: {
            id = R.id.action_play_time;
            // findChildViewById is generic, so the assignment to TextView casts the result; a view
            // of another type under this ID throws ClassCastException instead of breaking out.
            TextView actionPlayTime = ViewBindings.findChildViewById(rootView, id);
            if (actionPlayTime == null) {
                break missingId;
            }

            // The check button and its LinearLayout are separate IDs, checked one after the other;
            // either one alone can be the missing view reported.
            id = R.id.actionbutton_check;
            ImageButton actionbuttonCheck = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonCheck == null) {
                break missingId;
            }

            id = R.id.actionbutton_check_layout;
            LinearLayout actionbuttonCheckLayout = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonCheckLayout == null) {
                break missingId;
            }

            // help and info are looked up as bare image buttons, while check, restart, settings
            // and show each also need their own LinearLayout ID to be present.
            id = R.id.actionbutton_help;
            ImageButton actionbuttonHelp = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonHelp == null) {
                break missingId;
            }

            id = R.id.actionbutton_info;
            ImageButton actionbuttonInfo = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonInfo == null) {
                break missingId;
            }

            // Restart, settings and show each follow the button-then-layout order, so a missing
            // button is reported before its layout is searched.
            id = R.id.actionbutton_restart;
            ImageButton actionbuttonRestart = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonRestart == null) {
                break missingId;
            }

            id = R.id.actionbutton_restart_layout;
            LinearLayout actionbuttonRestartLayout = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonRestartLayout == null) {
                break missingId;
            }

            id = R.id.actionbutton_settings;
            ImageButton actionbuttonSettings = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonSettings == null) {
                break missingId;
            }

            id = R.id.actionbutton_settings_layout;
            LinearLayout actionbuttonSettingsLayout = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonSettingsLayout == null) {
                break missingId;
            }

            id = R.id.actionbutton_show;
            ImageButton actionbuttonShow = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonShow == null) {
                break missingId;
            }

            id = R.id.actionbutton_show_layout;
            LinearLayout actionbuttonShowLayout = ViewBindings.findChildViewById(rootView, id);
            if (actionbuttonShowLayout == null) {
                break missingId;
            }

            // content must resolve to a RelativeLayout under the root; like every lookup here, a
            // wrong view type surfaces as ClassCastException rather than the missing-view error.
            id = R.id.content;
            RelativeLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            // Both delimiters are FrameLayouts and are checked middle first, then top, so a
            // missing middle delimiter is reported even if the top one is absent too.
            id = R.id.delimiter_mid;
            FrameLayout delimiterMid = ViewBindings.findChildViewById(rootView, id);
            if (delimiterMid == null) {
                break missingId;
            }

            id = R.id.delimiter_top;
            FrameLayout delimiterTop = ViewBindings.findChildViewById(rootView, id);
            if (delimiterTop == null) {
                break missingId;
            }

            // view is not looked up: it is the root cast to RelativeLayout, so it can never be
            // missing or cause the missing-view exception, though the cast throws
            // ClassCastException for another root type.
            RelativeLayout view = (RelativeLayout) rootView;

            // Reached only after all fourteen lookups succeed; rootView and view are the same
            // object.
            return new ActivityPuzzleActionsBinding((RelativeLayout) rootView, actionPlayTime,
                    actionbuttonCheck, actionbuttonCheckLayout, actionbuttonHelp, actionbuttonInfo,
                    actionbuttonRestart, actionbuttonRestartLayout, actionbuttonSettings,
                    actionbuttonSettingsLayout, actionbuttonShow, actionbuttonShowLayout, content,
                    delimiterMid, delimiterTop, view);
        }
        // The integer ID of the failed lookup is turned into its resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
