/*
 * Test helpers that read and drive a view tree as a user would. texts walks the tree depth-first
 * and collects each non-empty TextView text, one per line. find returns the first view of a class
 * whose text starts with a label. click taps the nearest ancestor of that view that has a
 * listener, then runs the main looper so the work the click posted completes. await polls up to
 * 300 times, 50ms apart (about 15 seconds), running the looper between tries.
 */
package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Supplier;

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
        // With a label, the type must be a TextView or a subclass, or the cast throws. Prefix
        // matching lets "صفحه 1" find the row "صفحه 1 • آماده".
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
        click(activity.getWindow().getDecorView(), label);
    }

    static void click(View root, String label) {
        TextView control = find(root, TextView.class, label);
        if (control == null) throw new AssertionError("no control " + label + " in\n" + texts(root));
        View target = control;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main thread's messages, until read gives the expected text (worker threads answer later). */
    static void await(String expected, Supplier<CharSequence> read) throws InterruptedException {
        // The value is checked before each sleep, so a value that is already right returns at
        // once. After the last try, the assertion reports the final value.
        for (int tries = 0; tries < 300 && !expected.equals(String.valueOf(read.get())); tries++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, String.valueOf(read.get()));
    }
}
