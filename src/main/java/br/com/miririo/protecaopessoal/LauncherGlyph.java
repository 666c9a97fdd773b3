/*
 * Draws simple line icons chosen by a kind string, defined on a 24 by 24 grid and scaled to the
 * drawable's bounds. draw translates and scales the canvas so every coordinate in the cases is in
 * grid units, and line joins successive x,y pairs into one stroked path. An unrecognised kind
 * draws a plus sign.
 */
package br.com.miririo.protecaopessoal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class LauncherGlyph extends Drawable {
    private final String kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The 1.7 stroke width is in grid units, so it scales with the canvas like the coordinates.
     */
    LauncherGlyph(String kind, int color) { this.kind = kind; paint.setColor(color); paint.setStrokeWidth(1.7f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
    /**
     * Needs an even number of values, at least two. For example, 3,10,12,3 draws one segment from
     * (3,10) to (12,3).
     */
    private void line(Canvas c, float... points) { Path path = new Path(); path.moveTo(points[0], points[1]); for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]); c.drawPath(path, paint); }
    /**
     * Each axis is scaled separately, so non-square bounds stretch the icon.
     */
    @Override public void draw(Canvas c) { c.save(); c.translate(getBounds().left, getBounds().top); c.scale(getBounds().width() / 24f, getBounds().height() / 24f); switch (kind) {
        case "home": line(c, 3, 10, 12, 3, 21, 10, 21, 21, 3, 21, 3, 10); break;
        // Draws nine 4-unit squares with a 7-unit pitch, spanning 3 to 21. The shared paint is
        // switched back to STROKE afterwards so later icons stay outlined.
        case "apps": paint.setStyle(Paint.Style.FILL); for (int y=0;y<3;y++) for(int x=0;x<3;x++) c.drawRoundRect(3+7*x,3+7*y,7+7*x,7+7*y,1.2f,1.2f,paint); paint.setStyle(Paint.Style.STROKE); break;
        case "mic": c.drawRoundRect(9,2,15,15,3,3,paint); line(c,6,11,6,16,9,19,15,19,18,16,18,11); line(c,12,19,12,23); break;
        case "search": c.drawCircle(10,10,7,paint); line(c,15,15,22,22); break;
        case "theme": line(c,3,3,21,3,21,12,15,15,14,22,10,22,9,15,3,12,3,3); line(c,3,8,21,8); break;
        // Places 32 points 11.25 degrees apart. Points with i%4 of 0 or 3 sit at radius 10 and the
        // rest at 8, which forms 8 teeth.
        case "settings": Path gear=new Path(); for(int i=0;i<32;i++){double a=Math.PI*i/16;float r=(i%4==0||i%4==3)?10:8;float x=12+(float)Math.cos(a)*r,y=12+(float)Math.sin(a)*r; if(i==0)gear.moveTo(x,y); else gear.lineTo(x,y);} gear.close(); c.drawPath(gear,paint); c.drawCircle(12,12,3.5f,paint); break;
        case "trash": line(c,3,6,21,6); line(c,5,6,6,22,18,22,19,6); line(c,9,6,9,2,15,2,15,6); line(c,10,10,10,18); line(c,14,10,14,18); break;
        case "wallpaper": c.drawRoundRect(3,3,21,21,2,2,paint); c.drawCircle(8,8,2,paint); line(c,3,18,10,12,14,16,17,13,21,17); break;
        case "widgets": c.drawRoundRect(2,2,9,9,1.5f,1.5f,paint); line(c,17,1,22,6,17,11,12,6,17,1); c.drawRoundRect(2,14,9,21,1.5f,1.5f,paint); c.drawRoundRect(14,14,21,21,1.5f,1.5f,paint); break;
        default: line(c,12,3,12,21); line(c,3,12,21,12);
    } c.restore(); }
    @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
