/*
 * Holds one global set with weak membership, so entries drop out once nothing else references
 * them.
 */
package api;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class Registry {
   public static final Set registry = Collections.newSetFromMap(new WeakHashMap<>());
}
