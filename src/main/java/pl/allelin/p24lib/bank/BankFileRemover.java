/*
 * Deletes the app-private file kept for a bank config, naming it by CipherHelper.encode of the
 * config id.
 */
package pl.allelin.p24lib.bank;

import pl.allelin.p24lib.helper.CipherHelper;

class BankFileRemover {

    final BankListActivity activity;

    BankFileRemover(BankListActivity bankListActivity) {
        this.activity = bankListActivity;
    }

    final void deleteBankFile(IBankConfig bankConfig) {
        String fileName = fileNameFor(bankConfig);
        // Context.deleteFile returns false when no such file exists; the result is ignored, so a
        // missing file raises no error.
        activity.getApplicationContext().deleteFile(fileName);
    }

    private String fileNameFor(IBankConfig bankConfig) {
        return CipherHelper.encode(bankConfig.getId());
    }
}
