// Stand-in for android-gif-drawable's drawable, whose native decoder cannot load under Robolectric.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes through Android's BitmapFactory and shows the first frame at the image's size. Not a
 * BitmapDrawable.
 */
public class GifDrawable extends Drawable {
    private final Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GifDrawable(InputStream stream) throws IOException {
        // Any format BitmapFactory reads is accepted here, a PNG included; the library's
        // GifDrawable reads GIF data only.
        frame = BitmapFactory.decodeStream(stream);
        if (frame == null) {
            throw new IOException("not a decodable image");
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // One fixed frame is drawn, with nothing scheduled; the library's GifDrawable plays the
        // animation over time.
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
