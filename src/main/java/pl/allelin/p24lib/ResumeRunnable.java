/*
 * Runnable that hides the loading dialog while holding activity.lock, so it cannot interleave with
 * other code synchronized on that lock.
 */
package pl.allelin.p24lib;

class ResumeRunnable implements Runnable {

    final TransferActivity activity;

    ResumeRunnable(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        synchronized (activity.lock) {
            activity.hideLoadingDialog();
        }
    }

}
