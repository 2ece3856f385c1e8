/*
 * Saved view state that appends one checked flag, as int 1 or 0, after the parent state and reads
 * it back in the same order.
 */
package app.ui.button;

import app.common.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class CheckableSavedState extends AbsSavedState {
   public static final Parcelable.Creator<CheckableSavedState> CREATOR = new ParcelCreator(7);
   public boolean checked;

   public CheckableSavedState(Parcel source, ClassLoader loader) {
      super(source, loader);
      boolean isChecked = false;
      if(loader == null) {
         CheckableSavedState.class.getClassLoader();
      }

      // Any stored value other than 1 restores as unchecked.
      if(source.readInt() == 1) {
         isChecked = true;
      }

      this.checked = isChecked;
   }

   @Override
   public final void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(this.checked ? 1 : 0);
   }

   /**
    * Used when saving; checked stays false until the caller assigns it.
    */
   public CheckableSavedState(Parcelable superState) {
      super(superState);
   }
}
