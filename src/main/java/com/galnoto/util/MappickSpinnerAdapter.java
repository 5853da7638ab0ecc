/*
 * Feeds a fixed string array to a spinner, using the given layout for the closed view and the
 * platform drop-down row for the open list.
 */
package com.galnoto.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/** Spinner adapter over a fixed list of strings, with the platform's drop-down rows. */
public class MappickSpinnerAdapter extends ArrayAdapter<String> {

    public MappickSpinnerAdapter(Context context, int text_view_resource_id, String[] objects) {
        super(context, text_view_resource_id, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
