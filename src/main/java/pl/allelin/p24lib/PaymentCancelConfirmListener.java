/*
 * Yes-handler for the cancel-payment dialog. It closes any secondary web view through
 * reloadListener, opens the activity's cancel dialog and hides the back controls. An error in
 * those steps is logged and shown to the user, but resumeLoading still runs afterwards.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.view.View;

import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;

class PaymentCancelConfirmListener implements DialogInterface.OnClickListener {

    final ShowPaymentDialogListener parent;

    PaymentCancelConfirmListener(ShowPaymentDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (parent.activity.secondWebView != null) {
                // Set before reloadListener fires. PayClickListener, for one, skips its
                // confirmation and closes directly when loaded is true.
                parent.activity.loaded = true;
                parent.activity.reloadListener.onClick(null);
            }
            parent.activity.showCancelDialog(true);

            parent.activity.backButton.setVisibility(View.GONE);
            if (parent.activity.backMenuItem != null)
                parent.activity.backMenuItem.setVisible(false);

        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage(), e);
            parent.activity.showError(StringRes.errorMessage);
        }

        parent.activity.resumeLoading();
    }

}
