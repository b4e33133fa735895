/*
 * Runnable whose run() simply finishes the activity it was constructed with.
 */
package pl.allelin.p24lib;

class FinishRunnable implements Runnable {

    final TransferActivity activity;

    FinishRunnable(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }

}
