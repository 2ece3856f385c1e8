/*
 * Callback that receives an AppBarLayout and its new vertical offset.
 */
package appbar;

import com.google.android.material.appbar.AppBarLayout;

public interface OffsetChangedListener {
   void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
}
