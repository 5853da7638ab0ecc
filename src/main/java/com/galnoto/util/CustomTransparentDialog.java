/*
 * Builds dialogs themed with R.style.CustomTransparentDialog whose whole body is one TextView
 * showing a message. The show overloads fill in defaults and pass through to the matching
 * createDialog, which builds and configures the dialog without displaying it. show then displays
 * it and hands it back so the caller can dismiss it later.
 */
package com.galnoto.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.galnoto.mappick.R;

public class CustomTransparentDialog extends Dialog {

	/** Dialog using a customized transparent style.
	 */
    public static CustomTransparentDialog show(Context context, CharSequence title, CharSequence message) {
    	return show(context, title, message, false);
    }

    /**
     * Defaults to not cancelable with no cancel listener, so back or an outside touch does not
     * close it; only a dismiss call from code does.
     */
    public static CustomTransparentDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static CustomTransparentDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * Every show overload ends here: the dialog is fully built first, then displayed, then
     * returned.
     */
    public static CustomTransparentDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
        CustomTransparentDialog dialog = createDialog(context, title, message, indeterminate, cancelable, cancelListener);
        dialog.show();
        return dialog;
    }

    public static CustomTransparentDialog createDialog(Context context, CharSequence title, CharSequence message) {
    	return createDialog(context, title, message, false);
    }

    public static CustomTransparentDialog createDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
    	return createDialog(context, title, message, indeterminate, false, null);
    	}

    public static CustomTransparentDialog createDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
    	return createDialog(context, title, message, indeterminate, cancelable, null);
        }

    /**
     * All settings come straight from the arguments; the message is wrapped in a new TextView that
     * becomes the entire content view, so nothing else is laid out. The returned dialog is not yet
     * visible.
     */
    public static CustomTransparentDialog createDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
        CustomTransparentDialog dialog = new CustomTransparentDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        TextView message_view = new TextView(context);
        message_view.setText(message);
        dialog.setContentView(message_view);
        return dialog;
}

    /**
     * Passing the style resource to Dialog's two-argument constructor applies it as the dialog's
     * theme.
     */
    public CustomTransparentDialog(Context context) {
    	super(context, R.style.CustomTransparentDialog);
    }


	
}
