/*
 * Draws a horizontal ruler that slides under a fixed centre marker and lets the user pick an angle
 * from -15 to 15 degrees in tenths. Dragging and the left and right D-pad keys both go through
 * setAngle, which clamps, rounds, notifies the listener and redraws. onDraw then shifts every tick
 * by the current angle at 16 dp per degree.
 */
package com.cyderia.archive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class AngleWheelView extends View {
    public interface Listener { void changed(float value); }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Listener listener;
    /**
     * downX and downAngle record where the touch started, so each move is computed from that start
     * instead of adding up small steps.
     */
    private float angle, downX, downAngle;
    public AngleWheelView(Context context, Listener listener) { super(context); this.listener = listener; setFocusable(true); setLayoutDirection(View.LAYOUT_DIRECTION_LTR); setContentDescription("غلتک افقی تنظیم زاویه از منفی ۱۵ تا مثبت ۱۵ درجه؛ دقت یک دهم درجه"); }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    /**
     * Clamps before rounding to tenths, so 3.14 gives 3.1 and 15.37 gives 15.0. The listener is
     * called on every call, even when the value does not change.
     */
    public void setAngle(float value) { angle = Math.round(Math.max(-15f, Math.min(15f, value)) * 10f) / 10f; listener.changed(angle); invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffe4edf1); float center = getWidth() / 2f, px = dp(16);
        // half counts half-degree steps, so 61 ticks cover -15 to 15 degrees.
        for (int half = -30; half <= 30; half++) {
            // With angle 3, the 5-degree tick lands at center + 2 × 16 dp. Ticks within 6 dp of
            // either edge are skipped.
            float deg = half / 2f, x = center + (deg - angle) * px; if (x < dp(6) || x > getWidth() - dp(6)) continue;
            boolean major = half % 2 == 0; paint.setColor(0xff6a808c); paint.setStrokeWidth(dp(1)); canvas.drawLine(x, dp(5), x, dp(major ? 23 : 15), paint);
            // half % 4 == 0 labels every second whole degree: -14, -12, … 0 … 12, 14.
            if (major && half % 4 == 0) { paint.setTextSize(dp(11)); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(String.format(Locale.US, "%.0f", deg), x, dp(39), paint); }
        }
        paint.setColor(0xff087e80); paint.setStrokeWidth(dp(3)); canvas.drawLine(center, dp(2), center, dp(24), paint);
        Path triangle = new Path(); triangle.moveTo(center - dp(5), 0); triangle.lineTo(center + dp(5), 0); triangle.lineTo(center, dp(6)); triangle.close(); canvas.drawPath(triangle, paint);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Stops the parent from intercepting, so a scrolling container does not take over the
            // horizontal drag.
            case MotionEvent.ACTION_DOWN: downX = event.getX(); downAngle = angle; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); return true;
            // Moving the finger 32 dp to the left raises the angle by 2 degrees, so the ruler
            // follows the finger.
            case MotionEvent.ACTION_MOVE: setAngle(downAngle + (downX - event.getX()) / dp(16)); return true;
            case MotionEvent.ACTION_UP: performClick(); // falls through to release the parent
            case MotionEvent.ACTION_CANCEL: if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); return true;
            default: return true;
        }
    }
    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each press steps by a tenth. The rounding in setAngle keeps repeated float steps from
        // drifting.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { setAngle(angle - .1f); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { setAngle(angle + .1f); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
