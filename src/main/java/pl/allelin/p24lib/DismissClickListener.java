/*
 * Dialog button listener with an empty onClick body, so selecting that button runs no code of its
 * own.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    DismissClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }

}
