/*
 * Handles a tap on a bank row's delete button by asking for confirmation first. Only the positive
 * button, through ConfirmDeleteListener, actually removes the bank config.
 */
package pl.allelin.p24lib.bank;

import android.view.View;

import pl.allelin.p24lib.helper.DialogHelper;
import pl.allelin.p24lib.res.StringRes;

class BankDeleteClickListener implements View.OnClickListener {
    final BankListAdapter owner;
    final IBankConfig config;

    BankDeleteClickListener(BankListAdapter owner, IBankConfig config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public void onClick(View v) {
        // The confirm listener keeps this object so it can reach both the owning adapter and the
        // config being deleted.
        ConfirmDeleteListener clickListener = new ConfirmDeleteListener(this);
        DialogHelper.showDialog(owner.activity, StringRes.DELETE_BANK_MESSAGE,
                StringRes.DELETE_BANK_TITLE, StringRes.POSITIVE_BUTTON,
                clickListener, StringRes.NEGATIVE_BUTTON, null);
    }
}
