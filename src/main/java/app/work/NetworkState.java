/*
 * Immutable value holding four network flags: connected, validated, metered and not roaming.
 * Equality, hashing and the text form all use the four flags in that same order, so two states
 * built from the same flags are interchangeable as map keys.
 */
package app.work;

public final class NetworkState {
   public final boolean isConnected;
   public final boolean isValidated;
   public final boolean isMetered;
   public final boolean isNotRoaming;

   public NetworkState(boolean isConnected, boolean isValidated, boolean isMetered, boolean isNotRoaming) {
      this.isConnected = isConnected;
      this.isValidated = isValidated;
      this.isMetered = isMetered;
      this.isNotRoaming = isNotRoaming;
   }

   /**
    * Equal only when all four flags match; null or any object that is not a NetworkState is
    * unequal.
    */
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof NetworkState)) {
         return false;
      } else {
         NetworkState state = (NetworkState)other;
         if (this.isConnected != state.isConnected) {
            return false;
         } else if (this.isValidated != state.isValidated) {
            return false;
         } else if (this.isMetered != state.isMetered) {
            return false;
         } else {
            return this.isNotRoaming == state.isNotRoaming;
         }
      }
   }

   public final int hashCode() {
      int connected = this.isConnected ? 1 : 0;
      int validated = this.isValidated ? 1 : 0;
      int metered = this.isMetered ? 1 : 0;
      int notRoaming = this.isNotRoaming ? 1 : 0;

      // Each flag is 0 or 1 folded in base 31, giving a hash from 0 to 30784; for example
      // connected and validated only gives ((1*31+1)*31+0)*31+0 = 30752.
      return ((((connected * 31 + validated) * 31 + metered) * 31) + notRoaming);
   }

   /**
    * Produces text such as NetworkState(isConnected=true, isValidated=false, isMetered=true,
    * isNotRoaming=true).
    */
   public final String toString() {
      StringBuilder builder = new StringBuilder("NetworkState(isConnected=");
      builder.append(this.isConnected);
      builder.append(", isValidated=");
      builder.append(this.isValidated);
      builder.append(", isMetered=");
      builder.append(this.isMetered);
      builder.append(", isNotRoaming=");
      builder.append(this.isNotRoaming);
      builder.append(')');
      return builder.toString();
   }
}
