/*
 * Maps a rectangle from a descendant view's coordinates into an ancestor ViewGroup's coordinates.
 * mapRect builds a matrix with mapToAncestor, which walks up the parent chain and accumulates each
 * view's offset, its parent's scroll and its own transform. mapRect then maps the rect through
 * that matrix and rounds the result. getDescendantRect applies this to the child's full bounds.
 * Each thread keeps one Matrix and one RectF and reuses them on every call.
 */
package app.download;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class GeometryUtils {

    /**
     * This ThreadLocal stores a matrix for reuse to avoid reallocation
     * @see #mapRect(ViewGroup, View, Rect)
     */

    public static final ThreadLocal<Matrix> matrixLocal = new ThreadLocal<Matrix>();

    public static final ThreadLocal<RectF> rectFLocal = new ThreadLocal<>();

    /**
     * Recurses to the top first, so outer transforms end up outermost in the product. The
     * ancestor's own scroll is never subtracted, and the walk stops at any parent that is not a
     * View.
     */
    public static void mapToAncestor(ViewParent ancestor, View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View vp = (View) parent;
            if (parent != ancestor) {
                mapToAncestor(ancestor,vp, matrix);
                int scrollX = vp.getScrollX();
                int scrollY = vp.getScrollY();
                matrix.preTranslate(-scrollX, -scrollY);
            }
        }
        matrix.preTranslate(view.getLeft(), view.getTop());

        Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity()) {
            matrix.preConcat(viewMatrix);
        }
    }

    public static void getDescendantRect(ViewGroup parent, View child, Rect rect) {
        rect.set(0, 0, child.getWidth(), child.getHeight());
        mapRect(parent, child,rect);
    }


    public static void mapRect(ViewGroup source, View view, Rect rect) {
        Matrix m = matrixLocal.get();
        if (m == null) {
            m = new Matrix();
            matrixLocal.set(m);
        } else {
            // The reset is required because mapToAncestor only pre-multiplies onto whatever the
            // matrix already holds.
            m.reset();
        }

        mapToAncestor(source, view, m);

        RectF rectF = rectFLocal.get();
        if (rectF == null) {
            rectF = new RectF();
            rectFLocal.set(rectF);
        }
        rectF.set(rect);

        m.mapRect(rectF);

        // Adds 0.5 before truncating, so 3.5 becomes 4 and 3.4 becomes 3.
        rect.set((int) (rectF.left + 0.5f), (int) (rectF.top + 0.5f),
                (int) (rectF.right + 0.5f), (int) (rectF.bottom + 0.5f));
    }
}
