/*
 * Base for dialog fragments shown by a LgxBoomBaseActivity. onAttach keeps the host weakly and
 * opens its "shared_prefs" preferences. onCreateDialog hands over to the subclass's buildDialog.
 * createDialog builds a styled AlertDialog from the host, so it needs an attached fragment.
 */
package com.lge.media.lgxboom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public abstract class BaseDialogFragment extends DialogFragment {
    protected WeakReference<LgxBoomBaseActivity> activityRef;
    protected SharedPreferences prefs = null;

    /**
     * Creates dialog instance
     * @return Alert dialog to be shown
     */
    protected abstract AlertDialog buildDialog();

    /**
     * A non-empty title is inflated into dialog_common_title and used as a custom title; a null or
     * empty one turns the window title off instead. A null option leaves that button out.
     */
    protected AlertDialog createDialog(String title, View contentView, boolean cancelable,
                                       DialogOption positiveOption, DialogOption negativeOption) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), R.style.Dialog_BTApp);
        if(title != null && !title.isEmpty()) {
            View titleView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_title, null);
            ((TextView) titleView.findViewById(R.id.txt_title)).setText(title);
            builder.setCustomTitle(titleView);
        }
        builder.setView(contentView).setCancelable(cancelable);
        if (positiveOption != null) {
            builder.setPositiveButton(positiveOption.labelResId, positiveOption.clickListener);
        }
        if (negativeOption != null) {
            builder.setNegativeButton(negativeOption.labelResId, negativeOption.clickListener);
        }
        AlertDialog alertDialog = builder.create();
        // Requested before show(), because window features must be set before the dialog installs
        // its content.
        if(title == null || title.isEmpty()) {
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return alertDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves activityRef and prefs null.
        if (activity instanceof LgxBoomBaseActivity) {
            activityRef = new WeakReference<>((LgxBoomBaseActivity) activity);
            prefs = activityRef.get().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs after onAttach, so buildDialog finds activityRef and prefs already set for a
        // LgxBoomBaseActivity host.
        return(buildDialog());
    }

    @Override
    public void onDetach() {
        // After this, activityRef.get() returns null.
        activityRef.clear();
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
