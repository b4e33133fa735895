/*
 * Reports to Android_Main.paymentFormsListIsShown whether the current page has an element with id
 * 'formlist'. BankWebScripts posts it from reset after a new page.
 */
package pl.allelin.p24lib.bank;

class PaymentFormsCheckTask implements Runnable {
    final BankWebScripts controller;
    PaymentFormsCheckTask(BankWebScripts bankWebScripts) {
        controller = bankWebScripts;
    }

    @Override
    public void run() {
        String mainContent = "javascript:(function() {\n if (Android_Main) Android_Main.paymentFormsListIsShown(document.getElementById('formlist') != null); })()";
        controller.webView.loadUrl(mainContent);
    }
}
