/*
 * Dialog click listener whose onClick body is empty, so choosing its button triggers no extra
 * action.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    NoOpClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
