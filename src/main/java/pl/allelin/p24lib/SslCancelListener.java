package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;

/**
 * Listener dla dialoga SSL error ktory po kliknieciu na cancel kazal
 * przerywac przez handler.cancel() i startowac platnosc od zera. To samo robi
 * zamkniecie dialoga przyciskiem wstecz lub dotknieciem poza nim.
 */
class SslCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	
	final TransferWebViewClient owner;
	final SslErrorHandler handler;
	
	SslCancelListener(TransferWebViewClient owner, SslErrorHandler handler) {
		this.owner = owner;
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.cancel();
		
		try {
			owner.activity.startPayment();
		} catch (Exception ex) {
			Logger.error(ex.getLocalizedMessage(), ex);
			
			owner.activity.showError(StringRes.paymentStartError);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
	
}
