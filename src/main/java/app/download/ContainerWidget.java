/*
 * Lays out a constraint-solver container around one managed child. When solving, it stretches the
 * first child to all four of its own edges. When measuring, it sizes itself as that child plus
 * padding, bounded by the minimum size and by the parent's measure mode.
 */
package app.download;

import androidx.constraintlayout.solver.LinearSystem;
import androidx.constraintlayout.solver.widgets.ConstraintAnchor;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

public class ContainerWidget extends HttpResponse {
  @Override
  public void addToSolver(LinearSystem system, boolean optimize) {
    super.addToSolver(system, optimize);
    if (childCount > 0) {
      // Only children[0] is constrained, and resetAnchors clears its earlier connections so each
      // solver pass starts from fresh anchors.
      ConstraintWidget child = children[0];
      child.resetAnchors();
      child.connect(ConstraintAnchor.Type.LEFT, this, ConstraintAnchor.Type.LEFT);
      child.connect(ConstraintAnchor.Type.RIGHT, this, ConstraintAnchor.Type.RIGHT);
      child.connect(ConstraintAnchor.Type.TOP, this, ConstraintAnchor.Type.TOP);
      child.connect(ConstraintAnchor.Type.BOTTOM, this, ConstraintAnchor.Type.BOTTOM);
    }
  }

  @Override
  public void onMeasure(int widthMode, int measWidth, int heightMode, int measHeight) {
    int paleft = this.getPaddingLeft();
    int paright = this.getPaddingRight();
    int patop = this.getPaddingTop();
    int pabottom = this.getPaddingBottom();
    // Example: padding of 8 on each side and a 100-wide child give a width of 116, raised to
    // getMinWidth if that is larger.
    int width = 0 + paleft + paright;
    int height = 0 + patop + pabottom;
    if (childCount > 0) {
      width += children[0].getWidth();
      height += children[0].getHeight();
    }

    width = Math.max(getMinWidth(), width);
    height = Math.max(getMinHeight(), height);
    // Modes: 1073741824 exact size, -2147483648 at most, 0 unspecified.
    switch (widthMode) {
      case 1073741824:
        break;
      case -2147483648:
        // At-most keeps the smaller value, so content of 116 against a limit of 80 yields 80.
        measWidth = Math.min(width, measWidth);
        break;
      case 0:
        measWidth = width;
        break;
      default:
        // Any unrecognized mode measures as 0.
        measWidth = 0;
    }
    switch (heightMode) {
      case 1073741824:
        break;
      case -2147483648:
        measHeight = Math.min(height, measHeight);
        break;
      case 0:
        measHeight = height;
        break;
      default:
        measHeight = 0;
    }
    this.setMeasuredDimension(measWidth, measHeight);
    this.setMeasuredWidth(measWidth);
    this.setMeasuredHeight(measHeight);
    this.setHasChildren(childCount > 0);
  }
}
