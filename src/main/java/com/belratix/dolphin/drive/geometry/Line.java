package com.belratix.dolphin.drive.geometry;

/** A ray from start through end, as the camera casts it from a screen point. */
public class Line {
    public Vertex start;
    public Vertex end;

    public Line(Vertex start, Vertex end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Not normalised: its length is the distance from start to end, and t values are in that unit.
     */
    public Vertex direction() {
        return end.subtract(start);
    }

    /**
     * Where the ray meets the horizontal plane at height y, or null when it runs parallel to the
     * plane or points away from it.
     */
    public Vertex intersectWithPlaneY(float y) {
        Vertex d = direction();
        if (d.y == 0) {
            return null;
        }
        // Example: a start at y 50 with d.y of -50 gives t = 1 for the plane y = 0, which is the
        // end point.
        float t = (y - start.y) / d.y;
        // A plane behind the start gives null; hits beyond the end (t > 1) are still returned.
        if (t < 0) {
            return null;
        }
        return new Vertex(start.x + d.x * t, y, start.z + d.z * t);
    }
}
