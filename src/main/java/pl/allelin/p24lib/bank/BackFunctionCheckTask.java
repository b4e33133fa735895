/*
 * Posted by BankWebScripts, this runs a javascript: URL in the WebView. It reports through
 * Android_Main.backFunctionExists whether the page defines a global m_back function.
 */
package pl.allelin.p24lib.bank;

class BackFunctionCheckTask implements Runnable {
    final BankWebScripts controller;
    BackFunctionCheckTask(BankWebScripts bankWebScripts) {
        controller = bankWebScripts;
    }

    @Override
    public void run() {
        String mainContent = "javascript:(function() {\n if (Android_Main) Android_Main.backFunctionExists(typeof(m_back) == typeof(Function)); })()";
        controller.webView.loadUrl(mainContent);
    }
}
