/*
 * Runnable that finishes the activity when run; any delay comes from whoever schedules it.
 */
package pl.allelin.p24lib;

class DelayedFinishRunnable implements Runnable {
    final TransferActivity activity;

    DelayedFinishRunnable(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
