/*
 * Checks QuadGeometry's crop quad, whose points lie in 0..1 and start inset by .02. A move that
 * would break the quad returns false and leaves the points unchanged. An edge move is clamped so
 * both of its corners stay in the unit square.
 */
package com.cyderia.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuadGeometryTest {
    @Test
    public void anInvalidMoveIsRefusedAndLeavesTheQuadAsItWas() {
        QuadGeometry quad = new QuadGeometry();
        float[] before = quad.points();
        assertFalse(quad.moveCorner(0, .9f, .9f));   // past the opposite corner: no longer convex
        assertFalse(quad.moveCorner(1, .03f, .02f)); // onto corner 0: an edge too short
        // Index 4 is outside corners 0 to 3.
        assertFalse(quad.moveCorner(4, .5f, .5f));
        assertArrayEquals(before, quad.points(), 0f);
    }

    @Test
    public void edgeMovesClampSoBothEndsStayInside() {
        QuadGeometry quad = new QuadGeometry();
        assertTrue(quad.moveEdge(0, .5f, -.5f));
        // The top edge moves by at most .02 right (x reaches 1) and .02 up (y reaches 0).
        assertArrayEquals(new float[]{.04f, 0f, 1f, 0f, .98f, .98f, .02f, .98f}, quad.points(), 1e-6f);
    }
}
