package app.player2;

import java.util.concurrent.ConcurrentHashMap;

public abstract class Registry {
   /**
    * Process-wide shared map. ConcurrentHashMap rejects null keys and values.
    */
   public static final ConcurrentHashMap cache = new ConcurrentHashMap();
}
