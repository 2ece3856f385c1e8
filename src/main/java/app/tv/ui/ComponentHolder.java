/*
 * Keeps a reference to a HomeFragment and has no behaviour of its own.
 */
package app.tv.ui;

public final class ComponentHolder {
    public final HomeFragment host;

    public ComponentHolder(HomeFragment host) {
        this.host = host;
    }
}
