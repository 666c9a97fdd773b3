/*
 * Draws a round selection badge at the top-right of its bounds: a filled disc, a white ring and,
 * when selected, a white check stroke. Sizes are dp values scaled by density, and the alpha set on
 * the drawable is applied only at draw time.
 */
package br.com.miririo.protecaopessoal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class SelectionMark extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean selected;
    private final float density;
    private int alpha = 255;

    SelectionMark(boolean selected, float density) {
        this.selected = selected;
        this.density = density;
    }

    @Override public void draw(Canvas canvas) {
        // The centre sits 12 dp in from the right and top edges.
        float centerX = getBounds().right - 12 * density,
                centerY = getBounds().top + 12 * density,
                radius = 8 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? Color.rgb(42, 112, 245) : Color.argb(80, 25, 25, 32));
        // Scales the fill colour's own alpha by the drawable alpha: the unselected colour at alpha
        // 80 with setAlpha(128) gives 80 * 128 / 255 = 40.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawCircle(centerX, centerY, radius, paint);
        // The shared Paint is reset for the ring, and the check path below reuses this stroke
        // state.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(1.2f * density);
        canvas.drawCircle(centerX, centerY, radius, paint);
        if (selected) {
            Path mark = new Path();
            mark.moveTo(centerX - 4 * density, centerY);
            mark.lineTo(centerX - density, centerY + 3 * density);
            mark.lineTo(centerX + 4 * density, centerY - 3 * density);
            canvas.drawPath(mark, paint);
        }
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
