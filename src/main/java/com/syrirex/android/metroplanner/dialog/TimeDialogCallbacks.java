/*
 * Lets MultiDialog's times list take its ListAdapter from the host Activity.
 */
package com.syrirex.android.metroplanner.dialog;

import android.widget.ListAdapter;

public interface TimeDialogCallbacks {

    public ListAdapter getDialogListAdapter();

}
