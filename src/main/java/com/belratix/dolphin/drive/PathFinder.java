package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A grid of width x height tiles, each walkable or solid, and a breadth-first search for the
 * shortest walk between two tiles in steps along x or z. The start and goal tiles may be solid
 * themselves (an avatar standing in a door, a table it walks up to); the tiles between must not.
 * Tiles outside the grid are solid.
 */
public class PathFinder {

    /** A walk: the tiles from start to goal, both included, as Vertex(x, 0, z). */
    public static class Path {
        public List<Vertex> points = new ArrayList<Vertex>();

        public Path() {
        }
    }

    private final int width;
    private final int height;
    private final boolean[] solid;

    public PathFinder(int width, int height) {
        // Negative sizes become 0; every tile is then outside and findPath returns false.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        solid = new boolean[this.width * this.height];
    }

    private boolean inside(int x, int z) {
        return x >= 0 && z >= 0 && x < width && z < height;
    }

    /** True when tile (x, z) is solid. */
    public boolean getMap(int x, int z) {
        // Row-major: tile (x, z) is at z * width + x. With width 5, tile (2, 3) is at 17.
        return !inside(x, z) || solid[z * width + x];
    }

    public void setMap(int x, int z, boolean isSolid) {
        if (inside(x, z)) {
            solid[z * width + x] = isSolid;
        }
    }

    /**
     * Fills path with the shortest walk from (sx, sz) to (dx, dz) and returns true, or empties it
     * and returns false when there is none. When start and goal are the same tile the walk is
     * empty and the result is true.
     */
    public boolean findPath(int sx, int sz, int dx, int dz, Path path) {
        path.points.clear();
        if (!inside(sx, sz) || !inside(dx, dz)) {
            return false;
        }
        // The path stays empty here, but the result is true.
        if (sx == dx && sz == dz) {
            return true;
        }
        int start = sz * width + sx;
        int goal = dz * width + dx;
        int[] from = new int[solid.length];
        Arrays.fill(from, -1);
        // Marks the start as seen and is where the walk back from the goal stops.
        from[start] = start;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(start);
        // Only the four straight steps; diagonals are never taken.
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Breadth-first: the goal is first reached by a walk with the fewest steps, and the search
        // stops there.
        while (!queue.isEmpty() && from[goal] < 0) {
            int tile = queue.poll();
            int x = tile % width;
            int z = tile / width;
            for (int[] step : steps) {
                int nx = x + step[0];
                int nz = z + step[1];
                if (!inside(nx, nz)) {
                    continue;
                }
                int next = nz * width + nx;
                // The goal may be entered even when solid; no other solid tile is ever queued.
                if (from[next] < 0 && (next == goal || !solid[next])) {
                    from[next] = tile;
                    queue.add(next);
                }
            }
        }
        if (from[goal] < 0) {
            return false;
        }
        // Follows the from links back from the goal to the start; the reverse below puts the start
        // first.
        for (int tile = goal; ; tile = from[tile]) {
            path.points.add(Vertex.make(tile % width, 0, tile / width));
            if (tile == start) {
                break;
            }
        }
        Collections.reverse(path.points);
        return true;
    }
}
