/*
 * Immutable pair of flags telling whether a hardware decoder exists and whether any decoder
 * exists, compared and hashed by value so equal pairs behave alike in maps and sets.
 */
package app.player2;

public final class DecoderCapability {
   public final boolean hasAnyDecoder;
   public final boolean hasHardwareDecoder;

   /**
    * Arguments come hardware first, the reverse of the field declaration order.
    */
   public DecoderCapability(boolean hasHardwareDecoder, boolean hasAnyDecoder) {
      this.hasHardwareDecoder = hasHardwareDecoder;
      this.hasAnyDecoder = hasAnyDecoder;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof DecoderCapability)) {
         return false;
      } else {
         DecoderCapability capability = (DecoderCapability)other;
         if(this.hasHardwareDecoder != capability.hasHardwareDecoder) {
            return false;
         } else {
            return this.hasAnyDecoder != capability.hasAnyDecoder ? false : true;
         }
      }
   }

   @Override
   public final int hashCode() {
      int anyHash;
      int hardwareHash;
      if(this.hasHardwareDecoder) {
         hardwareHash = 1231;
      } else {
         hardwareHash = 1237;
      }

      if(this.hasAnyDecoder) {
         anyHash = 1231;
      } else {
         anyHash = 1237;
      }

      // 1231 and 1237 match Boolean.hashCode; (true, true) gives 1231*31+1231 = 39392 and (true,
      // false) gives 39398, so all four combinations hash differently.
      return hardwareHash * 31 + anyHash;
   }

   @Override
   public final String toString() {
      return "DecoderCapability(hasHardwareDecoder=" + this.hasHardwareDecoder + ", hasAnyDecoder=" + this.hasAnyDecoder + ")";
   }
}
