package com.velnelix.lightspeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: Robolectric creates ClienteActivity as a phone would, and the
 * screen it shows is written to a PNG (-Dpng, default target/tvleve.png). -Dgeocoding=PORT points
 * the city search at the geocoding stand-in on that port of 127.0.0.1. -Dsteps="A; B; …" first does
 * what a person would, in order: "HINT=VALUE" types into a field, "?TEXT" waits for a text, anything
 * else taps the view that shows that text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {

    @Test public void start() throws Exception {
        // -Dgeocoding must be a decimal port. Otherwise Integer.getInteger gives null and unboxing
        // it throws.
        if (System.getProperty("geocoding") != null) Screen.geocoding(Integer.getInteger("geocoding"));
        Screen s = new Screen();
        s.waitFor("TVLeve");
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            // "?" is checked first, so "?A=B" waits for "A=B". An "=" at the start makes the step
            // a tap.
            int eq = step.indexOf('=');
            if (step.startsWith("?")) s.waitFor(step.substring(1));
            else if (eq > 0) s.type(step.substring(0, eq), step.substring(eq + 1));
            else s.tap(step);
        }
        // The steps must end on a screen that shows TVLeve before it is drawn.
        s.waitFor("TVLeve");
        View page = ((ViewGroup) s.activity.findViewById(android.R.id.content)).getChildAt(0);
        // The view drawn is the first child, two levels below the content's first child. This
        // follows the layout's nesting.
        page = ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(0);
        Bitmap png = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        // page.draw paints no window background, so the canvas is filled with an opaque colour
        // first.
        canvas.drawColor(0xFF0B0B0D);
        page.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/tvleve.png"))) {
            // PNG is lossless, so the quality 100 is ignored.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("TVLeve: the screen is in " + System.getProperty("png", "target/tvleve.png"));
    }
}
