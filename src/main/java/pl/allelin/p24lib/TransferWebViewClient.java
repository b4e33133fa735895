/*
 * Drives the payment WebViews of a TransferActivity, updating the back button and menu item, the
 * loading dialog, zoom settings and shared activity fields under activity.lock. A URL containing
 * platnosc=koniec ends the flow: test mode finishes at once, otherwise the page HTML is handed to
 * Android_Main.processHtml. Pages under currentUrl reset the bank helper, and URLs matched by
 * bankConfigStore get a bank config wired to the view, stored credentials and the SMS reader. Load
 * errors lead to a leave confirmation, SSL errors to a cancel-only dialog, and tel: links are
 * blocked.
 */
package pl.allelin.p24lib;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.allelin.p24lib.bank.IBankConfig;
import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;
import pl.allelin.p24lib.util.Credentials;

/**
 * WebViewClient okien płatności.
 */
public class TransferWebViewClient extends WebViewClient {
	
	final TransferActivity activity;
	
	public TransferWebViewClient(TransferActivity activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		// POST data is always reposted, without asking the user.
		resend.sendToTarget(); // always resend
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// Uses the same lock as onPageStarted and onReceivedError, since all three write activity
		// fields such as loadingShown and pendingUrl.
		synchronized (activity.lock) {
			activity.loadingShown = false;

			Logger.log(TransferActivity.TAG, "onPageFinished()");

			if (url.contains("platnosc=koniec")) {
				
				activity.backButton.setVisibility(View.GONE);
				if (activity.backMenuItem != null) activity.backMenuItem.setVisible(false);
				
				// Gdy dodatkowo strona koncowa, to powinnismy przechwycic html-a i wywolac wynik

				activity.canceling = true;
				
				// Test mode finishes without reading the page; otherwise the page's html innerHTML
				// is sent through the Android_Main JS interface.
				if (activity.config.isTestMode()) {
					activity.finishWithResult();
				} else {
					view.loadUrl("javascript:Android_Main.processHtml(document.getElementsByTagName('html')[0].innerHTML)");
				}
			} else {
				// Back stays hidden and history is cleared on the start page, on the blank data
				// page, or whenever a payment method was preset, so the user cannot navigate back
				// past them. Any other page shows back and marks the activity cancelable.
				if (url.startsWith(activity.currentUrl) || url.equals("data:text/plain;utf-8,") 
						|| activity.payment.getMethod() != null && !activity.payment.getMethod().equals("")) {
					activity.backButton.setVisibility(View.GONE);
					if (activity.backMenuItem != null) activity.backMenuItem.setVisible(false);
					view.clearHistory();
				} else {
					activity.backButton.setVisibility(View.VISIBLE);
					if (activity.backMenuItem != null) activity.backMenuItem.setVisible(true);
					
					activity.cancelable = true;
				}
			}

			// The helper is re-attached and reset only for pages under currentUrl; the main-page
			// callbacks run only for the main WebView, not for the second one.
			if (url.startsWith(activity.currentUrl)) {
				activity.bankHelper.attachWebView(view);
				activity.bankHelper.reset();

				if (view == activity.webView) {
					activity.bankHelper.onMainPageLoaded();

					if (!TextUtils.isEmpty(activity.payment.getMethod())) {
						activity.bankHelper.onMethodPage();
					}
				}
			}

			if (activity.bankConfigStore != null) {
				IBankConfig bc = activity.bankConfigStore.findBankConfig(url);
				if (bc != null) {
					if (activity.config.getStoreLoginData() || activity.config.getReadSmsPasswords() || activity.config.isUseMobileStyles()) {
						// jesli zmienilismy url, ktory ma inny config niz obecnie, i mamy zapisane stare parametry
						if (bc != activity.currentConfig)
							activity.savedConfig = null;
						
						// Each matching page load re-wires the config to whichever view loaded it
						// and reruns its init and URL callbacks.
						activity.currentConfig = bc;
						activity.currentConfig.setWebView(view);
						activity.currentConfig.setListener(activity);
						activity.currentConfig.doInitActions();
						activity.currentConfig.onBankUrlLoaded(url);
						
						if (activity.config.getStoreLoginData()) {
							// Stored login and password, if any, are written into the bank's form
							// on every load of a matching page.
							Credentials c = activity.credentialsStore.load(activity.currentConfig, activity);
							if (c != null)
								activity.currentConfig.writeCredentials(c.login, c.password); // update form
						}
					}
					
					// SMS handling is wired apart from the block above, and the else branch below
					// detaches it again with a null handler.
					if (activity.config.getReadSmsPasswords()) {
						bc.setListener(activity);
						activity.smsReceiver.setHandler(bc.getBankSmsReader());
					}
					
					activity.promptSaveLogin();
				} else {
					// Leaving bank pages drops the SMS handler and both configs, so state from one
					// bank does not carry over to another page.
					activity.smsReceiver.setHandler(null); 
					
					activity.savedConfig = null;
					activity.currentConfig = null;
				}
			}

			// onPageStarted clears pendingUrl for currentUrl pages, so it reaches the helper only
			// when it was set and no currentUrl page has started since.
			if (!TextUtils.isEmpty(activity.pendingUrl)) {
				activity.bankHelper.attachWebView(view);
				activity.bankHelper.handlePendingUrl(activity.pendingUrl);
			}

			activity.hideLoading();
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		
		synchronized (activity.lock) {
			// Only main-WebView navigations reset the back-function flag.
			if (view == activity.webView) {
				activity.hasBackFunction = false;
			}
			
			// The bank's JS interface is registered on the second WebView at page start, when a
			// config matches and any of the three features is on.
			if (activity.secondWebView == view && activity.bankConfigStore != null) {
				if (activity.config.getStoreLoginData() || activity.config.getReadSmsPasswords() || activity.config.isUseMobileStyles()) {
					IBankConfig bc = activity.bankConfigStore.findBankConfig(url);
					if (bc != null) {
						view.addJavascriptInterface(bc.getJsInterface(), bc.getJsInterfaceName());
					}
				}
			}
			
			activity.loadingShown = true;
			
			Logger.log(TransferActivity.TAG, "onPageStarted()");
			Logger.log(TransferActivity.TAG, "Start loading url: " + url);
			
			// On the end page with a second WebView, loaded is set and the reload listener is
			// invoked with a null view, so that listener must accept null.
			if (url.contains("platnosc=koniec")) {
				
				if (activity.secondWebView != null) {
					activity.loaded = true;
					activity.reloadListener.onClick(null);
				}
				
				activity.showLoadingDialog();
				
				activity.backButton.setVisibility(View.GONE);
				if (activity.backMenuItem != null) activity.backMenuItem.setVisible(false);
			} else {
				// The start page and the blank data page always show the loading dialog; other
				// pages show it only while no credentials or SMS dialog is up and dialogs are not
				// paused.
				if (activity.currentUrl.equalsIgnoreCase(url) || url.equals("data:text/plain;utf-8,")) {
					activity.backButton.setVisibility(View.GONE);
					if (activity.backMenuItem != null) activity.backMenuItem.setVisible(false);
					
					activity.showLoadingDialog();
				} else {
					if (!activity.credentialsDialogShown && !activity.smsDialogShown && !activity.dialogsPaused) {
						activity.showLoadingDialog();						
					}
				}
			}
			
			// Zoom and wide viewport are off for pages under currentUrl and on elsewhere.
			// startsWith is case-sensitive, unlike the equalsIgnoreCase check above, so a
			// differently cased start URL counts as external here.
			if (url.startsWith(activity.currentUrl)) {
				activity.pendingUrl = null;

				view.getSettings().setSupportZoom(false);
				view.getSettings().setBuiltInZoomControls(false);
				view.getSettings().setUseWideViewPort(false);
			} else {
				view.getSettings().setSupportZoom(true);
				view.getSettings().setBuiltInZoomControls(true);
				view.getSettings().setUseWideViewPort(true);
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		synchronized (activity.lock) {
			activity.loadingShown = false;
			activity.hideLoading();
			// The page is cleared before the user is asked whether to leave, with the failing URL
			// passed along.
			activity.clearPage();
			
			activity.showConfirmLeave(view, failingUrl);
		}
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Offers only a cancel button; cancelling by button, back key or an outside tap all go
		// through SslCancelListener, which cancels the load and restarts the payment.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setMessage(StringRes.sslErrorMessage);
		builder.setTitle(StringRes.sslErrorTitle);
		SslCancelListener cancelListener = new SslCancelListener(this, handler);
		builder.setNegativeButton(StringRes.sslCancelButton, cancelListener);
		builder.setOnCancelListener(cancelListener);
		builder.show();
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true marks tel: links as handled, so the WebView does not load them and
		// nothing here dials; every other URL loads in the WebView itself.
		if (url.startsWith("tel:")) {
			return true;
		} else {
			return false;
		}
	}
	
}
