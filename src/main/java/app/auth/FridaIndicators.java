/*
 * Fixed lowercase name lists, one for library names and one for thread names, that other code can
 * match against.
 */
package app.auth;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class FridaIndicators {
    public static final List<String> FRIDA_LIBRARY_NAMES = CollectionsKt.listOf(new String[] {"frida", "frida-agent", "frida-gadget", "libfrida",
            "gum-js", "linjector"});
    /**
     * This list includes a few generic thread names as well as ones containing frida.
     */
    public static final List<String> FRIDA_THREAD_NAMES = CollectionsKt.listOf(new String[] {"gum-js-loop", "pool-frida", "frida", "gmain", "gdbus"});
}
