/*
 * Unit checks for the grid geometry types without Robolectric: server pixels converted to grid
 * units on a Vertex, half-open Rect bounds, and a Line meeting the ground plane.
 */
package com.belratix.dolphin.drive.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeometryTest {

    @Test
    public void vertexFromServerPixelsIsGridUnitsWithValueEquality() {
        Vertex v = Vertex.make();
        // 240 server pixels give x = 2, so one grid unit is 120 pixels; z = 370 becomes about 3.08
        // before snapping.
        v.setWithServerPoint(240, 0, 370);
        assertEquals(2f, v.x, 0f);
        v.snapToGrid();
        assertEquals(Vertex.make(2, 0, 3), v);
        // add returns a new vertex, and the next line checks that v itself is unchanged.
        assertEquals(Vertex.make(3, 0, 4), v.add(Vertex.make(1, 0, 1)));
        assertEquals(Vertex.make(2, 0, 3), v);
        assertEquals(5f, Vertex.make(0, 0, 0).distance(Vertex.make(3, 0, 4)), 1e-6f);
    }

    @Test
    public void rectExcludesRightAndBottomEdges() {
        Rect r = new Rect(0, 0, 10, 5);
        assertTrue(r.contains(new CGPoint(0, 0)));
        assertTrue(r.contains(new CGPoint(9.9f, 4.9f)));
        assertFalse(r.contains(new CGPoint(10, 2)));
        assertFalse(r.contains(new CGPoint(2, 5)));
        assertTrue(new Rect().isEmpty());
        assertTrue(r.intersects(new Rect(9, 4, 3, 3)));
        assertFalse(r.intersects(new Rect(10, 0, 3, 3)));
    }

    @Test
    public void rayMeetsTheGround() {
        // From (0,10,0) toward (1,9,2), y drops 1 per step, so y reaches 0 at step 10, which gives
        // (10, 0, 20).
        Line ray = new Line(Vertex.make(0, 10, 0), Vertex.make(1, 9, 2));
        assertEquals(Vertex.make(10, 0, 20), ray.intersectWithPlaneY(0));
        // A line parallel to the plane never meets it, so the result is null.
        assertNull(new Line(Vertex.make(0, 1, 0), Vertex.make(1, 1, 0)).intersectWithPlaneY(0));
    }
}
