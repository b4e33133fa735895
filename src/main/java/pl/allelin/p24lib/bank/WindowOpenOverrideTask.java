/*
 * Replaces the page's window.open with a function that hands only the URL to
 * Android_Main.windowOpen, dropping the window name and features. injectPageScript posts it only
 * on KitKat.
 */
package pl.allelin.p24lib.bank;

class WindowOpenOverrideTask implements Runnable {
    final BankWebScripts controller;
    WindowOpenOverrideTask(BankWebScripts bankWebScripts) {
        this.controller = bankWebScripts;
    }

    @Override
    public void run() {
        String mainContent = "javascript:(function() {\n" +
                "   window.open = function(url, windowName, windowFeatures) { \n Android_Main.windowOpen(url); } \n" +
                " })()";
        controller.webView.loadUrl(mainContent);
    }
}
