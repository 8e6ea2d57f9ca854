/*
 * Drawable that paints one fixed string in bold black with a gray shadow, centred on a point. Text
 * size and draw position are chosen from the display width given at construction, in five bands
 * split at 540, 720, 1080 and 1440. Alpha and colour filter are passed through to the single
 * Paint.
 */
package cz.sytanor.android.asap.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final String text;

    private final Paint paint;
    private final int displaySizeX;

    public TextDrawable(final String text, int displaySizeX) {
        this.text = text;
        this.displaySizeX = displaySizeX;

        this.paint = new Paint();
        paint.setColor(Color.BLACK);
        // Example: width 800 falls below 1080, which gives text size 30 here and the point (100,
        // 100) in draw.
        if (displaySizeX < 540) {
            paint.setTextSize(24);
        } else if (displaySizeX < 720) {
            paint.setTextSize(25);
        } else if (displaySizeX < 1080) {
            paint.setTextSize(30);
        } else if (displaySizeX < 1440) {
            paint.setTextSize(60);
        } else {
            paint.setTextSize(80);
        }
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setShadowLayer(6f, 0, 0, Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Coordinates ignore getBounds, so the text is placed at a fixed offset from the canvas
     * origin; with Align.CENTER, x is the horizontal centre and y is the baseline.
     */
    @Override
    public void draw(Canvas canvas) {
        if (displaySizeX < 540) {
            canvas.drawText(text, 70, 70, paint);
        } else if (displaySizeX < 720) {
            canvas.drawText(text, 77, 77, paint);
        } else if (displaySizeX < 1080) {
            canvas.drawText(text, 100, 100, paint);
        } else if (displaySizeX < 1440) {
            canvas.drawText(text, 150, 150, paint);
        } else {
            canvas.drawText(text, 210, 210, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // UNKNOWN opacity is reported whatever the alpha.
        return PixelFormat.UNKNOWN;
    }
}
