/*
 * Replaces Toast.makeText so a text toast carries a TextView with the id android.R.id.message,
 * built as a device builds it for code that looks up that view.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's toast gives a text toast no view; a device gives apps that target below API 30 one
 * holding android.R.id.message, which MapNavigationView colours.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Builds the toast with its constructor, because calling Toast.makeText here would
        // re-enter this shadow.
        Toast toast = new Toast(context);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        // The text is set on the toast as well as on its view, so code that reads the toast's own
        // text gets the same string.
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
