/*
 * Builds and maintains a MaterialButton's layered background from the stored shape appearance,
 * tint, stroke, ripple colour and insets. updateBackground creates the layers, installs them on
 * the button and keeps the outer drawable in backgroundLayer. getMaterialShape and getInnerShape
 * read layers back by fixed index, so they return null until updateBackground has run and depend
 * on its layer order. updateShapeAppearance and updatePaddingOnResize change fields and then
 * rebuild or patch, and suppressUpdates stops both from rebuilding. updateTint patches stroke and
 * surface values without rebuilding.
 */
package app.ui.button;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import c9.f_2;
import c9.g_2;
import c9.k_2;
import c9.v_2;

import com.lordedex.app.R;
import com.google.android.material.button.MaterialButton;

import pc.l_2;

import r0.f0_2;

public final class MaterialButtonHelper {
   public static final boolean IS_LEGACY_API;
   public static final boolean SUPPORTS_INSET_DRAWABLE;
   public final MaterialButton button;
   public boolean checked;
   public int cornerRadius;
   public LayerDrawable backgroundLayer;
   public int insetLeft;
   public int insetRight;
   public int insetTop;
   public int insetBottom;
   public k_2 shapeAppearance;
   public Drawable maskDrawable;
   public int strokeWidth;
   public ColorStateList backgroundTint;
   public PorterDuff.Mode tintMode;
   public ColorStateList strokeColor;
   public ColorStateList rippleColor;
   public boolean useSurfaceColor = false;
   public boolean suppressUpdates = false;
   public boolean pendingUpdate = false;
   public int elevation;
   public boolean visible = true;

   static {
      // SUPPORTS_INSET_DRAWABLE is set true on every SDK, so the ripple layout below is the one
      // built; IS_LEGACY_API holds on API 22 and lower.
      int sdkInt = Build.VERSION.SDK_INT;
      SUPPORTS_INSET_DRAWABLE = true;
      IS_LEGACY_API = sdkInt <= 22;
   }

   public MaterialButtonHelper(MaterialButton button, k_2 shapeAppearance) {
      this.button = button;
      this.shapeAppearance = shapeAppearance;
   }

   /**
    * With the ripple layout the RippleDrawable has two layers, content and mask, so index 1 is
    * used; the plain layout has three layers, so index 2 is used. Either way the result is
    * maskDrawable, or null before any background exists.
    */
   public final v_2 getInnerShape() {
      LayerDrawable layer = this.backgroundLayer;
      v_2 shape;
      if(layer == null || layer.getNumberOfLayers() <= 1) {
         shape = null;
      } else if(this.backgroundLayer.getNumberOfLayers() > 2) {
         shape = (v_2)this.backgroundLayer.getDrawable(2);
      } else {
         shape = (v_2)this.backgroundLayer.getDrawable(1);
      }

      return shape;
   }

   /**
    * Unwraps ripple layer 0, the InsetDrawable, to the two-layer stack built in updateBackground:
    * index 0 is the surface shape and index 1 the main shape.
    */
   public final g_2 getMaterialShape(boolean surface) {
      LayerDrawable layer = this.backgroundLayer;
      g_2 shape;
      if(layer != null && layer.getNumberOfLayers() > 0) {
         if(SUPPORTS_INSET_DRAWABLE) {
            shape = (g_2)((LayerDrawable)((InsetDrawable)this.backgroundLayer.getDrawable(0)).getDrawable()).getDrawable(!surface ? 1 : 0);
         } else {
            shape = (g_2)this.backgroundLayer.getDrawable(!surface ? 1 : 0);
         }
      } else {
         shape = null;
      }

      return shape;
   }

   public final void updateShapeAppearance(k_2 shapeAppearance) {
      this.shapeAppearance = shapeAppearance;
      // On API 22 and lower the background is rebuilt rather than patched. Otherwise, or while
      // updates are suppressed, the three existing shapes receive the new appearance, and nothing
      // changes if no background was built yet.
      if(IS_LEGACY_API && !this.suppressUpdates) {
         // Rebuilding the background resets padding, so keep the current one
         View view = this.button;
         int paddingStart = f0_2.f(view);
         int paddingTop = view.getPaddingTop();
         int paddingEnd = f0_2.e(view);
         int paddingBottom = view.getPaddingBottom();
         this.updateBackground();
         f0_2.k(view, paddingStart, paddingTop, paddingEnd, paddingBottom);
      } else {
         if(this.getMaterialShape(false) != null) {
            this.getMaterialShape(false).setShapeAppearanceModel(shapeAppearance);
         }

         if(this.getMaterialShape(true) != null) {
            this.getMaterialShape(true).setShapeAppearanceModel(shapeAppearance);
         }

         if(this.getInnerShape() != null) {
            this.getInnerShape().setShapeAppearanceModel(shapeAppearance);
         }
      }

   }

   public final void updatePaddingOnResize(int insetTop, int insetBottom) {
      View view = this.button;
      int paddingStart = f0_2.f(view);
      int paddingTop = view.getPaddingTop();
      int paddingEnd = f0_2.e(view);
      int paddingBottom = view.getPaddingBottom();
      // Padding moves by the change in inset so the content keeps its place inside the drawn area:
      // paddingTop 10 with insetTop going from 4 to 6 becomes 12.
      paddingTop = paddingTop + insetTop - this.insetTop;
      paddingBottom += insetBottom - this.insetBottom;
      // The new insets are stored before the rebuild because updateBackground reads them for the
      // InsetDrawable.
      this.insetBottom = insetBottom;
      this.insetTop = insetTop;
      if(!this.suppressUpdates) {
         this.updateBackground();
      }

      f0_2.k(view, paddingStart, paddingTop, paddingEnd, paddingBottom);
   }

   public final void updateBackground() {
      g_2 shape = new g_2(this.shapeAppearance);
      MaterialButton materialButton = this.button;
      shape.j(materialButton.getContext());
      j0.b_2.h(shape, this.backgroundTint);
      PorterDuff.Mode mode = this.tintMode;
      if(mode != null) {
         j0.b_2.i(shape, mode);
      }

      // The stored strokeWidth and strokeColor are written into the shape's state; onStateChange
      // runs only when the colour list is a different instance, since the check compares
      // references.
      float radius = this.strokeWidth;
      ColorStateList color = this.strokeColor;
      shape.o.j = radius;
      shape.invalidateSelf();
      f_2 state = shape.o;
      if(state.d != color) {
         state.d = color;
         shape.onStateChange(shape.getState());
      }

      g_2 surfaceShape = new g_2(this.shapeAppearance);
      // Tint 0 is fully transparent; the state colour is the theme's colorSurface only when
      // useSurfaceColor is set, and 0 otherwise.
      surfaceShape.setTint(0);
      float surfaceRadius = this.strokeWidth;
      int surfaceColor;
      if(this.useSurfaceColor) {
         surfaceColor = l_2.x(materialButton, R.attr.colorSurface);
      } else {
         surfaceColor = 0;
      }

      surfaceShape.o.j = surfaceRadius;
      surfaceShape.invalidateSelf();
      ColorStateList surfaceColors = ColorStateList.valueOf(surfaceColor);
      f_2 surfaceState = surfaceShape.o;
      if(surfaceState.d != surfaceColors) {
         surfaceState.d = surfaceColors;
         surfaceShape.onStateChange(surfaceShape.getState());
      }

      Drawable background;
      if(SUPPORTS_INSET_DRAWABLE) {
         this.maskDrawable = new g_2(this.shapeAppearance);
         j0.b_2.g(this.maskDrawable, -1);
         ColorStateList ripple = a9.d_2.c(this.rippleColor);
         // The surface goes first and the main shape second; getMaterialShape relies on this
         // order.
         LayerDrawable layers = new LayerDrawable(new Drawable[]{surfaceShape, shape});
         InsetDrawable inset = new InsetDrawable(layers, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
         RippleDrawable rippleDrawable = new RippleDrawable(ripple, inset, this.maskDrawable);
         background = rippleDrawable;
         // backgroundLayer holds the RippleDrawable itself, a LayerDrawable whose layer 0 is the
         // inset.
         this.backgroundLayer = rippleDrawable;
      } else {
         g_2 maskShape = new g_2(this.shapeAppearance);
         a9.a_2 rippleState = new a9.a_2();
         rippleState.a = maskShape;
         rippleState.b = false;
         this.maskDrawable = new a9.b_2(rippleState);
         j0.b_2.h(this.maskDrawable, a9.d_2.c(this.rippleColor));
         LayerDrawable layers = new LayerDrawable(new Drawable[]{surfaceShape, shape, this.maskDrawable});
         this.backgroundLayer = layers;
         background = new InsetDrawable(layers, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
      }

      materialButton.setInternalBackground(background);
      // The shape is fetched again through the installed layers and given the stored elevation and
      // the button's current drawable state, which a new drawable does not carry.
      shape = this.getMaterialShape(false);
      if(shape != null) {
         shape.k(this.elevation);
         shape.setState(materialButton.getDrawableState());
      }

   }

   /**
    * Rewrites stroke and surface values on the existing layers without rebuilding. It does nothing
    * before a background exists, and the surface is touched only when the main shape is found.
    */
   public final void updateTint() {
      g_2 shape = this.getMaterialShape(false);
      g_2 surfaceShape = this.getMaterialShape(true);
      if(shape != null) {
         float radius = this.strokeWidth;
         ColorStateList color = this.strokeColor;
         shape.o.j = radius;
         shape.invalidateSelf();
         f_2 state = shape.o;
         if(state.d != color) {
            state.d = color;
            shape.onStateChange(shape.getState());
         }

         if(surfaceShape != null) {
            float surfaceRadius = this.strokeWidth;
            int surfaceColor;
            if(this.useSurfaceColor) {
               surfaceColor = l_2.x(this.button, R.attr.colorSurface);
            } else {
               surfaceColor = 0;
            }

            surfaceShape.o.j = surfaceRadius;
            surfaceShape.invalidateSelf();
            ColorStateList surfaceColors = ColorStateList.valueOf(surfaceColor);
            f_2 surfaceState = surfaceShape.o;
            if(surfaceState.d != surfaceColors) {
               surfaceState.d = surfaceColors;
               surfaceShape.onStateChange(surfaceShape.getState());
            }
         }
      }

   }
}
