package app.tv.ui;

import s4.i_2;
import s4.j_2;

/**
 * Carries only the host fragment; the class body adds no behaviour.
 */
public final class ComponentHolder implements j_2, i_2 {
    public final HomeFragment host;

    public ComponentHolder(HomeFragment host) {
        this.host = host;
    }
}
