package com.evlevan.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Small helpers for screens built in code.
 */
final class AppUi {
    // Behind the call's stage, rgb(20,37,56), so the stage stands out from the root.
    static final int DARK = Color.rgb(9,19,31);

    private AppUi() {}

    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * Pads the view by the system bars' insets, on top of its own padding, so its content stays
     * clear of them. top also pads the top edge, for the root of a full screen.
     */
    static void insets(Activity activity, View view, boolean top) {
        int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, in) -> { v.setPadding(l + in.getSystemWindowInsetLeft(), t + (top ? in.getSystemWindowInsetTop() : 0), r + in.getSystemWindowInsetRight(), b + in.getSystemWindowInsetBottom()); return in; });
    }

    static TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView text = new TextView(context); text.setText(value); text.setTextSize(sizeSp); text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
        return text;
    }

    static Drawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(context, radiusDp)); return shape;
    }

    static Button button(Context context, String label, int background, int textColor, Runnable action) {
        Button button = new Button(context); button.setText(label); button.setAllCaps(false); button.setTextColor(textColor);
        button.setBackground(rounded(context, background, 14)); button.setOnClickListener(v -> action.run());
        return button;
    }
}
