/*
 * Lazily supplies one value from an AssSubtitleCanvas, chosen by kind: 0 computes a density-based
 * spacing, and the others return results of static AssSubtitleCanvas lookups unchanged.
 */
package app.player2;

import kotlin.jvm.functions.Function0;

public final class CanvasValueSupplier implements Function0 {
   public final int kind;
   public final AssSubtitleCanvas canvas;

   public CanvasValueSupplier(AssSubtitleCanvas canvas, int kind) {
      this.kind = kind;
      this.canvas = canvas;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
         case 0:
            // 8dp expressed in pixels
            float spacing = this.canvas.getResources().getDisplayMetrics().density * 8.0F;
            // Boxed as a Float; at density 2.0 this yields 16.0.
            return spacing;
         case 1:
            return AssSubtitleCanvas.findShutdownMethod(this.canvas);
         case 2:
            return AssSubtitleCanvas.resolveBitmapAlphaEnum(this.canvas);
         case 3:
            return AssSubtitleCanvas.findExecutorConstructor(this.canvas);
         // Kind 4 and any other unmatched value, including negatives, end here.
         default:
            return AssSubtitleCanvas.findAsyncRenderFrameMethod(this.canvas);
      }
   }
}
