// Stand-in for android-gif-drawable's view, whose native decoder cannot load under Robolectric.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A plain ImageView; GIFs reach it as a GifDrawable.
 */
public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
