/*
 * Receives the non-empty JSON string that P24SecureJavaScriptInterface gets from the page.
 */
package pl.allelin.p24lib.bank.jshelpers;

public interface PaymentFormListener {
    public void onPaymentFormParsed(String jsonString);
}
