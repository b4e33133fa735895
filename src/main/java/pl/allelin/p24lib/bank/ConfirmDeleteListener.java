/*
 * Carries out a confirmed bank deletion: removes the stored file, drops the config from the
 * activity's list, then tells the adapter.
 */
package pl.allelin.p24lib.bank;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final BankDeleteClickListener parent;

    ConfirmDeleteListener(BankDeleteClickListener bankDeleteClickListener) {
        this.parent = bankDeleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        parent.owner.fileRemover.deleteBankFile(parent.config);
        parent.owner.activity.bankConfigs.remove(parent.config);
        // Without this notification the list would still show the removed row.
        parent.owner.activity.adapter.notifyDataSetChanged();
    }
}
