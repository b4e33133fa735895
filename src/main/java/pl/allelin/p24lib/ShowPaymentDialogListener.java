/*
 * Click handler that asks the user to confirm cancelling the payment and pauses loading after
 * showing the question. A yes answer runs PaymentCancelConfirmListener, which resumes loading when
 * it finishes.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.view.View;

import pl.allelin.p24lib.helper.DialogHelper;
import pl.allelin.p24lib.res.StringRes;

class ShowPaymentDialogListener implements View.OnClickListener {

    final TransferActivity activity;

    ShowPaymentDialogListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        DialogInterface.OnClickListener cancelClickListener = new PaymentCancelConfirmListener(this);
        DialogHelper.showDialog(activity, StringRes.cancelPaymentMessage, StringRes.confirmTitle,
                StringRes.yesButton, cancelClickListener,
                StringRes.noButton, null);
        activity.pauseLoading();
    }

}
