/*
 * Animation update listener whose behavior is chosen by a type code. Type 0 treats the target as
 * an AppBarLayout and the payload as an AccountFragment, sets that drawable's progress to the
 * animated Float, does the same for the layout's J drawable, and then checks the layout's F list.
 * Any other type treats the target as a DelegateWrapper and invalidates the parent of its
 * delegate's host view.
 */
package appbar;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

import java.util.Iterator;

import app.bridge.DelegateWrapper;
import shape.AccountFragment;
import ui.SuccessResult;

public final class TargetUpdateListener implements ValueAnimator.AnimatorUpdateListener {
   public final int type;
   public final Object target;
   public final Object payload;

   public TargetUpdateListener(Object target, int type, Object payload) {
      this.type = type;
      this.target = target;
      this.payload = payload;
   }

   public final void onAnimationUpdate(ValueAnimator animator) {
      int type = this.type;
      Object target = this.target;
      switch (type) {
      case 0:
         AppBarLayout layout = (AppBarLayout)target;
         AccountFragment shapeDrawable = (AccountFragment)this.payload;
         type = AppBarLayout.N;
         float value = (Float)animator.getAnimatedValue();
         shapeDrawable.setProgress(value);
         Drawable background = layout.J;
         // J gets the progress only when it is an AccountFragment; other drawables and null are
         // skipped.
         if (background instanceof AccountFragment) {
            ((AccountFragment)background).setProgress(value);
         }

         Iterator iterator = layout.F.iterator();
         if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
         }
         break;
      default:
         ((View)((SuccessResult)((DelegateWrapper)target).delegate).hostView.getParent()).invalidate();
      }

   }
}
