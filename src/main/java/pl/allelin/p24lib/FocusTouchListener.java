/*
 * Touch listener that gives a view focus when it is pressed or released, without consuming the
 * touch.
 */
package pl.allelin.p24lib;

import android.view.MotionEvent;
import android.view.View;

class FocusTouchListener implements View.OnTouchListener {
    final TransferActivity activity;

    FocusTouchListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus())
                    v.requestFocus();
                break;
        }
        // Returning false leaves the event unconsumed, so the view still handles the touch
        // normally.
        return false;
    }
}
