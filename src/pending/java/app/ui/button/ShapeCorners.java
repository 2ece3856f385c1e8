package app.ui.button;

public final class ShapeCorners {
   public static final c9.a_2 DEFAULT_CORNER;
   public final c9.c_2 bottomLeftCorner;
   public final c9.c_2 bottomRightCorner;
   public final c9.c_2 topLeftCorner;
   public final c9.c_2 topRightCorner;

   static {
      DEFAULT_CORNER = new c9.a_2(0.0F);
   }

   /**
    * Parameters run topLeft, bottomRight, topRight, bottomLeft, which is not clockwise order. Call
    * sites must follow it.
    */
   public ShapeCorners(c9.c_2 topLeft, c9.c_2 bottomRight, c9.c_2 topRight, c9.c_2 bottomLeft) {
      this.topLeftCorner = topLeft;
      this.topRightCorner = topRight;
      this.bottomLeftCorner = bottomLeft;
      this.bottomRightCorner = bottomRight;
   }
}
