/*
 * Immutable set of four corner sizes for a shape, plus a shared zero-size absolute corner usable
 * as a default.
 */
package app.ui.button;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;

public final class ShapeCorners {
   public static final CornerSize DEFAULT_CORNER;
   public final CornerSize bottomLeftCorner;
   public final CornerSize bottomRightCorner;
   public final CornerSize topLeftCorner;
   public final CornerSize topRightCorner;

   static {
      DEFAULT_CORNER = new AbsoluteCornerSize(0.0F);
   }

   /**
    * Order is top-left, bottom-right, top-right, bottom-left, neither clockwise nor row by row, so
    * callers must match it exactly.
    */
   public ShapeCorners(CornerSize topLeft, CornerSize bottomRight, CornerSize topRight, CornerSize bottomLeft) {
      this.topLeftCorner = topLeft;
      this.topRightCorner = topRight;
      this.bottomLeftCorner = bottomLeft;
      this.bottomRightCorner = bottomRight;
   }
}
