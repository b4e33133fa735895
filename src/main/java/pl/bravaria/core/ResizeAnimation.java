package pl.bravaria.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's size from one value to another through its layout params, so the view keeps
 * the end size after the animation. With vertical true the values are heights, otherwise widths.
 */
public class ResizeAnimation extends Animation {

    private final View view;
    private final int from;
    private final int to;
    private final boolean vertical;

    public ResizeAnimation(View view, int from, int to, boolean vertical) {
        this.view = view;
        this.from = from;
        this.to = to;
        this.vertical = vertical;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int size = (int) (from + (to - from) * interpolatedTime);
        if (vertical) {
            params.height = size;
        } else {
            params.width = size;
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
