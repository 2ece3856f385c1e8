/*
 * Reacts to app bar offset changes by moving a collapsing toolbar's children and updating its text
 * helper. It stores the offset in the toolbar's M field, reads the top system inset, and offsets
 * each child by its collapse mode. After calling d(), it works out how far the bar can collapse
 * and passes the expansion fraction and current offset to the text helper.
 */
package appbar;

import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.WeakHashMap;

import util.Helpers;
import app.work2.CharHelper;
import collapsing.IssueFormatter;
import compat.AuthSuccess;
import compat.DownloadItemState;
import compat.WindowInsets;

public final class CollapsingToolbarListener implements OffsetChangedListener {
   public final CollapsingToolbarLayout collapsingToolbar;

   public CollapsingToolbarListener(CollapsingToolbarLayout collapsingToolbar) {
      this.collapsingToolbar = collapsingToolbar;
   }

   @Override
   public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
      CollapsingToolbarLayout toolbar = this.collapsingToolbar;
      IssueFormatter textHelper = toolbar.y;
      toolbar.M = verticalOffset;
      WindowInsets insets = toolbar.O;
      int insetTop;
      // With no insets the top inset counts as 0.
      if (insets != null) {
         insetTop = insets.getSystemWindowInsetTop();
      } else {
         insetTop = 0;
      }

      int childCount = toolbar.getChildCount();

      for(int index = 0; index < childCount; ++index) {
         View child = toolbar.getChildAt(index);
         DefaultValue params = (DefaultValue)child.getLayoutParams();
         ActionClickListener offsetHelper = CollapsingToolbarLayout.b(child);
         int mode = params.collapseMode;
         // Mode 1 offsets by -verticalOffset clamped to
         // 0..height-layoutTop-childHeight-bottomMargin; e.g. 300-50-100-10 = 140, so an offset of
         // -200 gives 140. Mode 2 scales by parallaxMultiplier, e.g. -100 with 0.5 gives 50. Other
         // modes leave the child alone.
         if (mode != 1) {
            if (mode == 2) {
               offsetHelper.setVerticalOffset(Math.round((float)(-verticalOffset) * params.parallaxMultiplier));
            }
         } else {
            offsetHelper.setVerticalOffset(CharHelper.clamp(-verticalOffset, 0, toolbar.getHeight() - CollapsingToolbarLayout.b(child).layoutTop - child.getHeight() - ((FrameLayout.LayoutParams)child.getLayoutParams()).bottomMargin));
         }
      }

      toolbar.d();
      // Insets are requested again only when D is set and there is a top inset.
      if (toolbar.D != null && insetTop > 0) {
         WeakHashMap scrimTags = AuthSuccess.tags;
         DownloadItemState.requestApplyInsets(toolbar);
      }

      int height = toolbar.getHeight();
      WeakHashMap tags = AuthSuccess.tags;
      // The range is the height minus DownloadItemState.getRootWindowInsetTop and the top inset;
      // e.g. 400 - 0 - 50 = 350.
      int expandRange = height - DownloadItemState.getRootWindowInsetTop(toolbar) - insetTop;
      float scrimRange = (float)(height - toolbar.getScrimVisibleHeightTrigger());
      float expandRangeFloat = (float)expandRange;
      // Capped at 1; e.g. height 400, trigger 225 and range 350 give 175/350 = 0.5. A range of 0
      // gives Infinity, capped to 1, or NaN when scrimRange is also 0.
      float fraction = Math.min(1.0F, scrimRange / expandRangeFloat);
      textHelper.expansion = fraction;
      textHelper.interpolation = Helpers.lerp(1.0F, fraction, 0.5F, fraction);
      textHelper.currentOffsetY = toolbar.M + expandRange;
      // Absolute offset over the range; e.g. an offset of -175 over 350 gives 0.5.
      textHelper.setExpansionFraction((float)Math.abs(verticalOffset) / expandRangeFloat);
   }
}
