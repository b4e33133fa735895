/*
 * When the page's global m_back is a function, this runs it in the WebView; otherwise it does
 * nothing. BankWebScripts.goBack posts it.
 */
package pl.allelin.p24lib.bank;

class CallBackTask implements Runnable {
    final BankWebScripts controller;
    CallBackTask(BankWebScripts bankWebScripts) {
        controller = bankWebScripts;
    }

    @Override
    public void run() {
        String mainContent = "javascript:(function() {\n if (typeof(m_back) == typeof(Function)) m_back(); })()";
        controller.webView.loadUrl(mainContent);
    }
}
