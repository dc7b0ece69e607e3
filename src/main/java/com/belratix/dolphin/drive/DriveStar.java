package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The view of one DriveModel: a position on the board and the billboards it owns. Only the
 * billboards that billboardList() names (and that are not hidden) are hit by rays.
 */
public class DriveStar {
    public DriveModel model;
    public Vertex position = Vertex.make();

    /** Every billboard whose owner is this star. */
    final List<BillboardPrimitive> primitives = new ArrayList<BillboardPrimitive>();

    public DriveStar(DriveModel model) {
        setModel(model);
    }

    public void setModel(DriveModel model) {
        this.model = model;
    }

    public DriveModel getModel() {
        return model;
    }

    public void setPosition(Vertex v) {
        // Copies v, so later changes to the caller's vertex do not move the star.
        position = Vertex.make(v);
    }

    /** Brings the billboards up to date with the model; subclasses do the work. */
    public void refresh() {
        DriveEngine.currentScene.dirtyScene();
    }

    /** Deallocates every billboard this star still owns. */
    public void dealloc() {
        // Loops over a copy so that a billboard's dealloc may change primitives without breaking
        // the loop.
        for (BillboardPrimitive p : new ArrayList<BillboardPrimitive>(primitives)) {
            p.dealloc();
        }
    }

    /** Puts this star's drawn billboards into list and returns how many; the base has none. */
    public int billboardList(BillboardPrimitive[] list) {
        return 0;
    }

    public BillboardPrimitive[] billboardList() {
        // The size is primitives.size() + 8 as room for subclasses; copyOf trims it to the count
        // they fill, so the base gives an empty array.
        BillboardPrimitive[] list = new BillboardPrimitive[primitives.size() + 8];
        return Arrays.copyOf(list, billboardList(list));
    }

    /** Adds to hits every shown billboard of this star that the ray passes through. */
    public void intersectsWithRay(Line ray, List<BillboardPrimitive> hits) {
        for (BillboardPrimitive b : billboardList()) {
            // A negative intersect result is a miss; null and hidden billboards are skipped.
            if (b != null && !b.isHidden() && b.intersect(ray) >= 0) {
                hits.add(b);
            }
        }
    }

    /** True when the ray hits a shown billboard of this star; hitPoint gets the nearest hit. */
    public boolean intersectsWithRay(Line ray, Vertex hitPoint) {
        float best = -1;
        for (BillboardPrimitive b : billboardList()) {
            // t is measured along end - start, so a smaller t is nearer the ray's start.
            float t = b == null || b.isHidden() ? -1 : b.intersect(ray);
            if (t >= 0 && (best < 0 || t < best)) {
                best = t;
            }
        }
        // On a miss, hitPoint keeps its old value.
        if (best < 0) {
            return false;
        }
        Vertex p = ray.start.add(ray.direction().scale(best));
        hitPoint.set(p.x, p.y, p.z);
        return true;
    }
}
