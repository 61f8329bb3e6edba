/*
 * An image view, GIF-capable through its GifImageView parent, that can clip bitmap content to a
 * circle and turns raw touch events into tap and drag callbacks. onDraw paints a
 * BitmapShader-filled circle when isRound is set and the drawable can be turned into a Bitmap;
 * otherwise it draws normally. onTouchEvent consumes every event: ACTION_DOWN records where and
 * when the touch began, ACTION_MOVE reports positions to the move listener, and ACTION_UP fires
 * the tap listener only for short touches that barely move.
 */
package uni.xf.uniplugin_floatbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.droidsonroids.gif.GifImageView;

public class ImageViewPlus extends GifImageView {

    /**
     * Paint对象
     */
    private Paint mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * pic
     */
    private BitmapShader mShader;
    /**
     * Matrix
     */
    private Matrix mMatrix = new Matrix();

    /**
     * Bitmap
     */
    private Bitmap mRawBitmap;

    /**
     * Round clipping applies only to BitmapDrawable and ColorDrawable content.
     */
    boolean isRound;


    /**
     * Border的宽度，单位px
     */
    private float mBorderWidth = dip2px(1);

    private int statusHeight = 0;

    public interface OnTapListener {
        //点击监听事件
        void onTap();
    }

    public void setOnTapListener(OnTapListener listener) {
        this.listener = listener;
    }

    private OnTapListener listener;
    private float mLastX;
    private float mLastY;
    /**
     * Raw screen position of the latest event, with y shifted up by statusHeight.
     */
    private float x;
    private float y;

    /**
     * Touch point inside the view at ACTION_DOWN, passed to the move listener as the drag offset.
     */
    private float mTouchStartX;
    private float mTouchStartY;

    private long mDownTime;
    private long mUpTime;
    /**
     * Raw position at ACTION_DOWN, compared with the ACTION_UP position to tell a tap from a drag.
     */
    private float mStartX;
    private float mStartY;

    private OnMoveListener moveListener;

    public interface OnMoveListener {
        //移动监听事件
        void updateViewPosition(float x, float y, float tx, float ty);
    }

    public void setOnMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }


    public ImageViewPlus(Context context) {
        super(context);
    }

    public ImageViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap(getDrawable());
        if(isRound && bitmap != null) {
            // mWidth is the shorter side, so a non-square view still gets a circle that fits; the
            // bitmap is stretched on each axis to that square, less the border on both sides.
            float mWidth = Math.min(getWidth(), getHeight());
            // The shader is rebuilt only when the bitmap differs from the cached one, so ordinary
            // redraws reuse it.
            if (mShader == null || !bitmap.equals(mRawBitmap)) {
                mRawBitmap = bitmap;
                mShader = new BitmapShader(mRawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
            /** 决定半径的是宽还是高 */
            if (mShader != null) {
                // scale
                // 这里是以最短边为直径(正方形)
                mMatrix.setScale((mWidth - mBorderWidth * 2)
                        / bitmap.getWidth(), (mWidth - mBorderWidth * 2)
                        / bitmap.getHeight());
                // shader
                // 重新设置Matrix
                mShader.setLocalMatrix(mMatrix);
            }
            mPaintBitmap.setShader(mShader);

            // 画外圈
            mPaintBorder.setStyle(Paint.Style.STROKE);
            mPaintBorder.setStrokeWidth(mBorderWidth);
            // 先设置一个全透明border,使border内圈比bitmap的半径稍大一些，
            mPaintBorder.setColor(Color.TRANSPARENT);
            // Example: a 180px view with a 3px border and a 90px bitmap scales by (180 - 6) / 90 ≈
            // 1.93 on each axis. The clear ring is centred at 90 with radius 88.5. After the 3px
            // translate, the image circle has centre and radius 87, which is centre 90 in view
            // coordinates.
            canvas.drawCircle(mWidth / 2, mWidth / 2, mWidth / 2 - mBorderWidth
                    / 2, mPaintBorder);
            // //圆心位移到borderWidth
            canvas.translate(mBorderWidth, mBorderWidth);
            // //画内圈
            canvas.drawCircle(mWidth / 2 - mBorderWidth, mWidth / 2 - mBorderWidth,
                    mWidth / 2 - mBorderWidth, mPaintBitmap);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * A ColorDrawable becomes a new bitmap of its bounds' size filled with its colour; any type
     * other than these two gives null, and onDraw then falls back to normal drawing.
     */
    private Bitmap getBitmap(Drawable drawable) {
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        } else if(drawable instanceof ColorDrawable) {
            Rect bounds = drawable.getBounds();
            int w = bounds.right - bounds.left;
            int h = bounds.bottom - bounds.top;
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            int bgColor = colorDrawable.getColor();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(Color.alpha(bgColor),Color.red(bgColor),Color.green(bgColor),Color.blue(bgColor));
            return bitmap;
        }
        return null;
    }

    private int dip2px(int dip) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 1 dp at density 2.625 gives 2.625 + 0.5 = 3.125, truncated
        // to 3.
        return (int) (dip * scale + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getRawX();
        y = event.getRawY() - statusHeight;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mDownTime = System.currentTimeMillis();

                break;
            case MotionEvent.ACTION_MOVE:
                if (moveListener != null) {
                    moveListener.updateViewPosition(x, y, mTouchStartX, mTouchStartY);
                }


                break;
            case MotionEvent.ACTION_UP:

                mLastX = event.getRawX();
                mLastY = event.getRawY();

                mUpTime = System.currentTimeMillis();
                // A tap needs under 500 ms between DOWN and UP and under 20 raw pixels of travel
                // on each axis, so a touch held 600 ms or moved 25px fires nothing.
                if (mUpTime - mDownTime < 500 && Math.abs(mStartX - mLastX) < 20.0 && Math.abs(mStartY - mLastY) < 20.0) {
                    if (listener != null) {
                        listener.onTap();
                    }

                }
                break;

            default:
                break;
        }
        // Returning true claims the whole gesture, so the MOVE and UP events that follow are
        // delivered here.
        return true;
    }

    public void setStatusHeight(int statusHeight) {
        this.statusHeight = statusHeight;
    }

    public void setRound(boolean round) {
        isRound = round;
    }
}
