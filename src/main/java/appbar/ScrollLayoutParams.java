/*
 * Linear layout parameters extended with per-child scroll settings: a flag set, a scroll effect
 * and an interpolator. Each constructor only passes its arguments to the matching
 * LinearLayout.LayoutParams constructor, so scrollFlags starts at 0 and the other two fields start
 * as null.
 */
package appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.google.android.material.appbar.AppBarLayout;

public final class ScrollLayoutParams extends LinearLayout.LayoutParams {
   public int scrollFlags;
   public AppBarLayout.ChildScrollEffect scrollEffect;
   public Interpolator scrollInterpolator;

   public ScrollLayoutParams(int width, int height) {
      super(width, height);
   }

   public ScrollLayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ScrollLayoutParams(ViewGroup.LayoutParams source) {
      super(source);
   }

   public ScrollLayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
   }

   public ScrollLayoutParams(LinearLayout.LayoutParams source) {
      super(source);
   }
}
