package app.imagecache;

/**
 * Declares no fields or methods; all behaviour comes from pc.l_2.
 */
public final class EmptyBody extends pc.l_2 {
}
