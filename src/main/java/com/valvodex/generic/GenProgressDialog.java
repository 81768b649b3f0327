package com.valvodex.generic;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The wait and progress dialog of the screens: a message with a progress bar.
 */
@SuppressWarnings("deprecation")
public class GenProgressDialog extends ProgressDialog {
    public GenProgressDialog(Context context) {
        super(context);
        // Back and outside touches do not dismiss it, so whoever shows it must dismiss it.
        setCancelable(false);
    }
}
