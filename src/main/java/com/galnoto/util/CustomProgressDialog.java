/*
 * Builds a non-cancelable dialog whose whole content is one progress spinner, styled by a resource
 * theme; show builds the dialog and then displays it.
 */
package com.galnoto.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.galnoto.mappick.R;

/** Wait dialog: a spinner on a transparent, untitled window. */
public class CustomProgressDialog extends Dialog {

    public static CustomProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        // Returns the shown dialog so the caller can dismiss it later.
        CustomProgressDialog dialog = createDialog(context, title, message, indeterminate);
        dialog.show();
        return dialog;
    }

    public static CustomProgressDialog createDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setTitle(title);
        // Back presses and outside taps cannot close it, so the caller must dismiss it.
        dialog.setCancelable(false);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(indeterminate);
        dialog.setContentView(spinner);
        return dialog;
    }

    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
    }
}
