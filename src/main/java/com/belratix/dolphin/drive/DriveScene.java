package com.belratix.dolphin.drive;

import android.graphics.Point;

import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.Comparator;

/**
 * The board's scene: a grid of gridWidth x gridHeight tiles seen by an orthographic isometric
 * camera. Board point (x, y, z) in grid units maps to the screen pixel
 * <pre>
 *   sx = originX + scale * (x - z)
 *   sy = originY + scale * (slope * (x + z) - sqrt(2 * (1 - slope^2)) * y)
 * </pre>
 * where slope is the camera's cameraSlope (the sine of its elevation; a tile is slope times as
 * high as it is wide on screen) and scale is half a tile's width in pixels. scale is the largest
 * that fits the grid's diamond on the screen when zoom is {@link #DEFAULT_ZOOM}, and shrinks as
 * zoom grows. The origin puts the middle of the grid at the middle of the screen. Tile (x, z)
 * covers the board points [x, x+1) x [z, z+1).
 */
public class DriveScene {
    public static final int DEFAULT_ZOOM = 200;

    /** Drawing order: by layer, then far to near, then by priority. The last one is on top. */
    public static Comparator<BillboardPrimitive> billBoardComparator = new Comparator<BillboardPrimitive>() {
        public int compare(BillboardPrimitive a, BillboardPrimitive b) {
            if (a.layer != b.layer) {
                return a.layer < b.layer ? -1 : 1;
            }
            // The depth comes from the current scene's camera, not from the scene that owns the
            // billboards, so DriveEngine.currentScene must be set before sorting.
            Camera camera = DriveEngine.currentScene.camera;
            // Depth grows toward the viewer, so ascending depth puts far billboards first and near
            // ones last, on top.
            int c = Float.compare(camera.depth(a.anchor()), camera.depth(b.anchor()));
            // At equal depth, the higher priority is drawn later and so shows on top.
            return c != 0 ? c : Integer.compare(a.priority, b.priority);
        }
    };

    public static Comparator<BillboardPrimitive> billBoardComparator() {
        return billBoardComparator;
    }

    public final Camera camera = new Camera();
    public boolean drawBorder = true;

    private int gridWidth;
    private int gridHeight;
    private int zoom = DEFAULT_ZOOM;
    private int animateToZoom = DEFAULT_ZOOM;
    private float zoomMinRatio;
    private float minBoundsModifier;
    private float maxBoundsModifier;
    private int fovD;
    private boolean billboardSortDirty;
    private boolean sceneDirty;

    public Camera getCamera() {
        return camera;
    }

    public Line getCameraRay(Point screenPoint) {
        return camera.getRay(screenPoint);
    }

    /** A new point on the screen where v shows. */
    public CGPoint screenCoordinatesForVertex(Vertex v) {
        return camera.project(v);
    }

    /** The board point (y = 0, exact, not snapped to a tile) that shows at screen point p. */
    public Vertex worldPointFromScreenPoint(CGPoint p) {
        return camera.ground(p.x, p.y);
    }

    /** Sets the size of the grid in tiles. */
    public void resize(int width, int height) {
        gridWidth = width;
        gridHeight = height;
        dirtyScene();
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    public void setZoom(int zoom) {
        // A zoom of 0 or less is ignored because scale() divides by it; the scene is still marked
        // dirty.
        if (zoom > 0) {
            this.zoom = zoom;
        }
        dirtyScene();
    }

    public int getZoom() {
        return zoom;
    }

    public void setAnimateToZoom(int zoom) {
        animateToZoom = zoom;
    }

    /** Jumps to the zoom that an animation would end at (there is no animation). */
    public void updateZoom() {
        // An animateToZoom of 0 or less leaves the zoom as it was.
        setZoom(animateToZoom);
    }

    public void setZoomMinByRatio(float ratio) {
        zoomMinRatio = ratio;
    }

    public void setMinBoundsModifier(float modifier) {
        minBoundsModifier = modifier;
    }

    public void setMaxBoundsModifier(float modifier) {
        maxBoundsModifier = modifier;
    }

    public void setFovD(int fov) {
        fovD = fov;
    }

    public void dirtyBillboardSort() {
        billboardSortDirty = true;
    }

    public void dirtyScene() {
        sceneDirty = true;
    }

    /** The scene's camera. Its values are worked out on each call from the scene and screen. */
    public class Camera {
        public static final float DEFAULT_SLOPE = 0.5f;
        private static final float RAY_HEIGHT = 100f;

        /** The sine of the camera's elevation; values outside (0, 1) give DEFAULT_SLOPE. */
        public float cameraSlope = DEFAULT_SLOPE;

        /**
         * The slope must lie strictly between 0 and 1: 0 would zero the tile height and break
         * ground(), and 1 would make cos() zero.
         */
        public float slope() {
            return cameraSlope > 0 && cameraSlope < 1 ? cameraSlope : DEFAULT_SLOPE;
        }

        private float cos() {
            float s = slope();
            return (float) Math.sqrt(1 - s * s);
        }

        /** Half a tile's width on screen, in pixels. */
        public float scale() {
            Rect screen = ScreenMetrics.orientedRect();
            // At least 1, so an empty grid does not divide by zero.
            float span = Math.max(1, gridWidth + gridHeight);
            // The grid's diamond is span half-tiles wide and slope * span high. Example: 10 x 10
            // tiles on 1000 x 600 pixels with slope 0.5 gives min(1000 / 20, 600 / 10) = 50.
            float fit = Math.min(screen.width / span, screen.height / (slope() * span));
            // Zoom 200 keeps the fit, zoom 400 halves it to 25, and zoom 100 doubles it.
            return fit * DEFAULT_ZOOM / zoom;
        }

        private float originX(float scale) {
            // The grid's middle has x - z = (gridWidth - gridHeight) / 2, and this puts it at the
            // screen's horizontal middle.
            return ScreenMetrics.orientedRect().width / 2f - scale * (gridWidth - gridHeight) / 2f;
        }

        private float originY(float scale) {
            // The grid's middle has x + z = (gridWidth + gridHeight) / 2 and y = 0, and this puts
            // it at the screen's vertical middle.
            return ScreenMetrics.orientedRect().height / 2f - scale * slope() * (gridWidth + gridHeight) / 2f;
        }

        public CGPoint project(Vertex v) {
            float s = scale();
            // This is sqrt(2 * (1 - slope^2)), the screen height of one grid unit of y.
            float h = (float) Math.sqrt(2) * cos();
            return new CGPoint(originX(s) + s * (v.x - v.z), originY(s) + s * (slope() * (v.x + v.z) - h * v.y));
        }

        /** The board point at height 0 that shows at screen point (sx, sy). */
        public Vertex ground(float sx, float sy) {
            float s = scale();
            // This inverts project() with y = 0: diff is x - z and sum is x + z. Example: a sum of
            // 4 and a diff of 2 give x = 3, z = 1.
            float diff = (sx - originX(s)) / s;
            float sum = (sy - originY(s)) / (s * slope());
            return Vertex.make((sum + diff) / 2f, 0, (sum - diff) / 2f);
        }

        /** The ray from a point high above the board down through the ground point seen at p. */
        public Line getRay(Point p) {
            Vertex end = ground(p.x, p.y);
            // The start lies RAY_HEIGHT units back along the view, which is RAY_HEIGHT * slope
            // above the board (50 at slope 0.5), so parameter 1 along the ray is the ground point.
            Vertex back = forward().scale(-RAY_HEIGHT);
            return new Line(end.add(back), end);
        }

        /** The unit direction the camera looks along. */
        public Vertex forward() {
            // c^2 * 2 + slope^2 = cos^2 + sin^2 = 1, so the vector has unit length.
            float c = cos() / (float) Math.sqrt(2);
            return Vertex.make(-c, -slope(), -c);
        }

        /** The unit direction that is rightwards on the screen. */
        public Vertex right() {
            float r = 1 / (float) Math.sqrt(2);
            return Vertex.make(r, 0, -r);
        }

        /** The unit direction that is upwards on the screen. */
        public Vertex up() {
            float u = slope() / (float) Math.sqrt(2);
            return Vertex.make(-u, cos(), -u);
        }

        /** How far v is from the camera along its view; larger is nearer the viewer. */
        public float depth(Vertex v) {
            // forward points away from the viewer, so its negation gives larger values for nearer
            // points.
            return -v.dot(forward());
        }
    }
}
