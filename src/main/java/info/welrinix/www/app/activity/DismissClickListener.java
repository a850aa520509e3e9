/*
 * Click listener that closes the AlertDialog it was given and does nothing else, so any dialog
 * view can act as a dismiss button.
 */
package info.welrinix.www.app.activity;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

final class DismissClickListener implements View.OnClickListener {
    final AlertDialog dialog;

    DismissClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
