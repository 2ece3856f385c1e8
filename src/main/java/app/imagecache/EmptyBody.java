package app.imagecache;

/**
 * Declares no fields or methods; all behaviour comes from ImageSource.Metadata.
 */
public final class EmptyBody extends coil.decode.ImageSource.Metadata {
}
