/*
 * Holds one dialog choice: a string resource id for its label and the listener run when that
 * choice is clicked.
 */
package com.lge.media.lgxboom;

import android.content.DialogInterface;

public class DialogOption {
    public int labelResId;
    public DialogInterface.OnClickListener clickListener;

    public DialogOption(int labelResId, DialogInterface.OnClickListener clickListener) {
        this.labelResId = labelResId;
        this.clickListener = clickListener;
    }
}
