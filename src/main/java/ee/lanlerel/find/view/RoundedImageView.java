/*
 * Custom view that paints a bitmap as a circle. setBitmap scales and stores the bitmap. onDraw, or
 * the public draw(canvas, alpha), fills a circle with it through a BitmapShader. release drops the
 * bitmap.
 */
package ee.lanlerel.find.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * Draws a bitmap cropped to a circle, at the size given with the bitmap. It is also used off screen
 * to draw the photo onto another canvas.
 */
public class RoundedImageView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private int width;
    private int height;

    public RoundedImageView(Context context) {
        super(context);
    }

    /**
     * The bitmap is scaled to width x height; null draws nothing.
     */
    public void setBitmap(Bitmap bitmap, int width, int height) {
        // Scaling up front makes the bitmap exactly width by height, so the unscaled shader lines
        // up with the circle drawn from the origin.
        this.bitmap = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
        this.width = width;
        this.height = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        draw(canvas, 255);
    }

    /**
     * Draws the circle at the canvas origin with the given alpha, 0 to 255.
     */
    public void draw(Canvas canvas, int alpha) {
        if (bitmap != null) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAlpha(alpha);
            // The centre is half the size and the radius is half the shorter side, so a 100 x 80
            // bitmap becomes a circle of radius 40 centred at 50, 40, cropping its sides.
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        }
    }

    /**
     * Drops the current bitmap.
     */
    public void release() {
        bitmap = null;
        paint.setShader(null);
    }
}
