/*
 * Image view that plays the loader_a frame animation as its background from construction, through
 * the shared init that every constructor calls.
 */
package pl.bravaria.core;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.bravaria.R;

public class ImageLoader extends ImageView {

    public ImageLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ImageLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageLoader(Context context) {
        super(context); init();
    }

    private void init() {

        setBackgroundResource(R.drawable.loader_a);

        final AnimationDrawable frameAnimation = (AnimationDrawable) getBackground();

        // Starting is posted to run later on the view's thread instead of inside the constructor;
        // the cast above needs loader_a to be an AnimationDrawable.
        post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });

    }
}
