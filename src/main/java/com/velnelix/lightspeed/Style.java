/*
 * Builds the app's views in code from one dark palette, using a Context for view creation and dp
 * conversion. The text helpers all go through one TextView factory. Cards, buttons and the
 * progress bar draw their shapes with GradientDrawables whose radii, strokes and padding pass
 * through dp(). block() gives each of these pieces full width, horizontal centering and its own
 * bottom margin. Buttons take three-entry colour arrays read against STATES, so fill and text
 * colour follow the enabled and pressed state.
 */
package com.velnelix.lightspeed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * O estilo visual do app, montado em código como as telas: fundo escuro, texto claro,
 * destaque laranja, cartões arredondados e botões que mostram quando estão desligados.
 */
final class Style {

    /**
     * ARGB colours shared by every helper; the literal colours passed to primary and secondary are
     * extra shades for button states.
     */
    private static final int BACKGROUND = 0xFF0B0B0D, TEXT = 0xFFF5F5F7, ACCENT = 0xFFFF6B3D;
    private static final int DIM = 0xFFA3A3AD, FIELD = 0xFF16161A;

    /**
     * ColorStateList uses the first state set that matches, so disabled is tested before pressed.
     * The empty set matches anything, so it must come last as the default; every colour array
     * passed to button follows this order.
     */
    private static final int[][] STATES = {{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}};

    private final Context context;

    Style(Context context) { this.context = context; }

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(16) is 32 px, and at 1.5, dp(5) is
     * 7.5 rounded to 8.
     */
    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Drawable background() { return new ColorDrawable(BACKGROUND); }

    Typeface titleFace() { return Typeface.create("sans-serif-medium", Typeface.NORMAL); }

    Typeface bodyFace() { return Typeface.create("sans-serif", Typeface.NORMAL); }

    TextView text(String text, int sizeSp, int color, Typeface face) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        t.setTypeface(face);
        return t;
    }

    TextView title(String text, int sizeSp) { return text(text, sizeSp, TEXT, titleFace()); }

    TextView display(String text) {
        TextView t = text(text, 28, TEXT, Typeface.create("sans-serif", Typeface.BOLD));
        t.setLineSpacing(0, 1.1f);
        return t;
    }

    TextView eyebrow(String text) {
        // Upper-cased with Locale.ROOT so that the result does not change with the device
        // language.
        TextView t = text(text.toUpperCase(java.util.Locale.ROOT), 12, ACCENT, titleFace());
        t.setLetterSpacing(0.12f);
        t.setPadding(0, 0, 0, dp(8));
        return t;
    }

    TextView body(String text) {
        TextView t = text(text, 15, DIM, bodyFace());
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    TextView small(String text) { return text(text, 13, DIM, bodyFace()); }

    LinearLayout card() {
        LinearLayout c = new LinearLayout(context);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(outlined(FIELD, 0x14FFFFFF, 20));
        c.setPadding(dp(18), dp(16), dp(18), dp(18));
        c.setLayoutParams(block(14));
        return c;
    }

    /**
     * The same card, with an ACCENT outline and clickable so the whole card takes the tap.
     */
    LinearLayout tapCard(View.OnClickListener click) {
        LinearLayout c = card();
        c.setBackground(outlined(FIELD, ACCENT, 20));
        c.setClickable(true);
        c.setOnClickListener(click);
        return c;
    }

    Button primary(String label, View.OnClickListener click) {
        // Fills and text colours are given in STATES order: disabled, pressed, then default.
        return button(label, click, new int[] {0xFF3A3A40, 0xFFE0552B, ACCENT},
                new int[] {0xFF7C7C86, 0xFF1A0A04, 0xFF1A0A04}, 0);
    }

    Button secondary(String label, View.OnClickListener click) {
        return button(label, click, new int[] {FIELD, 0xFF26262C, FIELD},
                new int[] {0xFF5A5A62, TEXT, TEXT}, 0x33FFFFFF);
    }

    private Button button(String label, View.OnClickListener click, int[] fills, int[] texts, int stroke) {
        Button b = new Button(context);
        b.setText(label);
        b.setAllCaps(false);
        b.setTypeface(titleFace());
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTextColor(new ColorStateList(STATES, texts));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(16));
        shape.setColor(new ColorStateList(STATES, fills));
        // A stroke of 0 means no outline, so primary buttons get none.
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        b.setBackground(shape);
        // Removes the platform's press animation so that the colour lists alone show state.
        b.setStateListAnimator(null);
        b.setPadding(dp(18), dp(14), dp(18), dp(14));
        b.setLayoutParams(block(10));
        b.setOnClickListener(click);
        return b;
    }

    /** A barra dos passos: um traço por passo, os feitos e o atual em laranja. */
    View progress(int steps, int active) {
        // Each segment is 0 wide with weight 1, so steps share the width equally. Segments with
        // index ≤ active are ACCENT: active 0 lights the first, -1 lights none, and steps - 1
        // lights all.
        LinearLayout bar = new LinearLayout(context);
        for (int i = 0; i < steps; i++) {
            View part = new View(context);
            part.setBackground(round(i <= active ? ACCENT : 0xFF2C2C32, 2));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(4), 1);
            // Only segments after the first get a left gap, so the bar starts flush.
            if (i > 0) p.leftMargin = dp(6);
            bar.addView(part, p);
        }
        bar.setLayoutParams(block(22));
        return bar;
    }

    LinearLayout.LayoutParams block(int bottomMarginDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(bottomMarginDp);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        return p;
    }

    Drawable round(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    Drawable outlined(int fill, int stroke, int radiusDp) {
        // round always builds a GradientDrawable, so the cast holds.
        GradientDrawable g = (GradientDrawable) round(fill, radiusDp);
        g.setStroke(dp(1), stroke);
        return g;
    }
}
