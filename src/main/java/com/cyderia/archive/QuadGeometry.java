/*
 * Holds a quadrilateral as four corners in unit coordinates, stored as eight floats in x,y order,
 * and starts as a rectangle inset by 0.02. moveCorner and moveEdge change a copy and commit it
 * only when valid accepts it, so a rejected edit leaves the stored shape unchanged. valid checks
 * bounds, turns of one orientation, minimum edge length and minimum area.
 */
package com.cyderia.archive;

public final class QuadGeometry {
    private final float[] p = new float[8];
    public QuadGeometry() {
        reset(.02f);
    }

    /**
     * No validation here; an inset of 0.02 gives corners (0.02,0.02), (0.98,0.02), (0.98,0.98),
     * (0.02,0.98).
     */
    public void reset(float inset) {
        float far = 1f - inset;
        float[] rectangle = {inset, inset, far, inset, far, far, inset, far};
        System.arraycopy(rectangle, 0, p, 0, 8);
    }

    public float[] points() {
        // Returns a copy, so callers cannot change the stored corners.
        return p.clone();
    }

    public boolean moveCorner(int corner, float x, float y) {
        if (corner < 0 || corner > 3) return false;
        float[] candidate = points();
        candidate[corner * 2] = clamp(x, 0f, 1f);
        candidate[corner * 2 + 1] = clamp(y, 0f, 1f);
        return accept(candidate);
    }

    public boolean moveEdge(int edge, float dx, float dy) {
        if (edge < 0 || edge > 3) return false;
        float[] candidate = points();
        // Edge k joins corner k and corner (k+1)%4, so edge 3 joins corner 3 to corner 0.
        int i = edge * 2, j = ((edge + 1) % 4) * 2;
        // The shift is clamped so both endpoints stay in 0..1; with x values 0.02 and 0.98, dx 0.5
        // shrinks to 0.02.
        dx = clamp(dx, -Math.min(candidate[i], candidate[j]), 1f - Math.max(candidate[i], candidate[j]));
        dy = clamp(dy, -Math.min(candidate[i + 1], candidate[j + 1]), 1f - Math.max(candidate[i + 1], candidate[j + 1]));
        candidate[i] += dx;
        candidate[j] += dx;
        candidate[i + 1] += dy;
        candidate[j + 1] += dy;
        return accept(candidate);
    }

    private boolean accept(float[] candidate) {
        if (!valid(candidate)) return false;
        System.arraycopy(candidate, 0, p, 0, 8);
        return true;
    }

    public static boolean valid(float[] values) {
        if (values == null || values.length != 8) return false;
        for (float value : values) {
            if (Float.isNaN(value) || Float.isInfinite(value) || value < 0f || value > 1f)
                return false;
        }
        // Every turn must be convex in one direction, every edge long enough, and the area large enough.
        float signedArea = 0f;
        for (int i = 0; i < 4; i++) {
            int a = i * 2, b = ((i + 1) % 4) * 2, c = ((i + 2) % 4) * 2;
            float ex = values[b] - values[a];
            float ey = values[b + 1] - values[a + 1];
            float cross = ex * (values[c + 1] - values[b + 1]) - ey * (values[c] - values[b]);
            // For the default rectangle, the first turn's cross product is 0.96*0.96 = 0.9216;
            // 0.0016 is a squared length, so edges must be at least 0.04 long.
            if (cross < .002f || ex * ex + ey * ey < .0016f)
                return false;
            // Shoelace sum, equal to twice the area, so 0.04 requires area 0.02; the default
            // rectangle sums to 1.8432.
            signedArea += values[a] * values[b + 1] - values[b] * values[a + 1];
        }
        return signedArea >= .04f;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
