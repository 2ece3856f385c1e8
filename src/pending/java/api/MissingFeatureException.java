package api;

import common.TvLinkClickListener;

public final class MissingFeatureException extends UnsupportedOperationException {
   public final TvLinkClickListener feature;

   public MissingFeatureException(TvLinkClickListener feature) {
      this.feature = feature;
   }

   @Override
   public final String getMessage() {
      // Built on each call from the feature's string form, so a null feature prints as Missing
      // null.
      return "Missing " + this.feature;
   }
}
