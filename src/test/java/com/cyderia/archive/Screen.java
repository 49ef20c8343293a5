package com.cyderia.archive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Reads and works a screen as a person would: its texts in order, a tap on a labelled control. */
final class Screen {
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first view under root of the given class, a text view's text starting with label (any, when null). */
    static <T extends View> T find(View root, Class<T> type, String label) {
        if (type.isInstance(root) && (label == null || ((TextView) root).getText().toString().startsWith(label))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String label) {
        TextView control = find(activity.getWindow().getDecorView(), TextView.class, label);
        if (control == null) throw new AssertionError("no control " + label + " in\n" + texts(activity.getWindow().getDecorView()));
        View target = control;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
