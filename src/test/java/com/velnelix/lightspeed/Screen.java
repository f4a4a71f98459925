package com.velnelix.lightspeed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Drives ClienteActivity as a person would: reads the texts on screen and taps them. */
final class Screen {

    final ClienteActivity activity = Robolectric.buildActivity(ClienteActivity.class).setup().get();

    /** Every TextView (buttons, checkboxes, fields) shown, in order. */
    List<TextView> views() {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    String text() {
        StringBuilder s = new StringBuilder();
        for (TextView t : views()) s.append(t.getText()).append('\n');
        return s.toString();
    }

    /** Runs the main looper until a view shows this text, for at most 60 s. */
    TextView waitFor(String text) {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (TextView t : views()) if (t.getText().toString().contains(text)) return t;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("never showed \"" + text + "\"; the screen has:\n" + text());
    }

    void tap(String text) {
        View v = waitFor(text);
        // A row of a tap card is clicked through its card.
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose hint starts with this text. */
    void type(String hint, String value) {
        for (TextView t : views())
            if (t.getHint() != null && t.getHint().toString().startsWith(hint)) { t.setText(value); return; }
        throw new AssertionError("no field \"" + hint + "\"");
    }
}
