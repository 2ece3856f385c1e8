/*
 * A ResultState singleton with no members of its own; reuse INSTANCE rather than creating new
 * objects.
 */
package app.auth;

public final class DefaultResultHandler extends ResultState {
    public static final DefaultResultHandler INSTANCE = new DefaultResultHandler();
}
