/*
 * Loads the bank definitions off the UI thread for a TransferActivity and then starts the payment.
 * onPreExecute shows the loading dialog, and doInBackground initialises the BankLoader for the
 * first Context passed to execute. onPostExecute then hides the loading indicator, creates the
 * credential and bank-config stores when needed, and calls startPayment, showing bankInitError if
 * that throws.
 */
package pl.allelin.p24lib;

import android.content.Context;
import android.os.AsyncTask;

import pl.allelin.p24lib.bank.BankConfigStore;
import pl.allelin.p24lib.bank.BankLoader;
import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;
import pl.allelin.p24lib.util.CredentialsStore;

/**
 * Asynchroniczna inicjlaziacja banków.
 */
class BankInitTask extends AsyncTask<Context, Void, Void> {
	
	final TransferActivity activity;
	
	BankInitTask(TransferActivity activity) {
		super();
		
		this.activity = activity;
	}
	
	protected Void loadBank(Context... params) {
    	BankLoader.getInstance(params[0]).init();
    	return null;
    }

    protected void onBankInitFinished(Void result) {
    	activity.hideLoading();
    	
    	// The stores are created only when login storage, SMS password reading or mobile styles is
    	// on; TransferWebViewClient skips all bank-config handling while bankConfigStore is null.
    	if (activity.config.getStoreLoginData() || activity.config.getReadSmsPasswords() || activity.config.isUseMobileStyles()) {
    		activity.credentialsStore = new CredentialsStore();
			activity.bankConfigStore = BankConfigStore.create(activity.webView, activity, activity.config);
		}
    	
    	try {
			activity.startPayment();
		} catch (Exception ex) {
			Logger.error(ex.getLocalizedMessage(), ex);
			
			activity.showError(StringRes.bankInitError);
		}
    }

    @Override
    protected Void doInBackground(Context... params) {
    	return loadBank(params);
    }

    protected void onPostExecute(Void result) {
    	onBankInitFinished(result);
    }
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	
    	activity.showLoadingDialog();
    }
    
}
