/*
 * Draws a fixed mark of five rounded orange rectangles, scaling their grid coordinates uniformly
 * so the whole mark fits the view.
 */
package com.velnelix.lightspeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class LogoMark extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by rect for every shape, so drawing allocates no new rectangles.
     */
    private final RectF bounds = new RectF();

    LogoMark(Context context) {
        super(context);
        paint.setColor(0xFFFF6B3D);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The mark is laid out on a 32x26 grid, scaled uniformly to fit the view.
        float scale = Math.min(getWidth() / 32f, getHeight() / 26f);
        // Saving first lets restore undo the scale, so later drawing on this canvas stays
        // unscaled.
        canvas.save();
        canvas.scale(scale, scale);
        // Corner radii are grid units too, so they scale with the shapes.
        rect(canvas, 12f, 2f, 31f, 18f, 3f);
        rect(canvas, 17f, 20.5f, 26f, 23f, 1.25f);
        rect(canvas, 1f, 5f, 9f, 7.2f, 1.1f);
        rect(canvas, 4f, 9f, 9f, 11.2f, 1.1f);
        rect(canvas, 2f, 13f, 9f, 15.2f, 1.1f);
        canvas.restore();
    }

    private void rect(Canvas c, float l, float t, float r, float b, float radius) {
        bounds.set(l, t, r, b);
        c.drawRoundRect(bounds, radius, radius, paint);
    }
}
