package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A flat picture that always faces the camera. Its middle is at its anchor, getPosition() plus
 * getOffset() in grid units; it is width by height grid units (times the scale). A billboard
 * without a position of its own stands at its owner's position.
 */
public class BillboardPrimitive {

    /** A colour to tint the picture with, 0-255 per channel. */
    public static class Color {
        public int r = 255;
        public int g = 255;
        public int b = 255;
        public int a = 255;

        public void set(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }

    public DriveStar owner;
    public int layer;
    public int priority;
    public float width;
    public float height;
    public final Color color = new Color();
    /** The picture's file name; "empty" or null shows nothing. */
    public String textureFile;

    private Vertex position;
    private Vertex offset = Vertex.make();
    private Vertex scale = Vertex.make(1, 1, 1);
    private boolean hidden;

    public BillboardPrimitive(DriveStar owner) {
        setOwner(owner);
    }

    /** Moves this billboard to another star; null detaches it. */
    public void setOwner(DriveStar newOwner) {
        if (owner != null) {
            // The billboard leaves its old owner's list first, so it is never listed by two
            // owners.
            owner.primitives.remove(this);
        }
        owner = newOwner;
        // The check keeps one entry per billboard, even when the owner is set to the one it
        // already has.
        if (owner != null && !owner.primitives.contains(this)) {
            owner.primitives.add(this);
        }
    }

    /** Detaches this billboard from its owner. */
    public void ownerRelease() {
        setOwner(null);
    }

    public void dealloc() {
        setOwner(null);
        textureFile = null;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setTextureFile(String file) {
        textureFile = file;
    }

    public Vertex getOffset() {
        return Vertex.make(offset);
    }

    public void setOffset(Vertex v) {
        offset = Vertex.make(v);
    }

    public void setOffset(float x, float y, float z) {
        offset = Vertex.make(x, y, z);
    }

    /** A copy of the position: its own, else its owner's, else the board's corner. */
    public Vertex getPosition() {
        if (position != null) {
            return Vertex.make(position);
        }
        // Without its own position the billboard follows its owner as it moves; setPosition pins
        // it in place instead.
        return owner != null ? Vertex.make(owner.position) : Vertex.make();
    }

    public void setPosition(Vertex v) {
        position = Vertex.make(v);
    }

    public void setScale(Vertex v) {
        scale = Vertex.make(v);
    }

    /** The middle of the picture in grid units. */
    public Vertex anchor() {
        return getPosition().add(offset);
    }

    /**
     * Where the ray meets this picture, as a fraction t of the way from ray.start to ray.end, or
     * -1 when it misses (or the picture has no area).
     */
    public float intersect(Line ray) {
        float w = width * scale.x;
        float h = height * scale.y;
        // A billboard with no width or no height can never be hit.
        if (w <= 0 || h <= 0) {
            return -1;
        }
        DriveScene.Camera camera = DriveEngine.currentScene.camera;
        // The picture lies in the plane facing the camera, so its normal is the camera's forward
        // direction.
        Vertex normal = camera.forward();
        Vertex dir = ray.direction();
        float denom = dir.dot(normal);
        // A ray parallel to the picture's plane never meets it.
        if (denom == 0) {
            return -1;
        }
        Vertex a = anchor();
        // t solves (start + t·dir − anchor)·normal = 0. For example, an anchor 6 units ahead along
        // the normal with dir·normal = 3 gives t = 2.
        float t = a.subtract(ray.start).dot(normal) / denom;
        // Planes behind the ray's start do not count.
        if (t < 0) {
            return -1;
        }
        Vertex local = ray.start.add(dir.scale(t)).subtract(a);
        // The hit must lie within half the width along the camera's right and half the height
        // along its up, edges included. With w 2, |local·right| may be at most 1.
        boolean inside = Math.abs(local.dot(camera.right())) <= w / 2 && Math.abs(local.dot(camera.up())) <= h / 2;
        return inside ? t : -1;
    }
}
