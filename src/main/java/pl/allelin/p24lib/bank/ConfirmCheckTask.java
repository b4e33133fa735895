/*
 * Calls the page's m_sprawdz_chk with true when the page defines it as a function. BankWebScripts
 * posts this from onMethodPage.
 */
package pl.allelin.p24lib.bank;

class ConfirmCheckTask implements Runnable {
    final BankWebScripts controller;
    ConfirmCheckTask(BankWebScripts bankWebScripts) {
        controller = bankWebScripts;
    }

    @Override
    public void run() {
        String mainContent = "javascript:(function() {\n if (typeof(m_sprawdz_chk) == typeof(Function)) m_sprawdz_chk(true); })()";
        controller.webView.loadUrl(mainContent);
    }
}
