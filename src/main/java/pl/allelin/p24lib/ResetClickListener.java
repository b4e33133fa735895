/*
 * Dialog button handler that reopens the activity's cancel dialog, passing false where
 * PaymentCancelConfirmListener passes true.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;

class ResetClickListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    ResetClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.showCancelDialog(false);
    }

}
