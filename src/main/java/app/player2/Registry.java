package app.player2;

import java.util.concurrent.ConcurrentHashMap;

public abstract class Registry {
   /**
    * Process-wide decoder capability per MIME type. ConcurrentHashMap rejects null keys and values.
    */
   public static final ConcurrentHashMap<String, DecoderCapability> decoderCapabilities = new ConcurrentHashMap<>();
}
