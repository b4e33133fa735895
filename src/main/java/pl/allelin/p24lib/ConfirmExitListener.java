/*
 * Dialog confirmation handler whose action depends on alreadyPaid. When it is false, the activity
 * finishes. When it is true, the handler either steps back through the bank helper or restarts the
 * payment.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;

import pl.allelin.p24lib.res.StringRes;

class ConfirmExitListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    final boolean alreadyPaid;

    ConfirmExitListener(TransferActivity activity, boolean alreadyPaid) {
        this.activity = activity;
        this.alreadyPaid = alreadyPaid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (alreadyPaid) {
            if (activity.hasBackFunction) {
                activity.bankHelper.goBack();
            } else {
                // A failed restart is not rethrown; it is printed and reported to the user as a
                // payment start error.
                try {
                    activity.startPayment();
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.showError(StringRes.paymentStartError);
                }
            }
        } else
            activity.finish();
    }

}
