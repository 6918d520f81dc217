/*
 * Draws small stroked or filled pictograms on a 24-unit square grid, chosen by a string kind and
 * tinted with one color. The constructor and setIcon store the kind and color, and setIcon then
 * invalidates so onDraw runs again. onDraw centres the largest square that fits the view and
 * scales it so every coordinate lies in 0–24 units. It then resets the shared paint and path and
 * draws the shape for the kind; an unknown kind draws nothing.
 */
package ru.prideto.lenta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Draws compact vector icons locally, without bundled drawable packages. */
public final class IconView extends View {
    /**
     * The paint and path are reused on every draw, so onDraw resets style, stroke width, caps,
     * joins and the path first. A case that changes style, color or width leaves that change in
     * place until the next draw resets it.
     */
    private final Paint paint;
    private final Path path;
    /**
     * Must be non-null, because a switch on a null String throws NullPointerException inside
     * onDraw.
     */
    private String kind;
    private int color;

    public IconView(Context context, String kind, int color) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.path = new Path();
        this.kind = kind;
        this.color = color;
        // Decorative only: hidden from accessibility services, so any label has to come from the
        // enclosing control.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setIcon(String kind, int color) {
        this.kind = kind;
        this.color = color;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Example: a 48x30 view gives size 30, a shift of 9 px to the right and a scale of 1.25,
        // so the 24-unit grid fills the 30 px height.
        float size = Math.min(getWidth(), getHeight());
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 24f, size / 24f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units, so it grows with the view: at a size of 48 px it is 3.4 px.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Rewind clears the previous icon's contours, so shapes from an earlier kind are never
        // redrawn.
        path.rewind();
        switch (kind) {
            case "home":
                path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11);
                path.moveTo(5, 10); path.lineTo(5, 21); path.lineTo(10, 21);
                path.lineTo(10, 14); path.lineTo(14, 14); path.lineTo(14, 21); path.lineTo(19, 21); path.lineTo(19, 10);
                canvas.drawPath(path, paint);
                break;
            case "search":
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                canvas.drawLine(15.5f, 15.5f, 21f, 21f, paint);
                break;
            case "saved":
            case "bookmark":
                // "saved" is the filled form of the bookmark outline, and both use the same path.
                if (kind.equals("saved")) paint.setStyle(Paint.Style.FILL);
                path.moveTo(6, 3); path.lineTo(18, 3); path.lineTo(18, 21); path.lineTo(12, 16); path.lineTo(6, 21); path.close();
                canvas.drawPath(path, paint);
                break;
            case "profile":
                canvas.drawCircle(12, 7, 4, paint);
                // A sweep of 180 degrees starting at 180 draws the upper half of the oval spanning
                // 4–20 by 14–27. The shoulders therefore run from y 14 at the top to y 20.5 at the
                // sides.
                canvas.drawArc(4, 14, 20, 27, 180, 180, false, paint);
                break;
            case "settings":
                // Three vertical sliders sit at x 5, 12 and 19 (5 + i*7), with knobs at heights 8,
                // 15 and 8.
                float[] y = new float[] {8, 15, 8};
                for (int i = 0; i < 3; i++) {
                    float x = 5 + i * 7;
                    canvas.drawLine(x, 3, x, 21, paint);
                    canvas.drawCircle(x, y[i], 2.5f, paint);
                }
                break;
            case "share":
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(14, 3); path.lineTo(23, 10); path.lineTo(14, 17); path.lineTo(14, 12);
                path.cubicTo(8, 12, 4, 15, 2, 21); path.cubicTo(1, 12, 5, 7, 14, 7); path.close();
                canvas.drawPath(path, paint);
                break;
            case "heart":
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(12, 21);
                path.cubicTo(9, 18, 2, 13, 2, 7);
                path.cubicTo(2, 1, 9, 0, 12, 5);
                path.cubicTo(15, 0, 22, 1, 22, 7);
                path.cubicTo(22, 13, 15, 18, 12, 21);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case "comment":
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(12, 2);
                path.cubicTo(5, 2, 1, 6, 1, 11);
                path.cubicTo(1, 17, 5, 20, 12, 20);
                path.lineTo(16, 23); path.lineTo(16, 19);
                path.cubicTo(21, 17, 23, 15, 23, 11);
                path.cubicTo(23, 6, 19, 2, 12, 2);
                path.close();
                canvas.drawPath(path, paint);
                // The three dots use a fixed dark color over the filled bubble, at x 7, 12 and 17,
                // so the color argument does not affect them.
                paint.setColor(0xFF161616);
                for (int x = 7; x <= 17; x += 5) canvas.drawCircle(x, 11, 1.2f, paint);
                break;
            case "create":
                paint.setStyle(Paint.Style.FILL);
                // Three overlapping rounded rectangles are drawn: cyan shifted left, pink shifted
                // right and white on top, which leaves thin colored edges. The color argument is
                // not used here, and the plus sign is black.
                paint.setColor(0xFF25F4EE); canvas.drawRoundRect(0, 4, 20, 20, 4, 4, paint);
                paint.setColor(0xFFFE2C55); canvas.drawRoundRect(4, 4, 24, 20, 4, 4, paint);
                paint.setColor(0xFFFFFFFF); canvas.drawRoundRect(3, 4, 21, 20, 4, 4, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFF000000);
                canvas.drawLine(8, 12, 16, 12, paint); canvas.drawLine(12, 8, 12, 16, paint);
                break;
            case "plus":
                canvas.drawLine(12, 5, 12, 19, paint); canvas.drawLine(5, 12, 19, 12, paint);
                break;
            case "vpn":
                path.moveTo(12, 2); path.lineTo(20, 5); path.lineTo(20, 11);
                path.quadTo(20, 18, 12, 22); path.quadTo(4, 18, 4, 11); path.lineTo(4, 5); path.close();
                canvas.drawPath(path, paint);
                canvas.drawLine(8, 12, 11, 15, paint); canvas.drawLine(11, 15, 16, 9, paint);
                break;
            case "play":
                path.moveTo(7, 4); path.lineTo(20, 12); path.lineTo(7, 20); path.close();
                paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint);
                break;
            case "pause":
                // The bars are 3 units thick; the next onDraw sets the width back to 1.7.
                paint.setStrokeWidth(3f); canvas.drawLine(8, 5, 8, 19, paint); canvas.drawLine(16, 5, 16, 19, paint);
                break;
            case "sound":
            case "muted":
                path.moveTo(3, 9); path.lineTo(7, 9); path.lineTo(12, 5); path.lineTo(12, 19); path.lineTo(7, 15); path.lineTo(3, 15); path.close();
                canvas.drawPath(path, paint);
                // "sound" adds a wave arc on the right, from -55 to +55 degrees; "muted" draws an
                // X there instead.
                if (kind.equals("sound")) canvas.drawArc(10, 5, 22, 19, -55, 110, false, paint); else {
                    canvas.drawLine(16, 9, 21, 15, paint); canvas.drawLine(21, 9, 16, 15, paint);
                }
                break;
            case "reload":
                // The arc leaves a gap between -35 and +35 degrees on the right. It ends near
                // (18.6, 7.4), just below the arrowhead drawn through (17,2), (20,7) and (15,7).
                canvas.drawArc(4, 4, 20, 20, 35, 290, false, paint);
                path.moveTo(17, 2); path.lineTo(20, 7); path.lineTo(15, 7); canvas.drawPath(path, paint);
                break;
            case "download":
                canvas.drawLine(12, 3, 12, 15, paint); canvas.drawLine(7, 10, 12, 15, paint); canvas.drawLine(17, 10, 12, 15, paint);
                canvas.drawLine(5, 21, 19, 21, paint);
                break;
            case "close":
                canvas.drawLine(6, 6, 18, 18, paint); canvas.drawLine(18, 6, 6, 18, paint);
                break;
            case "arrow":
                canvas.drawLine(5, 12, 19, 12, paint); canvas.drawLine(13, 6, 19, 12, paint); canvas.drawLine(13, 18, 19, 12, paint);
                break;
            default:
                break;
        }
        // Restoring undoes the translate and scale, so later drawing on this canvas uses unscaled
        // pixels.
        canvas.restore();
    }
}
