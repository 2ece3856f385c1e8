/*
 * Animation listener that recolors the app bar fill from a start color to an end color. On each
 * frame it reads the animated fraction, combines the two default colors with it, and sets the
 * result as the collapsing drawable's fill color. When the layout's J drawable and K value are
 * both set and K equals the given tint color, the same color is applied to J as a tint. The
 * layout's F list is walked last.
 */
package appbar;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import colors.ActionClickListener;
import graphics.IssueFormatter;
import shape.AccountFragment;

public final class AppBarColorAnimator implements ValueAnimator.AnimatorUpdateListener {
   public final ColorStateList endColor;
   public final AppBarLayout appBarLayout;
   public final ColorStateList startColor;
   public final AccountFragment collapsingDrawable;
   public final Integer tintColor;

   public AppBarColorAnimator(AppBarLayout appBarLayout, ColorStateList startColor, ColorStateList endColor, AccountFragment collapsingDrawable, Integer tintColor) {
      this.appBarLayout = appBarLayout;
      this.startColor = startColor;
      this.endColor = endColor;
      this.collapsingDrawable = collapsingDrawable;
      this.tintColor = tintColor;
   }

   public final void onAnimationUpdate(ValueAnimator animator) {
      AppBarLayout layout = this.appBarLayout;
      ArrayList listeners = layout.F;
      // The animator must produce Float values, or this cast throws ClassCastException.
      float fraction = (Float)animator.getAnimatedValue();
      int blendedColor = this.startColor.getDefaultColor();
      int targetColor = this.endColor.getDefaultColor();
      // Only the two default colors and the fraction go to ActionClickListener.evaluate; the
      // colors for other states in either list are not read.
      blendedColor = ActionClickListener.evaluate(blendedColor, fraction, targetColor);
      ColorStateList colorList = ColorStateList.valueOf(blendedColor);
      AccountFragment shapeDrawable = this.collapsingDrawable;
      shapeDrawable.setFillColor(colorList);
      // K.equals returns false for a null tintColor, so no tint is applied in that case.
      if (layout.J != null && layout.K != null && layout.K.equals(this.tintColor)) {
         IssueFormatter.applyTint(layout.J, blendedColor);
      }

      if (!listeners.isEmpty()) {
         int size = listeners.size();

         for(int index = 0; index < size; ++index) {
            if (listeners.get(index) != null) {
               throw new ClassCastException();
            }

            if (shapeDrawable.state.shadowColor != null) {
               throw null;
            }
         }
      }

   }
}
