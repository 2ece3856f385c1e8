/*
 * Routes one Kotlin callback to an AssSubtitleCanvas operation chosen by kind: 0 renders a frame
 * at the given time, 1 sets the render source, and any other kind forwards the value to
 * onFrameChanged; each returns Unit.
 */
package app.player2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CanvasCallback implements Function1 {
   public final int kind;
   public final AssSubtitleCanvas canvas;

   public CanvasCallback(AssSubtitleCanvas canvas, int kind) {
      this.kind = kind;
      this.canvas = canvas;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
         case 0:
            // A null or non-Long value throws here.
            long frameTime = (Long)value;
            AssSubtitleCanvas.renderFrame(this.canvas, frameTime);
            break;
         case 1:
            this.canvas.setRenderSource(value);
            break;
         default:
            AssSubtitleCanvas.onFrameChanged(this.canvas, value);
      }

      return Unit.INSTANCE;
   }
}
