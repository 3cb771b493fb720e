/*
 * Draws a fixed 96-by-96 unit icon scaled to its bounds: a dark disc with a light rim, a filled
 * bell and clapper, and a white bold dollar sign. One Paint is reused for every shape, so each
 * style, width and color change is ordered before the shape that needs it.
 */
package com.solrolin.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class PaymentBell extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Width and height scale independently, so non-square bounds stretch the icon.
        canvas.scale(getBounds().width() / 96f, getBounds().height() / 96f);
        paint.setColor(0xFF10243D);
        canvas.drawCircle(48, 48, 45, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0xFF69BAFF);
        // The same circle is drawn again as a 2-unit stroke to form the rim; the style must go
        // back to FILL before the bell.
        canvas.drawCircle(48, 48, 45, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF2285ED);
        Path bell = new Path();
        bell.moveTo(28, 55);
        bell.lineTo(28, 40);
        bell.cubicTo(28, 16, 68, 16, 68, 40);
        bell.lineTo(68, 55);
        bell.lineTo(76, 67);
        bell.lineTo(20, 67);
        bell.close();
        canvas.drawPath(bell, paint);
        canvas.drawOval(40, 68, 56, 81, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(34f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The y value 57 is the text baseline, not its center, and CENTER alignment centers the
        // glyph on x 48.
        canvas.drawText("$", 48, 57, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the disc are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
