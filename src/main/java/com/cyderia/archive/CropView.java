/*
 * Lets the user fit a four-corner quad over a photographed document and then produces a
 * perspective-corrected crop of it. The bitmap is turned by a small fine angle into a "plane"
 * whose bounding size updatePlane keeps, and quad holds its corners as fractions of that plane.
 * onDraw fits the plane into the view and stores the fitted rectangle in image, which screenPoints
 * and onTouchEvent use to convert between those fractions and screen pixels. A touch picks the
 * nearest corner or edge, drags move it inside quad, and cropped maps the chosen area back to
 * bitmap pixels.
 */
package com.cyderia.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Projective quad editor that shows corner and edge midpoint handles together. */
public class CropView extends View {

    Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Screen rectangle of the fitted plane, set only in onDraw; it stays empty until the first
     * draw.
     */
    private final RectF image = new RectF();
    private final QuadGeometry quad = new QuadGeometry();
    /**
     * Turns bitmap pixels by angle about the bitmap centre, then shifts them so the turned bounds
     * start at 0,0.
     */
    private final Matrix sourceToPlane = new Matrix();
    private float angle;
    private float planeWidth;
    private float planeHeight;

    /**
     * Both are -1 when nothing is held; edge e runs from corner e to corner (e + 1) % 4.
     */
    private int activeCorner = -1;
    private int activeEdge = -1;
    /**
     * Id of the finger that started the drag, so moves from other fingers are ignored.
     */
    private int pointer = -1;
    /**
     * Last touch position in view pixels; drag deltas are measured from it and the magnifier is
     * placed beside it.
     */
    private float lastX;
    private float lastY;

    public CropView(Context context, Bitmap source) {
        super(context);
        bitmap = source;
        // Software rendering is used so the shadow layer on the magnifier's rounded rectangle is
        // drawn; hardware acceleration draws shape shadows only on newer API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setContentDescription("چهار گوشه سند را جداگانه بکشید؛ برای حرکت ضلع، خط یا نقطه کوچک وسط آن را بگیرید.");
        updatePlane();
    }

    /**
     * With a density of 3, dp(32f) gives 96 pixels.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * A 1000×500 bitmap at angle 0 keeps a 1000×500 plane, while any nonzero angle enlarges the
     * bounding box, so the image corners fall inside a larger plane.
     */
    private void updatePlane() {
        sourceToPlane.reset();
        sourceToPlane.setRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        RectF rotated = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        sourceToPlane.mapRect(rotated);
        sourceToPlane.postTranslate(-rotated.left, -rotated.top);
        planeWidth = rotated.width();
        planeHeight = rotated.height();
    }

    /**
     * Each corner goes from a plane fraction to screen pixels through image, so (0.5, 0.5) inside
     * an image spanning 48..1032 by 714..1206 lands at (540, 960).
     */
    private float[] screenPoints() {
        float[] points = quad.points();
        for (int index = 0; index < 8; index += 2) {
            points[index] = image.left + points[index] * image.width();
            points[index + 1] = image.top + points[index + 1] * image.height();
        }
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF102E44);
        if (bitmap == null || bitmap.isRecycled()) return;

        // On a 1080×1920 view at density 3, a 1000×500 plane gets scale min(984/1000, 1824/500) =
        // 0.984 and is centred at 48,714, sized 984×492.
        float availableWidth = Math.max(1f, getWidth() - dp(32f));
        float availableHeight = Math.max(1f, getHeight() - dp(32f));
        float scale = Math.min(availableWidth / planeWidth, availableHeight / planeHeight);
        float displayWidth = planeWidth * scale;
        float displayHeight = planeHeight * scale;
        image.set((getWidth() - displayWidth) / 2f, (getHeight() - displayHeight) / 2f,
                (getWidth() + displayWidth) / 2f, (getHeight() + displayHeight) / 2f);

        paint.setColor(Color.WHITE);
        canvas.drawRect(image, paint);
        // Chains bitmap to plane, plane to screen size and the offset into image, so the same
        // matrix also drives the magnifier.
        Matrix draw = new Matrix(sourceToPlane);
        draw.postScale(scale, scale);
        draw.postTranslate(image.left, image.top);
        canvas.drawBitmap(bitmap, draw, paint);

        float[] q = screenPoints();
        Path shape = new Path();
        shape.moveTo(q[0], q[1]);
        for (int index = 2; index < 8; index += 2) shape.lineTo(q[index], q[index + 1]);
        shape.close();
        Path outside = new Path();
        // Even-odd filling leaves the area covered by both the rectangle and the quad unfilled, so
        // only the part outside the quad is dimmed.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(image, Path.Direction.CW);
        outside.addPath(shape);
        paint.setColor(0x88000000);
        canvas.drawPath(outside, paint);

        paint.setColor(0xFF29D8BF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2f));
        canvas.drawPath(shape, paint);
        // The paint is shared between frames, so it goes back to FILL for the handles and the next
        // frame's background rectangle.
        paint.setStyle(Paint.Style.FILL);

        for (int corner = 0; corner < 4; corner++) {
            int i = corner * 2;
            // Each iteration draws corner i and the midpoint handle of the edge running from it to
            // the next corner.
            int next = ((corner + 1) % 4) * 2;
            paint.setColor(activeCorner == corner ? 0xFFFFCE68 : 0xFF29D8BF);
            canvas.drawCircle(q[i], q[i + 1], dp(9f), paint);
            paint.setColor(activeEdge == corner ? 0xFFFFCE68 : Color.WHITE);
            canvas.drawCircle((q[i] + q[next]) / 2f, (q[i + 1] + q[next + 1]) / 2f, dp(5f), paint);
        }

        // Drawn last so the lens sits above the handles.
        drawMagnifier(canvas, draw, q);
    }

    /** Draws a 3× magnifier lens around the active corner or the touched point of the active edge. */
    private void drawMagnifier(Canvas canvas, Matrix screenImage, float[] q) {
        if (activeCorner < 0 && activeEdge < 0) return;
        float targetX;
        float targetY;
        if (activeCorner >= 0) {
            targetX = q[activeCorner * 2];
            targetY = q[activeCorner * 2 + 1];
        } else {
            int start = activeEdge * 2;
            int end = ((activeEdge + 1) % 4) * 2;
            float dx = q[end] - q[start];
            float dy = q[end + 1] - q[start + 1];
            // Projects the finger onto the held edge, clamped to 0..1, so a finger past either end
            // pins the target to that corner.
            float ratio = Math.max(0f, Math.min(1f,
                    ((lastX - q[start]) * dx + (lastY - q[start + 1]) * dy)
                            / (dx * dx + dy * dy)));
            targetX = q[start] + ratio * dx;
            targetY = q[start + 1] + ratio * dy;
        }

        float margin = dp(8f);
        float size = Math.min(dp(144f), getWidth() - 2f * margin);
        float height = Math.min(dp(112f), getHeight() - 2f * margin);
        // Views too small for a lens of at least 48dp in both directions show no magnifier.
        if (size < dp(48f) || height < dp(48f)) return;

        // Place the lens beside the finger so it does not cover the active point.
        float left = lastX < getWidth() / 2f
                ? lastX + dp(36f)
                : lastX - dp(36f) - size;
        // The lens goes above the finger, or below it when it would cross the top margin, and is
        // then clamped inside the view.
        float top = lastY - height - dp(48f);
        if (top < margin) top = lastY + dp(48f);
        left = Math.max(margin, Math.min(getWidth() - margin - size, left));
        top = Math.max(margin, Math.min(getHeight() - margin - height, top));

        RectF lens = new RectF(left, top, left + size, top + height);
        Paint lensPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        lensPaint.setColor(Color.WHITE);
        lensPaint.setShadowLayer(dp(5f), 0, dp(2f), 0xAA000000);
        canvas.drawRoundRect(lens, dp(12f), dp(12f), lensPaint);
        // Clearing the shadow keeps it off the zoomed bitmap and guide lines drawn next.
        lensPaint.clearShadowLayer();

        Path clip = new Path();
        clip.addRoundRect(lens, dp(12f), dp(12f), Path.Direction.CW);
        // The clip applies only until restoreToCount, so the border drawn afterwards keeps its
        // full stroke width.
        int save = canvas.save();
        canvas.clipPath(clip);
        canvas.drawColor(Color.WHITE);

        // After the screen mapping, the target point is moved to the origin, enlarged 3×, then
        // placed at the lens centre under the crosshair.
        Matrix zoom = new Matrix(screenImage);
        zoom.postTranslate(-targetX, -targetY);
        zoom.postScale(3f, 3f);
        zoom.postTranslate(lens.centerX(), lens.centerY());
        canvas.drawBitmap(bitmap, zoom, lensPaint);

        lensPaint.setStrokeWidth(dp(1f));
        lensPaint.setColor(0xFF087E80);
        for (int edge = 0; edge < 4; edge++) {
            // For a held corner this keeps the two edges that meet at it; for a held edge every
            // edge passes here and the next check keeps only that edge.
            boolean adjacentCorner = activeCorner < 0 || edge == activeCorner
                    || ((edge + 1) % 4) == activeCorner;
            if (!adjacentCorner) continue;
            if (activeCorner < 0 && edge != activeEdge) continue;
            int startIndex = edge * 2;
            int endIndex = ((edge + 1) % 4) * 2;
            canvas.drawLine(
                    lens.centerX() + (q[startIndex] - targetX) * 3f,
                    lens.centerY() + (q[startIndex + 1] - targetY) * 3f,
                    lens.centerX() + (q[endIndex] - targetX) * 3f,
                    lens.centerY() + (q[endIndex + 1] - targetY) * 3f,
                    lensPaint);
        }

        float centerX = lens.centerX();
        float centerY = lens.centerY();
        float gap = dp(4f);
        float arm = dp(13f);
        lensPaint.setStrokeWidth(dp(2f));
        lensPaint.setColor(0xFFE78000);
        canvas.drawLine(centerX - arm, centerY, centerX - gap, centerY, lensPaint);
        canvas.drawLine(centerX + gap, centerY, centerX + arm, centerY, lensPaint);
        canvas.drawLine(centerX, centerY - arm, centerX, centerY - gap, lensPaint);
        canvas.drawLine(centerX, centerY + gap, centerX, centerY + arm, lensPaint);

        lensPaint.setColor(0xDD102E44);
        canvas.drawRoundRect(new RectF(lens.right - dp(35f), lens.bottom - dp(22f),
                lens.right, lens.bottom), dp(3f), dp(3f), lensPaint);
        lensPaint.setColor(Color.WHITE);
        lensPaint.setTextSize(dp(12f));
        lensPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("3×", lens.right - dp(17f), lens.bottom - dp(6f), lensPaint);
        canvas.restoreToCount(save);

        lensPaint.setColor(0xFF29D8BF);
        lensPaint.setStyle(Paint.Style.STROKE);
        lensPaint.setStrokeWidth(dp(2f));
        canvas.drawRoundRect(lens, dp(12f), dp(12f), lensPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first draw image has no width, so touches are consumed but ignored.
        if (image.width() <= 0) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointer = event.getPointerId(0);
            activeCorner = -1;
            activeEdge = -1;
            float[] q = screenPoints();
            // The threshold shrinks to each closer match, so the nearest corner within 32dp wins.
            float threshold = dp(32f);
            for (int corner = 0; corner < 4; corner++) {
                float d = (float) Math.hypot(event.getX() - q[corner * 2],
                        event.getY() - q[corner * 2 + 1]);
                if (d < threshold) {
                    threshold = d;
                    activeCorner = corner;
                }
            }
            // Edges are tried only when no corner is close enough, so near a corner the corner
            // always wins.
            if (activeCorner < 0) {
                threshold = dp(24f);
                for (int edge = 0; edge < 4; edge++) {
                    int i = edge * 2;
                    int j = ((edge + 1) % 4) * 2;
                    float d = segmentDistance(event.getX(), event.getY(),
                            q[i], q[i + 1], q[j], q[j + 1]);
                    if (d < threshold) {
                        threshold = d;
                        activeEdge = edge;
                    }
                }
            }
            lastX = event.getX();
            lastY = event.getY();
            // Keep the parent from intercepting the drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int index = event.findPointerIndex(pointer);
            // The tracked finger is missing from this event, so the move is skipped.
            if (index < 0) return true;
            float x = event.getX(index);
            float y = event.getY(index);
            // Pixel deltas become plane fractions: a 98-pixel move across a 984-pixel-wide image
            // is about 0.1.
            float dx = (x - lastX) / image.width();
            float dy = (y - lastY) / image.height();
            if (activeCorner >= 0) {
                float[] q = quad.points();
                quad.moveCorner(activeCorner, q[activeCorner * 2] + dx,
                        q[activeCorner * 2 + 1] + dy);
            } else if (activeEdge >= 0) {
                quad.moveEdge(activeEdge, dx, dy);
            }
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }
        // Only the tracked finger lifting ends the drag; another finger lifting leaves it running.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP
                && event.getPointerId(event.getActionIndex()) == pointer)) {
            pointer = -1;
            activeCorner = -1;
            activeEdge = -1;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            // Calling performClick on a finished gesture keeps accessibility services informed of
            // the click.
            if (action == MotionEvent.ACTION_UP) performClick();
            invalidate();
            return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Distance from point p to segment ab, using p's projection onto ab clamped to 0..1; when a
     * and b coincide the result is NaN, so d < threshold fails and that edge is not picked.
     */
    private static float segmentDistance(float px, float py, float ax, float ay, float bx, float by) {
        float abx = bx - ax;
        float aby = by - ay;
        float apx = px - ax;
        float apy = py - ay;
        float t = Math.max(0f, Math.min(1f, (apx * abx + apy * aby) / (abx * abx + aby * aby)));
        return (float) Math.hypot(apx - t * abx, apy - t * aby);
    }

    public Bitmap cropped() {
        // Quad fractions are scaled to plane pixels before measuring.
        float[] q = quad.points();
        for (int index = 0; index < 8; index += 2) {
            q[index] *= planeWidth;
            q[index + 1] *= planeHeight;
        }
        // Output width is the longer of the top and bottom edges, and height the longer of the
        // left and right edges.
        float width = Math.max(distance(q, 0, 1), distance(q, 3, 2));
        float height = Math.max(distance(q, 0, 3), distance(q, 1, 2));
        // The longer side is capped at 3200 pixels: a 4000×2000 quad gives scale 0.8 and a
        // 3200×1600 output, and each side is at least 16.
        float scale = Math.min(1f, 3200f / Math.max(width, height));
        int outputWidth = Math.max(16, Math.round(width * scale));
        int outputHeight = Math.max(16, Math.round(height * scale));
        Matrix inverse = new Matrix();
        if (!sourceToPlane.invert(inverse)) {
            throw new IllegalStateException("زاویه تصویر معتبر نیست.");
        }
        // The inverse takes the plane corners back into bitmap pixel coordinates, where the drawn
        // bitmap lives.
        inverse.mapPoints(q);
        float[] destination = {
                0, 0, outputWidth, 0, outputWidth, outputHeight, 0, outputHeight
        };
        Matrix mapping = new Matrix();
        // Four point pairs give a perspective mapping; corners 0 to 3 become top-left, top-right,
        // bottom-right and bottom-left of the output.
        if (!mapping.setPolyToPoly(q, 0, destination, 0, 4)) {
            throw new IllegalStateException("گوشه\u200cهای کادر را دوباره تنظیم کنید.");
        }
        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The white fill shows wherever the quad reaches beyond the bitmap.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, mapping, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    private static float distance(float[] q, int first, int second) {
        return (float) Math.hypot(q[first * 2] - q[second * 2],
                q[first * 2 + 1] - q[second * 2 + 1]);
    }

    public void setAngle(float degrees) {
        // The fine angle is clamped to ±15 degrees, and quad keeps its fractions of the new plane.
        angle = Math.max(-15f, Math.min(15f, degrees));
        updatePlane();
        invalidate();
    }

    public void rotate() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90f);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself, which must not be recycled.
        if (rotated != bitmap) bitmap.recycle();
        bitmap = rotated;
        angle = 0;
        // After a quarter turn the old corner fractions no longer fit the image, so the quad and
        // fine angle are reset.
        quad.reset(0.02f);
        updatePlane();
        invalidate();
    }

    public void full() {
        // reset(0) is called with no inset, leaving the fine angle and bitmap unchanged.
        quad.reset(0);
        invalidate();
    }
}
