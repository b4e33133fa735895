package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * Listener dla dialoga SSL error ktory po kliknieciu na proceed kazal
 * kontynuowac przez handler.proceed().
 */
class SslProceedListener implements DialogInterface.OnClickListener {

	final TransferWebViewClient owner;
	final SslErrorHandler handler;
	
	SslProceedListener(TransferWebViewClient owner, SslErrorHandler handler) {
		this.owner = owner;
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.proceed();
	}
	
}
